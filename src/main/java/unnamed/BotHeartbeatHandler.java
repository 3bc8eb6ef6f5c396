package unnamed;

/**
 * The robot's heartbeat, echoed.
 */
public class BotHeartbeatHandler implements ActionHandler {
	public final void handle(ClientConnection connection, Object message) {
		connection.write(((Message) message).clone());
	}
}
