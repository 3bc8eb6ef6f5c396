/*
 * Relays a typing notice. For an authenticated user in a room, the user is marked active with
 * touch, and a Typing message carrying the nickname is broadcast to that room with
 * ChatServer.statusOn as the last argument.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class TypingCommand extends BaseHandler {

	private static Logger LOG = Logger.getLogger(TypingCommand.class);

	@Override
	public final void handle(final ClientConnection connection, Object message) {
		RoomUser user = this.checkUser(connection, message);
		if (user == null) {
			return;
		} else if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatRoom room = null;
		// A user who is not in any room gets no reply; the event is only logged.
		if ((room = user.getChatRoom()) == null) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), "login room is null, ignore typing message",
							0));
			return;
		}

		user.touch();

		Message notice = new Message("Typing");
		notice.setAttribute("user", user.getNickname());
		room.broadcastPacket(notice, null, null, ChatServer.statusOn);

		if (ChatServer.logLevel != 3)
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), user.getNickname() + " typing", 3));
	}
}
