/*
 * Defines the single callback each client action handler implements.
 */
package unnamed;

public interface ActionHandler {
    void handle(ClientConnection ctx, Object param);
}
