/*
 * Session handler factory that gives every MINA session its own FilteredSession. Each one wraps a
 * new TcpClientConnection together with the factory's client list, listeners and rate-limit
 * filter. Both factory entry points build a fresh handler, so no handler object is shared between
 * sessions.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

final class FilteredSessionHandlerFactory extends SessionHandlerFactory {

	private FilteredSession createFilteredSession(IoSession session) {
        TcpClientConnection handler = new TcpClientConnection(session, getClients());
        ArrayList listeners = getListeners();
        ConnectionRateLimitFilter throttle = getRateLimitFilter();
        return new FilteredSession(handler, listeners, throttle, null);
    }
    
    @Override
    public final SingleSessionIoHandler getHandler(IoSession session) {
        return createFilteredSession(session);
    }

    @Override
    public final ListenerSessionHandler createHandler(IoSession session) {
        return createFilteredSession(session);
    }
}
