package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

/**
 * Routes the data API requests on rooms and the requests that act on a group to the handler registered under the request's path.
 */
public final class DataHttpHandler extends BaseAction {
	@Override
	public final boolean handle(ClientConnection connection, Object message) {
		ActionHandler handler = getHandler().lookup(new RequestPath(((HttpRequest) message).getRequestUri().getPath()).getPath());
		if (!(handler instanceof RoomRequestHandler || handler instanceof AbstractHttpHandler)) {
			return false;
		}
		handler.handle(connection, message);
		return true;
	}
}
