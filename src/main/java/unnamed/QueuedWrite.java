package unnamed;

import org.apache.mina.common.WriteFuture;

/**
 * One queued write to a user: the group's dispatcher runs it in order. The last write of a batch
 * marks the user ready once it has gone out.
 */
public final class QueuedWrite implements Runnable {
	private final RoomUser user;
	private final Message message;
	private final ClientConnection connection;
	private final boolean last;

	public QueuedWrite(RoomUser user, String roomId, Object dispatcher, Message message, long startTime, ClientConnection connection) {
		this(user, roomId, dispatcher, message, startTime, connection, false);
	}

	public QueuedWrite(RoomUser user, String roomId, Object dispatcher, Message message, long startTime, ClientConnection connection, boolean last) {
		this.user = user;
		this.message = message;
		this.connection = connection;
		this.last = last;
	}

	/**
	 * A room's notice for a user not yet ready, as ChatRoom.broadcastPacket queues it (with the
	 * group's id for the dispatcher, and true): it goes out in turn like the others.
	 */
	public QueuedWrite(RoomUser user, String roomId, Object dispatcher, Message message, long startTime, ClientConnection connection, boolean last,
			boolean broadcast) {
		this(user, roomId, dispatcher, message, startTime, connection, last);
	}

	public void run() {
		WriteFuture future = connection.write(message);
		if (last) {
			future.addListener(new OperationCompleteListener(this, user));
		}
	}
}
