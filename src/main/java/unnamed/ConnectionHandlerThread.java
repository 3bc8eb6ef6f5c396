/*
 * Background loop that, every two seconds, asks each chat group to process its pending work until
 * the thread is interrupted. An exception during one pass is logged and the loop goes on.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class ConnectionHandlerThread extends Thread {

	private static final Logger logger = Logger
			.getLogger(ConnectionHandlerThread.class);

	public ConnectionHandlerThread() {
		super();
		setName("HandlerQueueMessageAndManagerConnection Thread");
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(2000L);
				for (ChatGroup room:ChatGroup.getAllGroups()){
					room.processPending();
				}
				
			} catch (Exception e) {
				// A sleep that throws clears the interrupt flag, so it is set again here; without
				// this the while condition would never see the interrupt and the thread would keep
				// running.
				if (e instanceof java.lang.InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LogHub.getInstance().log(
						new LogEvent(new LogSource(logger),
								"HandlerQueueMessageAndManagerConnection error:" + e,
								2));
			}
		}
	}

}
