package unnamed;

import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

public class DelSuperAdminHandler implements ActionHandler {
	static {
		Logger.getLogger(DelSuperAdminHandler.class);
	}

	public DelSuperAdminHandler() {
		super();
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
		if (session == null) {
			ErrorReplies.send(conn, ErrorReplies.SESSION_NOT_FOUND);
			return;
		}

		// userid is trimmed before removal, and the trimmed value is echoed in the reply.
		final String userid = msg.getAttribute("userid").getValue().trim();
		final int result = SuperAdminRegistry.remove(userid, session.getLabel());
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(session.getLabel());
			sb.append("[").append(conn.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" del super admin -- ");
			sb.append(userid);
			sb.append(" -- ");
			// result is used as an index into names. An out-of-range value throws here, but the
			// catch still lets the reply go out.
			sb.append(SuperAdminRegistry.names[result]);
			ServerContext.getLogger().logMessage(sb.toString());
		} catch (Exception x) {
			// ignore exception
		}

		Message res = new Message("DelSuperAdminAPI");
		res.setAttribute("userid", userid);
		res.setAttribute("result", String.valueOf(result));
		conn.write(res);

		// Refreshing the timestamp keeps ExpiredSessionCleaner from dropping this session. The
		// connection closes once the reply is flushed.
		session.updateTimestamp();
		conn.closeOnFlush();
	}
}
