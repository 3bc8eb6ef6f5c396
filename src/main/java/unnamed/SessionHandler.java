package unnamed;

/**
 * Marker interface for session handlers
 */
public interface SessionHandler extends ActionHandler {
}
