package unnamed;

/**
 * A user on another user's buddy list: its user id, a name for it, and whether it is blocked.
 */
public final class Buddy {
	private final String id;
	private final String name;
	private final boolean blocked;

	public Buddy(String id, String name, boolean blocked) {
		this.id = id;
		this.name = name;
		this.blocked = blocked;
	}

	public String getId() {
		return id;
	}

	/**
	 * The key of the buddy's account.
	 */
	public String getAccount() {
		return id.toLowerCase();
	}

	/**
	 * The client form, "b" with id and name; given a group, also whether the buddy is logged in
	 * there (o) and its status (st).
	 */
	public Message toMessage(ChatGroup group) {
		Message message = new Message("b");
		message.put("id", id);
		message.put("n", name);
		if (blocked) {
			message.put("bl", "1");
		}
		if (group != null) {
			RoomUser user = group.findMember(getAccount());
			message.put("o", user != null ? "1" : "0");
			message.put("st", user != null ? String.valueOf(user.buddyList.getStatus()) : "0");
		}
		return message;
	}
}
