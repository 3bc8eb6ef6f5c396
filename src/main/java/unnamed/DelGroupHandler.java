package unnamed;

/**
 * DelGroupAPI: moves group g out of service, where RestoreGroupAPI can bring it back from. result:
 * deleteGroupMessages.
 */
public class DelGroupHandler extends HostingApiHandler {
	public DelGroupHandler() {
		super("g", "del group", GroupManager.deleteGroupMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		return ServerContext.getResponseSender().deleteGroup(group);
	}
}
