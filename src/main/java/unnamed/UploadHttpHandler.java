package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

/**
 * Routes the uploads to the handler registered under the request's path.
 */
public final class UploadHttpHandler extends BaseAction {
	@Override
	public final boolean handle(ClientConnection connection, Object message) {
		ActionHandler handler = getHandler().lookup(new RequestPath(((HttpRequest) message).getRequestUri().getPath()).getPath());
		if (!(handler instanceof UploadHandler)) {
			return false;
		}
		handler.handle(connection, message);
		return true;
	}
}
