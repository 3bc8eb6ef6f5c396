/*
 * Abstract base for actions that keep a HandlerRegistry reference and implement a boolean handle;
 * setHandler and setHandlerRegistry store the same field.
 */
package unnamed;

public abstract class BaseAction {
    
    private HandlerRegistry handler;
    
    public final HandlerRegistry getHandler() {
        return handler;
    }
    
    public final void setHandler(HandlerRegistry handler) {
        this.handler = handler;
    }

    public final void setHandlerRegistry(HandlerRegistry handler) {
        setHandler(handler);
    }
    
    public abstract boolean handle(ClientConnection connection, Object object);
    
}
