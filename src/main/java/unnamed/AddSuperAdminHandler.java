package unnamed;

/**
 * AddSuperAdminAPI: adds super admin userid with password passwd. result: SuperAdminRegistry.names.
 */
public class AddSuperAdminHandler extends HostingApiHandler {
	public AddSuperAdminHandler() {
		super("userid", "add super admin", SuperAdminRegistry.names);
	}

	protected int execute(String userid, Message request, Message reply) {
		return SuperAdminRegistry.add(userid, request.getAttribute("passwd").getValue());
	}
}
