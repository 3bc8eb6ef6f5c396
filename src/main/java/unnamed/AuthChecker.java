package unnamed;

import java.net.InetAddress;

/**
 * Whether a super-admin API request comes from an address the API allows: one of the
 * allow-access-from list of the super admins' file (SuperAdminRegistry reads it), as a group's
 * server-api lists them, "*" for any.
 */
public final class AuthChecker {
	public static boolean check(ClientConnection conn) {
		for (String host : SuperAdminRegistry.hosts) {
			try {
				if (host.equals("*") || InetAddress.getByName(host).equals(conn.getRemoteAddress())) {
					return true;
				}
			} catch (Exception e) {
				// an unknown host name allows no one
			}
		}
		return false;
	}

	public static boolean isAuthenticated(ClientConnection conn) {
		return check(conn);
	}

	public static boolean isAuthorized(ClientConnection conn) {
		return check(conn);
	}

	public static boolean isAllowed(ClientConnection conn) {
		return check(conn);
	}
}
