package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handler dispatcher
 */
public final class Dispatcher {
    /**
     * Interceptors run in the order they were added. The first one that returns true ends the
     * chain.
     */
    private ArrayList handlers = new ArrayList();
    private ServiceNotFoundHandler defaultHandler = null;
    private MessageErrorLogger errorHandler = null;

    /**
     * Create a dispatcher with default handlers
     */
    public Dispatcher() {
        this(new ServiceNotFoundHandler(), new MessageErrorLogger());
    }

    /**
     * Create dispatcher by providing reuired handlers
     * @param defaultHandler ServiceNotFoundHandler
     * @param errorHandler MessageErrorLogger
     */
    private Dispatcher(ServiceNotFoundHandler defaultHandler, MessageErrorLogger errorHandler) {
        this.defaultHandler = defaultHandler;
        this.errorHandler = errorHandler;
    }

    public final void addInterceptor(BaseAction handler) {
        handlers.add(handler);
    }

    public final void setRouter(BaseAction handler) {
        addInterceptor(handler);
    }

    public final void dispatch(ClientConnection conn, Object req) {
        boolean done = false;

        try {
            Iterator i = handlers.iterator();
            BaseAction handler;
            
            while (i.hasNext() && !done) {
                handler = (BaseAction) i.next();
                done = handler.handle(conn, req);
            }

            // When no interceptor claims the request, the default handler gets it.
            if (!done) {
                defaultHandler.handle(conn, req);
            }
        } catch (Exception ex) {
            errorHandler.logError(conn, req, ex);
        }
    }
}
