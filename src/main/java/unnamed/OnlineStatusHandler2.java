package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.json.JSONObject;

import com.alsara.core.http.HttpConnection;

public final class OnlineStatusHandler2 extends HttpHandler {
    @Override
    protected final void respond(final HttpConnection conn, final HttpRequest req, final MutableHttpResponse resp, final Room2 room) {
        try {
            final JSONObject json = new JSONObject();
            json.accumulate( "cn", room.getCurrentCount() );
            json.accumulate( "ln", room.getLoginCount() );
            json.accumulate( "rn", room.getRoomCount() );
            final String acString = "var online=" + json.toString() + ";";

            HttpUtil.initResponse(resp);
            final String jsContentType = this.mimeTypes.getContentType(ResourcePaths.resolve("online.js"));
            if (jsContentType != null) {
                resp.setHeader("Content-Type", jsContentType);
            }
            resp.setStatus( HttpResponseStatus.OK );
            resp.setContent( IoBuffer.wrap(acString.getBytes("UTF-8")) );
            conn.write(resp);
        } catch (Throwable t) {
            throw sneakyThrow( t );
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
