package unnamed;

/**
 * A change of a user's state that a group records; type 0 is a logout.
 */
public final class UserEvent {
	private final String nick;
	private final int type;

	private UserEvent(String nick, int type) {
		this.nick = nick;
		this.type = type;
	}

	public static UserEvent create(String nick, int type) {
		return new UserEvent(nick, type);
	}

	@Override
	public String toString() {
		return (type == 0 ? "logout: " : "user event " + type + ": ") + nick;
	}
}
