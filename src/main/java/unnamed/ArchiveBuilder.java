package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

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

	public final void reportError() {
		LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Invalid license file: " + getLicenseFilePath(), 2));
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

	public final UserInfo getDefaultUser() {
		return license;
	}

	public final UserInfo getSecret() {
		return license;
	}
}
