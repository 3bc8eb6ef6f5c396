package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class BotMessageHandler implements ActionHandler {

	private final Logger LOG = Logger
			.getLogger(BotMessageHandler.class);

	@Override
	public final void handle(ClientConnection connection, Object message) {
		Message request = (Message) message;

		ClientSession session = null;
		// "t" must parse as an int, or NumberFormatException is thrown. The bot session must exist
		// and belong to this connection, otherwise the message is logged and dropped.
		if ((session = ChatServer.findApplication(Integer.parseInt(request.getAttribute("t").getValue()), request.getAttribute("a").getValue())) == null
				|| !connection.equals(session.getConnection())) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(this.LOG), "Invalid bot message" + " -- " + "disable monitor"
							+ ", connection close", 0));
			return;
		}

		String messenger = request.getAttribute("msgr").getValue();
		Room group = null;
		// With no monitor group or no members, the monitor is stored through a new FileDataStore.
		// Otherwise through the store of the first member's group.
		if ((group = session.findMonitor(messenger)) == null || group.getMembers().length <= 0) {
			session.sendAddMonitor(group, new FileDataStore());
			return;
		}

		session.sendAddMonitor(group, group.getMembers()[0].getRoom().getServer().getLogManager());
	}
}
