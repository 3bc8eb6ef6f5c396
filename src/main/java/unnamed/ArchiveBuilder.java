package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * A licence record file and the licence state read from it. Until a valid record has been read
 * the state is null: nothing here makes one up.
 */
public abstract class ArchiveBuilder {
	private static final Logger logger = Logger.getLogger(ArchiveBuilder.class);

	private String serverPath = "";

	private UserInfo license = null;

	/**
	 * Reads the record: -2 when there is no file, -1 when it cannot be read, else its level.
	 */
	public abstract int readLicenseStatus();

	public final int writeArchive() {
		return readLicenseStatus();
	}

	/**
	 * Logs the (hidden) licence error with the record's path.
	 */
	public final void reportError() {
		LogHub.getInstance().log(new LogEvent(new LogSource(logger), FileUtil.decodeBytes(ChatServer.errorMessage) + " " + getLicenseFilePath(), 2));
	}

	public final String getServerPath() {
		return serverPath;
	}

	public final void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public final String getLicenseFilePath() {
		return serverPath;
	}

	public final boolean hasLicenseFile() {
		return new File(serverPath).isFile();
	}

	protected final void applyLicense(UserInfo license) {
		this.license = license;
	}

	protected final void writeRecord(byte[] record) throws IOException {
		try (FileOutputStream out = new FileOutputStream(serverPath)) {
			out.write(record);
		}
	}

	public final UserInfo getLicense() {
		return license;
	}

	public final UserInfo getLicenseSettings() {
		return license;
	}

	public final UserInfo getSettings() {
		return license;
	}

	public final UserInfo getServerInfo() {
		return license;
	}

	public final UserInfo getConfig() {
		return license;
	}

	public final UserInfo getOptions() {
		return license;
	}

	public final UserInfo getDefaultUser() {
		return license;
	}

	public final UserInfo getSecret() {
		return license;
	}

	public final UserInfo getRunMode() {
		return license;
	}

	public final int checkStatus() {
		return readLicenseStatus();
	}

	public final String getFilePath() {
		return getLicenseFilePath();
	}

	public final boolean recordExists() {
		return hasLicenseFile();
	}

	/**
	 * The key of the record read last: its account string.
	 */
	public final String getRecordKey() {
		return license == null ? "" : license.getAccount();
	}

	/**
	 * The record read last, with the codes the hosting API uses for its fields, when its key is
	 * the given one; else null.
	 */
	public final Message loadRecord(String key) {
		if (license == null || !license.getAccount().equals(key)) {
			return null;
		}
		Message record = new Message("record");
		record.put("l", String.valueOf(license.getRoomType()));
		record.put("rcl", String.valueOf(license.getSequence()));
		record.put("bl", license.hasBuddyList() ? "1" : "0");
		record.put("cn", license.hasChangeNick() ? "1" : "0");
		record.put("em", license.hasEncryptMessage() ? "1" : "0");
		record.put("ec", license.hasEventChat() ? "1" : "0");
		record.put("av", license.hasAudioVideo() ? "1" : "0");
		record.put("ia", license.hasInvisibleAdmin() ? "1" : "0");
		record.put("mc", license.hasModeratedChat() ? "1" : "0");
		record.put("t", license.hasImageTransfer() ? "1" : "0");
		record.put("wb", license.hasWhiteBoard() ? "1" : "0");
		record.put("vac", license.hasAvatarChat() ? "1" : "0");
		record.put("rc", license.hasRemoteController() ? "1" : "0");
		record.put("hw", license.hasHandWriting() ? "1" : "0");
		record.put("ft", license.hasFileTransfer() ? "1" : "0");
		record.put("domain", license.getAllowedHosts());
		return record;
	}
}
