/*
 * Handles a bot message by first checking that the bot named by the t and a attributes exists and
 * belongs to this connection. It then asks that bot's session to add the monitor named by msgr.
 * The monitor is passed with a new FileDataStore when it has no members, and otherwise with the
 * log manager of the server that its first member's room belongs to.
 */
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
		// t must parse as an integer, so a missing or non-numeric value throws here. A bot bound
		// to another connection is rejected like an unknown one, with only a log entry and no
		// reply.
		if ((session = ChatServer.findBot(Integer.parseInt(request.getAttribute("t").getValue()), request.getAttribute("a").getValue())) == null
				|| !connection.equals(session.getConnection())) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(this.LOG), "Invalid bot message" + " -- " + "disable monitor"
							+ ", connection close", 0));
			return;
		}

		String messenger = request.getAttribute("msgr").getValue();
		Room monitor = null;
		// With no monitor or no members, the monitor is stored through a new FileDataStore.
		// Otherwise through the store of the first member's group.
		if ((monitor = session.findMonitor(messenger)) == null || monitor.getMembers().length <= 0) {
			// monitor may still be null on this path and is passed on as null.
			session.sendAddMonitor(monitor, new FileDataStore());
			return;
		}

		session.sendAddMonitor(monitor, monitor.getMembers()[0].getRoom().getServer().getLogManager());
	}
}
