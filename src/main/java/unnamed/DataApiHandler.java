package unnamed;

import java.net.URI;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;

import com.alsara.core.http.HttpConnection;

public abstract class DataApiHandler implements ActionHandler {
    protected ResourcePaths contentTypes = new ResourcePaths();
    protected CacheHeaderWriter cacheHeaders = new CacheHeaderWriter();

    /**
     * A shared buffer holding the body "0".
     */
    protected static final IoBuffer zeroBuffer = IoBuffer.wrap("0".getBytes());

    static {
        IoBuffer.wrap("1".getBytes());
    }

    /**
     * Sends 404 with a reason phrase naming the path and any query, e.g. DataAPI request:
     * "/x?a=1".
     */
    protected static void sendNotFound(HttpConnection session, HttpRequest request, MutableHttpResponse response) {
        URI uri = request.getRequestUri();
        String reqest = uri.getPath();
        String query = uri.getQuery();
        
        if (query != null && query.length() > 0) {
            reqest += "?" + query;
        }
        
        response.setStatus(HttpResponseStatus.NOT_FOUND);
        response.setStatusReasonPhrase("DataAPI request: \"" + reqest + "\"");
        session.sendResponse(response);
    }

    /**
     * Same as sendNotFound but with status 403.
     */
    protected static void sendForbidden(HttpConnection session, HttpRequest request, MutableHttpResponse response) {
        URI uri = request.getRequestUri();
        String reqest = uri.getPath();
        String query = uri.getQuery();
        
        if (query != null && query.length() > 0) {
            reqest += "?" + query;
        }
        
        response.setStatus(HttpResponseStatus.FORBIDDEN);
        response.setStatusReasonPhrase("DataAPI request: \"" + reqest + "\"");
        session.sendResponse(response);
    }

    /**
     * Sends 200 with the content as the body.
     */
    protected static void sendResponse(HttpConnection session, HttpRequest request, MutableHttpResponse response, IoBuffer content) {
        response.setStatus(HttpResponseStatus.OK);
        response.setContent(content);
        session.sendResponse(response);
    }
}
