package unnamed;

import org.apache.log4j.Logger;

/**
 * The server that launches the sub-processes: unnamed.ChatServer, which hands itself to each
 * ServerProcessMonitor. The watchers log through its logger.
 */
interface ProcessLauncher {
	Logger log = Logger.getLogger("unnamed.ChatServer");
}
