package unnamed;

import com.alsara.core.http.HttpConnection;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

public final class RoomOnlineUsersXmlHandler extends RoomRequestHandler {
	@Override
	protected final void handleRoom(final HttpConnection conn, final HttpRequest req, final MutableHttpResponse resp, final ChatRoom room) {
		Message xml = new Message("roomonlineusers");
		RoomUser[] users = room.getUsers();
		RoomUser user;
		Message xmlUser;
		// Hidden users are left out. A failure on one user skips only that user.
		for (int i = 0; i < users.length; i++) {
			user = users[i];

			try {
				if (!user.isHidden()) {
					xmlUser = new Message("user");
					xmlUser.setAttribute("name", user.getUserName());

					xmlUser.setAttribute("nickname", user.info.getNickName());
					xml.addChild(xmlUser);
				}
			} catch (Exception e) {
				// ignore
			}
		}

		// The content type comes from the roomonlineusers.xml resource path. The header is left
		// unset when there is no match.
		cacheHeaders.setCurrentCacheHeaders(resp);
		String contentType = this.contentTypes.getContentType(ResourcePaths.resolve("roomonlineusers.xml"));
		if (contentType != null) {
			resp.setHeader("Content-Type", contentType);
		}
		resp.setStatus(HttpResponseStatus.OK);
		IoBuffer buffer = xml.toBuffer();
		if (buffer != null) {
			// The response body leaves out the final byte of the serialized message. A null buffer
			// means no response is sent.
			buffer.limit(buffer.limit() - 1);
			resp.setContent(buffer);
			conn.send(resp);
		}
	}
}
