package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import com.alsara.core.util.PoolThreadFactory;

/**
 * A chat group: its settings (from its server.xml), its rooms and its users. Started groups are
 * registered by name.
 */
public class Room2 {
	private static final Map<String, Room2> groups = new LinkedHashMap<String, Room2>();

	private final String name;
	private final ConcurrentHashMap<String, ChatRoom> rooms = new ConcurrentHashMap<String, ChatRoom>();
	private ArrayList roomOrder = new ArrayList();
	private final FileDataStore store = new FileDataStore();
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new PoolThreadFactory());
	private ArchiveBuilder serverConfig;
	private TimeZoneFormat timeZoneFormat;
	private int maxCachedMessageEntry = 5;
	private boolean publicLogEnabled = false;
	private boolean privateLogEnabled = false;
	private String publicLogRoot = "";
	private String privateLogRoot = "";
	private String publicLogFileName = "";
	private String privateLogFileName = "";
	private int logMode = 0;
	private boolean visualChatEnabled = false;
	private boolean roomKeyEnabled = false;
	private boolean roomScheduleEnabled = true;
	private boolean passMessageConfigurable = true;
	private boolean adminMessageEnabled = false;

	/** Where the group's user events go: into its log. */
	public final Events events = new Events();

	public Room2(String name) {
		this.name = name;
		store.setGroup(this);
	}

	public static synchronized void register(String name, Room2 group) {
		groups.put(name, group);
	}

	public static synchronized Room2[] getInstances() {
		return groups.values().toArray(new Room2[0]);
	}

	public final String getName() {
		return name;
	}

	public final String getId() {
		return name;
	}

	/**
	 * The prefix of the group's loggers.
	 */
	public final String getEditionLabel() {
		return name;
	}

	public final ArchiveBuilder getServerConfig() {
		return serverConfig;
	}

	public final void setServerConfig(ArchiveBuilder serverConfig) {
		this.serverConfig = serverConfig;
	}

	public final FileDataStore getLogManager() {
		return store;
	}

	public final TimeZoneFormat getClock() {
		return timeZoneFormat;
	}

	public final void setTimeZoneFormat(TimeZoneFormat timeZoneFormat) {
		this.timeZoneFormat = timeZoneFormat;
	}

	/**
	 * Runs queued writes to the group's users one after another.
	 */
	public final ExecutorService getDispatcher() {
		return dispatcher;
	}

	public final void queueMessage(Connector connector) {
		dispatcher.execute(connector);
	}

	/**
	 * How many chat messages a room keeps for users who enter.
	 */
	public final int getHistorySize() {
		return maxCachedMessageEntry;
	}

	public final void setMaxCachedMessageEntry(int maxCachedMessageEntry) {
		this.maxCachedMessageEntry = maxCachedMessageEntry;
	}

	/**
	 * Writes a line to the group's access log.
	 */
	public final void log(String text) {
		Logger.getLogger(getEditionLabel() + "Group").info(text);
	}

	public final boolean isPublicLogEnabled() {
		return publicLogEnabled;
	}

	public final boolean isPrivateLogEnabled() {
		return privateLogEnabled;
	}

	public final String getPublicLogRoot() {
		return publicLogRoot;
	}

	public final String getPrivateLogRoot() {
		return privateLogRoot;
	}

	public final String getPublicLogFileName() {
		return publicLogFileName;
	}

	public final String getPrivateLogFileName() {
		return privateLogFileName;
	}

	public final int getLogMode() {
		return logMode;
	}

	public final int getLogFormat() {
		return logMode;
	}

	public final boolean isVisualChatEnabled() {
		return visualChatEnabled;
	}

	public final boolean isRoomKeyEnabled() {
		return roomKeyEnabled;
	}

	public final boolean isRoomScheduleEnabled() {
		return roomScheduleEnabled;
	}

	public final boolean isPassMessageConfigurable() {
		return passMessageConfigurable;
	}

	public final boolean isAdminMessageEnabled() {
		return adminMessageEnabled;
	}

	public final void registerRoom(String roomId, ChatRoom room) {
		rooms.put(roomId, room);
	}

	public final ChatRoom findRoom(String roomId) {
		return rooms.get(roomId);
	}

	/**
	 * The rooms in the group's room order, then any that the order lacks.
	 */
	public final ChatRoom[] getRooms() {
		ArrayList<ChatRoom> list = new ArrayList<ChatRoom>();
		for (Object roomId : copyRoomOrder()) {
			ChatRoom room = rooms.get(roomId);
			if (room != null) {
				list.add(room);
			}
		}
		for (ChatRoom room : rooms.values()) {
			if (!list.contains(room)) {
				list.add(room);
			}
		}
		return list.toArray(new ChatRoom[0]);
	}

	public final synchronized ArrayList copyRoomOrder() {
		return new ArrayList(roomOrder);
	}

	/**
	 * The order itself: changes to it change the group's order.
	 */
	public final synchronized ArrayList getRoomOrder() {
		return roomOrder;
	}

	public final synchronized void setRoomOrder(ArrayList roomOrder) {
		this.roomOrder = roomOrder;
	}

	/**
	 * Called before the room order is stored; the order is read afresh each time, so nothing has
	 * to be refreshed.
	 */
	public final void markChanged() {
	}

	/**
	 * Makes a room with these settings, stores it and adds it to the group. Null when it cannot be
	 * stored.
	 */
	public final ChatRoom createRoom(long id, String roomName, String description, int maxUsers, String admins, String password,
			String speakers, boolean memberOnly, boolean hidden, ArrayList timeRules, boolean passAllMessages, Message music,
			Message visual, boolean enabled, int status, String welcome, RobotMessageConfig robotMessages, boolean audio,
			boolean video, boolean whiteboard) {
		String roomId = String.valueOf(id);
		ChatRoom room = new ChatRoom(roomId, roomName, description, maxUsers, admins, password, speakers, this);
		room.setMemberOnly(memberOnly);
		room.setHidden(hidden);
		room.setTimeRules(timeRules);
		room.setPassAllMessages(passAllMessages);
		if (music != null) {
			room.getRoomSettings().load(music);
		}
		room.setCanEnter(enabled);
		room.setStatus(status);
		room.setWelcomeMessage(welcome);
		room.setQueue(robotMessages != null ? robotMessages : new RobotMessageConfig());
		room.setAudioEnabled(audio);
		room.setVideoEnabled(video);
		room.setWhiteboardEnabled(whiteboard);
		if (!store.addRoom(room)) {
			return null;
		}
		registerRoom(roomId, room);
		return room;
	}

	/**
	 * Where the group's user events go: into its log.
	 */
	public final class Events {
		public void fire(UserEvent event) {
			log(event.toString());
		}
	}
}
