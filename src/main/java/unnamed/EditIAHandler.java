package unnamed;

/**
 * Switches the invisible admin module ("e" 1 or 0): Modules/invisible-admin in server.xml.
 */
public class EditIAHandler extends EditModuleHandler {

	public EditIAHandler() {
		super("invisible-admin", "enable", "e", "invisible admin", "INVISIBLE_ADMIN");
	}

	@Override
	protected final boolean isLicensed(UserInfo license) {
		return license.hasInvisibleAdmin();
	}

	@Override
	protected final String getValue(ChatGroup group) {
		return group.allowsInvisible() ? "On" : "Off";
	}

	@Override
	protected final void setValue(ChatGroup group, String value) {
		group.setInvisibleAdmin(value.equals("On"));
	}
}
