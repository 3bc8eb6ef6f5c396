package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.HttpConnection;

/**
 * Answers rooms.xml with the group's rooms that are not hidden:
 * &lt;rooms&gt;&lt;room id name count max/&gt;...&lt;/rooms&gt;.
 */
public final class RoomsXmlHandler extends HttpHandler {
	@Override
	protected final void respond(HttpConnection connection, HttpRequest request, MutableHttpResponse response, ChatGroup group) {
		Message rooms = new Message("rooms");
		for (ChatRoom room : group.getRooms()) {
			if (!room.getHidden()) {
				Message roomXml = new Message("room");
				roomXml.put("id", room.getRoomId());
				roomXml.put("name", room.getRoomName());
				roomXml.put("count", String.valueOf(room.countActiveUsers()));
				roomXml.put("max", String.valueOf(room.getMaxUsers()));
				rooms.addChild(roomXml);
			}
		}
		cacheHeaders.setCurrentCacheHeaders(response);
		response.setHeader("Content-Type", contentTypes.getContentType(ResourcePaths.resolve("rooms.xml")));
		IoBuffer buffer = rooms.toBuffer();
		// The body leaves out the 0 byte that ends the message.
		buffer.limit(buffer.limit() - 1);
		sendResponse(connection, request, response, buffer);
	}
}
