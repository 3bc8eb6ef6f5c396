package unnamed;

import java.io.File;

import org.jdom.Document;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * The language files of a group: lang/language_<code>.xml in its folder.
 */
public final class LanguageEntry {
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
	 * Puts the language file of another folder (lang/language_<code>.xml in it) in place of the
	 * group's.
	 */
	public void restore(String fromDirectory, String language) throws Exception {
		FileUtil2.copyFile(fromDirectory.trim() + ChatServer.fileSeparator + "lang" + ChatServer.fileSeparator + "language_"
				+ language + ".xml", path(language));
	}
}
