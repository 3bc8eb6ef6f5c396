/*
 * Relays a video request from an online user to another user in the same room, named by the n
 * child, as a ResponseVideo message carrying the sender's nickname, a 0/1 flag and a type. The
 * request is dropped without a reply when video is off, when the sender is a guest and isAgEnabled
 * is false, or when no user has that nickname. An offline sender is disconnected.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class VideoHandler extends BaseHandler {
	private static final Logger log = Logger.getLogger(VideoHandler.class);

	public final void handle(ClientConnection conn, Object obj) {
		Message message = (Message)obj;

		RoomUser user = this.getUser(conn, obj);
		if (user == null) return;
		if (!user.isOnline()) {
			SessionUtil.disconnect(conn);
			return;
		}

		ChatGroup room = user.getRoom();

		if(!room.isVideoEnabled()) return;

		if(!room.isAgEnabled() && user.isGuest()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "AVAction -- guest not allowed -- " + user.getNickname(), 0));

			return;
		}

		String nickname = message.getChild("n").getValue();
		boolean isEnded = false;
		try {
			// An a value of 0 sets isEnded, and a missing or non-numeric a also sets it, so only a
			// parsable non-zero number leaves it false.
			isEnded = (Integer.parseInt(message.getChild("a").getValue()) == 0);
		}
		catch(Exception e) {
			isEnded = true;
		}

		int type = 0;
		// t is optional; when it is absent or not a number, the type is 0.
		if(message.getChild("t") != null) {
			try {
				type = Integer.parseInt(message.getChild("t").getValue());
			}
			catch(Exception ignore) {
				type = 0;
			}
		}

		RoomUser targetUser = room.findUser(nickname);
		if (targetUser == null) return;

		// startVideo runs only when isEnded is true and the type is 0; every other combination
		// just forwards the message.
		if(isEnded) {
			if(type == 0) {
				user.startVideo(nickname);
			}
		}

		Message nm = new Message("ResponseVideo");
		nm.put("n", user.getNickname());
		// For example, a request with a=0 or a=abc gives "0", and a=2 gives "1".
		nm.put("a", isEnded? String.valueOf(0): String.valueOf(1));			//here, is not 0,1 but 1,0.
		nm.put("t", String.valueOf(type));

		targetUser.getConnection().write(nm);
	}
}
