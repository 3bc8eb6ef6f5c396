/*
 * Answers an HTTP online-status query with an "online" XML element. The element carries the
 * group's connection, line-user and room counts, and the reply gets the current cache headers and
 * the content type mapped for online.xml.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.HttpConnection;

/**
 * 線上狀態查詢的請求Handler類.<br>
 * 
 */
public final class OnlineStatusXmlHandler extends HttpHandler {

	@Override
	protected final void respond(HttpConnection session, HttpRequest request, MutableHttpResponse response, ChatGroup room) {

		// 線上狀態回應
		Message onlineResponse = new Message("online");

		// 取得目前群組下的人數
		int count = room.getConnectionCount();
		onlineResponse.setAttribute("cn", count + "");
		onlineResponse.setAttribute("ln", room.getLineUserCount() + "");
		onlineResponse.setAttribute("rn", room.getRoomCount() + "");

		cacheHeaders.setCurrentCacheHeaders(response);

		String mimeType = this.contentTypes.getContentType(ResourcePaths.resolve("online.xml"));
		// If no content type is mapped for online.xml, the reply is sent without a Content-Type
		// header.
		if (mimeType != null)
			response.setHeader("Content-Type", mimeType);

		response.setStatus(HttpResponseStatus.OK);

		IoBuffer out = onlineResponse.toBuffer();
		if (out != null) {
			// Drops the buffer's last byte before sending; if toBuffer returns null, no response
			// is sent at all.
			out.limit(out.limit() - 1);
			response.setContent(out);

			session.send(response);
		}

	}

}
