/*
 * Adds nothing to ServerConfig, so its implementations provide exactly the ServerConfig methods.
 */
package unnamed;

public interface ServerConfigView extends ServerConfig {

}
