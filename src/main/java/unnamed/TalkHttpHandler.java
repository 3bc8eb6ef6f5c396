package unnamed;

import java.util.List;
import java.util.Map;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;
import com.alsara.core.http.RequestPath;

/**
 * Routes the chat requests that come over HTTP: the path names the request and the parameters,
 * but the sid, are its attributes (/Init?g=default&v=...). A request with the sid of a user that
 * Init made acts for that user, whose messages then go to this connection. The response begins at
 * once; the messages written while the request is handled are its body, and the connection then
 * closes.
 */
public final class TalkHttpHandler extends BaseAction {
	@Override
	public final boolean handle(ClientConnection connection, Object message) {
		HttpRequest request = (HttpRequest) message;
		String name = new RequestPath(request.getRequestUri().getPath()).getPath();
		ActionHandler handler = getHandler().lookup(name);
		if (handler == null || handler instanceof DataApiHandler) {
			return false;
		}
		Message chatMessage = new Message(name);
		for (Map.Entry<String, List<String>> parameter : request.getParameters().entrySet()) {
			if (!parameter.getKey().equals("sid")) {
				chatMessage.put(parameter.getKey(), parameter.getValue().get(0));
			}
		}
		RoomUser user = RoomUser.find(request.getParameter("sid"));
		if (user != null) {
			connection.setAttachment(request.getParameter("sid"));
			user.setConnection(connection);
		}
		HttpConnection httpConnection = (HttpConnection) connection;
		httpConnection.sendResponse(new DefaultHttpResponse());
		try {
			handler.handle(connection, chatMessage);
		} finally {
			httpConnection.release();
		}
		return true;
	}
}
