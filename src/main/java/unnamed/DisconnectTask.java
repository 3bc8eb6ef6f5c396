/*
 * Writes a fixed reply to a user's connection, ignoring any failure to write it, then disconnects
 * that connection.
 */
package unnamed;

final class DisconnectTask implements Runnable {
	private final RoomUser user;

	DisconnectTask(LoginCallback callback, RoomUser user) {
		this.user = user;
	}

	public final void run() {
		try {
			user.getConnection().write(SessionUtil.reply5);
		} catch (Exception ex) {
		}

		SessionUtil.disconnect(user.getConnection());
	}
}
