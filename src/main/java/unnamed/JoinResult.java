package unnamed;

/**
 * What ChatRoom.addUser answers: the result code (0 entered, 1 already in, 2 full, 3 wrong
 * password, 4 refused, 5 members only, 7 closed, 8 no visual chat) and, on entry, the RoomAddUser
 * notice and its extended form for admins.
 */
public final class JoinResult {
	private final int code;
	private final Message message;
	private final Message extra;

	public JoinResult(int code) {
		this(code, null, null);
	}

	public JoinResult(int code, Message message, Message extra) {
		this.code = code;
		this.message = message;
		this.extra = extra;
	}

	public int getCode() {
		return code;
	}

	public int getResult() {
		return code;
	}

	public Message getMessage() {
		return message;
	}

	public Message getUserMessage() {
		return message;
	}

	public Message getInNotice() {
		return message;
	}

	public Message getExtra() {
		return extra;
	}

	public Message getBroadcastMessage() {
		return extra;
	}

	public Message getOutNotice() {
		return extra;
	}
}
