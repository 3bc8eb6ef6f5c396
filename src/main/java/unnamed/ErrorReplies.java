package unnamed;

/**
 * The error replies of the super-admin API.
 */
public final class ErrorReplies {
}
