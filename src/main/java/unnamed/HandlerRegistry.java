package unnamed;

import java.util.HashMap;

public final class HandlerRegistry
{
    private HashMap handlers;
    
    public HandlerRegistry() 
    {
        this.handlers = new HashMap();
    }
    
    public final void register(String name, EventHandler handler) {
        this.handlers.put(name, handler);
    }
    
    public final EventHandler lookup(String name) {
        return (EventHandler)handlers.get(name);
    }
}
