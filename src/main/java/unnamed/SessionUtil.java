package unnamed;

/**
 * Ending a client's connection, and the replies that tell a client why it is refused: an Init
 * with the reason as its result.
 */
public final class SessionUtil {
	public static final Message reply1 = reply(1);
	public static final Message reply2 = reply(2);
	public static final Message reply3 = reply(3);
	public static final Message reply4 = reply(4);
	public static final Message reply5 = reply(5);
	public static final Message reply6 = reply(6);
	public static final Message reply7 = reply(7);
	public static final Message reply10 = reply(10);
	public static final Message reply12 = reply(12);
	public static final Message reply14 = reply(14);
	public static final Message banNotice = reply3;

	/**
	 * The refusals of an avatar client's move, the same as of its Init and Enter: the group's visual
	 * chat is off (12 or 14, as Init answers it), or the room is not a visual one (8, as Enter does).
	 */
	public static final Message securityFailReply = reply12;
	public static final Message verifierFailReply = reply14;
	public static final Message moveErrorReply = reply(8);

	private SessionUtil() {
	}

	private static Message reply(int result) {
		Message reply = new Message("Init");
		reply.put("result", String.valueOf(result));
		return reply;
	}

	/**
	 * Closes the connection once what was written to it has gone out; closing it lets its user go.
	 */
	public static void disconnect(ClientConnection connection) {
		if (connection != null) {
			connection.closeOnFlush();
		}
	}
}
