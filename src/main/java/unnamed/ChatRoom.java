/*
 * Represents one chat room: it holds the members in a concurrent map, decides who may join in
 * addUser, and sends messages and membership packets to members' connections. Each addUser call
 * first runs updateRoomState, which checks the room's time rules against the server clock and
 * removes non-super users when the schedule closes the room. Admin and speaker lists are kept both
 * as raw comma text and as uppercased name lists used for role checks. Adding and removing users
 * sets a dirty flag that kickDeadUsers consumes to drop disconnected users and rewrite a per-room
 * status file.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.TextCipher;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.TimedEntryStore;

/**
 * Shared state is split by guard: members in a ConcurrentHashMap read through array snapshots,
 * role lists in copy-on-write lists, and history under its own monitor; the remaining fields are
 * plain and unsynchronized.
 */
public class ChatRoom {

	private String roomId;

	private String roomName;

	private String description;

	private int maxUsers;

	/**
	 * Keyed by RoomUser.getKey(); containsUser and the duplicate check in addUser use the same
	 * key.
	 */
	private final ConcurrentHashMap users;

	/**
	 * Raw comma-separated text as given to setAdmins, returned as-is by getAdmins and sent whole
	 * for the url database type in buildRoomInfo.
	 */
	private String admins;

	private String speakers;

	private Logger publicLogger;

	private Logger privateLogger;

	private String password;

	private boolean passAllMessages;

	private boolean hidden;

	private static final Logger LOG;

	/**
	 * Trimmed, uppercased admin names, so isAdmin matches case-insensitively against the
	 * uppercased user name.
	 */
	private final CopyOnWriteArrayList adminNames;

	private final CopyOnWriteArrayList speakerNames;

	/**
	 * Any value of zero or below turns off talk slots; when positive, addUser and
	 * removeUserWithReason hand out and pass on the right to talk.
	 */
	public int talkLimit = -1;

	private boolean memberOnly;

	private ChatGroup server;

	/**
	 * Starts true so the first kickDeadUsers call writes the status file; addUser and
	 * removeUserWithReason set it again.
	 */
	private boolean statusDirty;

	/**
	 * Bounded by the server's history size in broadcastMessage; every read and write holds this
	 * list's monitor.
	 */
	private ArrayList history;

	private TextCipher roomKey;

	/**
	 * Each rule is a Message whose children "s", "e" and "o" give start, end and the rule kind
	 * read by updateRoomState.
	 */
	private ArrayList timeRules;

	// Room state: open means users may enter, closed means the schedule forbids it
	private static int STATE_OPEN = 0;
	private static int STATE_CLOSED = 1;

	/**
	 * Holds STATE_OPEN or STATE_CLOSED as last computed by updateRoomState; addUser refuses entry
	 * unless it is STATE_OPEN.
	 */
	private int roomState;

	/**
	 * Reset to zero on each updateRoomState pass; every rule branch requires it to be zero, so
	 * after the first match later rules are skipped and it never exceeds one.
	 */
	private int activeRuleCount;

	private MusicSettings roomSettings;

	private VisualChatSettings roomPermissions;

	private Broadcaster roomEvents;

	private boolean canEnter;

	private int status;

	private String welcomeMessage;

	private boolean started;

	private RobotMessageConfig queue;

	private boolean audioEnabled;

	private boolean videoEnabled;

	private boolean whiteboardEnabled;

	/**
	 * Timed mute entries keyed by UserKey; separate from the per-user muted flag, which
	 * unmuteExpired clears when an entry here expires.
	 */
	private final TimedEntryStore timedMutes;

	/**
	 * Entries block non-admin, non-super users from joining; see addLoginGuard.
	 */
	private final TimedEntryStore loginGuard;

	/**
	 * First three admin names joined by commas; buildRoomInfo sends this in place of the full list
	 * for database types other than url.
	 */
	private StringBuffer adminText;

	/**
	 * server, rmAdmins and rmSpeakers must be non-null. The room key is created only when room
	 * keys are enabled; getRoomKey makes it for a room built before they were turned on.
	 */
	public ChatRoom(String rmId, String rmName, String rmDesc,
			int rmMaxUsers, String rmAdmins, String rmPwd, String rmSpeakers,
			ChatGroup server) {

		// These defaults are set first; roomId, roomName, description, maxUsers, password, admins
		// and speakers are then replaced by the arguments below, so for example the 200 and
		// "admin" defaults do not outlast construction.
		this.roomId = "";

		this.roomName = "";

		this.description = "";

		this.maxUsers = 200;

		this.users = new ConcurrentHashMap();

		this.admins = "admin";

		this.speakers = "";

		this.publicLogger = null;

		this.privateLogger = null;

		this.password = "";

		this.passAllMessages = true;

		this.hidden = false;

		this.adminNames = new CopyOnWriteArrayList();

		this.speakerNames = new CopyOnWriteArrayList();

		this.memberOnly = false;

		this.server = null;

		this.statusDirty = true;

		this.history = new ArrayList();

		this.timeRules = new ArrayList();

		this.roomState = STATE_OPEN;

		this.activeRuleCount = 0;

		this.canEnter = true;

		this.status = 0;

		this.welcomeMessage = "";

		this.started = false;

		this.queue = new RobotMessageConfig();

		this.audioEnabled = true;

		this.videoEnabled = true;

		this.whiteboardEnabled = true;

		this.timedMutes = new TimedEntryStore();

		this.loginGuard = new TimedEntryStore();

		this.adminText = new StringBuffer();

		this.roomId = rmId;
		this.roomName = rmName;
		this.description = rmDesc;
		this.maxUsers = rmMaxUsers;

		this.password = rmPwd;

		// Both setters split their argument, so rmSpeakers and rmAdmins must be non-null;
		// setAdmins also builds adminNames and adminText.
		setSpeakers(rmSpeakers);

		setAdmins(rmAdmins);

		this.server = server;
		// server has to be assigned before this check because isRoomKeyEnabled is read from it.
		if (this.server.isRoomKeyEnabled()) {
			this.roomKey = new TextCipher();

			this.roomKey.generateKey(64);
			if (ChatServer.logLevel != 3)
				LOG.debug(new StringBuilder().append("Room hash key: ").append(this.roomKey.getKey()).toString());
		}

		// The three helpers receive this before the constructor returns, so they see a room whose
		// fields are already set.
		this.roomSettings = new MusicSettings(this);
		this.roomPermissions = new VisualChatSettings(this);
		this.roomEvents = new Broadcaster(this);
	}

