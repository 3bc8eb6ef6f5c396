package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/** 
 * Get current ban user list
 */
public class RequestBanUserListHandler extends BaseHandler {
	/**
	 * logger for this class
	 */
	private static final Logger log = Logger.getLogger(RequestBanUserListHandler.class);

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection session, final Object message) {
		final RoomUser u = this.getUser(session, message);
		if (u == null) {
			return;
		}
        if (!u.isAuthenticated()) {
            SessionUtil.disconnect(session);
            return;
        }
		// A non-admin request is only logged; the sender gets no reply.
		if (!u.isAdmin()) {	// not admin, no permission
			final LogEvent event = new LogEvent(new LogSource(log),
					"RequestBanUserList, no permission - " + u.getUserId(), 0);
			LogHub.getInstance().publish(event);
			return;
		}
		// only user id entries, skipping session and ip bans
		final ChatGroup group = u.getRoom();
		final BanRecord[] list = group.getBanList().getBanRecords();
		
		// With no matching records, the reply has no user children.
		final Message replyMessage = new Message("RequestBanUserList");
		for (int i = 0; i < list.length; i++) {
			final BanRecord record = list[i];
			// Keeps only entries with a username and with both session id and ip empty; none of
			// these getters may return null.
			if (record.getUsername().length() > 0 && record.getSessionId().length() == 0 && record.getUserIp().length() == 0) {
				final Message usernode = new Message("user");
				usernode.setText(record.getUsername());
				replyMessage.addChild(usernode);
			}
		}
		u.getConnection().write(replyMessage);
		
		// publish log to system log
		group.log(u.getUserId()
				+ "[ip: " + u.getIp() + "] request ban user list");
	}
}
