package unnamed;

/**
 * Finishes an automatic guest's Init once its guest is loaded: the room list goes out.
 */
final class GuestLoadCallback implements Runnable {
	private final ChatInitHandler handler;
	private final RoomUser user;
	private final String guestId;
	private final Message reply;
	private final int chatMode;
	private final ClientConnection connection;
	private final long connectTime;
	private final String listRoom;

	GuestLoadCallback(ChatInitHandler handler, RoomUser user, String guestId, Message request, Message reply, int chatMode,
			ClientConnection connection, long connectTime, String listRoom) {
		this.handler = handler;
		this.user = user;
		this.guestId = guestId;
		this.reply = reply;
		this.chatMode = chatMode;
		this.connection = connection;
		this.connectTime = connectTime;
		this.listRoom = listRoom;
	}

	public void run() {
		handler.sendRoomList(user, connection, connectTime, 50, reply, chatMode, listRoom, null, user.getRoom(), null, false, null, -1,
				guestId, 0, null);
	}
}
