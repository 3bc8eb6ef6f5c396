package unnamed;

import java.io.File;

import com.alsara.jchat.ChatServer;

/**
 * In hosting mode, takes the message logs of groups that were deleted (whose group folder is
 * gone) off the disk, once an hour.
 */
public final class MessageLogCleaner implements Runnable {
	private static final long interval = 3600000L;

	public void run() {
		while (true) {
			clean(Defaults.publicLogPrefix);
			clean(Defaults.privateLogPrefix);
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void clean(String prefix) {
		File[] groups = new File(prefix).listFiles();
		if (groups == null) {
			return;
		}
		for (int i = 0; i < groups.length; i++) {
			File logs = new File(groups[i], Defaults.logFileName);
			if (logs.isDirectory() && !new File(ChatServer.groupsPath, groups[i].getName()).isDirectory()) {
				try {
					com.alsara.core.util.FileUtil2.deleteDirectory(logs.getPath());
				} catch (java.io.IOException e) {
					// tried again in an hour
				}
			}
		}
	}
}
