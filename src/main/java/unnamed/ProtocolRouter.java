package unnamed;

/**
 * Hands a message to the handler registered under its element name.
 */
public final class ProtocolRouter extends BaseAction {
	@Override
	public final boolean handle(ClientConnection connection, Object message) {
		ActionHandler handler = getHandler().lookup(((Message) message).getName());
		if (handler == null) {
			return false;
		}
		handler.handle(connection, message);
		return true;
	}
}
