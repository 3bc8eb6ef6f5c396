/*
 * Answers a room request with a JavaScript assignment that lists the room's visible users as name
 * and nickname objects. The reply is UTF-8 encoded and uses the content type found for
 * "roomonlineusers.js". ChatServer registers it under that name, and the room arrives from
 * RoomRequestHandler through handleRoom.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.alsara.core.http.HttpConnection;

public final class RoomOnlineUsersJsHandler extends RoomRequestHandler {

	@Override
	protected final void handleRoom(HttpConnection connection, HttpRequest request, MutableHttpResponse response, ChatRoom room) {
		try {
			JSONArray usersJson = new JSONArray();
			RoomUser[] serverUsers = room.getUsers();
			// Hidden users are skipped, and each user has its own try block, so one that throws is
			// left out while the rest are still listed. Example output: var
			// roomonlineusers=[{"name":"a","nickname":"b"}];
			for (RoomUser serverUser : serverUsers) {
				try {
					if (!serverUser.isHidden()) {
						JSONObject userJson = new JSONObject();
						userJson.accumulate("name", serverUser.getUserName());
						userJson.accumulate("nickname", serverUser.info.getNickName());
						usersJson.put(userJson);
					}
				} catch (Exception e) {
					//nop
				}
			}
			String javascript = "var roomonlineusers=" + usersJson.toString() + ";";
			cacheHeaders.setCurrentCacheHeaders(response);
			String ct = contentTypes.getContentType(ResourcePaths.resolve("roomonlineusers.js"));
			if (ct != null) {
				response.setHeader("Content-Type", ct);
			}
			response.setStatus(HttpResponseStatus.OK);
			response.setContent(IoBuffer.wrap(javascript.getBytes("UTF-8")));
			connection.write(response);
		} catch (Throwable t) {
			// Any failure, including the checked exception getBytes declares for the charset,
			// propagates unwrapped to the caller.
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
