package unnamed;

/**
 * The error replies of the super-admin API: a request from an address the API does not allow, or
 * with a session id that names no live session, gets ErrorAPI with the code as its result, and
 * its connection closes.
 */
public final class ErrorReplies {
	public static final int NOT_AUTHENTICATED = 1;
	public static final int notLogin = NOT_AUTHENTICATED;
	public static final int NOT_LOGGED_IN = NOT_AUTHENTICATED;
	public static final int UNAUTHORIZED = NOT_AUTHENTICATED;
	public static final int AUTH_REQUIRED = NOT_AUTHENTICATED;

	public static final int SESSION_NOT_FOUND = 2;
	public static final int INVALID_SESSION = SESSION_NOT_FOUND;
	public static final int NOT_FOUND = SESSION_NOT_FOUND;

	public static void send(ClientConnection conn, int code) {
		Message reply = new Message("ErrorAPI");
		reply.setAttribute("result", String.valueOf(code));
		conn.write(reply);
		conn.closeOnFlush();
	}

	public static void sendError(ClientConnection conn, int code) {
		send(conn, code);
	}

	public static void reply(ClientConnection conn, int code) {
		send(conn, code);
	}
}
