package unnamed;

import java.io.File;

import com.alsara.jchat.ChatServer;

/**
 * In hosting mode, takes the message logs of groups that are gone off the disk, once an hour. A
 * group is gone when neither the groups folder nor the templates folder, where a deleted group
 * waits to be restored, holds it as a folder or as a flat .xml file: the first run comes before
 * the start turns flat groups into folders, and a deleted group's client folder holds links into
 * the demo folder.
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
			if (logs.isDirectory() && !exists(ChatServer.groupsPath, groups[i].getName()) && !exists(Defaults.templatesRoot, groups[i].getName())) {
				try {
					com.alsara.core.util.FileUtil2.deleteDirectory(logs.getPath());
				} catch (java.io.IOException e) {
					// tried again in an hour
				}
			}
		}
	}

	private static boolean exists(String folder, String group) {
		return new File(folder, group).exists() || new File(folder, group + ".xml").exists();
	}
}
