package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * A super-admin API request on a session, which only run mode 3 serves: in another mode it is
 * ignored; from an address the API does not allow, or with a sid that names no live session, it
 * gets the error reply. Else the request is carried out on its key attribute (the group g, or a
 * super admin's userid), and the reply of the same name holds that value and the result, whose
 * name from the table is logged. Each connection serves one request.
 */
public abstract class HostingApiHandler implements ActionHandler {
	private final String key;
	private final String action;
	private final String[] results;

	protected HostingApiHandler(String key, String action, String[] results) {
		this.key = key;
		this.action = action;
		this.results = results;
	}

	/**
	 * The result of the request on the key's value; it may add to the reply.
	 */
	protected abstract int execute(String value, Message request, Message reply);

	/**
	 * Whether the API serves the request: in run mode 3, from an address it allows (else with the
	 * error reply).
	 */
	static boolean accepts(ClientConnection conn) {
		if (ChatServer.getServerConfig().getSettings().getMode() != 3) {
			return false;
		}
		if (!AuthChecker.check(conn)) {
			ErrorReplies.send(conn, ErrorReplies.NOT_AUTHENTICATED);
			return false;
		}
		return true;
	}

	public final void handle(ClientConnection conn, Object data) {
		if (!accepts(conn)) {
			return;
		}
		Message request = (Message) data;
		ApiSession session = ServerContext.getSessionManager().getSession(request.getAttribute("sid").getValue());
		if (session == null) {
			ErrorReplies.send(conn, ErrorReplies.SESSION_NOT_FOUND);
			return;
		}
		String value = request.getAttribute(key).getValue().trim();
		Message reply = new Message(request.getName());
		reply.setAttribute(key, value);
		int result = execute(value, request, reply);
		reply.setAttribute("result", String.valueOf(result));
		try {
			ServerContext.getLogger().log(session.getLabel() + "[" + conn.getRemoteAddress().getHostAddress() + "] " + action + " -- "
					+ value + " -- " + results[result]);
		} catch (Exception e) {
			// the reply still goes out
		}
		conn.write(reply);
		session.updateTimestamp();
		conn.closeOnFlush();
	}
}
