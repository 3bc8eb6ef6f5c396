package unnamed;

import org.apache.log4j.Logger;

/**
 * The robot's bot (t, a) bans a user (un) from the groups of the watched rooms of its monitor
 * (msgr); a banned user who is online is disconnected. The reply's r is 0 when banned, else 1.
 */
public class BotBanUserHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(BotBanUserHandler.class);

	public final void handle(ClientConnection connection, Object message) {
		Message request = (Message) message;
		ClientSession bot = ClientSession.find(connection, request, log, "ban");
		Room monitor;
		if (bot == null || (monitor = bot.findMonitor(request.getParam("msgr").getValue())) == null) {
			return;
		}
		String userName = request.getParam("un").getValue();
		int result = 1;
		Broadcaster[] members = monitor.getMembers();
		for (int i = 0; i < members.length; i++) {
			ChatGroup group = members[i].getChatRoom().getServer();
			BanRecord record = new BanRecord();
			record.setUsername(userName);
			record.setStartTime(System.currentTimeMillis());
			record.setOperator(bot.getNick());
			if (members[i].isActive() && group.isErcEnabled()
					&& group.getBanList().addBan(new UserKey(userName, null, null), record) == 0) {
				result = 0;
				RoomUser user = group.findUser(userName);
				if (user != null && !user.isAdmin()) {
					SessionUtil.disconnect(user.getConnection());
				}
			}
		}
		Message reply = request.clone();
		reply.put("r", String.valueOf(result));
		connection.write(reply);
	}
}
