/*
 * Handles an HTTP request that posts an announcement message to a chat group or to one room of it.
 * Request parameters are read with defaults: group "default", user "admin", and an empty message
 * and room. The group is then looked up and the caller's address is checked against it, after
 * which the announcement is broadcast and an empty body is sent back. The connection is closed
 * once the response is flushed, whichever branch runs.
 */
package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;

public final class AnnouncementCommand extends AbstractHttpHandler {

	@Override
	public final void handle(ClientConnection session, Object message) {
		final HttpConnection connection = (HttpConnection)session;
		final HttpRequest request = (HttpRequest)message;
		final DefaultHttpResponse response = new DefaultHttpResponse();
		
		// A parameter that is present replaces its default after trimming, so a blank group, msg
		// or roomid becomes the empty string.
		String groupName = "default";
		String userId = "admin";
		String msg = "";
		String roomId = "";

		try {
			if (request.getParameter("group") != null) {
				groupName = request.getParameter("group").trim();
			}
			if (request.getParameter("username") != null) {
				userId = request.getParameter("username").trim();
				// Unlike the other parameters, a blank username falls back to admin rather than
				// staying empty.
				if (userId.length() == 0) {
					userId = "admin";
				}
			}
			if (request.getParameter("msg") != null) {
				msg = request.getParameter("msg").trim();
			}
			if (request.getParameter("roomid") != null) {
				roomId = request.getParameter("roomid").trim();
			}

			ChatGroup group = null;
			// An unknown group and an empty message both answer not found, before any address
			// check is made.
			if ((group = ChatGroup.findGroup(groupName)) != null && msg.length() > 0) {
				if (isAddressAllowed(connection, group)) {
					Message announcement = new Message("Announcement");
					announcement.setAttribute("userid", userId);
					announcement.setAttribute("msg", msg);
					// With no roomid the announcement goes to every user of the group. Otherwise it is
					// broadcast to that room, or answers not found if the room does not exist.
					if (roomId.length() == 0) {
						group.broadcaster.broadcast(announcement);
						this.sendResponse(connection, request, response, emptyBuffer.duplicate());
					} else {
						ChatRoom room = null;
						if ((room = group.findRoom(roomId)) != null) {
							room.broadcastPacket(announcement, null, null, 0);
							this.sendResponse(connection, request, response, emptyBuffer.duplicate());
						} else {
							this.sendNotFound(connection, request, response);
						}
					}
				} else {
					this.sendForbidden(connection, request, response);
				}
			} else {
				this.sendNotFound(connection, request, response);
			}
		} finally {
			// Sits in finally, so it also runs if a lookup or broadcast throws, and each request
			// gets at most one response per connection.
			connection.closeOnFlush();
		}
	}

}
