package unnamed;

/**
 * The server's settings as a type of their own, which ServerConfigView names; no member of it is
 * called.
 */
public interface ServerConfig {

}
