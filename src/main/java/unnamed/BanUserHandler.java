package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/** 
 * A ban user handler
 * 
 * <p>The Ban user operations include two actions:
 * <ul>
 * 	<li>Set user into ban list.</li>
 * 	<li>Remove user from ban list.</li>
 * </ul>
 * <p>If a banned user is online and not an admin, the user is kicked off.
 * The operation is published to the room's system log.
 */
public class BanUserHandler extends BaseHandler {
	/**
	 * logger for this class
	 */
	private static final Logger log = Logger.getLogger(BanUserHandler.class);
	/**
	 * Indexed directly by the result code: 0 success, 1 already banned, 2 error, 3 not in list.
	 * Any result code must stay within 0 to 3.
	 */
	private static String[] banFeedback = {
		"BAN_USER_SUCCESS",	// ban success
		"BAN_USER_ALLREADY_BAN",	// allready be ban
		"BAN_USER_ERROR",	// Ban error
		"BAN_USER_NOT_IN_BANLIST", // not in ban list when remove from list
	};

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection session, final Object message_) {
		final Message message = (Message) message_;
		final RoomUser u = this.getUser(session, message);
		if (u == null) {
			return;
		}
        // An unauthenticated user is disconnected, not just ignored.
        if (!u.isAuthenticated()) {
            SessionUtil.disconnect(session);
            return;
        }

		final ChatGroup group = u.getRoom();
		if (group == null) {
			final LogEvent event = new LogEvent(new LogSource(log), "error user request: BanUser", 0);
			LogHub.getInstance().publish(event);
			return;
		}
		// A non-admin request is only logged; the sender gets no reply.
		if (!u.isAdmin()) {
			final LogEvent event = new LogEvent(new LogSource(log), "not admin, can't ban user", 0);
			LogHub.getInstance().publish(event);
			return;
		}
		// username
		String userId = null;

		// userid takes precedence; a nick is resolved only against users currently online in this
		// room.
		if (message.getChild("userid") != null) {
			userId = message.getChild("userid").getText();
		} else {
            if (message.getChild("nick") == null) {
                // must have id or nick
                final LogEvent event = new LogEvent(new LogSource(log), "ban user message error!", 0);
                LogHub.getInstance().publish(event);
                return;
            }
            // if user only pass nick when ban user
            // find this nick user 
            final String userNick = message.getChild("nick").getText();
            final RoomUser onlineUser = group.findUser(userNick);
            
            if (onlineUser == null) {
            	final LogEvent event = new LogEvent(new LogSource(log),
                        "ban online user command faild:" + userNick + " isn't online now", 2);
                LogHub.getInstance().publish(event);
                return;
            }
            userId = onlineUser.getUserId();
		}
		// add to ban list or remove from
		int rel = 0;
		int updateType = 0;
		// A missing or non-numeric action means add; any other number means remove.
		if (message.getChild("action") != null) {
			try {
				updateType = Integer.parseInt(message.getChild("action").getText());
			} catch (final NumberFormatException e) {
				// some error set value zero, means to add user to ban list
				updateType = 0;
			}
		}
		try {
            // The key holds only the user id, with session and ip left null.
            final UserKey key = new UserKey(userId, null, null);
            final BanRecord banRecord = new BanRecord();
            banRecord.setUsername(userId);

            banRecord.setStartTime(System.currentTimeMillis());
			banRecord.setOperator(u.getUserId());
			if (updateType == 0) {
                rel = group.getBanList().addBan(key, banRecord);
			} else {
				rel = group.getBanList().removeBan(key);
			}
		} catch (final Exception e) {
			// Any exception during the update is reported as result 2.
			rel = 2;	// rel==2 means ban error
		}
		// The admin gets the request back with the result before any target is kicked.
		final Message reply = message.clone();
		reply.put("result", rel + "");
		u.getConnection().write(reply);
		if (rel == 0) {	// call back user and kick off
			final RoomUser user = group.findUser(userId);
			if (user != null) {
				if (!user.isAdmin()) {	// admin can't be banned
					// The nick is appended only for the log line below; the ban key was already
					// built from the plain id.
					userId += "[" + user.info.getNick() + "]";
					// The notice is written before disconnecting so the client receives the
					// reason.
					user.getConnection().write(SessionUtil.banNotice);
					SessionUtil.disconnect(user.getConnection());
				}
			}
		}
		
		// publish log to system log
		group.logAction(u.getUserId()
				+ "[ip: " + u.getIp() + "] ban user " 
				+ userId + " -- " + banFeedback[rel]);
	}
	
}
