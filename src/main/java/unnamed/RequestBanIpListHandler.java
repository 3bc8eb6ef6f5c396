package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * Get current ban ip list: the IP counterpart of RequestBanUserListHandler.
 */
public class RequestBanIpListHandler extends BaseHandler {
	private static final Logger log = Logger.getLogger(RequestBanIpListHandler.class);

	public final void handle(final ClientConnection session, final Object message) {
		final RoomUser u = this.getUser(session, message);
		if (u == null) {
			return;
		}
		if (!u.isAuthenticated()) {
			SessionUtil.disconnect(session);
			return;
		}
		if (!u.isAdmin()) {
			LogHub.getInstance().publish(new LogEvent(new LogSource(log), "RequestBanIpSec, no permission - " + u.getUserId(), 0));
			return;
		}
		// only ip entries, skipping user id and session bans
		final ChatGroup group = u.getRoom();
		final BanRecord[] list = group.getBanList().getBanRecords();
		final Message replyMessage = new Message("RequestBanIpSec");
		for (int i = 0; i < list.length; i++) {
			final BanRecord record = list[i];
			if (record.getUserIp().length() > 0 && record.getSessionId().length() == 0 && record.getUsername().length() == 0) {
				final Message ipnode = new Message("ip");
				ipnode.setText(record.getUserIp());
				replyMessage.addChild(ipnode);
			}
		}
		u.getConnection().write(replyMessage);
		group.log(u.getUserId() + "[ip: " + u.getIp() + "] request ban ip list");
	}
}
