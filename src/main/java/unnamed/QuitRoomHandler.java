/*
 * Takes a logged-in user out of their current room. It checks that the user is in that room, logs
 * the action and removes the user. It then replies with a "QuitRoom" message that lists a summary
 * of every room in the group. If there is no current room, or the user is not in it, an empty
 * "QuitRoom" is sent instead; a connection that is not logged in is disconnected.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class QuitRoomHandler extends BaseHandler {

	private static Logger logger = Logger.getLogger(QuitRoomHandler.class);

	public final void handle(ClientConnection connection, Object data) {
		RoomUser room2User = getUser(connection, data);
		if (room2User == null) {
			return;
		}
		if (!room2User.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}

		// The reply starts empty: each early exit below sends it as it is, and only the success
		// path adds room summaries.
		Message result = new Message("QuitRoom");

		if (!room2User.isLoggedIn()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"user isn't login, error quit room message",
							0));

			room2User.sendMessage(result);
			return;

		}
		ChatGroup room = room2User.getRoom();

		ChatRoom clientRoom = room2User.getCurrentRoom();
		if (clientRoom == null) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"logout room is null", 0));
			room2User.sendMessage(result);
			return;
		}

		if (!clientRoom.containsUser(room2User.getUserKey())) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"this room not here,can't logout", 0));
			room2User.sendMessage(result);
			return;

		}
		room.monitorLogger.logAction(room2User, 4);
		clientRoom.removeUser(room2User, 0);

		ChatRoom[] rooms = room.getRooms();
		for (ChatRoom r : rooms) {
			result.add(r.buildRoomSummary("room"));
		}
		room2User.getConnection().write(result);

		room.logInfo(room2User.getNickname() + " quit the room: "
				+ clientRoom.getRoomName());

	}

}
