package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.AuthUrlCallback;
import com.alsara.jchat.util.AuthUrlExecutor;
import com.alsara.jchat.util.CodecHolder;

/**
 * A chat group: its settings (from its server.xml), its rooms and its users. Started groups are
 * registered by name.
 */
public class ChatGroup {
	private static final Map<String, ChatGroup> groups = new LinkedHashMap<String, ChatGroup>();

	private final String name;
	private final ConcurrentHashMap<String, ChatRoom> rooms = new ConcurrentHashMap<String, ChatRoom>();
	private ArrayList roomOrder = new ArrayList();
	private final FileDataStore store = new FileDataStore();
	private final ClientConfig messageConfig;
	private final SkinManager skins;
	private final ColorSkinManager colors;
	private final LanguageEntry languages;
	private final Object lock = new Object();
	private final GroupBanList banList = new GroupBanList(this);
	private final SharedObjects sharedObjects = new SharedObjects("so");
	private final SharedObjects privateObjects = new SharedObjects("po");
	private final ConcurrentLinkedQueue<QueuedWrite> pending = new ConcurrentLinkedQueue<QueuedWrite>();
	private final ConcurrentHashMap<Object, RoomUser> users = new ConcurrentHashMap<Object, RoomUser>();
	private final Object userLock = new Object();
	private final CodecHolder cryptoHolder = new CodecHolder();
	private ArchiveBuilder serverConfig;
	private TimeZoneFormat timeZoneFormat;
	private int maxCachedMessageEntry = 5;
	private boolean roomScheduleEnabled = true;

	private Document document = null;
	private AdFlashInfo adFlashInfo = new AdFlashInfo();
	private boolean allowAllHosts = false;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideoEnabled = false;
	private boolean audioVideoAllowGuest = true;
	private String audioVideoRooms = "*";
	private boolean needRequest = false;
	private boolean adminNeedRequest = false;
	private boolean moderatorNeedRequest = false;
	private boolean canShutOffAdmin = true;
	private boolean canShutOffModerator = true;
	private int maxVideoWindow = 5;
	private String mediaServerUri = "";
	private String authUrl = "";
	private String authUrlCharset = "UTF-8";
	private int databaseType = 0;
	private boolean lobbyImageTransfer = false;
	private boolean privateImageTransfer = false;
	private String imageUploadUrl = "";
	private String imageDownloadUrl = "";
	private int maxImageUploadSize = 0;
	private int imageHeight = 200;
	private int imageWidth = 200;
	private boolean imageAllowGuest = true;
	private boolean autoLoadImage = false;
	private boolean whiteboardEnabled = false;
	private String userDrawPermission = "00000";
	private String userModifyPermission = "00000";
	private int whiteboardWidth = 510;
	private int whiteboardHeight = 400;
	private boolean buddyListEnabled = false;
	private AvatarChatConfig avatarChatConfig = null;
	private boolean remoteControllerEnabled = false;
	private FileTransferInfo fileTransferInfo = null;
	private boolean handWritingEnabled = false;
	private boolean moderatedChat = false;
	private boolean changeNickEnabled = false;
	private boolean invisibleAdmin = false;
	private boolean encryptMessage = false;
	private boolean eventChat = false;
	private boolean customProfileEnabled = false;
	private boolean userCreateRoom = false;
	private boolean serverApiEnabled = false;
	private String serverApiPassword = "";
	private boolean moderatorSeeIp = false;
	private String logoHref = "";
	private String logoSrc = "";
	private boolean downwardCompatible = true;
	private MuteConfig messageTrackInfo = new MuteConfig();
	private boolean robotMessageEnabled = false;
	private boolean guestLoginEnabled = false;
	private boolean userRegisterEnabled = false;
	private int maxConnection = 0;
	private int maxUserIdLength = 0;
	private int maxPasswordLength = 0;
	private int maxEmailLength = 0;
	private int talkInterval = 0;
	private int kickBanTimeout = 0;
	private String siteKey = "";
	private String filterReplacement = "";
	private StringBuffer filterPattern = new StringBuffer();
	private RecordFile recordFile = null;
	private CrossDomainPolicy ipFilter = new CrossDomainPolicy();
	private String logsType = ChatServer.webFileExtension;
	private boolean messageLogsEnabled = false;
	private String publicLogRoot = "";
	private boolean publicLogEnabled = false;
	private String publicRootUrl = "";
	private String publicLogFileName = "";
	private boolean publicButton = false;
	private String privateLogRoot = "";
	private boolean privateLogEnabled = false;
	private String privateLogFileName = "";

	/** Where the group's user events go: into its log. */
	public final Events events = new Events();

	public final Databases databases = new Databases();

	private final CopyOnWriteArrayList<AccessRule> accessRules = new CopyOnWriteArrayList<AccessRule>();
	private final CopyOnWriteArrayList<String> reservedNames = new CopyOnWriteArrayList<String>();
	private final CopyOnWriteArrayList filterWords = new CopyOnWriteArrayList();
	private final CopyOnWriteArrayList<String> serverApiHosts = new CopyOnWriteArrayList<String>();
	private final CopyOnWriteArrayList<String> dataQueryHosts = new CopyOnWriteArrayList<String>();
	private final CopyOnWriteArrayList<String> dataPushHosts = new CopyOnWriteArrayList<String>();

	private DatabaseAuthenticator authenticator;

	public final LoginChecker loginChecker = new LoginChecker(this);

	/** The group's member file checks the logins that no database or URL checks. */
	public final FileDataStore textAuthenticator = store;

	public final MonitorLogger monitorLogger = new MonitorLogger(this);

	/** Sends messages to all the group's users, or to those of one kind. */
	public final MessageBroadcaster broadcaster = new MessageBroadcaster(this);

