package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alsara.core.util.TextCipher;

/**
 * A connected chat user: registered under its connection's id from Init on, in one group, logged
 * in under a user name after Login, in at most one room at a time.
 */
public class RoomUser {
	private static final ConcurrentHashMap<Object, RoomUser> users = new ConcurrentHashMap<Object, RoomUser>();

	private final Object id;
	private String sessionId;
	private final ChatGroup group;
	private ChatRoom chatRoom;
	private ClientConnection connection;
	private String ip = "";
	private String countryCode = "";
	private String version = "";
	private String userName = "";
	private String password = "";
	private String hashedPassword = "";
	private long seed = 0L;
	private int chatMode = 0;
	private boolean online = false;
	private boolean authenticated = false;
	private boolean ready = true;
	private boolean switching = false;
	private boolean muted = false;
	private boolean canTalk = true;
	private boolean broadcasting = false;
	private boolean watching = false;
	private boolean inRoom = false;
	private boolean roomCheckHidden = false;
	private String clientInfo = "";
	private long lastActivity = System.currentTimeMillis();
	private long lastPing = System.currentTimeMillis();
	private final TextCipher key = new TextCipher();

	/** When the user entered the current room; orders the users waiting to talk. */
	public long enterTime = 0L;

	public final UserProfile profile = new UserProfile(this);
	public final UserProfile userInfo = profile;
	public final UserProfile info = profile;
	public final UserProfile identity = profile;
	public final UserProfile userKey = profile;

	public final TalkStyle font = new TalkStyle(this);

	public final BuddyListManager buddyList;

	public final VideoProfile videoProfile = new VideoProfile(this);

	/** The nicknames of the users this user lets see its video. */
	private final CopyOnWriteArrayList<String> videoUsers = new CopyOnWriteArrayList<String>();

	/**
	 * The user's entry as other users see it, and in full (with the address) as admins see it.
	 */
	public final Message roomInfo = new Message("u");
	public final Message fullRoomInfo = new Message("u");
	public final Message sessionData = roomInfo;
	public final Message roomData = fullRoomInfo;
	public final Message groupInfo = roomInfo;
	public final Message pageInfo = fullRoomInfo;
	public final Message settings = fullRoomInfo;

	/** Names in dispute while an auth URL checks them. */
	public final CopyOnWriteArrayList errorMessage = new CopyOnWriteArrayList();

