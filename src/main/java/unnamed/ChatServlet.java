/*
 * An HTTP connection listener built on a new HttpProtocolHandler.
 */
package unnamed;

import com.alsara.core.http.HttpProtocolHandler;

public final class ChatServlet extends HttpConnectionListener {

    public ChatServlet() {
        super( new HttpProtocolHandler() );
    }

}
