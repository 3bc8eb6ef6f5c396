/*
 * Logs, at level 2, data that no service handled, with the sender's remote address and the data
 * itself; nothing is sent back.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class ServiceNotFoundHandler implements SessionHandler {

	private static final Logger logger = Logger
			.getLogger(ServiceNotFoundHandler.class);

	public final void handle(ClientConnection connection, Object data) {
		LogHub.getInstance().log(
				new LogEvent(new LogSource(logger),
						"Error message processing from :"
								+ connection.getRemoteAddress()
								+ " ,service not found -- " + data,
						2));

	}
}
