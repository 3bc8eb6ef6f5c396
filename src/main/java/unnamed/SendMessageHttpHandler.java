package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;

/**
 * Send Message to room HTTP handler
 */
public final class SendMessageHttpHandler extends AbstractHttpHandler {

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection connection, final Object message) {
		final HttpConnection session = (HttpConnection) connection;
		final HttpRequest request = (HttpRequest) message;
		final DefaultHttpResponse response = new DefaultHttpResponse();
		// Defaults used when a parameter is absent: group "default", room id "1", bold on, size 12.
		String groupName = "default";
		String roomId = "1";
		String msgText = "";
		boolean isBold = true;
		boolean isUnderline = false;
		boolean isItalic = false;
		int fontSize = 12;
		String color = "0x346AA0";
		try {
			if (request.getParameter("group") != null) {
				groupName = request.getParameter("group").trim();
			}
			if (request.getParameter("roomid") != null) {
				roomId = request.getParameter("roomid").trim();
			}
			if (request.getParameter("msg") != null) {
				msgText = request.getParameter("msg").trim().trim();
			}
			if (request.getParameter("b") != null) {
				// The flag is true only for "1" after trimming, so b=0 or any other value clears
				// the bold default.
				isBold = request.getParameter("b").trim().equalsIgnoreCase("1");
			}
			if (request.getParameter("u") != null) {
				isUnderline = request.getParameter("u").trim().equalsIgnoreCase("1");
			}
			if (request.getParameter("i") != null) {
				isItalic = request.getParameter("i").trim().equalsIgnoreCase("1");
			}
			if (request.getParameter("fontsize") != null) {
				String s = request.getParameter("fontsize").trim();
				try {
					// A non-numeric size falls back to 12; any parsed integer is used as given.
					fontSize = Integer.parseInt(s);
				} catch (final Exception e) {
					fontSize = 12;
				}
			}
			if (request.getParameter("color") != null) {
				color = request.getParameter("color").trim();
			}
			final ChatGroup group = ChatGroup.findGroup(groupName);
			// An unknown group or an empty message after trimming gets the same failure reply as a
			// missing room id.
			if (group != null && msgText.length() > 0) {
				if (isAuthorized(session, group)) {
					final ChatRoom sessionRoom = group.findRoom(roomId);
					if (sessionRoom != null) {
						// fill message for ChatRoom
						final Message realMsg = new Message("RobotMessage");
						realMsg.put("msg", msgText);
						realMsg.put("b", isBold ? "1" : "0");
						realMsg.put("u", isUnderline ? "1" : "0");
						realMsg.put("i", isItalic ? "1" : "0");
						realMsg.put("c", color);
						realMsg.put("s", String.valueOf(fontSize));
						sessionRoom.broadcastPacket(realMsg, null, null, 0);

						// A duplicate is sent each time rather than the shared successContent
						// itself.
						sendSuccess(session, request, response, successContent.duplicate());
					} else {
						// room of the requested room id is not existed
						sendFailure(session, request, response);
					}
				} else {
					sendDenied(session, request, response);
				}
			} else {
				sendFailure(session, request, response);
			}
		} finally {
			// Runs on every path, including exceptions thrown while reading parameters or
			// broadcasting.
			session.release();
		}
	}
	
}
