package unnamed;

/**
 * Whether a super-admin API request comes from the server's own host.
 */
public final class AuthChecker {
}
