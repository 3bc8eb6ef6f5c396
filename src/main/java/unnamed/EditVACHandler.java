package unnamed;

/**
 * Switches the visual avatar chat module ("e" 1 or 0): Modules/visual-avatar-chat in server.xml.
 */
public class EditVACHandler extends EditModuleHandler {

	public EditVACHandler() {
		super("visual-avatar-chat", "enable", "e", "visual avatar chat", "VISUAL_AVATAR_CHAT");
	}

	@Override
	protected final boolean isLicensed(UserInfo license) {
		return license.hasAvatarChat();
	}

	@Override
	protected final String getValue(ChatGroup group) {
		return group.isEvpEnabled() ? "On" : "Off";
	}

	@Override
	protected final void setValue(ChatGroup group, String value) {
		group.getAvatarChatConfig().setEnabled(value.equals("On"));
	}
}
