package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * The log of what the super-admin API did: one line per request, in the server's access log.
 */
public final class ServerApiLog {
	private static final Logger logger = Logger.getLogger(ServerApiLog.class);

	public final void log(String text) {
		LogHub.getInstance().log(new LogEvent(new LogSource(logger), text, 0));
	}

	public final void logMessage(String text) {
		log(text);
	}

	public final void info(String text) {
		log(text);
	}

	public final void write(String text) {
		log(text);
	}
}
