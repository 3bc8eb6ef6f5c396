package unnamed;

import java.nio.charset.StandardCharsets;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.alsara.core.http.HttpConnection;

/**
 * Answers rooms.js with the group's rooms that are not hidden, for example
 * var rooms=[{"id":"1","name":"Lobby","count":2,"max":50}];.
 */
public final class RoomsJsHandler extends HttpHandler {
	@Override
	protected final void respond(HttpConnection connection, HttpRequest request, MutableHttpResponse response, ChatGroup group) {
		JSONArray rooms = new JSONArray();
		for (ChatRoom room : group.getRooms()) {
			if (!room.getHidden()) {
				JSONObject roomJson = new JSONObject();
				roomJson.put("id", room.getRoomId());
				roomJson.put("name", room.getRoomName());
				roomJson.put("count", room.countActiveUsers());
				roomJson.put("max", room.getMaxUsers());
				rooms.put(roomJson);
			}
		}
		cacheHeaders.setCurrentCacheHeaders(response);
		response.setHeader("Content-Type", contentTypes.getContentType(ResourcePaths.resolve("rooms.js")));
		sendResponse(connection, request, response, IoBuffer.wrap(("var rooms=" + rooms + ";").getBytes(StandardCharsets.UTF_8)));
	}
}
