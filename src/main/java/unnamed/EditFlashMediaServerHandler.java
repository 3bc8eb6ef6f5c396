package unnamed;

/**
 * Sets the media server address ("uri") that audio/video and the white board use:
 * Modules/flash-media-server targetURI in server.xml.
 */
public class EditFlashMediaServerHandler extends EditModuleHandler {

	public EditFlashMediaServerHandler() {
		super("flash-media-server", "targetURI", "uri", "flash media server", "FLASH_MEDIA_SERVER");
	}

	@Override
	protected final boolean isLicensed(UserInfo license) {
		return license.hasAudioVideo() || license.hasWhiteBoard();
	}

	@Override
	protected final String getValue(ChatGroup group) {
		return group.getUri();
	}

	@Override
	protected final void setValue(ChatGroup group, String value) {
		group.setMediaServerUri(value);
	}

	@Override
	protected final String toXmlValue(String value) {
		return value.trim();
	}
}
