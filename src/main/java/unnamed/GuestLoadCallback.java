package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * Finishes an automatic guest's Init once its guest is loaded: the room list goes out.
 */
final class GuestLoadCallback implements Runnable {
	private final ChatInitHandler handler;
	private final RoomUser user;
	private final String guestId;
	private final Message request;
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
		this.request = request;
		this.reply = reply;
		this.chatMode = chatMode;
		this.connection = connection;
		this.connectTime = connectTime;
		this.listRoom = listRoom;
	}

	/**
	 * The room list is held back as for any Init: when the group hides it or the request asks so
	 * (hideroom), unless the request names a room to start in.
	 */
	public void run() {
		boolean notPublic = false;
		if (user.getChatMode() != ChatServer.dbTypeUrl && (request.get("initroom") == null || request.get("initroom").getValue().length() == 0)) {
			notPublic = request.get("hideroom") != null ? request.get("hideroom").getValue().equals("1")
					: !user.getRoom().getMessageConfig().isVisibleRoomList();
		}
		handler.sendRoomList(user, connection, connectTime, 50, reply, chatMode, listRoom, null, user.getRoom(), null, notPublic, null, -1,
				guestId, 0, null);
	}
}
