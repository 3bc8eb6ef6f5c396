package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * The language files of a group: lang/language_<code>.xml in its folder.
 */
public final class LanguageEntry {
	private static final String[] PARTS = { "MAIN", "ADMIN", "VISUAL-AVATAR-CHAT", "CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION" };

	private final String group;

	public LanguageEntry(String group) {
		this.group = group;
	}

	private String path(String language) {
		return ChatServer.groupsPath + ChatServer.fileSeparator + group + ChatServer.fileSeparator + "lang"
				+ ChatServer.fileSeparator + "language_" + language + ".xml";
	}

	/**
	 * Throws when the language file cannot be read or has no MAIN section.
	 */
	public void validate(String language) throws Exception {
		Document doc = XmlFile.read(new File(path(language)));
		if (doc.getRootElement().getChild("MAIN") == null) {
			throw new Exception("no MAIN in " + path(language));
		}
	}

	/**
	 * One part of a language file: 0 MAIN, 1 ADMIN, 2 VISUAL-AVATAR-CHAT, 3 the messenger robot's
	 * (CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION); null when the file cannot be read. The file is
	 * read each time, cached or not.
	 */
	public Message getLanguage(int part, String language, boolean cached) {
		try {
			Element element = XmlFile.read(new File(path(language))).getRootElement().getChild(PARTS[part]);
			return AppContext.getInstance().getXmlConverter().toMessage(element == null ? new Element(PARTS[part]) : element);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Puts the language file of another folder (lang/language_<code>.xml in it) in place of the
	 * group's.
	 */
	public void restore(String fromDirectory, String language) throws Exception {
		FileUtil2.copyFile(fromDirectory.trim() + ChatServer.fileSeparator + "lang" + ChatServer.fileSeparator + "language_"
				+ language + ".xml", path(language));
	}
}
