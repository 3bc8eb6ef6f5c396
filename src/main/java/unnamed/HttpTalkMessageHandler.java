package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;

/**
 * Says a message in a room as a user, in the form ChatMessageHandler sends a chat client's TalkMsg
 * (filtered, URL-encoded, encrypted where the group encrypts):
 * ?group=default&roomid=1&msg=..&username=admin[&nickname=..].
 */
public final class HttpTalkMessageHandler extends AbstractHttpHandler {

	public final void handle(ClientConnection connection, Object message) {
		final HttpConnection session = (HttpConnection) connection;
		final HttpRequest request = (HttpRequest) message;
		final DefaultHttpResponse response = new DefaultHttpResponse();
		try {
			final ChatGroup group = ChatGroup.findGroup(parameter(request, "group", "default"));
			final String msg = parameter(request, "msg", "");
			if (group == null || msg.length() == 0) {
				sendNotFound(session, request, response);
			} else if (!isAddressAllowed(session, group)) {
				sendForbidden(session, request, response);
			} else {
				final ChatRoom room = group.findRoom(parameter(request, "roomid", "1"));
				if (room == null) {
					sendNotFound(session, request, response);
				} else {
					final String userId = parameter(request, "username", "admin");
					final Message talk = new Message("TalkMsg");
					final String text = ChatMessageHandler.filterMessage(group, msg);
					talk.put("msg", group.isConversionEnabled() ? room.encryptText(text) : text);
					talk.put("owner_uid", userId);
					talk.put("owner_nick", parameter(request, "nickname", userId));
					room.broadcastPacket(talk, null, null, 0);
					sendResponse(session, request, response, zeroBuffer.duplicate());
				}
			}
		} finally {
			session.release();
		}
	}

	private static String parameter(HttpRequest request, String name, String absent) {
		String value = request.getParameter(name);
		return value == null ? absent : value.trim();
	}
}
