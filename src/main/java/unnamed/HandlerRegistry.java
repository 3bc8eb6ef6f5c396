/*
 * Maps action names to handlers. Registering a name again replaces the earlier handler, and lookup
 * returns null for unknown names.
 */
package unnamed;

import java.util.HashMap;

public final class HandlerRegistry
{
    private HashMap handlers;
    
    public HandlerRegistry() 
    {
        this.handlers = new HashMap();
    }
    
    public final void register(String name, ActionHandler handler) {
        this.handlers.put(name, handler);
    }
    
    public final ActionHandler lookup(String name) {
        return (ActionHandler)handlers.get(name);
    }
}
