package unnamed;

/**
 * RestoreGroupAPI: brings deleted group g back; with a skin v its .swf files are linked to that
 * skin's again. result: restoreGroupMessages.
 */
public class RestoreGroupHandler extends HostingApiHandler {
	public RestoreGroupHandler() {
		super("g", "restore group", GroupManager.restoreGroupMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		String skin = request.getAttribute("v") == null ? "" : request.getAttribute("v").getValue();
		return ServerContext.getResponseSender().restoreGroup(skin, group, skin.length() != 0);
	}
}
