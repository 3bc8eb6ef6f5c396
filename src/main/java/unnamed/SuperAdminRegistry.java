package unnamed;

/**
 * The super admins of the hosting API.
 */
public final class SuperAdminRegistry {
}
