package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import org.apache.log4j.Logger;

public class ManagerConnectionTask extends Thread {
	private static final Logger logger = Logger.getLogger(ManagerConnectionTask.class);

	public ManagerConnectionTask() {
		super();
		this.setName("ManagerConnectionTask Thread");
	}

	@Override
	public void run() {
		// Every 20 s, runs checkTimeout on each connection's checker. The map values are copied to an
		// array first so the map can change during the pass.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(20000L);
				final IdleTimeoutChecker[] checkers = (IdleTimeoutChecker[])ConnectionLimiter.connectionsByIp.values().toArray(new IdleTimeoutChecker[0]);

				final long now = System.currentTimeMillis();
				for (final IdleTimeoutChecker checker : checkers) {
					checker.checkTimeout(now);
				}
			} catch (Exception x) {
				// Restoring the interrupt flag ends the loop. Other errors are logged and the loop
				// continues.
				if (x instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}

				LogHub.getInstance().publish(new LogEvent(new LogSource(ManagerConnectionTask.logger), "ManagerConnectionTask error:" + x, 2));
			}
		}
	}
}
