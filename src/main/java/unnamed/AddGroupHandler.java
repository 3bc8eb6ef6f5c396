package unnamed;

/**
 * AddGroupAPI: builds group g from skin v, with key as its manager password and the licence record
 * that the request's fields set (as UpdateGroupLicenseAPI sends them). result: addGroupMessages.
 */
public class AddGroupHandler extends HostingApiHandler {
	public AddGroupHandler() {
		super("g", "add group", GroupManager.addGroupMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		return ServerContext.getResponseSender().addGroup(request.getAttribute("v").getValue(), group,
				request.getAttribute("key").getValue(), LicenseUpdateHandler.readSettings(request, new UserInfo()));
	}
}