	/**
	 * The value is ignored unless the server allows it to be configured, so passAllMessages can
	 * stay at its default of true.
	 */
	public final void setPassAllMessages(boolean passAll) {
		if (this.server.isPassMessageConfigurable())
			this.passAllMessages = passAll;
	}

	public final boolean getPassAllMessages() {
		return this.passAllMessages;
	}

	/**
	 * A listed admin whose admin right is revoked on the user object counts as a non-admin for
	 * every check here, including capacity and login guard.
	 */
	public final boolean isAdmin(RoomUser user) {
		if ((this.adminNames.contains(user.getUserName().toUpperCase())) && (!user.isAdminRevoked())) {
			return true;
		}
		return false;
	}

	/**
	 * Speaker names are stored uppercased but untrimmed, so an entry with a stray space never
	 * matches.
	 */
	public final boolean isSpeaker(RoomUser user) {
		return this.speakerNames.contains(user.getUserName().toUpperCase());
	}

	/**
	 * Clearing started makes the next addUser set up the public and private loggers again.
	 */
	public final void stopLogging() {
		this.started = false;
		if (this.publicLogger != null)
			this.publicLogger.removeAllAppenders();
		if (this.privateLogger != null)
			this.privateLogger.removeAllAppenders();
	}

	public final String getRoomId() {
		return this.roomId;
	}

	public final String getRoomName() {
		return this.roomName;
	}

	/**
	 * Users flagged as switching (joined invisibly) are left out: with 5 members of whom 2 are
	 * switching, this returns 3 while getUserCount returns 5.
	 */
	public final int countActiveUsers() {
		int userCount = 0;
		RoomUser[] usersInRoom = getUsers();
		for (int i = 0; i < usersInRoom.length; ++i) {
			if (!usersInRoom[i].isSwitching())
				++userCount;
		}
		return userCount;
	}

	public final int getUserCount() {
		return this.users.size();
	}

	/**
	 * Returns a snapshot array, so callers can iterate while other threads add or remove members.
	 */
	public final RoomUser[] getUsers() {
		return ((RoomUser[]) this.users.values().toArray(new RoomUser[0]));
	}

	public final String getDescription() {
		return this.description;
	}

	public final String getAdmins() {
		return this.admins;
	}

	public final String getSpeakers() {
		return this.speakers;
	}

	public final int getMaxUsers() {
		return this.maxUsers;
	}

	public final String getPassword() {
		return this.password;
	}

	/**
	 * Returns 0 after logging if the data store throws, so callers cannot tell a failure from a
	 * real id of 0.
	 */
	public static long nextRoomId() {
		long rid = 0L;
		try {
			rid = FileDataStore.nextRoomId();
		} catch (Exception ex) {
			ChatRoom.LOG.error(new StringBuilder().append("Error to get next room id -- ").append(ex).toString());
		}
		return rid;
	}

	public final void logPublicMessage(String from, String to, String message) {
		if (this.server.isPublicLogEnabled()) {
			if (this.publicLogger == null) {
				this.server.getLogManager().initPublicRoomLog(this.roomId);
				this.publicLogger = Logger.getLogger(new StringBuilder().append(this.server.getName()).append("PublicRoom").append(this.roomId).toString());
			}
			// The logger is normally created by addUser; this lazy path covers logging before the
			// first join or after stopLogging. In alternate mode the line is from, to, message and
			// time joined by the separator; otherwise it is only message and time.
			String logLine = null;
			if (this.server.getLogFormat() == ChatServer.alternateMode)
				logLine = new StringBuilder().append(from).append(ChatServer.logFieldSeparator).append(to).append(ChatServer.logFieldSeparator).append(message).append(ChatServer.logFieldSeparator).append(this.server.getClock().getTimeString()).toString();
			else
				logLine = new StringBuilder().append(message).append(ChatServer.logFieldSeparator).append(this.server.getClock().getTimeString()).toString();
			LogHub.getInstance().post(new LogEvent(new LogSource(this.publicLogger), logLine, 3));
		}
	}

	/**
	 * Same as logPublicMessage, but uses the private logger and the server's private-log switch.
	 */
	public final void logPrivateMessage(String from, String to, String message) {
		if (this.server.isPrivateLogEnabled()) {
			if (this.privateLogger == null) {
				this.server.getLogManager().initPrivateRoomLog(this.roomId);
				this.privateLogger = Logger.getLogger(new StringBuilder().append(this.server.getName()).append("PrivateRoom").append(this.roomId).toString());
			}
			String logLine = null;
			if (this.server.getLogFormat() == ChatServer.alternateMode)
				logLine = new StringBuilder().append(from).append(ChatServer.logFieldSeparator).append(to).append(ChatServer.logFieldSeparator).append(message).append(ChatServer.logFieldSeparator).append(this.server.getClock().getTimeString()).toString();
			else
				logLine = new StringBuilder().append(message).append(ChatServer.logFieldSeparator).append(this.server.getClock().getTimeString()).toString();
			LogHub.getInstance().post(new LogEvent(new LogSource(this.privateLogger), logLine, 3));
		}
	}

	/**
	 * Does nothing unless statusDirty is set. Disconnected members are removed with type 2, then
	 * the names of the remaining non-switching members are written one per line, for example
	 * "alice\nbob", overwriting dataPath/<server name>/room_<id>.txt. The removals set statusDirty
	 * again, but it is cleared at the end, so they do not cause another write.
	 */
	public final void kickDeadUsers() {
		String activeUsers;
		if (!this.statusDirty)
			return;
		RoomUser[] usersInRoom = getUsers();
		activeUsers = "";
		for (int i = 0; i < usersInRoom.length; ++i) {
			RoomUser usr;
			String strUsr = (usr = usersInRoom[i]).getUserName();
			// Checked before the switching test so disconnected invisible users are removed too.
			if (!usr.getConnection().isConnected()) {
				this.server.log(new StringBuilder().append("kick the dead user ").append(strUsr).append(" in the room ").append(this.roomName).toString());
				removeUser(usr, 2);
				continue;
			}
			if (usr.isSwitching())
				continue;
			if (activeUsers.equals(""))
				activeUsers = strUsr;
			else {
				activeUsers = new StringBuilder().append(activeUsers).append("\n").append(strUsr).toString();
			}
		}
		// Write errors are swallowed and statusDirty is still cleared, so a failed write is not
		// retried until the membership changes again.
		String fName = new StringBuilder().append(ChatServer.dataPath).append(ChatServer.fileSeparator).append(this.server.getName()).append(ChatServer.fileSeparator).append("room_").append(this.roomId).append(".txt").toString();

		try {
			FileOutputStream fout = new FileOutputStream(fName, false);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			bout.write(activeUsers.getBytes());
			bout.close();
			fout.close();
		} catch (Exception ex) {
		}
		if (ChatServer.logLevel != 3) {
			LOG.debug(new StringBuilder().append("updated room status file:").append(fName).toString());
		}
		this.statusDirty = false;
	}

