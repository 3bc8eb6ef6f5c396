package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * Answers a Flash player's policy-file-request with the server's cross-domain policy.
 */
public final class CrossDomainPolicyHandler implements ActionHandler {
	public final void handle(ClientConnection connection, Object message) {
		connection.write(ChatServer.getIpFilter().getPolicy());
	}
}
