/*
 * Exception monitor that logs each exception passed to it and then stops the whole JVM with exit
 * status 1.
 */
package unnamed;

import org.apache.mina.common.ExceptionMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UncaughtExceptionMonitor extends ExceptionMonitor {

	private final static Logger LOG = LoggerFactory.getLogger(UncaughtExceptionMonitor.class);

	public void exceptionCaught(Throwable ex) {
		// Only the exception's string form is logged, not its stack trace, before the process
		// ends.
		LOG.error("uncaught exception: " + ex);
		System.exit(1);
	}

}