	/**
	 * Builds a full room description: basic attributes, "en" and "st" from canEnter and status,
	 * "em" from the music settings, and child elements for audio, video and whiteboard flags, plus
	 * the schedule and visual-chat permissions when the server enables those features. The count
	 * excludes switching users.
	 */
	public final Message buildRoomInfo(String cmdName, int dbType) {
		Message quickList = new Message(cmdName);
		String roomNameAttr = this.roomName;
		String roomIdAttr = this.roomId;
		String countAttr = String.valueOf(countActiveUsers());
		String maxAttr = String.valueOf(this.maxUsers);
		String descAttr = this.description;
		String pwdAttr = null;
		String speakerAttr = "";
		String ownerAttr = null;

		// For dbTypeUrl "pwd", "owner" and "speaker" carry the actual password, the full
		// admin list and the speaker list, plus the robot queue. Otherwise "owner" holds at most
		// the first three admins, "pwd" is only "1" or "0", and "speaker" is empty.
		if (dbType == ChatServer.dbTypeUrl) {
			pwdAttr = this.password;
			ownerAttr = this.admins;
			speakerAttr = this.speakers;
			quickList.addChild(this.queue.toConfigItemRm());
		} else {
			ownerAttr = this.adminText.toString();
			pwdAttr = this.password.length() == 0 ? "0" : "1";
		}
		String memberOnlyAttr = this.memberOnly ? "true" : "false";
		String passAllMessagesAttr = this.passAllMessages ? "true" : "false";
		quickList.setAttribute("id", roomIdAttr);
		quickList.setAttribute("name", roomNameAttr);
		quickList.setAttribute("count", countAttr);
		quickList.setAttribute("max", maxAttr);
		quickList.setAttribute("desc", descAttr);
		quickList.setAttribute("owner", ownerAttr);
		quickList.setAttribute("pwd", pwdAttr);
		quickList.setAttribute("memberonly", memberOnlyAttr);
		quickList.setAttribute("speaker", speakerAttr);
		quickList.setAttribute("passallmessage", passAllMessagesAttr);
		quickList.setAttribute("en", this.canEnter ? "1" : "0");
		quickList.setAttribute("st", String.valueOf(this.status));
		quickList.setAttribute("wm", getWelcomeMessage());
		Message settings = new Message("audio");
		settings.setAttribute("enable", this.audioEnabled ? "1" : "0");
		quickList.addChild(settings);
		settings = new Message("video");
		settings.setAttribute("enable", this.videoEnabled ? "1" : "0");
		quickList.addChild(settings);
		settings = new Message("wb");
		settings.setAttribute("enable", this.whiteboardEnabled ? "1" : "0");
		quickList.addChild(settings);

		if (this.server.isRoomScheduleEnabled()) {
			quickList.addChild(buildOpenRoomPacket());
		}
		quickList.setAttribute("em", this.roomSettings.isEnabled() ? "1" : "0");
		if (this.server.getFeatures().isVisualChatEnabled()) {
			quickList.addChild(this.roomPermissions.toMessage());
		}

		return quickList;
	}

	/**
	 * A minimal variant carrying only the room id and the count of non-switching users.
	 */
	public final Message buildRoomSummary(String cmdName) {
		String roomIdAttr = this.roomId;
		String countAttr = String.valueOf(countActiveUsers());
		Message quickList = null;

		quickList = new Message(cmdName);
		quickList.setAttribute("id", roomIdAttr);
		quickList.setAttribute("count", countAttr);

		return quickList;
	}

	public final void setMemberOnly(boolean memberOnly) {
		this.memberOnly = memberOnly;
	}

	public final boolean getMemberOnly() {
		return this.memberOnly;
	}

	public final void setRoomName(String name) {
		this.roomName = name;
	}

	public final void setDescription(String desc) {
		this.description = desc;
	}

	/**
	 * Example: "Ann, bob ,Cy,Dee" gives adminNames ANN, BOB, CY, DEE and adminText "Ann,bob,Cy".
	 * An empty string yields one empty name and adminText "". A string such as "," splits to no
	 * names, so adminText keeps its previous value.
	 */
	public final void setAdmins(String admins) {
		this.admins = admins;
		StringBuffer sb = new StringBuffer();
		this.adminNames.clear();
		String[] names = admins.split(",");
		for (int i = 0; i < names.length; ++i) {
			String name = names[i].trim();
			if (i < 3) {
				sb.append(name).append(",");
			}
			this.adminNames.add(name.toUpperCase());
		}
		// Drops the trailing comma that the loop above adds after each of the first three names.
		int len = sb.length();
		if (len > 0) {
			this.adminText = new StringBuffer(sb.substring(0, len - 1));
		}
	}

	public final void setMaxUsers(int max) {
		this.maxUsers = max;
	}

	/**
	 * Unlike setAdmins, names are not trimmed, so "a, b" stores "A" and " B".
	 */
	public final void setSpeakers(String speakers) {
		this.speakers = speakers;
		this.speakerNames.clear();
		String[] names = speakers.split(",");
		for (int i = 0; i < names.length; ++i)
			this.speakerNames.add(names[i].toUpperCase());
	}

