package unnamed;

import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

public class GetGroupListHandler implements ActionHandler {
	static {
		Logger.getLogger(GetGroupListHandler.class);
	}

	@Override
	public final void handle(final ClientConnection conn, final Object arg1) {
		// Served only in run mode 3.
		boolean useMongoDB = ChatServer.getServerConfig().getSettings().getRunMode() == 3;
		if (!useMongoDB) {
			return;
		}

		boolean isLogin = AuthChecker.check(conn);
		if (!isLogin) {
			ErrorReplies.send(conn, ErrorReplies.notLogin);
			return;
		}

		final Message msg = (Message)arg1;
		final String sid = msg.getAttribute("sid").getValue();
		final ApiSession session = ServerContext.getSessionManager().getSession(sid);
		// An unknown sid is answered with SESSION_NOT_FOUND.
		if (session == null) {
			ErrorReplies.send(conn, ErrorReplies.SESSION_NOT_FOUND);
			return;
		}

		// Logging failures are swallowed so the reply still goes out.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(session.getLabel());
			sb.append("[").append(conn.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" get group list ");
			ServerContext.getLogger().logMessage(sb.toString());
		} catch (Exception x) {
			// ignore exception
		}

		Message res = new Message("GetGroupListAPI");
		GroupManager.appendGroupItems(res);
		conn.write(res);

		// Refreshing the timestamp keeps ExpiredSessionCleaner from dropping this session. The
		// connection closes once the reply is flushed.
		session.updateTimestamp();
		conn.closeOnFlush();
	}
}