	/** Monitor events for the group's admins, sent by processPending. */
	public final ConcurrentLinkedQueue<Message> monitorQueue = new ConcurrentLinkedQueue<Message>();

	public ChatGroup(String name) {
		this.name = name;
		this.messageConfig = new ClientConfig(name);
		this.skins = new SkinManager(name);
		this.colors = new ColorSkinManager(name);
		this.languages = new LanguageEntry(name);
		store.setGroup(this);
	}

	public static synchronized void register(String name, ChatGroup group) {
		groups.put(name, group);
	}

	public static synchronized ChatGroup[] getInstances() {
		return groups.values().toArray(new ChatGroup[0]);
	}

	public static ChatGroup[] allGroups() {
		return getInstances();
	}

	public static ChatGroup[] getAllGroups() {
		return getInstances();
	}

	public static boolean isGroupExists(String name) {
		return isStarted(name);
	}

	public static synchronized ChatGroup findGroup(String name) {
		return groups.get(name);
	}

	public static boolean isStarted(String name) {
		return findGroup(name) != null;
	}

	/**
	 * Names no hosted group may take: the default group's and the standard client's.
	 */
	public static boolean isReservedName(String name) {
		return name.equalsIgnoreCase("default") || name.equalsIgnoreCase("standard");
	}

	public final String getName() {
		return name;
	}

	/**
	 * Whether the group is started: registered under its name until it stops.
	 */
	public final boolean isActive() {
		return findGroup(name) == this;
	}

	public final String getId() {
		return name;
	}

	public final String getGroupName() {
		return name;
	}

	public final String getConfigFilePath() {
		return ChatServer.groupsPath + ChatServer.fileSeparator + name + ChatServer.fileSeparator + "server.xml";
	}

	/**
	 * The group's client settings (client.xml).
	 */
	public final ClientConfig getMessageConfig() {
		return messageConfig;
	}

	/**
	 * The group's skins (skin/<name>/skin.xml).
	 */
	public final SkinManager getSettings() {
		return skins;
	}

	/**
	 * The colors of the group's skins (skin/<name>/color.xml).
	 */
	public final ColorSkinManager getColorStore() {
		return colors;
	}

	public final LanguageEntry getLanguageEntry() {
		return languages;
	}

	/**
	 * Held while the group's server.xml is changed and saved.
	 */
	public final Object getLock() {
		return lock;
	}

	public final Object getConfigLock() {
		return lock;
	}

	public final String getConfigPath() {
		return getConfigFilePath();
	}

	public final String getConfigFile() {
		return getConfigFilePath();
	}

	public final String getXmlPath() {
		return getConfigFilePath();
	}

	public final GroupBanList getBanList() {
		return banList;
	}

	/**
	 * The named objects of the group's visual chat that clients read with IC: shared and private.
	 */
	public final SharedObjects getSharedObjects() {
		return sharedObjects;
	}

	public final SharedObjects getPrivateObjects() {
		return privateObjects;
	}

	/**
	 * How users are checked: 0 against the database, 4 through the auth URL, -1 against the
	 * group's member file.
	 */
	public final int getAuthType() {
		return getAuthMode();
	}

	public final int getAuthMode() {
		if (databaseType == ChatServer.dbTypeUrl) {
			return ChatServer.dbTypeUrl;
		}
		return databaseType == ChatServer.dbTypeNone ? -1 : 0;
	}

	/**
	 * Makes the group's data folders and logs and loads its bans.
	 */
	public final void prepare() throws IOException {
		store.initDataDirs();
		store.initAccessLog();
		store.initManagerLog();
		banList.loadBans();
	}

	/**
	 * Loads the stored rooms and their order.
	 */
	public final void loadRooms() {
		store.loadRooms();
		store.loadRoomOrder();
	}

	/**
	 * Once a minute: the bans, kick bans and mutes whose time is up end.
	 */
	public final void refresh() {
		banList.pollTimeouts();
		for (ChatRoom room : rooms.values()) {
			room.refreshLoginGuard();
			room.unmuteExpired();
		}
	}

	/**
	 * Stores the group's user counts (online.txt).
	 */
	public final void saveState() {
		store.saveOnlineStatus(getRoomUserCount(), getServerUserCount(), getLineUserCount());
	}

	/**
	 * Takes the group back into service after a stop.
	 */
	public final void start() {
		register(name, this);
	}

