package unnamed;

/**
 * A group's file transfer module: on or off, where files go up and come down, the largest file,
 * who may send (permission flags) and the accepted extensions.
 */
public final class FileTransferInfo {
	private final boolean enabled;
	private final String uploadUrl;
	private final String downloadUrl;
	private final int maxFileSize;
	private final String permission;
	private final String acceptedExtensions;

	public FileTransferInfo(boolean enabled, String uploadUrl, String downloadUrl, int maxFileSize, String permission, String acceptedExtensions) {
		this.enabled = enabled;
		this.uploadUrl = uploadUrl;
		this.downloadUrl = downloadUrl;
		this.maxFileSize = maxFileSize;
		this.permission = permission;
		this.acceptedExtensions = acceptedExtensions;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	public String getPermission() {
		return permission;
	}

	public String getAcceptedExtensions() {
		return acceptedExtensions;
	}

	/**
	 * The server.xml form: "file-transfer" with the attributes the group's settings are read from.
	 */
	public Message getXmlData() {
		Message data = new Message("file-transfer");
		data.put("enable", enabled ? "On" : "Off");
		data.put("uploadURL", uploadUrl);
		data.put("downloadURL", downloadUrl);
		data.put("maxFileSize", String.valueOf(maxFileSize));
		data.put("permission", permission);
		data.put("acceptedExtensions", acceptedExtensions);
		return data;
	}
}
