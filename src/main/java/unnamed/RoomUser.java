package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A connected chat user: registered under its connection's id from Init on, in one group, in at
 * most one room at a time.
 */
public class RoomUser {
	private static final ConcurrentHashMap<Object, RoomUser> users = new ConcurrentHashMap<Object, RoomUser>();

	private final Object id;
	private String sessionId;
	private Room2 group;
	private ChatRoom chatRoom;
	private ClientConnection connection;
	private String ip = "";
	private String userName = "";
	private String password = "";
	private int chatMode = 0;
	private boolean superUser = false;
	private boolean guest = false;
	private boolean adminRevoked = false;
	private boolean silenced = false;
	private boolean ready = false;
	private boolean switching = false;
	private boolean muted = false;
	private boolean canTalk = true;
	private boolean broadcasting = false;
	private boolean watching = false;
	private boolean inRoom = false;

	/** When the user entered the current room; orders the users waiting to talk. */
	public long enterTime = 0L;

	public final UserProfile profile = new UserProfile(this);

	/**
	 * The user's entry as other users see it, and in full (with the address) as admins see it.
	 */
	public final Message roomInfo = new Message("u");
	public final Message fullRoomInfo = new Message("u");
	public final Message sessionData = roomInfo;
	public final Message roomData = fullRoomInfo;

	public RoomUser(Object id, String sessionId, Room2 group) {
		this.id = id;
		this.sessionId = sessionId;
		this.group = group;
	}

	public static void register(Object id, RoomUser user) {
		users.put(id, user);
	}

	/**
	 * The user registered under a connection's id, or null.
	 */
	public static RoomUser find(Object id) {
		return id == null ? null : users.get(id);
	}

	public static void unregister(Object id) {
		users.remove(id);
	}

	public static RoomUser[] getAll() {
		return users.values().toArray(new RoomUser[0]);
	}

	public static int getCount() {
		return users.size();
	}

	public final Object getId() {
		return id;
	}

	/**
	 * The key of the user in its room and in the stores: its user name.
	 */
	public final String getKey() {
		return userName;
	}

	public final String getUserName() {
		return userName;
	}

	public final String getClientId() {
		return sessionId;
	}

	public final String getIp() {
		return ip;
	}

	public final void setIp(String ip) {
		this.ip = ip;
	}

	public final ClientConnection getConnection() {
		return connection;
	}

	public final void setConnection(ClientConnection connection) {
		this.connection = connection;
	}

	public final int getClientType() {
		return chatMode;
	}

	public final void setChatMode(int chatMode) {
		this.chatMode = chatMode;
	}

	public final Room2 getRoom() {
		return group;
	}

	public final ChatRoom getChatRoom() {
		return chatRoom;
	}

	public final void setChatRoom(ChatRoom chatRoom) {
		this.chatRoom = chatRoom;
	}

	public final boolean isSuperUser() {
		return superUser;
	}

	public final boolean isGuest() {
		return guest;
	}

	public final boolean isAdminRevoked() {
		return adminRevoked;
	}

	public final boolean isSilenced() {
		return silenced;
	}

	/**
	 * Ready users get the room's broadcasts; until then only entries and exits are queued for them.
	 */
	public final boolean isReady() {
		return ready;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}

	public final void setLoggedIn(boolean ready) {
		setReady(ready);
	}

	public final boolean isSwitching() {
		return switching;
	}

	public final void setSwitching(boolean switching) {
		this.switching = switching;
	}

	public final boolean isMuted() {
		return muted;
	}

	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	public final boolean canTalk() {
		return canTalk;
	}

	public final void setCanTalk(boolean canTalk) {
		this.canTalk = canTalk;
	}

	public final void setBroadcasting(boolean broadcasting) {
		this.broadcasting = broadcasting;
	}

	public final void setWatching(boolean watching) {
		this.watching = watching;
	}

	public final void setInRoom(boolean inRoom) {
		this.inRoom = inRoom;
	}

	public final void onEnterRoom() {
		setInRoom(true);
	}

	/**
	 * Puts the user's current room into its entry.
	 */
	public final void refreshStatus() {
		String room = chatRoom == null ? "" : chatRoom.getRoomId();
		roomInfo.put("room", room);
		fullRoomInfo.put("room", room);
	}

	/**
	 * Adds the user's full entry to the message and returns it.
	 */
	public final Message appendUserInfo(Message message) {
		copyInto(fullRoomInfo, message);
		return message;
	}

	/**
	 * Adds what only admins see of the user to the message and returns it.
	 */
	public final Message buildExtendedMessage(Message message) {
		copyInto(fullRoomInfo, message);
		return message;
	}

	public final MessageFilter getMessageFilter() {
		return new MessageFilter();
	}

	/**
	 * Takes out of a message of this user what only admins may see.
	 */
	public final class MessageFilter {
		public Message filter(Message message) {
			for (Object pair : fullRoomInfo.getAttributes()) {
				String name = ((NameValuePair) pair).getName();
				if (roomInfo.getAttribute(name) == null) {
					message.removeAttribute(name);
				}
			}
			return message;
		}
	}

	private static void copyInto(Message from, Message to) {
		for (Object pair : from.getAttributes()) {
			to.put(((NameValuePair) pair).getName(), ((NameValuePair) pair).getValue());
		}
		for (Message child : from.getChildren()) {
			if (to.getChild(child.getName()) == null) {
				to.add(child.clone());
			}
		}
	}

	/**
	 * Stores the profile in the user's record, in place of the one stored before.
	 */
	public final void saveProfile(Message profileRecord) {
		Message record = AppContext.getInstance().getStore().find(getKey());
		Message old = record.getChild(profileRecord.getName());
		if (old != null) {
			record.getChildren().remove(old);
		}
		record.add(profileRecord);
		AppContext.getInstance().getStore().save(getKey(), record);
	}

	/**
	 * The connection is gone: the user leaves its room and is no longer registered.
	 */
	public final void release() {
		ChatRoom room = chatRoom;
		if (room != null) {
			room.removeUser(this, 2);
		}
		unregister(id);
	}
}