	/**
	 * An empty password turns off the password check in addUser and makes buildRoomInfo report
	 * "pwd" as "0".
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setHidden(boolean hide) {
		this.hidden = hide;
	}

	public final boolean getHidden() {
		return this.hidden;
	}

	/**
	 * Copies under the history lock, so the caller gets a stable array while broadcasts keep
	 * appending.
	 */
	public final Message[] getHistory() {
		synchronized (this.history) {
			return (Message[]) this.history.toArray(new Message[0]);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one key for a room built while room
	 * keys were disabled; the argument matches the one the constructor uses.
	 */
	public final synchronized String getRoomKey() {
		if (this.roomKey == null) {
			this.roomKey = new TextCipher();
			this.roomKey.generateKey(64);
		}
		return this.roomKey.getKey();
	}

	public final String encryptText(String data) {
		return TextCipher.encrypt(data, getRoomKey());
	}

	/**
	 * If decryption throws, the input is returned unchanged, so callers cannot tell ciphertext
	 * that failed from plain text.
	 */
	public final String decryptText(String data) {
		String text = data;
		try {
			text = TextCipher.decrypt(data, getRoomKey());
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Returns the live list; changes made by the caller affect updateRoomState directly.
	 */
	public final ArrayList getTimeRules() {
		return this.timeRules;
	}

	/**
	 * Like addTimeRule, this does nothing when the server has scheduling disabled.
	 */
	public final void setTimeRules(ArrayList rules) {
		if (this.server.isRoomScheduleEnabled())
			this.timeRules = rules;
	}

	public final void addTimeRule(Message rule) {
		if (this.server.isRoomScheduleEnabled()) {
			this.timeRules.add(rule);
		}
	}

	/**
	 * Adds a clone of each stored rule rather than the rule itself, so changes made to the packet
	 * do not reach timeRules.
	 */
	public final Message buildOpenRoomPacket() {
		Message packet = new Message("roomOpen");
		for (Message rule : (ArrayList<Message>) this.timeRules) {
			packet.addChild(rule.clone());
		}
		return packet;
	}

	/**
	 * Checks every child rule of the message and throws on the first bad one. A "special" rule has
	 * "s" and "e" as a date, a space and a time; any other rule has only times. Missing children,
	 * missing fields and non-numeric parts also end here, as NullPointerException,
	 * ArrayIndexOutOfBoundsException or NumberFormatException.
	 */
	public static void validateTimeRules(Message message) {
		try {
			for (Iterator localIterator = message.getChildren().iterator(); localIterator.hasNext(); ) {
				Message msg = (Message) localIterator.next();
				// The date parts are split on "-" and the time parts on ":", giving year, month,
				// day and hour, minute, second.
				if (msg.getChild("o").getText().equals("special")) {
					String start = msg.getChild("s").getText();
					String end = msg.getChild("e").getText();
					String[] ds = start.split(" ");

					String[] de = end.split(" ");
					String sds = ds[0];
					String sde = de[0];
					String sts = ds[1];
					String ste = de[1];

					String[] sd = sds.split("-");
					String[] ed = sde.split("-");
					String[] st = sts.split(":");
					String[] et = ste.split(":");
					int syear = Integer.parseInt(sd[0]);
					int smonth = Integer.parseInt(sd[1]);
					int sday = Integer.parseInt(sd[2]);
					int eyear = Integer.parseInt(ed[0]);
					int emonth = Integer.parseInt(ed[1]);
					int eday = Integer.parseInt(ed[2]);

					int sh = Integer.parseInt(st[0]);
					int sm = Integer.parseInt(st[1]);
					int ss = Integer.parseInt(st[2]);
					int eh = Integer.parseInt(et[0]);
					int em = Integer.parseInt(et[1]);
					int es = Integer.parseInt(et[2]);
					// Accepted ranges are 0 to 60 for seconds and minutes and 0 to 24 for hours,
					// bounds included.
					if ((ss < 0) || (ss > 60) || (es < 0) || (es > 60))
						throw new Exception();
					if ((sm < 0) || (sm > 60) || (em < 0) || (em > 60))
						throw new Exception();
					if ((sh < 0) || (sh > 24) || (eh < 0) || (eh > 24))
						throw new Exception();
					if ((smonth < 1) || (smonth > 12) || (emonth < 1)
							|| (emonth > 12))
						throw new Exception();
					// A year is a leap year when it is divisible by 4 but not by 100, or divisible
					// by 400; for example day 29 of month 2 passes only in such a year.
					if (smonth == 2) {
						if (((syear % 4 == 0) && (syear % 100 != 0))
								|| (syear % 400 == 0)) {
							if ((sday < 1) || (sday > 29))
								throw new Exception();
						} else if ((sday < 1) || (sday > 28)) {
							throw new Exception();
						}
					}
					if (emonth == 2) {
						if (((eyear % 4 == 0) && (eyear % 100 != 0))
								|| (eyear % 400 == 0)) {
							if ((eday < 1) || (eday > 29))
								throw new Exception();
						} else if ((eday < 1) || (eday > 28)) {
							throw new Exception();
						}
					}
					if ((smonth == 1) || (smonth == 3) || (smonth == 5)
							|| (smonth == 7) || (smonth == 8) || (smonth == 10)
							|| (smonth == 12)) {
						if ((sday < 1) || (sday > 31))
							throw new Exception();
					}
					if ((emonth == 1) || (emonth == 3) || (emonth == 5)
							|| (emonth == 7) || (emonth == 8) || (emonth == 10)
							|| (emonth == 12)) {
						if ((eday < 1) || (eday > 31))
							throw new Exception();
					}
					if ((smonth == 4) || (smonth == 6) || (smonth == 9)
							|| (smonth == 11)) {
						if ((sday < 1) || (sday > 30))
							throw new Exception();
					}
					if ((emonth == 4) || (emonth == 6) || (emonth == 9)
							|| (emonth == 11)) {
						if ((eday < 1) || (eday > 30))
							throw new Exception();
					}
					// The start date must not come after the end date, comparing year, then month,
					// then day.
					if (syear > eyear)
						throw new Exception();
					if (syear == eyear) {
						if (smonth > emonth)
							throw new Exception();
						if ((smonth == emonth) && (sday > eday))
							throw new Exception();
					}
					// Time order is compared only when the start month and the start day are each
					// no later than the end's; otherwise, for example a range crossing into a new
					// year, the rule is accepted without comparing times.
					if ((syear > eyear) || (smonth > emonth) || (sday > eday))
						continue;
					if (sh > eh)
						throw new Exception();
					if (sh == eh) {
						if (sm > em) {
							throw new Exception();
						}
						if ((sm == em) && (ss > es))
							throw new Exception();
					}
				} else {
					// Non-special rules carry only times and must not end before they start on the
					// same day.
					String start = msg.getChild("s").getText();
					String end = msg.getChild("e").getText();
					String[] st = start.split(":");
					String[] et = end.split(":");
					int sh = Integer.parseInt(st[0]);
					int sm = Integer.parseInt(st[1]);
					int ss = Integer.parseInt(st[2]);
					int eh = Integer.parseInt(et[0]);
					int em = Integer.parseInt(et[1]);
					int es = Integer.parseInt(et[2]);
					if ((ss < 0) || (ss > 60) || (es < 0) || (es > 60))
						throw new Exception();
					if ((sm < 0) || (sm > 60) || (em < 0) || (em > 60))
						throw new Exception();
					if ((sh < 0) || (sh > 24) || (eh < 0) || (eh > 24)) {
						throw new Exception();
					}

					if (sh > eh)
						throw new Exception();
					if (sh == eh) {
						if (sm > em)
							throw new Exception();
						if ((sm == em) && (ss > es))
							throw new Exception();
					}
				}
			}
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, so callers get the specific exception
			// without this method declaring it.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Recomputes roomState from timeRules. A "day<n>" rule matches when n equals today's day of
	 * week, "date<n>" when n equals today's day of month, and "special" when today lies in a date
	 * range; each then needs the current minute to lie inside the rule's times, bounds included.
	 * Any exception leaves the state as it was.
	 */
	public final void updateRoomState() {
		// its own formatters: rooms are updated from several threads at once
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:00");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			this.activeRuleCount = 0;

			TimeZone tz = this.server.getClock().getTimeZone();

			Calendar now = Calendar.getInstance(tz);

			// A rule that fails to parse is skipped by its own catch, so it never opens the room.
			for (Message rule : (ArrayList<Message>) this.timeRules) {
				String start = rule.getChild("s").getText();
				String end = rule.getChild("e").getText();
				String days = rule.getChild("o").getText();

				if ((days.startsWith("day"))
						&& (this.activeRuleCount == 0)) {
					try {
						days = days.toLowerCase();
						// Example: "day3" gives the text after "y", namely "3", which matches
						// Calendar.DAY_OF_WEEK 3 (Tuesday, since Sunday is 1). The lowercasing
						// happens after the startsWith test, so "Day3" is never matched.
						int dayOfWeek = Integer.parseInt(days
								.substring(days.indexOf("y") + 1));

						// This calendar uses the JVM's default time zone, while the minute and
						// hour below come from the server clock's zone.
						int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

						if (nowDay == dayOfWeek) {
							// 9:05 becomes "9:5:00", which the lenient parse still reads as 09:05.
							int m = now.get(Calendar.MINUTE);
							int h = now.get(Calendar.HOUR_OF_DAY);
							String timeNow = new StringBuilder().append(String.valueOf(h)).append(":").append(String.valueOf(m)).append(":").append("00").toString();
							Date date = timeFormat.parse(start);
							Date date2 = timeFormat.parse(end);
							Date now2 = timeFormat.parse(timeNow);
							long tmStart = date.getTime();
							long tmEnd = date2.getTime();
							long tmNow = now2.getTime();
							// Example: start "09:00:00", end "17:30:00" and the time now 17:30
							// gives tmNow equal to tmEnd, so the room opens.
							if ((tmNow >= tmStart) && (tmNow <= tmEnd)) {
								this.roomState = STATE_OPEN;
								this.activeRuleCount += 1;
							}
						}
					} catch (Exception ex) {
					}
				}
				if ((days.startsWith("date"))
						&& (this.activeRuleCount == 0)) {
					try {
						days = days.toLowerCase();
						// Example: "date15" takes the text after the first "e", namely "15", and
						// compares it with today's day of month.
						int dayOfMonth = Integer.parseInt(days
								.substring(days.indexOf("e") + 1));

						int nowDayOfMonth = now.get(Calendar.DAY_OF_MONTH);

						if (nowDayOfMonth == dayOfMonth) {
							int m = now.get(Calendar.MINUTE);
							int h = now.get(Calendar.HOUR_OF_DAY);
							String timeNow = new StringBuilder().append(String.valueOf(h)).append(":").append(String.valueOf(m)).append(":").append("00").toString();
							Date date = timeFormat.parse(start);
							Date date2 = timeFormat.parse(end);
							Date now2 = timeFormat.parse(timeNow);
							long tmStart = date.getTime();
							long tmEnd = date2.getTime();
							long tmNow = now2.getTime();
							if ((tmNow >= tmStart) && (tmNow <= tmEnd)) {
								this.roomState = STATE_OPEN;
								this.activeRuleCount += 1;
							}
						}
					} catch (Exception ex) {
					}
				}
				if ((rule.getChild("o").getText().equals("special"))
						&& (this.activeRuleCount == 0)) {
					try {
						// For special rules the date range and the time range are checked
						// separately: with times 08:00:00 and 12:00:00 the room is open from 08:00
						// to 12:00 on each day in the range, not continuously from start to end.
						String[] de = start.split(" ");
						String[] ds = end.split(" ");

						String sds = de[0];
						String sde = ds[0];
						int nowDay = now.get(Calendar.DAY_OF_MONTH);
						int nowMonth = now.get(Calendar.MONTH) + 1;
						int nowYear = now.get(Calendar.YEAR);

						String timeNow = new StringBuilder().append(String.valueOf(nowYear)).append("-").append(String.valueOf(nowMonth)).append("-").append(String.valueOf(nowDay)).toString();
						Date det = dateFormat.parse(sds);
						Date dst = dateFormat.parse(sde);
						Date dn = dateFormat.parse(timeNow);
						long tmStart = det.getTime();
						long tmEnd = dst.getTime();
						long tmNow = dn.getTime();
						if ((tmNow >= tmStart) && (tmNow <= tmEnd)) {
							String sts = de[1];
							String ste = ds[1];
							int m = now.get(Calendar.MINUTE);
							int h = now.get(Calendar.HOUR_OF_DAY);
							String timeNow2 = new StringBuilder().append(String.valueOf(h)).append(":").append(String.valueOf(m)).append(":").append("00").toString();
							Date st = timeFormat.parse(sts);
							Date et = timeFormat.parse(ste);
							Date now2 = timeFormat.parse(timeNow2);
							long tmsStart = st.getTime();
							long tmsEnd = et.getTime();
							long tmsNow = now2.getTime();
							if ((tmsNow >= tmsStart) && (tmsNow <= tmsEnd)) {
								this.roomState = STATE_OPEN;
								this.activeRuleCount += 1;
							}
						}
					} catch (Exception ex) {
					}
				}
			}

			// With rules present and none matched, the room closes; with no rules it reopens.
			// Matching rules have already set STATE_OPEN inside the loop.
			if ((this.activeRuleCount == 0) && (this.timeRules.size() > 0))
				this.roomState = STATE_CLOSED;
			else if ((this.timeRules.size() == 0)
					&& (this.roomState != STATE_OPEN))
				this.roomState = STATE_OPEN;

			// Closing evicts every non-super user with type 5, which also sends the quit packet
			// straight to each evicted user.
			if (this.roomState != STATE_OPEN)
				clearUnspokenUsers();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Works on a snapshot, so removals during the loop do not disturb iteration.
	 */
	public final void clearUnspokenUsers() {
		RoomUser[] users = getUsers();
		for (int i = 0; i < users.length; ++i)
			if (!users[i].isSuperUser()) {
				removeUser(users[i], 5);
			}
	}

	/**
	 * The first call starts the room's loggers. Checks then run in this order: schedule closed or
	 * canEnter false (7), already present (1), wrong password (3), guest in a member-only room
	 * (5), login guard (4), room full (2), client type dbTypeOdbc without visual chat enabled (8).
	 * On success the result holds the join packet and its extended form, both null for invisible
	 * joins.
	 */
	public final JoinResult addUser(RoomUser user, String password,
			boolean invisible, boolean switched) {
		if (!this.started) {
			this.started = true;
			if (this.server.isPublicLogEnabled()) {
				this.server.getLogManager().initPublicRoomLog(this.roomId);
				this.publicLogger = Logger.getLogger(new StringBuilder().append(this.server.getName()).append("PublicRoom").append(this.roomId).toString());
			}

			if (this.server.isPrivateLogEnabled()) {
				this.server.getLogManager().initPrivateRoomLog(this.roomId);
				this.privateLogger = Logger.getLogger(new StringBuilder().append(this.server.getName()).append("PrivateRoom").append(this.roomId).toString());
			}

			if (ChatServer.logLevel != 3)
				LOG.debug(new StringBuilder().append("start room: ").append(this.roomId).append(" - ").append(this.roomName).toString());
		}
		Message result = null;
		Message exRespMsg = null;

		// Runs on every join, so a schedule change takes effect when the next user arrives, even
		// with no other timer.
		updateRoomState();
		if (this.roomState != STATE_OPEN) {
			return new JoinResult(7);
		}

		if (this.canEnter) {
			// Keys are compared, not objects, so a second session with the same key is refused.
			if (this.users.containsKey(user.getKey())) {
				ChatRoom.LOG.warn("this user had been this room already!");
				return new JoinResult(1);
			}
			// password must be non-null whenever the room has a password; super users skip this
			// check.
			if ((this.password.length() > 0) && (!password.equals(this.password)) && (!user.isSuperUser()))
				return new JoinResult(3);
			if ((this.memberOnly) && (user.isGuest()))
				return new JoinResult(5);
			if ((!user.isSuperUser()) && (!isAdmin(user))) {
				UserKey key = new UserKey(user.getUserName(), user.getIp(), user.getClientId());
				if (this.loginGuard.contains(key)) {
					return new JoinResult(4);
				}
			}

			// Capacity counts every entry, switching users included. Example: maxUsers 10 with 10
			// entries refuses a regular user, but admins, speakers and super users still get in.
			if ((this.users.size() >= this.maxUsers) && (!user.isSuperUser())
					&& (!isAdmin(user))
					&& (!isSpeaker(user)))
				return new JoinResult(2);
			// Admins and super users get no exception here; only the room's visual-chat switch
			// decides.
			if ((user.getClientType() == ChatServer.dbTypeOdbc) && (!this.roomPermissions.isEnabled())) {
				return new JoinResult(8);
			}
			// Leaving the old room with type 3 comes before setRoom, so that room still sees the
			// user as a member while it removes them.
			if ((switched) && (user.getChatRoom() != null)) {
				user.getChatRoom().removeUser(user, 3);
			}
			user.setRoom(this);
			this.users.put(user.getKey(), user);
			user.refreshStatus();
			// An invisible join is stored as switching, which hides the user from counts and the
			// status file; no RoomAddUser packet is built for them.
			user.setSwitching(invisible);
			user.onEnterRoom();
			boolean admin = isAdmin(user);
			boolean speaker = isSpeaker(user);
			user.roomInfo.setAttribute("m", admin ? "1" : "0");
			user.fullRoomInfo.setAttribute("m", admin ? "1" : "0");
			user.roomInfo.setAttribute("s", speaker ? "1" : "0");
			user.fullRoomInfo.setAttribute("s", speaker ? "1" : "0");
			if (!invisible) {
				result = new Message("RoomAddUser");
				result.setAttribute("count", String.valueOf(countActiveUsers()));
				result.setAttribute("room", this.roomId);
				Message quickList = user.appendUserInfo(result);
				quickList.setAttribute("passMessage", this.passAllMessages ? "true" : "false");

				quickList.setAttribute("userid", user.getUserName());
				if (user.isSilenced())
					quickList.setAttribute("silence", "1");
				// The user's own filter shapes the packet, and the extended message is built from
				// a clone so it does not share the filtered object.
				result = user.getMessageFilter().filter(quickList);
				exRespMsg = user.buildExtendedMessage(result.clone());
			}
			logPublicMessage("", "", new StringBuilder().append(user.profile.getNickName()).append(" login this room: ").append(this.roomName).toString());
			// The size already includes the newcomer. Example: with talkLimit 3 the fourth
			// non-super entrant gets canTalk false until a talker leaves.
			if (this.talkLimit > 0) {
				user.enterTime = System.currentTimeMillis();
				int num = this.users.size();
				if (!user.isSuperUser())
					user.setCanTalk(num <= this.talkLimit);
				else {
					user.setCanTalk(true);
				}
			}
			this.statusDirty = true;
			return new JoinResult(0, result, exRespMsg);
		}

		return new JoinResult(7);
	}

	public final void removeUser(RoomUser user, int type) {
		removeUserWithReason(user, type, "", "");
	}

	/**
	 * Removes the user and resets broadcasting, watching and muted before building RoomQuitUser,
	 * so the packet's count already excludes them.
	 */
	public final void removeUserWithReason(RoomUser user, int type,
			String operator, String reason) {
		String userId = user.getUserName();
		this.users.remove(user.getKey());
		user.setRoom(null);
		user.setBroadcasting(false);
		user.setWatching(false);
		user.setMuted(false);
		this.statusDirty = true;
		Message quickList = new Message("RoomQuitUser");

		quickList.setAttribute("count", String.valueOf(countActiveUsers()));
		quickList.setAttribute("userid", userId);
		quickList.setAttribute("room", this.roomId);
		quickList.setAttribute("type", String.valueOf(type));
		quickList.setAttribute("nick", user.profile.getNickName());
		if (user.isSilenced()) {
			quickList.setAttribute("silence", "1");
		}

		// Only types 1 and 6 carry the operator and reason.
		if ((type == 1) || (type == 6)) {
			quickList.setAttribute("t", String.valueOf(type));
			quickList.setAttribute("op", operator);
			quickList.setAttribute("rs", reason);
		}

		// A switching user leaves without any packet and loses the flag. Others are announced to
		// every member except themselves, and for types 1 and 5 the user also receives the packet
		// directly.
		if (user.isSwitching()) {
			user.setSwitching(false);
		} else {
			broadcastPacket(quickList, user.getConnection(), null, 0);
			if ((type == 1) || (type == 5)) {
				user.getConnection().send(quickList);
			}
		}
		logPublicMessage("", "", new StringBuilder().append(user.profile.getNickName()).append(" quit this room: ").append(this.roomName).toString());
		// If the leaver held a talk slot, the slot goes to the non-super member without talk
		// rights who has the smallest enterTime. Example: waiters that entered at 1000 and 900
		// pick the 900 one. A failed CanTalkNow send is ignored but the right is still granted.
		if (this.talkLimit > 0) {
			ArrayList users = new ArrayList(this.users.values());
			int num = users.size();
			if (user.canTalk()) {
				long minTime = 0L;
				RoomUser minUser = null;
				RoomUser usr = null;
				long mtime = 0L;
				// hand the freed talk slot to the longest-waiting user
				for (int i = 0; i < num; ++i) {
					if ((usr = (RoomUser) users.get(i)).canTalk())
						continue;
					if (usr.isSuperUser())
						continue;
					mtime = usr.enterTime;
					if (minTime == 0L) {
						minTime = mtime;
						minUser = usr;
					} else if (mtime < minTime) {
						minTime = mtime;
						minUser = usr;
					}
				}
				if (minUser != null) {
					minUser.setCanTalk(true);
					if (ChatServer.logLevel != 3)
						ChatRoom.LOG.debug(new StringBuilder().append("Set user talk enable -- ").append(minUser.getUserName()).toString());
					quickList = new Message("CanTalkNow");
					try {
						minUser.getConnection().send(quickList);
					} catch (Exception ex) {
					}
				}
			}
		}
		// Runs after removal and the hand-off, so the user's status reflects having left the room.
		user.refreshStatus();
		user.setInRoom(false);
	}

	/**
	 * When messages pass freely or the sender is an admin, the message is sent to every ready,
	 * connected member and, unless it is a sub-user, command, sub or system message, appended to
	 * history. Otherwise it is marked pass="waiting" and goes only to super users and admins.
	 */
	public final void broadcastMessage(Message message, ClientConnection queue,
			boolean isAdmin, boolean isSubUser, boolean command, boolean sub,
			boolean system) {
		// Example: history size 3 with 3 stored removes the oldest before appending, keeping 3.
		// The "t" timestamp is set on the same object that is then sent.
		if ((this.passAllMessages) || (isAdmin)) {
			if ((!isSubUser) && (!command) && (!sub) && (!system)) {
				int qSize;
				if ((qSize = this.server.getHistorySize()) > 0) {
					synchronized (this.history) {
						int size = this.history.size();
						if (size >= qSize)
							this.history.remove(0);
						message.setAttribute("t", String.valueOf(System.currentTimeMillis()));
						this.history.add(message);
					}
				}
			}
		} else
			message.setAttribute("pass", "waiting");
		RoomUser currUser;
		RoomUser[] list = getUsers();
		int len = list.length;
		for (int i = 0; i < len; ++i) {
			// Members that are null, not ready, or without a live connection are skipped; send
			// errors are logged per member and do not stop the loop.
			if ((currUser = list[i]) == null || !currUser.isReady())
				continue;
			ClientConnection conn = currUser.getConnection();
			if ((conn == null) || (!conn.isConnected()))
				continue;
			if ((this.passAllMessages) || (isAdmin)) {
				try {
					conn.send(message);
				} catch (Exception ioex) {
					ChatRoom.LOG.error(new StringBuilder().append("SendBroadCastMessage error:").append(ioex).toString());
				}
			} else if ((currUser.isSuperUser()) || (isAdmin(currUser))) {
				try {
					conn.send(message);
				} catch (Exception ioex) {
					ChatRoom.LOG.error(new StringBuilder().append("SendBroadCastMessage error:").append(ioex).toString());
				}
			}
		}
	}

	/**
	 * Sends a packet to each member except exceptUser's connection. With status statusOn, clients
	 * of type dbTypeCommon or dbTypeOracle are skipped; with statusPending, only dbTypeOdbc
	 * clients receive it; any other status reaches all types.
	 */
	public final void broadcastPacket(Message message,
			ClientConnection exceptUser, Message adminMessage, int status) {
		RoomUser currUser;
		RoomUser[] list = getUsers();
		int len = list.length;

		long curr = System.currentTimeMillis();
		for (int i = 0; i < len; ++i) {
			if ((currUser = list[i]) == null)
				continue;
			if ((status == ChatServer.statusOn)
					&& ((currUser.getClientType() == ChatServer.dbTypeCommon)
					|| (currUser.getClientType() == ChatServer.dbTypeOracle))) {
				continue;
			}
			if ((status != ChatServer.statusPending)
					|| (currUser.getClientType() == ChatServer.dbTypeOdbc)) {
				ClientConnection conn = currUser.getConnection();
				if (conn == null)
					continue;
				if (!conn.isConnected())
					continue;
				if ((exceptUser != null) && (conn.equals(exceptUser)))
					continue;
				// Members not yet ready receive only RoomAddUser and RoomQuitUser, queued on the
				// server for later delivery; other packets are dropped for them.
				if (!currUser.isReady()) {
					if ((message.getName().equals("RoomAddUser"))
							|| (message.getName().equals("RoomQuitUser")))
						this.server.queueMessage(new QueuedWrite(currUser,
								this.roomId,
								this.server
								.getId(), message,
								curr,
								currUser.getConnection(),
								false,
								true));
				} else {
					try {
						// adminMessage replaces message only when it is non-null and the recipient
						// is a super user, or an admin while admin messages are enabled.
						if ((!currUser.isSuperUser())
								&& ((!this.server
								.isAdminMessageEnabled()) || (!isAdmin(currUser)))
								|| (adminMessage == null))
							currUser.getConnection().send(message);
						else
							currUser.getConnection().send(adminMessage);
					} catch (Exception ioex) {
						ChatRoom.LOG.error(new StringBuilder().append("broadCast error:").append(ioex).toString());
					}
				}
			}
		}
	}

	public final boolean containsUser(Object key) {
		return this.users.containsKey(key);
	}

	public final MusicSettings getRoomSettings() {
		return this.roomSettings;
	}

	public final ChatGroup getServer() {
		return this.server;
	}

	public final VisualChatSettings getVisualChatSettings() {
		return this.roomPermissions;
	}

	public final Broadcaster getRoomEvents() {
		return this.roomEvents;
	}

	/**
	 * Matches members by user name or nickname, ignoring case, or by ip; unmuteExpired passes a
	 * record's session id as the ip argument.
	 */
	public final ArrayList findUsers(String ip, String userName) {
		ArrayList result = new ArrayList();
		RoomUser user;
		RoomUser[] list = getUsers();
		int len = list.length;
		for (int i = 0; i < len; ++i) {
			if (((user = list[i]).getUserName().equalsIgnoreCase(userName))
					|| (user.profile.getNickName().equalsIgnoreCase(userName))
					|| (user.getIp().equalsIgnoreCase(ip)))
				result.add(user);
		}
		return result;
	}

	/**
	 * Returns the first member whose user name or nickname equals userName, ignoring case, or null
	 * if none does.
	 */
	public final RoomUser findUser(String userName) {
		RoomUser user = null;
		RoomUser[] list = getUsers();
		int len = list.length;
		for (int i = 0; i < len; ++i) {
			if (((user = list[i]).getUserName().equalsIgnoreCase(userName))
					|| (user.profile.getNickName().equalsIgnoreCase(userName))) {
				break;
			}
			// Reset on every mismatch so that a loop ending without a match returns null rather
			// than the last member.
			user = null;
		}
		return user;
	}

	public final int getStatus() {
		return this.status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final boolean getCanEnter() {
		return this.canEnter;
	}

	/**
	 * When false, addUser refuses everyone with code 7, super users included, after the schedule
	 * check.
	 */
	public final void setCanEnter(boolean canEnter) {
		this.canEnter = canEnter;
	}

	/**
	 * When the license edition is 5, a fixed notice replaces the configured message, both here and
	 * in buildRoomInfo's "wm" attribute.
	 */
	public final String getWelcomeMessage() {
		String welcome = this.welcomeMessage;
		if (this.server.getServerConfig().getLicense().getEdition() == 5)
			welcome = "This is a free trial edition of Acme Messenger, buy a full version now!";
		return welcome;
	}

	public final void setWelcomeMessage(String welcomeMsg) {
		this.welcomeMessage = welcomeMsg;
	}

	public final RobotMessageConfig getRobotMessages() {
		return this.queue;
	}

	public final void setQueue(RobotMessageConfig rmc) {
		this.queue = rmc;
	}

	public final boolean getAudioEnabled() {
		return this.audioEnabled;
	}

	public final void setAudioEnabled(boolean enabled) {
		this.audioEnabled = enabled;
	}

	public final boolean getVideoEnabled() {
		return this.videoEnabled;
	}

	public final void setVideoEnabled(boolean enabled) {
		this.videoEnabled = enabled;
	}

	public final boolean getWhiteboardEnabled() {
		return this.whiteboardEnabled;
	}

	public final void setWhiteboardEnabled(boolean enabled) {
		this.whiteboardEnabled = enabled;
	}

	/**
	 * Fills loginGuard, which addUser checks to refuse entry with code 4 to non-admin, non-super
	 * users. It does not mute.
	 */
	public final void addLoginGuard(UserKey key, BanRecord record) {
		this.loginGuard.addEntry(key, record);
	}

	/**
	 * Drops the entries that the store considers expired at the current time.
	 */
	public final void refreshLoginGuard() {
		this.loginGuard.removeExpired(System.currentTimeMillis());
	}

	public final void removeMute(UserKey key) {
		this.timedMutes.removeKey(key);
	}

	/**
	 * Reads only the timed store, not the RoomUser muted flag; entries leave it through removeMute
	 * or unmuteExpired.
	 */
	public final boolean isMuted(UserKey key) {
		return this.timedMutes.contains(key);
	}

	public final void addMuteEntry(UserKey u, BanRecord entry) {
		this.timedMutes.addEntry(u, entry);
	}

	/**
	 * For each expired mute entry, finds matching members and, for those still muted, clears the
	 * flag and broadcasts UnMute to the whole room with "op" and "unk" both set to the user's own
	 * nickname and "r" set to "0".
	 */
	public final void unmuteExpired() {
		ArrayList<BanRecord> expired = this.timedMutes.removeExpired(System.currentTimeMillis());

		for (BanRecord r : expired) {
			ArrayList<RoomUser> list = findUsers(r.getSessionId(), r.getUsername());
			for (RoomUser user : list) {
				RoomUser roUser;
				if ((roUser = user) != null) {
					if (roUser.isMuted()) {
						roUser.setMuted(false);
						Message msg = new Message("UnMute");
						msg.setAttribute("op", roUser.profile.getNickName());
						msg.setAttribute("unk", roUser.profile.getNickName());
						msg.setAttribute("un", roUser.getUserName());
						msg.setAttribute("r", "0");

						broadcastPacket(msg, null, null, 0);
					}
				}
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the throwable passes through unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

	static {
		String[] results = {"ADDUSER_SUCCESS", "ADDUSER_EXIST", "ADDUSER_FULLROOM",
				"ADDUSER_INVALID_PASSWORD", "ADDUSER_DONT_ALLOWED",
				"ADDUSER_MEMBER_ONLY", "ADDUSER_INVALID_ROOM",
				"ADDUSER_QUITED_ROOM",
				"ADDUSER_NOT_ENABLE_GRAPHIC_CHAT_ROOM"};

		// LOG is final and set only here, so all rooms and the static helpers share one log4j
		// logger named after this class.
		LOG = Logger.getLogger(ChatRoom.class);
	}
}
