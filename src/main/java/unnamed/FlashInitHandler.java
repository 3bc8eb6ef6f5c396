/*
 * Checks a flash media transport init message. The connection must have an entry in
 * ConnectionLimiter.connectionsByIp and be accepted by ChatServer.isPrimaryHost, otherwise it is
 * closed. A passing connection gets a copy of the request back.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Flash 媒体传输初始化消息处理器：连接校验通过后回传消息副本，否则关闭连接
 */
public class FlashInitHandler implements ActionHandler {
	private final Logger logger = Logger.getLogger(FlashInitHandler.class);

	public final void handle(ClientConnection session, Object object) {
		Message request = (Message) object;

		// the client must passed through connection limit
		if (ConnectionLimiter.connectionsByIp.remove(session) == null) {
			// Reached when remove found no entry for this connection; because remove also consumes
			// the entry, each entry lets the check pass once.
			LogHub.getInstance().log(
					new LogEvent(new LogSource(this.logger), "Invalid flash media transport message -- init, connection close", 0));

			session.close(0);
			return;
		}
		if (!ChatServer.isPrimaryHost(session)) {
			session.close(0);
			return;
		}
		
		session.write(request.clone());
	}
}
