package unnamed;

import org.apache.log4j.Logger;

/**
 * The robot's bot (t, a) lifts the ban of a user (un) in the groups of the watched rooms of its
 * monitor (msgr). The reply's r is 0 when lifted, else 3 (not banned).
 */
public class UnbanHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(UnbanHandler.class);

	public final void handle(ClientConnection connection, Object message) {
		Message request = (Message) message;
		ClientSession bot = ClientSession.find(connection, request, log, "unban");
		Room monitor;
		if (bot == null || (monitor = bot.findMonitor(request.getParam("msgr").getValue())) == null) {
			return;
		}
		int result = 3;
		Broadcaster[] members = monitor.getMembers();
		for (int i = 0; i < members.length; i++) {
			ChatGroup group = members[i].getChatRoom().getServer();
			if (members[i].isActive() && group.isErcEnabled()
					&& group.getBanList().removeBan(new UserKey(request.getParam("un").getValue(), null, null)) == 0) {
				result = 0;
			}
		}
		Message reply = request.clone();
		reply.put("r", String.valueOf(result));
		connection.write(reply);
	}
}
