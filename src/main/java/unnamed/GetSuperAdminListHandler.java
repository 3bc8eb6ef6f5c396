package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ChatServer;

public class GetSuperAdminListHandler implements ActionHandler
{
	static {
		Logger.getLogger(GetSuperAdminListHandler.class);
	}
	
	public final void handle(ClientConnection conn, Object msgObj) {

		boolean partner = ChatServer.getServerConfig().getConfig().getMode() == 3;
		// This request is answered only when the server runs in mode 3. Otherwise it is ignored
		// without a reply.
		if (!partner) return;

		boolean isLoggedIn = AuthChecker.check(conn);
		if (!isLoggedIn) {
			ErrorReplies.send(conn, ErrorReplies.NOT_LOGGED_IN);
			return;
		}

		Message msg = (Message)msgObj;
		// A missing "sid" parameter throws here.
		String sessionId = msg.getParam("sid").getValue();
		ApiSession session = ServerContext.getSessionManager().findHandle(sessionId);
		if (session == null) {
			ErrorReplies.send(conn, ErrorReplies.NOT_FOUND);
			return;
		}
		Message reply = new Message("GetSuperAdminListAPI");
		conn.write(SuperAdminRegistry.fill(reply));
		session.updateTimestamp();
		// The connection closes once the reply is flushed, so each connection serves one request.
		conn.closeOnFlush();
	}
}
