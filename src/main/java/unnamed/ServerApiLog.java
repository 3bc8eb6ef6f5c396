package unnamed;

/**
 * The log of what the super-admin API did.
 */
public final class ServerApiLog {
}