	/**
	 * Takes the group out of service: it is no longer found by name and its users are let go.
	 */
	public final void stop() {
		synchronized (ChatGroup.class) {
			groups.remove(name);
		}
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			SessionUtil.disconnect(list[i].getConnection());
		}
	}

	public final void shutdown() {
		stop();
	}

	/**
	 * The room of this id, or else of this name.
	 */
	public final ChatRoom getRoom(String roomName) {
		if (rooms.containsKey(roomName)) {
			return rooms.get(roomName);
		}
		for (ChatRoom room : rooms.values()) {
			if (room.getRoomName().equals(roomName)) {
				return room;
			}
		}
		return null;
	}

	public final int getRoomCount() {
		return rooms.size();
	}

	/**
	 * How many connected users are in the group.
	 */
	public final int getConnectionCount() {
		int count = 0;
		RoomUser[] allUsers = RoomUser.getAll();
		for (int i = 0; i < allUsers.length; i++) {
			if (allUsers[i].getRoom() == this) {
				count++;
			}
		}
		return count;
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
	 * The writes to the group's users that wait for processPending, in order.
	 */
	public final ConcurrentLinkedQueue<QueuedWrite> getDispatcher() {
		return pending;
	}

	public final ConcurrentLinkedQueue<QueuedWrite> getScheduler() {
		return pending;
	}

	public final ConcurrentLinkedQueue<QueuedWrite> getSender() {
		return pending;
	}

	public final void queueMessage(QueuedWrite queuedWrite) {
		pending.add(queuedWrite);
	}

	public final void enqueue(QueuedWrite queuedWrite) {
		queueMessage(queuedWrite);
	}

	public final void schedule(QueuedWrite queuedWrite) {
		queueMessage(queuedWrite);
	}

	/**
	 * Makes the queued writes, then sends the queued monitor events to the group's admins.
	 */
	public final void processPending() {
		QueuedWrite queuedWrite;
		while ((queuedWrite = pending.poll()) != null) {
			queuedWrite.run();
		}
		Message event;
		while ((event = monitorQueue.poll()) != null) {
			RoomUser[] list = getUserList();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isAdmin() && list[i].getConnection().isConnected()) {
					list[i].getConnection().write(event);
				}
			}
		}
	}

	public final void putUser(Object id, RoomUser user) {
		users.put(id, user);
	}

	public final void removeUser(Object id) {
		users.remove(id);
	}

	/**
	 * The users connected to the group.
	 */
	public final RoomUser[] getUserList() {
		return users.values().toArray(new RoomUser[0]);
	}

	public final RoomUser[] getUserSlots() {
		return getUserList();
	}

	public final Object getUserLock() {
		return userLock;
	}

	/**
	 * The logged in user of this user name or nickname (in any case), or null.
	 */
	public final RoomUser findUser(String name) {
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isLoggedIn() && (list[i].getUserName().equalsIgnoreCase(name) || list[i].getNickname().equalsIgnoreCase(name))) {
				return list[i];
			}
		}
		return null;
	}

	/**
	 * The logged in user of this account (user name in lower case), or null.
	 */
	public final RoomUser findMember(String account) {
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isLoggedIn() && list[i].getAccount().equals(account)) {
				return list[i];
			}
		}
		return null;
	}

	/**
	 * The users in the group's rooms.
	 */
	public final int getRoomUserCount() {
		int count = 0;
		for (ChatRoom room : rooms.values()) {
			count += room.getUserCount();
		}
		return count;
	}

	/**
	 * The logged in admins.
	 */
	public final int getLogonAdminCount() {
		int count = 0;
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isAdmin()) {
				count++;
			}
		}
		return count;
	}

	public final int getServerUserCount() {
		return users.size();
	}

	/**
	 * The logged in users.
	 */
	public final int getLineUserCount() {
		int count = 0;
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isLoggedIn()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Whether the address has as many users in the group as one address may have.
	 */
	public final boolean isIpLimitReached(String ip) {
		int count = 0;
		RoomUser[] list = getUserList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getIp().equals(ip)) {
				count++;
			}
		}
		return count >= getMaxConnectionsPerIp();
	}

	public final int getMaxConnectionsPerIp() {
		return ChatServer.maxConnectionsPerIp;
	}

	public final int getLoginLimit() {
		return getMaxConnectionsPerIp();
	}

	public final boolean isMultipleSessionsPerIp() {
		return getMaxConnectionsPerIp() != 1;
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

	public final void logInfo(String text) {
		log(text);
	}

	public final void logMessage(String text) {
		log(text);
	}

	public final void logRequest(String text) {
		log(text);
	}

	public final void logUserAction(String text) {
		log(text);
	}

	public final void appendLoginLog(String text) {
		log(text);
	}

	/**
	 * Writes a line to the group's manager log.
	 */
	public final void logAction(String text) {
		Logger.getLogger(getEditionLabel() + "Manager").info(text);
	}

	public final void appendLog(String text) {
		logAction(text);
	}

	public final void writeLog(String text) {
		logAction(text);
	}

	/**
	 * Logs of type html are written in the alternate (HTML) form.
	 */
	public final int getLogMode() {
		return logsType.equalsIgnoreCase(ChatServer.webFileExtension) ? ChatServer.alternateMode : ChatServer.defaultMode;
	}

	public final int getLogFormat() {
		return getLogMode();
	}

	/**
	 * What the group's licence grants (its modules), as its rooms and their store ask of it.
	 */
	public final UserInfo getFeatures() {
		return serverConfig.getLicense();
	}

	public final UserInfo getConfig() {
		return getFeatures();
	}

	/**
	 * With the encrypt-message module on, each room has a key that its messages are encrypted with.
	 */
	public final boolean isRoomKeyEnabled() {
		return encryptMessage;
	}

	public final boolean usesRoomKey() {
		return encryptMessage;
	}

	public final boolean isRoomScheduleEnabled() {
		return roomScheduleEnabled;
	}

	/**
	 * Only with moderated chat may a room hold back messages (pass-all-message off).
	 */
	public final boolean isPassMessageConfigurable() {
		return moderatedChat;
	}

	/**
	 * Room admins get the messages with the users' addresses when moderators may see them.
	 */
	public final boolean isAdminMessageEnabled() {
		return moderatorSeeIp;
	}

	public final void registerRoom(String roomId, ChatRoom room) {
		rooms.put(roomId, room);
	}

	/**
	 * Deletes the room from the group's store and takes it out of the group: its users leave it and
	 * the group's users are told with RemoveRoom. False when its file cannot be deleted.
	 */
	public final boolean deleteRoom(String roomId) {
		if (!store.removeRoom(roomId)) {
			return false;
		}
		ChatRoom room = rooms.remove(roomId);
		RoomUser[] roomUsers = room.getUsers();
		for (int i = 0; i < roomUsers.length; i++) {
			room.removeUser(roomUsers[i], 5);
		}
		Message removed = new Message("RemoveRoom");
		removed.setAttribute("id", roomId);
		broadcaster.broadcast(removed);
		return true;
	}

	public final ChatRoom findRoom(String roomId) {
		return rooms.get(roomId);
	}

	public final ChatRoom getRoomById(String roomId) {
		return findRoom(roomId);
	}

	public final ChatRoom getRoomByName(String roomName) {
		return getRoom(roomName);
	}

	public final ChatRoom getChatRoom(String roomName) {
		return getRoom(roomName);
	}

	/**
	 * The rooms for a client's Init: those named (by id or name) in listRoom, or else every room
	 * that is not hidden.
	 */
	public final Message buildRoomList(int chatMode, String listRoom, ClientConnection connection) {
		java.util.List<String> wanted = java.util.Arrays.asList(listRoom.split(","));
		Message list = new Message("RoomList");
		ChatRoom[] all = getRooms();
		for (int i = 0; i < all.length; i++) {
			boolean named = wanted.contains(all[i].getRoomId()) || wanted.contains(all[i].getRoomName());
			if (listRoom.length() > 0 ? named : !all[i].getHidden()) {
				list.add(all[i].buildRoomInfo("R", chatMode));
			}
		}
		return list;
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
	 * Makes a room with these settings, stores it, adds it to the group and shows it to the group's
	 * users as in EditRoomHandler. Null when it cannot be stored.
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
		if (visual != null) {
			room.getVisualChatSettings().load(visual);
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
		broadcaster.sendToType(room.buildRoomInfo("NewRoom", ChatServer.dbTypeUrl), ChatServer.dbTypeUrl);
		broadcaster.sendExceptType(room.buildRoomInfo("NewRoom", ChatServer.dbTypeMysql), ChatServer.dbTypeUrl);
		return room;
	}

	public final Document getXmlDocument() {
		return document;
	}

	public final Document getDocument() {
		return document;
	}

	public final Document getConfigDocument() {
		return document;
	}

	public final void setDocument(Document document) {
		this.document = document;
	}

	public final AdFlashInfo getAdFlash() {
		return adFlashInfo;
	}

	public final void setAdFlashInfo(AdFlashInfo adFlashInfo) {
		this.adFlashInfo = adFlashInfo;
	}

	public final boolean isDomainCheckDisabled() {
		return allowAllHosts;
	}

	public final void setAllowAllHosts(boolean allowAllHosts) {
		this.allowAllHosts = allowAllHosts;
	}

	public final boolean isAudioEnabled() {
		return audioEnabled;
	}

	public final boolean isEaEnabled() {
		return audioEnabled;
	}

	public final void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public final boolean isVideoEnabled() {
		return videoEnabled;
	}

	public final boolean isEvEnabled() {
		return videoEnabled;
	}

	public final void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public final boolean isExtended() {
		return audioVideoEnabled;
	}

	public final void setAudioVideoEnabled(boolean audioVideoEnabled) {
		this.audioVideoEnabled = audioVideoEnabled;
	}

	public final boolean isAgEnabled() {
		return audioVideoAllowGuest;
	}

	public final void setAudioVideoAllowGuest(boolean audioVideoAllowGuest) {
		this.audioVideoAllowGuest = audioVideoAllowGuest;
	}

	public final String getAudioVideoRooms() {
		return audioVideoRooms;
	}

	public final String getAr() {
		return audioVideoRooms;
	}

	public final void setAudioVideoRooms(String audioVideoRooms) {
		this.audioVideoRooms = audioVideoRooms;
	}

	public final boolean isNeedRequest() {
		return needRequest;
	}

	public final boolean isNrEnabled() {
		return needRequest;
	}

	public final void setNeedRequest(boolean needRequest) {
		this.needRequest = needRequest;
	}

	public final boolean isAdminNeedRequest() {
		return adminNeedRequest;
	}

	public final boolean isAnrEnabled() {
		return adminNeedRequest;
	}

	public final void setAdminNeedRequest(boolean adminNeedRequest) {
		this.adminNeedRequest = adminNeedRequest;
	}

	public final boolean isModeratorNeedRequest() {
		return moderatorNeedRequest;
	}

	public final boolean isMnrEnabled() {
		return moderatorNeedRequest;
	}

	public final void setModeratorNeedRequest(boolean moderatorNeedRequest) {
		this.moderatorNeedRequest = moderatorNeedRequest;
	}

	public final boolean isCanShutOffAdmin() {
		return canShutOffAdmin;
	}

	public final boolean isCsoaEnabled() {
		return canShutOffAdmin;
	}

	public final void setCanShutOffAdmin(boolean canShutOffAdmin) {
		this.canShutOffAdmin = canShutOffAdmin;
	}

	public final boolean isCanShutOffModerator() {
		return canShutOffModerator;
	}

	public final boolean isCsomEnabled() {
		return canShutOffModerator;
	}

	public final void setCanShutOffModerator(boolean canShutOffModerator) {
		this.canShutOffModerator = canShutOffModerator;
	}

	public final int getMaxWindow() {
		return maxVideoWindow;
	}

	public final int getMw() {
		return maxVideoWindow;
	}

	public final void setMaxVideoWindow(int maxVideoWindow) {
		this.maxVideoWindow = maxVideoWindow;
	}

	public final String getUri() {
		return mediaServerUri;
	}

	public final void setMediaServerUri(String mediaServerUri) {
		this.mediaServerUri = mediaServerUri;
	}

	public final String getAuthUrl() {
		return authUrl;
	}

	public final void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public final String getCharset() {
		return authUrlCharset;
	}

	public final void setAuthUrlCharset(String authUrlCharset) {
		this.authUrlCharset = authUrlCharset;
	}

	public final void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	public final boolean isEnableLobby() {
		return lobbyImageTransfer;
	}

	public final boolean isEullEnabled() {
		return lobbyImageTransfer;
	}

	public final void setLobbyImageTransfer(boolean lobbyImageTransfer) {
		this.lobbyImageTransfer = lobbyImageTransfer;
	}

	public final boolean isEnablePrivate() {
		return privateImageTransfer;
	}

	public final boolean isEulpEnabled() {
		return privateImageTransfer;
	}

	public final void setPrivateImageTransfer(boolean privateImageTransfer) {
		this.privateImageTransfer = privateImageTransfer;
	}

	public final String getUploadUrl() {
		return imageUploadUrl;
	}

	public final String getUu() {
		return imageUploadUrl;
	}

	public final void setImageUploadUrl(String imageUploadUrl) {
		this.imageUploadUrl = imageUploadUrl;
	}

	public final String getDownloadUrl() {
		return imageDownloadUrl;
	}

	public final String getDu() {
		return imageDownloadUrl;
	}

	public final String getPictureUrl() {
		return imageDownloadUrl;
	}

	public final void setImageDownloadUrl(String imageDownloadUrl) {
		this.imageDownloadUrl = imageDownloadUrl;
	}

	public final int getMaxUploadSize() {
		return maxImageUploadSize;
	}

	public final int getMus() {
		return maxImageUploadSize;
	}

	public final void setMaxImageUploadSize(int maxImageUploadSize) {
		this.maxImageUploadSize = maxImageUploadSize;
	}

	public final int getImageHeight() {
		return imageHeight;
	}

	public final int getIh() {
		return imageHeight;
	}

	public final void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public final int getImageWidth() {
		return imageWidth;
	}

	public final int getIw() {
		return imageWidth;
	}

	public final void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public final boolean isAgu() {
		return imageAllowGuest;
	}

	public final void setImageAllowGuest(boolean imageAllowGuest) {
		this.imageAllowGuest = imageAllowGuest;
	}

	public final boolean isAutoLoadImage() {
		return autoLoadImage;
	}

	public final boolean isAli() {
		return autoLoadImage;
	}

	public final void setAutoLoadImage(boolean autoLoadImage) {
		this.autoLoadImage = autoLoadImage;
	}

	public final boolean isEwEnabled() {
		return whiteboardEnabled;
	}

	public final void setWhiteboardEnabled(boolean whiteboardEnabled) {
		this.whiteboardEnabled = whiteboardEnabled;
	}

	public final String getWudp() {
		return userDrawPermission;
	}

	public final void setUserDrawPermission(String userDrawPermission) {
		this.userDrawPermission = userDrawPermission;
	}

	public final String getWump() {
		return userModifyPermission;
	}

	public final void setUserModifyPermission(String userModifyPermission) {
		this.userModifyPermission = userModifyPermission;
	}

	public final int getWw() {
		return whiteboardWidth;
	}

	public final void setWhiteboardWidth(int whiteboardWidth) {
		this.whiteboardWidth = whiteboardWidth;
	}

	public final int getWh() {
		return whiteboardHeight;
	}

	public final void setWhiteboardHeight(int whiteboardHeight) {
		this.whiteboardHeight = whiteboardHeight;
	}

	public final boolean isBuddyListEnabled() {
		return buddyListEnabled;
	}

	public final boolean isEblEnabled() {
		return buddyListEnabled;
	}

	public final boolean isBlacklistEnabled() {
		return buddyListEnabled;
	}

	public final void setBuddyListEnabled(boolean buddyListEnabled) {
		this.buddyListEnabled = buddyListEnabled;
	}

	public final void setAvatarChatConfig(AvatarChatConfig avatarChatConfig) {
		this.avatarChatConfig = avatarChatConfig;
	}

	public final boolean isErcEnabled() {
		return remoteControllerEnabled;
	}

	public final void setRemoteControllerEnabled(boolean remoteControllerEnabled) {
		this.remoteControllerEnabled = remoteControllerEnabled;
	}

	public final FileTransferInfo getFileTransferInfo() {
		return fileTransferInfo;
	}

	public final FileTransferInfo getFileTransfer() {
		return fileTransferInfo;
	}

	public final void setFileTransferInfo(FileTransferInfo fileTransferInfo) {
		this.fileTransferInfo = fileTransferInfo;
	}

	public final boolean isHandWriting() {
		return handWritingEnabled;
	}

	public final boolean isEhwEnabled() {
		return handWritingEnabled;
	}

	public final void setHandWritingEnabled(boolean handWritingEnabled) {
		this.handWritingEnabled = handWritingEnabled;
	}

	public final boolean isModerated() {
		return moderatedChat;
	}

	public final boolean isMcmEnabled() {
		return moderatedChat;
	}

	public final void setModeratedChat(boolean moderatedChat) {
		this.moderatedChat = moderatedChat;
	}

	public final boolean isNickEnabled() {
		return changeNickEnabled;
	}

	public final boolean isEcnEnabled() {
		return changeNickEnabled;
	}

	public final void setChangeNickEnabled(boolean changeNickEnabled) {
		this.changeNickEnabled = changeNickEnabled;
	}

	public final boolean allowsInvisible() {
		return invisibleAdmin;
	}

	public final boolean isIamEnabled() {
		return invisibleAdmin;
	}

	public final void setInvisibleAdmin(boolean invisibleAdmin) {
		this.invisibleAdmin = invisibleAdmin;
	}

	public final boolean isPubKeyRequired() {
		return encryptMessage;
	}

	public final boolean isConversionEnabled() {
		return encryptMessage;
	}

	public final boolean isEncryptionEnabled() {
		return encryptMessage;
	}

	public final boolean isEncryptedPassword() {
		return encryptMessage;
	}

	public final void setEncryptMessage(boolean encryptMessage) {
		this.encryptMessage = encryptMessage;
	}

	public final boolean isEventChatEnabled() {
		return eventChat;
	}

	public final boolean isEecEnabled() {
		return eventChat;
	}

	public final void setEventChat(boolean eventChat) {
		this.eventChat = eventChat;
	}

	public final boolean isCustomProfileEnabled() {
		return customProfileEnabled;
	}

	public final boolean isEcpEnabled() {
		return customProfileEnabled;
	}

	public final void setCustomProfileEnabled(boolean customProfileEnabled) {
		this.customProfileEnabled = customProfileEnabled;
	}

	public final boolean canCreateRooms() {
		return userCreateRoom;
	}

	public final boolean isUcrmEnabled() {
		return userCreateRoom;
	}

	public final void setUserCreateRoom(boolean userCreateRoom) {
		this.userCreateRoom = userCreateRoom;
	}

	public final boolean isServerApiEnabled() {
		return serverApiEnabled;
	}

	public final void setServerApiEnabled(boolean serverApiEnabled) {
		this.serverApiEnabled = serverApiEnabled;
	}

	public final String getServerPassword() {
		return serverApiPassword;
	}

	public final void setServerApiPassword(String serverApiPassword) {
		this.serverApiPassword = serverApiPassword;
	}

	public final void setModeratorSeeIp(boolean moderatorSeeIp) {
		this.moderatorSeeIp = moderatorSeeIp;
	}

	public final String getLlUrl() {
		return logoHref;
	}

	public final void setLogoHref(String logoHref) {
		this.logoHref = logoHref;
	}

	public final String getLsrc() {
		return logoSrc;
	}

	public final void setLogoSrc(String logoSrc) {
		this.logoSrc = logoSrc;
	}

	public final boolean isDwcpEnabled() {
		return downwardCompatible;
	}

	public final boolean isDownwardCompatible() {
		return downwardCompatible;
	}

	public final void setDownwardCompatible(boolean downwardCompatible) {
		this.downwardCompatible = downwardCompatible;
	}

	public final MuteConfig getMuteTrack() {
		return messageTrackInfo;
	}

	public final void setMessageTrackInfo(MuteConfig messageTrackInfo) {
		this.messageTrackInfo = messageTrackInfo;
	}

	public final boolean isRobotMessageEnabled() {
		return robotMessageEnabled;
	}

	public final void setRobotMessageEnabled(boolean robotMessageEnabled) {
		this.robotMessageEnabled = robotMessageEnabled;
	}

	public final boolean isGuestAllowed() {
		return guestLoginEnabled;
	}

	public final boolean isAutoGuest() {
		return guestLoginEnabled;
	}

	public final void setGuestLoginEnabled(boolean guestLoginEnabled) {
		this.guestLoginEnabled = guestLoginEnabled;
	}

	public final boolean isRegistrationEnabled() {
		return userRegisterEnabled;
	}

	public final boolean isEurEnabled() {
		return userRegisterEnabled;
	}

	public final void setUserRegisterEnabled(boolean userRegisterEnabled) {
		this.userRegisterEnabled = userRegisterEnabled;
	}

	public final int getMaxConnection() {
		return maxConnection;
	}

	public final int getMaxConnections() {
		return maxConnection;
	}

	public final int getMaxClients() {
		return maxConnection;
	}

	public final int getConnectionLimit() {
		return maxConnection;
	}

	public final int getAutoGuestLimit() {
		return maxConnection;
	}

	public final void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public final int getMaxUserIdLength() {
		return maxUserIdLength;
	}

	public final void setMaxUserIdLength(int maxUserIdLength) {
		this.maxUserIdLength = maxUserIdLength;
	}

	public final int getMaxPasswordLength() {
		return maxPasswordLength;
	}

	public final void setMaxPasswordLength(int maxPasswordLength) {
		this.maxPasswordLength = maxPasswordLength;
	}

	public final int getMaxEmailLength() {
		return maxEmailLength;
	}

	public final void setMaxEmailLength(int maxEmailLength) {
		this.maxEmailLength = maxEmailLength;
	}

	public final int getTimeInterval() {
		return talkInterval;
	}

	public final void setTalkInterval(int talkInterval) {
		this.talkInterval = talkInterval;
	}

	public final int getKickBanTime() {
		return kickBanTimeout;
	}

	public final void setKickBanTimeout(int kickBanTimeout) {
		this.kickBanTimeout = kickBanTimeout;
	}

	public final String getSiteKey() {
		return siteKey;
	}

	public final void setSiteKey(String siteKey) {
		this.siteKey = siteKey;
	}

	public final String getFilterReplacement() {
		return filterReplacement;
	}

	public final String getReplaceText() {
		return filterReplacement;
	}

	public final void setFilterReplacement(String filterReplacement) {
		this.filterReplacement = filterReplacement;
	}

	public final StringBuffer getFilterPattern() {
		return filterPattern;
	}

	public final void setFilterPattern(StringBuffer filterPattern) {
		this.filterPattern = filterPattern;
	}

	public final RecordFile getRecordFile() {
		return recordFile;
	}

	/**
	 * In hosting mode the group's own licence record is its licence.
	 */
	public final void setRecordFile(RecordFile recordFile) {
		this.recordFile = recordFile;
		this.serverConfig = recordFile;
	}

	public final CrossDomainPolicy getIpFilter() {
		return ipFilter;
	}

	public final void setIpFilter(CrossDomainPolicy ipFilter) {
		this.ipFilter = ipFilter;
	}

	public final String getLogsType() {
		return logsType;
	}

	public final void setLogsType(String logsType) {
		this.logsType = logsType;
	}

	public final void setMessageLogsEnabled(boolean messageLogsEnabled) {
		this.messageLogsEnabled = messageLogsEnabled;
	}

	public final void setLogEnabled(boolean messageLogsEnabled) {
		this.messageLogsEnabled = messageLogsEnabled;
	}

	public final String getPublicLogRoot() {
		return publicLogRoot;
	}

	public final void setPublicMessagePath(String publicLogRoot) {
		this.publicLogRoot = publicLogRoot;
	}

	public final void setPublicPath(String publicLogRoot) {
		this.publicLogRoot = publicLogRoot;
	}

	public final boolean isPublicLogEnabled() {
		return publicLogEnabled;
	}

	public final boolean isPuEnabled() {
		return publicLogEnabled;
	}

	public final boolean isPublicHistorySaved() {
		return publicLogEnabled;
	}

	public final void setPublicMessageEnabled(boolean publicLogEnabled) {
		this.publicLogEnabled = publicLogEnabled;
	}

	public final void setPublicEnabled(boolean publicLogEnabled) {
		this.publicLogEnabled = publicLogEnabled;
	}

	public final String getPmrt() {
		return publicRootUrl;
	}

	public final String getPuUrl() {
		return publicRootUrl;
	}

	public final void setPublicMessageRootUrl(String publicRootUrl) {
		this.publicRootUrl = publicRootUrl;
	}

	public final void setPublicRootUrl(String publicRootUrl) {
		this.publicRootUrl = publicRootUrl;
	}

	public final String getPublicLogFileName() {
		return publicLogFileName;
	}

	public final String getPuFileName() {
		return publicLogFileName;
	}

	public final void setPublicMessageFileName(String publicLogFileName) {
		this.publicLogFileName = publicLogFileName;
	}

	public final void setPublicFileName(String publicLogFileName) {
		this.publicLogFileName = publicLogFileName;
	}

	public final boolean isPuAllowed() {
		return publicButton;
	}

	public final void setPublicMessageButton(boolean publicButton) {
		this.publicButton = publicButton;
	}

	public final void setPublicButton(boolean publicButton) {
		this.publicButton = publicButton;
	}

	public final String getPrivateLogRoot() {
		return privateLogRoot;
	}

	public final void setPrivateMessagePath(String privateLogRoot) {
		this.privateLogRoot = privateLogRoot;
	}

	public final void setPrivatePath(String privateLogRoot) {
		this.privateLogRoot = privateLogRoot;
	}

	public final boolean isPrivateLogEnabled() {
		return privateLogEnabled;
	}

	public final boolean isPrivateHistorySaved() {
		return privateLogEnabled;
	}

	public final void setPrivateMessageEnabled(boolean privateLogEnabled) {
		this.privateLogEnabled = privateLogEnabled;
	}

	public final void setPrivateEnabled(boolean privateLogEnabled) {
		this.privateLogEnabled = privateLogEnabled;
	}

	public final String getPrivateLogFileName() {
		return privateLogFileName;
	}

	public final void setPrivateMessageFileName(String privateLogFileName) {
		this.privateLogFileName = privateLogFileName;
	}

	public final void setPrivateFileName(String privateLogFileName) {
		this.privateLogFileName = privateLogFileName;
	}

	/**
	 * An admin login of the group.
	 */
	public final void addAccessRule(AccessRule rule) {
		accessRules.add(rule);
	}

	/**
	 * A user name no one may log in with unless it is an admin's.
	 */
	public final void addReservedName(String userName) {
		reservedNames.add(userName);
	}

	/**
	 * Takes away an admin login and the reservation of its name.
	 */
	public final void removeAccessRule(String userName) {
		accessRules.remove(getAccessRule(userName));
		reservedNames.remove(userName);
	}

	public final void addFilterWord(String word) {
		filterWords.add(word);
	}

	public final CopyOnWriteArrayList getFilterWords() {
		return filterWords;
	}

	/**
	 * A host the server API may be used from.
	 */
	public final void addServerApiHost(String host) {
		serverApiHosts.add(host);
	}

	public final String[] getAllowedIps() {
		return serverApiHosts.toArray(new String[0]);
	}

	/**
	 * A host that may query the group's data over HTTP.
	 */
	public final void addDataQueryHost(String host) {
		dataQueryHosts.add(host);
	}

	/**
	 * The hosts that may query the group's data over HTTP: "*" for every host.
	 */
	public final String[] getAllowedDataApiHosts() {
		return dataQueryHosts.toArray(new String[0]);
	}

	/**
	 * A host that may push messages into the group over HTTP.
	 */
	public final void addDataPushHost(String host) {
		dataPushHosts.add(host);
	}

	public final String[] getAllowedDataPushHosts() {
		return dataPushHosts.toArray(new String[0]);
	}

	public final AccessRule[] getAdmins() {
		return accessRules.toArray(new AccessRule[0]);
	}

	public final boolean hasAccessRule(String userName) {
		return getAccessRule(userName) != null;
	}

	/**
	 * The admin login of this name (in any case), or null.
	 */
	public final AccessRule getAccessRule(String userName) {
		for (AccessRule rule : accessRules) {
			if (rule.getName().equalsIgnoreCase(userName)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * Whether the name is reserved: as an admin's name, or (in upper case) in ReservedUserName.
	 */
	public final boolean isReservedUserName(String userName) {
		return reservedNames.contains(userName) || reservedNames.contains(userName.toUpperCase());
	}

	/**
	 * A user name fits the group's length limit and holds no markup or control characters.
	 */
	public final boolean isValidUserId(String userName) {
		if (getMaxUserIdLength() > 0 && userName.length() > getMaxUserIdLength()) {
			return false;
		}
		for (int i = 0; i < userName.length(); i++) {
			char c = userName.charAt(i);
			if (c < ' ' || "<>&\"".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether a user (userName, now called currentNick) may take this nickname: 0 when it is
	 * free, 1 when it is a reserved or registered name to be checked, 2 when another user has it.
	 */
	public final int checkName(String nickname, String userName, String currentNick) {
		RoomUser holder = findUser(nickname);
		if (holder != null && !holder.getUserName().equalsIgnoreCase(userName)) {
			return 2;
		}
		if (!nickname.equalsIgnoreCase(userName) && (isReservedUserName(nickname) || hasAccessRule(nickname))) {
			return 1;
		}
		return 0;
	}

	/**
	 * Whether a nickname that names a member may still be taken: only when no member has it.
	 */
	public final boolean isNameFree(String nickname) {
		return !isReservedUserName(nickname) && !hasAccessRule(nickname) && !loginChecker.userExists(nickname);
	}

	/**
	 * Asks again whether a guest may take this name, answering the callback on the auth URL
	 * threads: through the auth URL, or else 2 when a member or a logged in user has the name, 0
	 * when it is free.
	 */
	public final void request(final String userName, final AuthUrlCallback callback) {
		if (getAuthMode() == ChatServer.dbTypeUrl) {
			AuthUrlExecutor.requestUrl(LoginHandler.buildAuthUrl(userName, "", this), callback);
			return;
		}
		AuthUrlExecutor.getInstance().getExecutor().execute(new Runnable() {
			public void run() {
				callback.onResult(loginChecker.userExists(userName) || findUser(userName) != null ? 2 : 0, null);
			}
		});
	}

	/**
	 * An admin has logged in: the manager log tells.
	 */
	public final void logAdminLogin(RoomUser user) {
		logAction(user.getUserName() + "[ip: " + user.getIp() + "] login as admin");
	}

	/**
	 * Sends the message to the logged in user of this name or nickname.
	 */
	public final void sendPrivate(Message message, String name) {
		RoomUser receiver = findUser(name);
		if (receiver != null) {
			receiver.getConnection().write(message);
		}
	}

	public final CodecHolder getCryptoHolder() {
		return cryptoHolder;
	}

	/**
	 * The visual avatar chat settings that avatar clients are told of; off when the module is not
	 * licensed.
	 */
	public final AvatarChatConfig getAvatarChatConfig() {
		return avatarChatConfig != null ? avatarChatConfig : new AvatarChatConfig(this);
	}

	public final boolean isEvpEnabled() {
		return getAvatarChatConfig().isEnabled();
	}

	public final CopyOnWriteArrayList getWords() {
		return filterWords;
	}

	public final TimeZoneFormat getTimeZone() {
		return timeZoneFormat;
	}

	public final TimeZoneFormat getTimeZoneFormat() {
		return timeZoneFormat;
	}

	public final int getIodLevel() {
		return moderatorSeeIp ? 1 : 0;
	}

	public final int getQueueCount() {
		return maxCachedMessageEntry;
	}

	public final int getQueueLimit() {
		return maxCachedMessageEntry;
	}

	public final boolean isMessageHistoryShown() {
		return maxCachedMessageEntry > 0;
	}

	public final int getMaxChatMessageLength() {
		return messageConfig.getMaxMessageLength();
	}

	public final ClientConfig getSettingsExtension() {
		return messageConfig;
	}

	/**
	 * The group's own password (server-api auth-password), which NewRoomPwd asks for.
	 */
	public final String getPassword() {
		return serverApiPassword;
	}

	/**
	 * An automatic guest goes on as soon as it asks.
	 */
	public final void loadGuest(String guestId, Runnable callback) {
		callback.run();
	}

	/**
	 * Nothing to prepare: the advert is sent as it was set.
	 */
	public final void initAffiliates() {
	}

	/**
	 * No guest ids are handed out yet.
	 */
	public final void initGuestIds() {
	}

	public final DatabaseAuthenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * The group's database logins, each read from its file in the group's database folder.
	 */
	public final class Databases {
		public final Database mysql = new Database(ChatServer.dbTypeMysql, "Mysql.xml");
		public final Database oracle = new Database(ChatServer.dbTypeOracle, "Oracle.xml");
		public final Database common = new Database(ChatServer.dbTypeCommon, "CommonDB.xml");
		public final Database odbc = new Database(ChatServer.dbTypeOdbc, "ODBC.xml");
	}

	public final class Database {
		private final int type;
		private final String fileName;

		private Database(int type, String fileName) {
			this.type = type;
			this.fileName = fileName;
		}

		public String getPath() {
			return ChatServer.groupsPath + ChatServer.fileSeparator + name + ChatServer.fileSeparator + "database" + ChatServer.fileSeparator + fileName;
		}

		/**
		 * The database's settings file, or null when it cannot be read.
		 */
		public Document getDocument() {
			try {
				return com.alsara.core.util.XmlFile.read(new java.io.File(getPath()));
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * True when the database's settings load and it answers; it then checks the group's
		 * logins.
		 */
		public boolean isAvailable() {
			DatabaseAuthenticator database = new DatabaseAuthenticator(ChatGroup.this);
			boolean available;
			if (type == ChatServer.dbTypeMysql) {
				available = database.mysqlConfig.load();
			} else if (type == ChatServer.dbTypeOracle) {
				available = database.oracleConfig.load();
			} else if (type == ChatServer.dbTypeOdbc) {
				available = database.odbcConfig.loadOdbcConfig();
			} else {
				available = database.sqlHelper.load();
			}
			if (available) {
				authenticator = database;
			}
			return available;
		}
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
