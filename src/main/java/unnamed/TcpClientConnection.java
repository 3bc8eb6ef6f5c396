package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * The connection of a TCP client: messages are written to its socket through the codec.
 */
public final class TcpClientConnection extends ClientConnection {
	/**
	 * Every message is written the same way, so the names of the pushed messages are not kept.
	 */
	public TcpClientConnection(IoSession session, ArrayList pushNames) {
		super(session);
	}

	@Override
	public final WriteFuture write(Message message) {
		return getSession().write(message);
	}
}
