package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * Writes a message to users of one ChatGroup. Each method picks recipients by user type.
 */
public final class MessageBroadcaster {

	private final ChatGroup channel;

	public MessageBroadcaster(ChatGroup room) {
		channel = room;
	}

	/**
	 * 將訊息傳送給 userType 為 {@link ChatServer#dbTypeUrl} 的使用者.
	 * 
	 * @param message
	 *            a Message
	 */
	public final void sendAuthorized(Message message) {
		// Entries from getUserList are used without a null check. The other methods read
		// getUserSlots and skip null slots.
		RoomUser users[] = channel.getUserList();

		// With an empty room, nothing is written.
		if (users.length == 0)
			return;

		for (int i = 0; i < users.length; i++) {
			RoomUser user = users[i];

			if (user.getUserType() == ChatServer.dbTypeUrl) {
				ClientConnection currentSession = user.getSession();

				currentSession.write(message);
			}
		}
	}

	/**
	 * 發送訊息到指定的 userType.
	 * 
	 * @param msg
	 *            a Message
	 * @param userType
	 *            an int
	 */
	public final void sendToType(Message msg, int userType) {
		RoomUser users[] = channel.getUserSlots();

		// Null entries are empty slots and are skipped.
		for (RoomUser user : users) {
			if (user != null && user.getUserType() == userType) {
				ClientConnection currentSession = user.getSession();

				currentSession.write(msg);
			}
		}

	}

	/**
	 * 該訊息發送給指定 userType 以外的所有使用者.
	 * 
	 * @param msg
	 *            a Message
	 * @param userType
	 *            an int
	 */
	public final void sendExceptType(Message msg, int userType) {
		RoomUser users[] = channel.getUserSlots();

		for (RoomUser user : users) {
			// Users without a slot are skipped. Every other user type receives the message.
			if (user != null && user.getUserType() != userType) {
				ClientConnection currentSession = user.getSession();

				currentSession.write(msg);
			}
		}

	}

	/**
	 * 以一般發送方式，將訊息傳送給每一個使用者.
	 * 
	 * @param message
	 *            a {@link Message} object.
	 */
	public final void broadcast(Message message) {
		RoomUser users[] = channel.getUserSlots();

		for (RoomUser user : users) {
			if (user != null) {
				ClientConnection currentSession = user.getSession();
				currentSession.write(message);
			}
		}
	}

}
