package unnamed;

import java.io.File;
import java.net.URLEncoder;

import org.jdom.Document;

import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * Each user's stored record (profile and the like): one XML file per user key ("group/name") in
 * the userinfo folder of the group's data folder.
 */
public final class UserStore {
	/**
	 * The user's record, or an empty one when nothing is stored yet.
	 */
	public Message find(String key) {
		try {
			File file = file(key);
			if (file.isFile()) {
				return AppContext.getInstance().getXmlConverter().toMessage(XmlFile.read(file));
			}
		} catch (Exception e) {
			// an unreadable record counts as none
		}
		return new Message("u");
	}

	public Message load(String key) {
		return find(key);
	}

	public boolean save(String key, Message record) {
		File file = file(key);
		file.getParentFile().mkdirs();
		return XmlFile.write(new Document(AppContext.getInstance().getXmlConverter().toElement(record)), file.getPath());
	}

	private static File file(String key) {
		try {
			int slash = key.indexOf('/');
			return new File(ChatServer.dataPath + ChatServer.fileSeparator + key.substring(0, slash) + ChatServer.fileSeparator + "userinfo",
					URLEncoder.encode(key.substring(slash + 1).toLowerCase(), "UTF-8") + ".xml");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
