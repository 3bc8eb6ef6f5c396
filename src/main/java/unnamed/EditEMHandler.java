package unnamed;

/**
 * Switches the encrypt message module ("e" 1 or 0): Modules/encrypt-message in server.xml.
 */
public class EditEMHandler extends EditModuleHandler {

	public EditEMHandler() {
		super("encrypt-message", "enable", "e", "encrypt message", "ENCRYPT_MESSAGE");
	}

	@Override
	protected final boolean isLicensed(UserInfo license) {
		return license.hasEncryptMessage();
	}

	@Override
	protected final String getValue(ChatGroup group) {
		return group.isEncryptionEnabled() ? "On" : "Off";
	}

	@Override
	protected final void setValue(ChatGroup group, String value) {
		group.setEncryptMessage(value.equals("On"));
	}
}
