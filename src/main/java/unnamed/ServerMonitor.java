package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * Runs only at the debug log levels: once a minute it logs the server's load, the users
 * connected, the groups started and the memory in use.
 */
public class ServerMonitor implements Runnable {
	private static final Logger logger = Logger.getLogger(ServerMonitor.class);

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(60000L);
				Runtime runtime = Runtime.getRuntime();
				LogHub.getInstance().log(new LogEvent(new LogSource(logger), "users: " + RoomUser.getCount() + ", groups: "
						+ ChatGroup.getInstances().length + ", memory: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "K", 3));
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LogHub.getInstance().log(new LogEvent(new LogSource(logger), "ServerMonitor error:" + e, 2));
			}
		}
	}
}
