package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The super admins of the hosting API: logins that are admins in every hosted group.
 */
public final class SuperAdminRegistry {
	private static final CopyOnWriteArrayList<AccessRule> admins = new CopyOnWriteArrayList<AccessRule>();

	/**
	 * The super admin of this name (in any case), or null.
	 */
	public static AccessRule find(String name) {
		for (AccessRule admin : admins) {
			if (admin.getName().equalsIgnoreCase(name)) {
				return admin;
			}
		}
		return null;
	}
}
