package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.core.util.PoolThreadFactory;
import com.alsara.jchat.ChatServer;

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
	private final ClientConfig messageConfig;
	private final BroadcastTask banList = new BroadcastTask(this);
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new PoolThreadFactory());
	private ArchiveBuilder serverConfig;
	private TimeZoneFormat timeZoneFormat;
	private int maxCachedMessageEntry = 5;
	private boolean visualChatEnabled = false;
	private boolean roomKeyEnabled = false;
	private boolean roomScheduleEnabled = true;
	private boolean passMessageConfigurable = true;
	private boolean adminMessageEnabled = false;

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
	private StringBuffer filterPattern = null;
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

	public Room2(String name) {
		this.name = name;
		this.messageConfig = new ClientConfig(name);
		store.setGroup(this);
	}

	public static synchronized void register(String name, Room2 group) {
		groups.put(name, group);
	}

	public static synchronized Room2[] getInstances() {
		return groups.values().toArray(new Room2[0]);
	}

	public static Room2[] allGroups() {
		return getInstances();
	}

	public static synchronized Room2 findGroup(String name) {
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

	public final BroadcastTask getBanList() {
		return banList;
	}

	/**
	 * How users are checked: 0 against the database, 4 through the auth URL, -1 against the
	 * group's member file.
	 */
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
		banList.syncRooms();
	}

	/**
	 * Loads the stored rooms and their order.
	 */
	public final void loadRooms() {
		store.loadRooms();
		store.loadRoomOrder();
	}

	/**
	 * Takes the group back into service after a stop.
	 */
	public final void start() {
		register(name, this);
	}

	public final ChatRoom getRoom(String roomName) {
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
		RoomUser[] users = RoomUser.getAll();
		for (int i = 0; i < users.length; i++) {
			if (users[i].getRoom() == this) {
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

	/**
	 * Logs of type html are written in the alternate (HTML) form.
	 */
	public final int getLogMode() {
		return logsType.equalsIgnoreCase(ChatServer.webFileExtension) ? ChatServer.alternateMode : ChatServer.defaultMode;
	}

	public final int getLogFormat() {
		return getLogMode();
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

	public final void setAllowAllHosts(boolean allowAllHosts) {
		this.allowAllHosts = allowAllHosts;
	}

	public final boolean isAudioEnabled() {
		return audioEnabled;
	}

	public final void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public final boolean isVideoEnabled() {
		return videoEnabled;
	}

	public final void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public final void setAudioVideoEnabled(boolean audioVideoEnabled) {
		this.audioVideoEnabled = audioVideoEnabled;
	}

	public final void setAudioVideoAllowGuest(boolean audioVideoAllowGuest) {
		this.audioVideoAllowGuest = audioVideoAllowGuest;
	}

	public final String getAudioVideoRooms() {
		return audioVideoRooms;
	}

	public final void setAudioVideoRooms(String audioVideoRooms) {
		this.audioVideoRooms = audioVideoRooms;
	}

	public final boolean isNeedRequest() {
		return needRequest;
	}

	public final void setNeedRequest(boolean needRequest) {
		this.needRequest = needRequest;
	}

	public final boolean isAdminNeedRequest() {
		return adminNeedRequest;
	}

	public final void setAdminNeedRequest(boolean adminNeedRequest) {
		this.adminNeedRequest = adminNeedRequest;
	}

	public final boolean isModeratorNeedRequest() {
		return moderatorNeedRequest;
	}

	public final void setModeratorNeedRequest(boolean moderatorNeedRequest) {
		this.moderatorNeedRequest = moderatorNeedRequest;
	}

	public final boolean isCanShutOffAdmin() {
		return canShutOffAdmin;
	}

	public final void setCanShutOffAdmin(boolean canShutOffAdmin) {
		this.canShutOffAdmin = canShutOffAdmin;
	}

	public final boolean isCanShutOffModerator() {
		return canShutOffModerator;
	}

	public final void setCanShutOffModerator(boolean canShutOffModerator) {
		this.canShutOffModerator = canShutOffModerator;
	}

	public final int getMaxWindow() {
		return maxVideoWindow;
	}

	public final void setMaxVideoWindow(int maxVideoWindow) {
		this.maxVideoWindow = maxVideoWindow;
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

	public final void setLobbyImageTransfer(boolean lobbyImageTransfer) {
		this.lobbyImageTransfer = lobbyImageTransfer;
	}

	public final boolean isEnablePrivate() {
		return privateImageTransfer;
	}

	public final void setPrivateImageTransfer(boolean privateImageTransfer) {
		this.privateImageTransfer = privateImageTransfer;
	}

	public final String getUploadUrl() {
		return imageUploadUrl;
	}

	public final void setImageUploadUrl(String imageUploadUrl) {
		this.imageUploadUrl = imageUploadUrl;
	}

	public final String getDownloadUrl() {
		return imageDownloadUrl;
	}

	public final void setImageDownloadUrl(String imageDownloadUrl) {
		this.imageDownloadUrl = imageDownloadUrl;
	}

	public final int getMaxUploadSize() {
		return maxImageUploadSize;
	}

	public final void setMaxImageUploadSize(int maxImageUploadSize) {
		this.maxImageUploadSize = maxImageUploadSize;
	}

	public final int getImageHeight() {
		return imageHeight;
	}

	public final void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public final int getImageWidth() {
		return imageWidth;
	}

	public final void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public final void setImageAllowGuest(boolean imageAllowGuest) {
		this.imageAllowGuest = imageAllowGuest;
	}

	public final boolean isAutoLoadImage() {
		return autoLoadImage;
	}

	public final void setAutoLoadImage(boolean autoLoadImage) {
		this.autoLoadImage = autoLoadImage;
	}

	public final void setWhiteboardEnabled(boolean whiteboardEnabled) {
		this.whiteboardEnabled = whiteboardEnabled;
	}

	public final void setUserDrawPermission(String userDrawPermission) {
		this.userDrawPermission = userDrawPermission;
	}

	public final void setUserModifyPermission(String userModifyPermission) {
		this.userModifyPermission = userModifyPermission;
	}

	public final void setWhiteboardWidth(int whiteboardWidth) {
		this.whiteboardWidth = whiteboardWidth;
	}

	public final void setWhiteboardHeight(int whiteboardHeight) {
		this.whiteboardHeight = whiteboardHeight;
	}

	public final boolean isBuddyListEnabled() {
		return buddyListEnabled;
	}

	public final void setBuddyListEnabled(boolean buddyListEnabled) {
		this.buddyListEnabled = buddyListEnabled;
	}

	public final void setAvatarChatConfig(AvatarChatConfig avatarChatConfig) {
		this.avatarChatConfig = avatarChatConfig;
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

	public final void setHandWritingEnabled(boolean handWritingEnabled) {
		this.handWritingEnabled = handWritingEnabled;
	}

	public final boolean isModerated() {
		return moderatedChat;
	}

	public final void setModeratedChat(boolean moderatedChat) {
		this.moderatedChat = moderatedChat;
	}

	public final boolean isNickEnabled() {
		return changeNickEnabled;
	}

	public final void setChangeNickEnabled(boolean changeNickEnabled) {
		this.changeNickEnabled = changeNickEnabled;
	}

	public final void setInvisibleAdmin(boolean invisibleAdmin) {
		this.invisibleAdmin = invisibleAdmin;
	}

	public final void setEncryptMessage(boolean encryptMessage) {
		this.encryptMessage = encryptMessage;
	}

	public final boolean isEventChatEnabled() {
		return eventChat;
	}

	public final void setEventChat(boolean eventChat) {
		this.eventChat = eventChat;
	}

	public final boolean isCustomProfileEnabled() {
		return customProfileEnabled;
	}

	public final void setCustomProfileEnabled(boolean customProfileEnabled) {
		this.customProfileEnabled = customProfileEnabled;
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

	public final void setLogoHref(String logoHref) {
		this.logoHref = logoHref;
	}

	public final void setLogoSrc(String logoSrc) {
		this.logoSrc = logoSrc;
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

	public final void setGuestLoginEnabled(boolean guestLoginEnabled) {
		this.guestLoginEnabled = guestLoginEnabled;
	}

	public final boolean isRegistrationEnabled() {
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

	public final void setRecordFile(RecordFile recordFile) {
		this.recordFile = recordFile;
	}

	public final CrossDomainPolicy getIpFilter() {
		return ipFilter;
	}

	public final void setIpFilter(CrossDomainPolicy ipFilter) {
		this.ipFilter = ipFilter;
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

	public final void setPublicMessageEnabled(boolean publicLogEnabled) {
		this.publicLogEnabled = publicLogEnabled;
	}

	public final void setPublicEnabled(boolean publicLogEnabled) {
		this.publicLogEnabled = publicLogEnabled;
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

	public final void setPublicMessageFileName(String publicLogFileName) {
		this.publicLogFileName = publicLogFileName;
	}

	public final void setPublicFileName(String publicLogFileName) {
		this.publicLogFileName = publicLogFileName;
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
	 * Nothing to prepare: the advert is sent as it was set.
	 */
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

	/**
	 * A host that may query the group's data over HTTP.
	 */
	public final void addDataQueryHost(String host) {
		dataQueryHosts.add(host);
	}

	/**
	 * A host that may push messages into the group over HTTP.
	 */
	public final void addDataPushHost(String host) {
		dataPushHosts.add(host);
	}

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
		public final Database mysql = new Database(ChatServer.dbTypeMysql);
		public final Database oracle = new Database(ChatServer.dbTypeOracle);
		public final Database common = new Database(ChatServer.dbTypeCommon);
		public final Database odbc = new Database(ChatServer.dbTypeOdbc);
	}

	public final class Database {
		private final int type;

		private Database(int type) {
			this.type = type;
		}

		/**
		 * True when the database's settings load and it answers; it then checks the group's
		 * logins.
		 */
		public boolean isAvailable() {
			DatabaseAuthenticator database = new DatabaseAuthenticator(Room2.this);
			boolean available;
			if (type == ChatServer.dbTypeMysql) {
				available = database.textHelper.load();
			} else if (type == ChatServer.dbTypeOracle) {
				available = database.textHelperAlt.load();
			} else if (type == ChatServer.dbTypeOdbc) {
				available = database.fieldHelper.loadOdbcConfig();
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