	public RoomUser(Object id, String sessionId, ChatGroup group) {
		this.id = id;
		this.sessionId = sessionId;
		this.group = group;
		this.buddyList = new BuddyListManager(this);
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

	public static RoomUser[] getAllUsers() {
		return getAll();
	}

	public static int getCount() {
		return users.size();
	}

	public final String getId() {
		return userName;
	}

	/**
	 * The key of the user in its room and in the stores: its group's name, "/" and its user name
	 * in lower case.
	 */
	public final String getKey() {
		return group.getName() + "/" + userName.toLowerCase();
	}

	public final String getUserKey() {
		return getKey();
	}

	public final String getSessionKey() {
		return getKey();
	}

	/**
	 * The user name in lower case.
	 */
	public final String getAccount() {
		return userName.toLowerCase();
	}

	public final String getRoomKey() {
		return getKey();
	}

	public final String getUserName() {
		return userName;
	}

	public final String getUserId() {
		return userName;
	}

	public final String getNick() {
		return userName;
	}

	public final String getName() {
		return userName;
	}

	public final String getAccountId() {
		return userName;
	}

	public final String getNickname() {
		return profile.getNickname();
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final String getClientId() {
		return sessionId;
	}

	public final String getIp() {
		return ip;
	}

	public final String getIpAddress() {
		return ip;
	}

	public final void setIp(String ip) {
		this.ip = ip;
		fullRoomInfo.put("ip", ip);
	}

	/**
	 * The country of the user's address.
	 */
	public final void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public final String getCountryCode() {
		return countryCode;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final ClientConnection getConnection() {
		return connection;
	}

	public final ClientConnection getSession() {
		return connection;
	}

	public final ClientConnection getOutput() {
		return connection;
	}

	public final void setConnection(ClientConnection connection) {
		this.connection = connection;
	}

	public final void sendMessage(Message message) {
		connection.write(message);
	}

	public final boolean isDisconnected() {
		return !connection.isConnected();
	}

	/**
	 * The kind of client (Init's chatmode).
	 */
	public final int getChatMode() {
		return chatMode;
	}

	public final void setChatMode(int chatMode) {
		this.chatMode = chatMode;
	}

	public final int getClientType() {
		return chatMode;
	}

	public final int getUserType() {
		return chatMode;
	}

	public final int getDbType() {
		return chatMode;
	}

	public final int getLoginType() {
		return chatMode;
	}

	public final ChatGroup getRoom() {
		return group;
	}

	public final ChatGroup getRoomGroup() {
		return group;
	}

	public final ChatGroup getGroup() {
		return group;
	}

	public final ChatGroup getServer() {
		return group;
	}

	public final ChatGroup getParentRoom() {
		return group;
	}

	public final ChatGroup getSettings() {
		return group;
	}

	public final ChatRoom getChatRoom() {
		return chatRoom;
	}

	public final ChatRoom getCurrentRoom() {
		return chatRoom;
	}

	public final void setRoom(ChatRoom chatRoom) {
		this.chatRoom = chatRoom;
	}

	public final void leaveCurrentRoom() {
		ChatRoom room = chatRoom;
		if (room != null) {
			room.removeUser(this, 3);
		}
	}

	/**
	 * Logs the user in under this name, not yet an admin by its login check; the name goes into its
	 * entry.
	 */
	public final void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
		this.online = true;
		this.authenticated = false;
		roomInfo.put("userid", userName);
		fullRoomInfo.put("userid", userName);
		if (profile.getNickname().length() == 0) {
			profile.setNickname(userName);
		}
	}

	public final boolean isLoggedIn() {
		return online;
	}

	public final boolean isAuthenticated() {
		return online;
	}

	public final boolean isActive() {
		return online;
	}

	public final boolean isValid() {
		return online;
	}

	public final boolean isOnline() {
		return online;
	}

	/**
	 * An admin by its login check (the auth URL's answer 5).
	 */
	public final void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public final void setOnline(boolean online) {
		this.online = online;
	}

	public final boolean isGuest() {
		return online && password.length() == 0;
	}

	/**
	 * A user logged in under one of the group's admin names, which only the admin's password lets
	 * in, or one that its login check made an admin.
	 */
	public final boolean isAdmin() {
		return online && (authenticated || group.hasAccessRule(userName));
	}

	public final boolean isSuperUser() {
		return isAdmin();
	}

	public final boolean hasPermission() {
		return isAdmin();
	}

	public final boolean canModerate() {
		return isAdmin();
	}

	public final boolean hasEditPermission() {
		return isAdmin();
	}

	public final boolean canBeInvisible() {
		return isAdmin();
	}

	/**
	 * Nothing in the settings or requests revokes a room admin.
	 */
	public final boolean isAdminRevoked() {
		return false;
	}

	/**
	 * Whether the user asked (Enter's rc) that its entering and leaving the room be not shown.
	 */
	public final boolean isSilenced() {
		return roomCheckHidden;
	}

	/**
	 * Nothing makes fake users: every user is a connected client.
	 */
	public final boolean isFake() {
		return false;
	}

	/**
	 * What the client named at Login (its avatar), given back in the Login reply.
	 */
	public final String getClientTag() {
		return clientInfo;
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

	/**
	 * An invisible user is in its room without being listed or announced.
	 */
	public final boolean isSwitching() {
		return switching;
	}

	public final boolean isHidden() {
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

	public final void setRoomCheckHidden(boolean roomCheckHidden) {
		this.roomCheckHidden = roomCheckHidden;
	}

	public final void setPersonalStatus(String status) {
		roomInfo.put("ps", status);
		fullRoomInfo.put("ps", status);
	}

	public final void setIdleFlag(String idle) {
		roomInfo.put("idle", idle);
		fullRoomInfo.put("idle", idle);
	}

	/**
	 * The user did something.
	 */
	public final void touch() {
		lastActivity = System.currentTimeMillis();
	}

	public final long getLastActivity() {
		return lastActivity;
	}

	/**
	 * The user pinged.
	 */
	public final void ping() {
		lastPing = System.currentTimeMillis();
		touch();
	}

	public final long getLastPing() {
		return lastPing;
	}

	public final void setSeed(long seed) {
		this.seed = seed;
	}

	public final String getHashedPassword() {
		return hashedPassword;
	}

	public final void setHashedPassword(String hashedPassword) {
		this.hashedPassword = hashedPassword;
	}

	/**
	 * A new key for the user, sent to it at Init: what it encrypts comes back with it.
	 */
	public final void generateKey() {
		key.generateKey(32);
	}

	public final String getPublicKey() {
		return key.getKey();
	}

	public final String decodePassword(String password) {
		return decodeIncoming(password);
	}

	/**
	 * Text the user encrypted with its key; the text itself when it does not decrypt.
	 */
	public final String decodeIncoming(String text) {
		try {
			return TextCipher.decrypt(text, key.getKey());
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * Text encrypted for this user with its key.
	 */
	public final String encodeOutgoing(String text) {
		return TextCipher.encrypt(text, key.getKey());
	}

	public final String encodeKey(String roomKey) {
		return encodeOutgoing(roomKey);
	}

	public final String encryptKey(String roomKey) {
		return encodeOutgoing(roomKey);
	}

	public final String encrypt(String roomKey) {
		return encodeOutgoing(roomKey);
	}

	/**
	 * A fresh login: the user leaves the room it was in.
	 */
	public final void clearState() {
		leaveCurrentRoom();
	}

	/**
	 * The avatar the client chose at Login.
	 */
	public final void setClientInfo(String avatar) {
		clientInfo = avatar;
		try {
			profile.setAvatarId(Integer.parseInt(avatar));
		} catch (NumberFormatException e) {
			// no avatar chosen
		}
	}

	/**
	 * A registered user's session: its stored profile and video profile are loaded into its entry.
	 */
	public final void initSession() {
		profile.load();
		buddyList.load();
		videoProfile.loadProfile();
		videoProfile.fillMessage(roomInfo);
		videoProfile.fillMessage(fullRoomInfo);
		refreshEntries();
	}

	/**
	 * What the Login reply tells of the user's profile.
	 */
	public final Map getExtraParams() {
		Map params = new java.util.LinkedHashMap();
		for (Object pair : profile.toRecord().getAttributes()) {
			params.put(((NameValuePair) pair).getName(), ((NameValuePair) pair).getValue());
		}
		return params;
	}

	/**
	 * A message from the auth URL's answer: it goes into the group's log.
	 */
	public final void handleServerMessage(String message) {
		group.log(userName + " -- " + message);
	}

	private void refreshEntries() {
		replaceChild(roomInfo, profile.toRecord());
		replaceChild(fullRoomInfo, profile.toRecord());
	}

	/**
	 * Stores a part (video settings, talk style) in the user's record in place of the one of the
	 * same name.
	 */
	public final void addInfo(Message part) {
		saveRecordPart(part);
	}

	public final void addToRoom(Message part) {
		saveRecordPart(part);
	}

	private static void replaceChild(Message entry, Message part) {
		for (Message child : entry.getChildren()) {
			if (child.getName().equals(part.getName())) {
				entry.getChildren().remove(child);
				break;
			}
		}
		entry.add(part);
	}

	/**
	 * Stores the profile in the user's record, in place of the one stored before.
	 */
	public final void saveProfile(Message profileRecord) {
		saveRecordPart(profileRecord);
	}

	public final void setBuddyList(Message buddyList) {
		saveRecordPart(buddyList);
	}

	private void saveRecordPart(Message part) {
		Message record = AppContext.getInstance().getStore().find(getKey());
		replaceChild(record, part);
		AppContext.getInstance().getStore().save(getKey(), record);
	}

	/**
	 * Tells the user of a change of its own and returns it, to be passed on.
	 */
	public final Message sendRequest(Message request) {
		connection.write(request);
		return request;
	}

	public final void startVideo(String nickname) {
		videoUsers.addIfAbsent(nickname);
	}

	/**
	 * Whether the user let that user see its video until now.
	 */
	public final boolean closeVideo(String nickname) {
		return videoUsers.remove(nickname);
	}

	public final String[] getVideoUserNames() {
		return videoUsers.toArray(new String[0]);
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

	public final void refresh() {
		refreshStatus();
	}

	/**
	 * The user's entry for a user who lists it: in full for admins; none of an invisible user for
	 * anyone else.
	 */
	public final Message createUserMessage(RoomUser viewer) {
		if (viewer.isAdmin()) {
			return fullRoomInfo.clone();
		}
		return isHidden() ? null : roomInfo.clone();
	}

	/**
	 * The user's entry for the bots: none of an invisible user.
	 */
	public final Message getBotMessage() {
		return isHidden() ? null : roomInfo.clone();
	}

	public final Message createInfoMessage(RoomUser viewer) {
		return createUserMessage(viewer);
	}

	public final Message buildEntry(RoomUser viewer) {
		return createUserMessage(viewer);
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
	 * The connection is gone: the user leaves its room and group and is no longer registered.
	 */
	public final void release() {
		ChatRoom room = chatRoom;
		if (room != null) {
			room.removeUser(this, 2);
		}
		group.removeUser(id);
		group.monitorLogger.logAction(this, 7);
		unregister(id);
	}
}
