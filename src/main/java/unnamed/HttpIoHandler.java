package unnamed;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

import com.alsara.core.http.HttpConnection;

/**
 * The HTTP listener's I/O handler: each new session becomes an HttpConnection that reads requests
 * and writes responses through the HTTP codec, and whose events go to the listeners.
 */
public final class HttpIoHandler extends SessionHandlerDelegate {
	private static final ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new HttpResponseEncoder(), new HttpRequestDecoder());

	public HttpIoHandler() {
		super(new BaseHttpService() {
			@Override
			public ListenerSessionHandler createHandler(IoSession session) {
				session.getFilterChain().addLast("codec", codecFilter);
				return new ListenerSessionHandler(new HttpConnection(session), getListeners());
			}
		});
	}
}
