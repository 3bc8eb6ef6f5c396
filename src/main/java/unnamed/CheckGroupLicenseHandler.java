package unnamed;

/**
 * CheckGroupLicenseAPI: group g's licence record. result: checkLicenseMessages; with 1 the record
 * (its fields under the names UpdateGroupLicenseAPI takes) is the reply's child.
 */
public class CheckGroupLicenseHandler extends HostingApiHandler {
	public CheckGroupLicenseHandler() {
		super("g", "check group license", GroupManager.checkLicenseMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		Object[] info = ServerContext.getResponseSender().getGroupInfo(group);
		if (info[1] != null) {
			reply.add((Message) info[1]);
		}
		return Integer.parseInt((String) info[0]);
	}
}
