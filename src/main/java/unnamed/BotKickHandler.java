package unnamed;

import org.apache.log4j.Logger;

/**
 * The robot's bot (t, a) kicks a user (un) out of the watched rooms of its monitor (msgr), with a
 * reason (r), as an admin does. The reply's r is 0 when kicked, 2 when no such user could be.
 */
public class BotKickHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(BotKickHandler.class);

	public final void handle(ClientConnection connection, Object message) {
		Message request = (Message) message;
		ClientSession bot = ClientSession.find(connection, request, log, "kick");
		Room monitor;
		if (bot == null || (monitor = bot.findMonitor(request.getParam("msgr").getValue())) == null) {
			return;
		}
		String reason = request.getParam("r") == null ? "" : request.getParam("r").getValue();
		int result = 2;
		Broadcaster[] members = monitor.getMembers();
		for (int i = 0; i < members.length; i++) {
			ChatRoom room = members[i].getChatRoom();
			RoomUser target = room.findUser(request.getParam("un").getValue());
			if (members[i].isActive() && room.getServer().isErcEnabled() && target != null && !target.isAdmin()) {
				KickUserHandler.kick(room, target, bot.getNick(), reason);
				result = 0;
			}
		}
		Message reply = request.clone();
		reply.put("r", String.valueOf(result));
		connection.write(reply);
	}
}
