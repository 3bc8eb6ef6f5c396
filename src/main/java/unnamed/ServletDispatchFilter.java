/*
 * Filters HTTP requests by path. The path is normalized through RequestPath and its handler is
 * looked up, and the request is handled here only when that handler is a GetRoomDataCommand. Every
 * other request reports false, including one whose registered handler is of another type.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.RequestPath;

public final class ServletDispatchFilter extends BaseAction {

	@Override
	public final boolean handle(ClientConnection connection,
			Object message) {
		boolean handled = false;
		
		final HttpRequest req = (HttpRequest)message;
		String path = req.getRequestUri().getPath();
		final RequestPath requestPath = new RequestPath(path);
		path = requestPath.getPath();
		ActionHandler proc = this.getHandler().lookup(path);
		if (proc != null) {
			if (proc instanceof GetRoomDataCommand) {
				proc.handle(connection, message);
				handled = true;
			}
		}
		return handled;
	}
	
}
