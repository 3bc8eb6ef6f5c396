package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * The server's own licence: the licence record file in etc.
 */
public final class ArchiveTemplate extends LicenseChecker {
	public ArchiveTemplate() {
		setServerPath("etc" + ChatServer.fileSeparator + "license");
	}
}
