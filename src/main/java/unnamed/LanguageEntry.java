package unnamed;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * The language files of a group: lang/language_<code>.xml in its folder.
 */
public final class LanguageEntry {
	/**
	 * The sections of a language file, in the order that getLanguage numbers them: the chat
	 * client's, the admin's, the avatar chat's and the remote controller (bot) edition's.
	 */
	private static final String[] SECTIONS = { "MAIN", "ADMIN", "VISUAL-AVATAR-CHAT", "CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION" };

	private final String group;

	private final ConcurrentHashMap cache = new ConcurrentHashMap();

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
	 * The language file as a Message, or null when it cannot be read.
	 */
	public Message findLanguage(String language) {
		try {
			return AppContext.getInstance().getXmlConverter().toMessage(XmlFile.read(new File(path(language))));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean saveLanguage(String language, Message xml) {
		return XmlFile.write(new Document(AppContext.getInstance().getXmlConverter().toElement(xml)), path(language));
	}

	/**
	 * The languages read so far, by code.
	 */
	public Map getCache() {
		return cache;
	}

	/**
	 * One section of a language (its index in SECTIONS), from the cache or read afresh into it;
	 * null when the file is missing, empty when the file has no such section.
	 */
	public Message getLanguage(int section, String language, boolean fromCache) {
		Message xml = fromCache ? (Message) cache.get(language) : null;
		if (xml == null) {
			xml = findLanguage(language);
			if (xml == null) {
				return null;
			}
			cache.put(language, xml);
		}
		Message part = xml.getChild(SECTIONS[section]);
		return part == null ? new Message(SECTIONS[section]) : part;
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
