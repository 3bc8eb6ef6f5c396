package unnamed;

/**
 * Switches the moderated chat module ("e" 1 or 0): Modules/moderated-chat in server.xml.
 */
public class EditMCHandler extends EditModuleHandler {

	public EditMCHandler() {
		super("moderated-chat", "enable", "e", "moderated chat", "MODERATED_CHAT");
	}

	@Override
	protected final boolean isLicensed(UserInfo license) {
		return license.hasModeratedChat();
	}

	@Override
	protected final String getValue(ChatGroup group) {
		return group.isModerated() ? "On" : "Off";
	}

	@Override
	protected final void setValue(ChatGroup group, String value) {
		group.setModeratedChat(value.equals("On"));
	}
}
