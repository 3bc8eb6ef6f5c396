package unnamed;

import java.util.UUID;

/**
 * LoginSuperAdminAPI: a super admin's userid and passwd open a session (or find the one it has),
 * whose id, sid, the other API requests carry. result 1 with the sid, 2 for a wrong userid or
 * password.
 */
public class LoginSuperAdminHandler implements ActionHandler {
	public final void handle(ClientConnection conn, Object data) {
		if (!HostingApiHandler.accepts(conn)) {
			return;
		}
		Message msg = (Message) data;
		String userid = msg.getAttribute("userid").getValue().trim();
		AccessRule admin = SuperAdminRegistry.find(userid);
		ApiSession session = null;
		Message reply = new Message("LoginSuperAdminAPI");
		reply.setAttribute("userid", userid);
		if (admin != null && admin.matches(msg.getAttribute("passwd").getValue())) {
			session = ServerContext.getSessionManager().findByName(admin.getName());
			if (session == null) {
				session = new ApiSession(admin.getName(), UUID.randomUUID().toString());
				ServerContext.getSessionManager().register(session.getSessionId(), session);
			}
			session.updateTimestamp();
			reply.setAttribute("sid", session.getSessionId());
		}
		reply.setAttribute("result", session == null ? "2" : "1");
		try {
			ServerContext.getLogger().log(userid + "[" + conn.getRemoteAddress().getHostAddress() + "] login super admin -- "
					+ (session == null ? "failed" : "success"));
		} catch (Exception e) {
			// the reply still goes out
		}
		conn.write(reply);
		conn.closeOnFlush();
	}
}
