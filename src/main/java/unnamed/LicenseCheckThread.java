package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Reads the server's licence again once a day while the server runs. A licence that no longer
 * reads as valid ends the server as the start does: printLicenseInfo checks it afresh.
 */
public class LicenseCheckThread extends Thread {
	private static final Logger logger = Logger.getLogger(LicenseCheckThread.class);

	public LicenseCheckThread() {
		super();
		setName("LicenseCheck Thread");
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(24 * 3600 * 1000L);
				if (ChatServer.getServerConfig().checkStatus() < 0) {
					ChatServer.printLicenseInfo();
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LogHub.getInstance().log(new LogEvent(new LogSource(logger), "LicenseCheck error:" + e, 2));
			}
		}
	}
}
