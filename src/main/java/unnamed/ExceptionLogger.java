package unnamed;

import org.apache.log4j.Logger;
import org.apache.mina.common.ExceptionMonitor;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * As a MINA ExceptionMonitor, this gets exceptions that were not handled elsewhere. It only logs
 * them, at level 2.
 */
public class ExceptionLogger extends ExceptionMonitor {
    private static final Logger log = Logger.getLogger( ExceptionLogger.class );

    public void exceptionCaught(Throwable cause) {
        LogEvent le = new LogEvent(new LogSource(log), "Server exception monitor uncatched exception: " + cause, 2);

        LogHub.getInstance().log(le);
    }
}
