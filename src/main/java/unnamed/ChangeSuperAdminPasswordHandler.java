package unnamed;

/**
 * ChangeSuperAdminPasswordAPI: gives super admin userid the password passwd. result:
 * SuperAdminRegistry.names.
 */
public class ChangeSuperAdminPasswordHandler extends HostingApiHandler {
	public ChangeSuperAdminPasswordHandler() {
		super("userid", "change super admin password", SuperAdminRegistry.names);
	}

	protected int execute(String userid, Message request, Message reply) {
		return SuperAdminRegistry.changePassword(userid, request.getAttribute("passwd").getValue());
	}
}
