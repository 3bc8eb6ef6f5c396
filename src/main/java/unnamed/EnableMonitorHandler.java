package unnamed;

import org.apache.log4j.Logger;

/**
 * The robot enables a monitor (msgr) of its bot (t, a); the reply tells whether it is stored.
 */
public final class EnableMonitorHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(EnableMonitorHandler.class);

	public final void handle(ClientConnection conn, Object msgObj) {
		Message msg = (Message) msgObj;
		ClientSession client = ClientSession.find(conn, msg, log, "enable monitor");
		if (client == null) {
			return;
		}
		String name = msg.getParam("msgr").getValue();
		Room monitor = client.findMonitor(name);
		// The registry is the store of the first member's group, else a new FileDataStore.
		if (monitor != null && monitor.getMembers().length > 0) {
			client.sendEnableMonitor(name, monitor, monitor.getMembers()[0].getOwner().getServer().getLogManager());
		} else {
			client.sendEnableMonitor(name, monitor, new FileDataStore());
		}
	}
}
