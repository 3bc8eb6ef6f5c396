/*
 * Records a failure while processing a client message as a level-2 item that names the remote
 * address, the message's string form and the error.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;

public class MessageErrorLogger {

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(MessageErrorLogger.class);
    
    public final void logError(ClientConnection connection, Object message, Throwable error) {
        LogItem logItem = new LogItem(new LoggerAdapter(LOG), "Error message processing from :" + connection.getRemoteAddress() + " ,error catched -- " + message + " -- " + error, 2);
        LogManager.getInstance().log(logItem);
    }

}
