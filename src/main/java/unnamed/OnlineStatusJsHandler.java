/*
 * Answers an HTTP request with a JavaScript snippet that assigns the room's connection, line-user
 * and room counts to a global variable, such as var online={"cn":3,"ln":2,"rn":1};. Headers come
 * from the shared cache settings and the content type registered for the online.js resource.
 */
package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONObject;

import com.alsara.core.http.HttpConnection;

public final class OnlineStatusJsHandler extends HttpHandler {
    @Override
    protected final void respond(final HttpConnection conn, final HttpRequest req, final MutableHttpResponse resp, final ChatGroup room) {
        try {
            final JSONObject json = new JSONObject();
            json.accumulate( "cn", room.getConnectionCount() );
            json.accumulate( "ln", room.getLineUserCount() );
            json.accumulate( "rn", room.getRoomCount() );
            final String script = "var online=" + json.toString() + ";";

            cacheHeaders.setCurrentCacheHeaders(resp);
            final String jsContentType = this.contentTypes.getContentType(ResourcePaths.resolve("online.js"));
            // If no content type is known, the Content-Type header is left unset.
            if (jsContentType != null) {
                resp.setHeader("Content-Type", jsContentType);
            }
            resp.setStatus( HttpResponseStatus.OK );
            resp.setContent( IoBuffer.wrap(script.getBytes("UTF-8")) );
            conn.write(resp);
        } catch (Throwable t) {
            // Any failure, including the checked exception getBytes declares, propagates
            // unwrapped.
            throw sneakyThrow( t );
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast never fails, and the RuntimeException return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
