package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.HttpConnection;

/**
 * A data API request about a whole group ("group", default "default"): not found for an unknown
 * group, forbidden for an address the group does not allow.
 */
public abstract class HttpHandler extends IpAccessChecker {

	public final void handle(ClientConnection connection, Object message) {
		HttpConnection httpConnection = (HttpConnection) connection;
		HttpRequest request = (HttpRequest) message;
		DefaultHttpResponse response = new DefaultHttpResponse();
		String groupId = "default";
		try {
			if (request.getParameter("group") != null)
				groupId = request.getParameter("group").trim();
			ChatGroup group = ChatGroup.findGroup(groupId);
			if (group == null) {
				sendNotFound(httpConnection, request, response);
			} else if (isAddressAllowed(httpConnection, group)) {
				respond(httpConnection, request, response, group);
			} else {
				sendForbidden(httpConnection, request, response);
			}
		} finally {
			httpConnection.close();
		}
	}

	protected abstract void respond(HttpConnection connection, HttpRequest request, MutableHttpResponse response, ChatGroup group);
}
