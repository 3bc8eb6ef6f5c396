package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.HttpConnection;

/**
 * A data API request that acts on a group: the replies under the names its handlers use.
 */
public abstract class AbstractHttpHandler extends IpAccessChecker {
	protected static final IoBuffer successContent = zeroBuffer;
	protected static final IoBuffer emptyBuffer = zeroBuffer;

	/**
	 * Whether the group's push list (push-allow-access-from) holds the source.
	 */
	protected static boolean isAuthorized(HttpConnection session, ChatGroup group) {
		return isAddressAllowed(session, group.getAllowedDataPushHosts());
	}

	protected static void sendSuccess(HttpConnection session, HttpRequest request, MutableHttpResponse response, IoBuffer content) {
		sendResponse(session, request, response, content);
	}

	protected static void sendFailure(HttpConnection session, HttpRequest request, MutableHttpResponse response) {
		sendNotFound(session, request, response);
	}

	protected static void sendDenied(HttpConnection session, HttpRequest request, MutableHttpResponse response) {
		sendForbidden(session, request, response);
	}
}
