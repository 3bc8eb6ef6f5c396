/*
 * On construction, appends to the connection's MINA filter chain a shared codec filter, then the
 * connection rate limiter and the write throttle, each only when supplied and in that order.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.traffic.WriteThrottleFilter;

public final class FilteredSession extends ListenerSessionHandler {
    
    //静态编码过滤器
    private static ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new CodecFactory());
    
    public FilteredSession(ClientConnection aConnection, ArrayList sessionListeners, ConnectionRateLimitFilter connectionLimiter, WriteThrottleFilter writeLimiter) {
        super(aConnection, sessionListeners);
        // Every session gets this same static filter, which wraps one CodecFactory and its single
        // encoder and decoder.
        aConnection.getSession().getFilterChain().addLast("codec", codecFilter);
        if (connectionLimiter != null) aConnection.getSession().getFilterChain().addLast("connectionThrottleFilter", connectionLimiter);
        if (writeLimiter != null) aConnection.getSession().getFilterChain().addLast("writeThrottleFilter", writeLimiter);
    }
    
}
