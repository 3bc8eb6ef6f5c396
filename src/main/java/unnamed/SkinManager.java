/*
 * Keeps each skin's layout settings as a skin.xml file under the group's skin folders and holds
 * prepared copies in memory. installSkinFile puts a skin's file in place from an outside
 * directory, or writes the built-in default skin when that fails. readSkinFile and saveSkin use
 * the same path, and loadSkin joins reading with the cache. populateKeys pairs element names and
 * two attribute names with short codes, and the constructor marks one key as required.
 */
package unnamed;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.defaultdata.DefaultXML;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class SkinManager extends AbstractSettings {
	private static final Logger logger = Logger.getLogger(SkinManager.class);

	private String basePath = "";

	/**
	 * Maps a skin name to the Message last prepared by loadSkin; entries are only put there and
	 * never removed.
	 */
	private ConcurrentHashMap skinCache = new ConcurrentHashMap();

	public SkinManager(String path) {
		// Adds SKIN_BKGROUND to the base settings' required keys before the path is stored.
		requiredKeys().add("SKIN_BKGROUND");
		this.basePath = path;
	}

	@Override
	protected final void populateKeys() {
		// Element names get s, then a1 to f4, and the name and value attributes get f5 and f6, so
		// no code repeats across both maps.
		keyCodes().put("Skin", "s");
		keyCodes().put("SKIN_LOGO", "a1");
		keyCodes().put("SKIN_RIGHT_BK", "a2");
		keyCodes().put("SKIN_BIG_BUTTON_ON", "a3");
		keyCodes().put("SKIN_BIG_BUTTON_OUT", "a4");
		keyCodes().put("SKIN_SMALL_BUTTON_ON", "a5");
		keyCodes().put("SKIN_SMALL_BUTTON_OUT", "a6");
		keyCodes().put("SKIN_USERNAME", "a7");
		keyCodes().put("SKIN_PASSWORD", "a8");
		keyCodes().put("SKIN_ROOM_ON", "a9");
		keyCodes().put("SKIN_ROOM_OUT", "b0");
		keyCodes().put("SKIN_CHATINPUT_BK", "b1");
		keyCodes().put("SKIN_POPUP", "b2");
		keyCodes().put("SKIN_CLOSE_ON", "b3");
		keyCodes().put("SKIN_CLOSE_OUT", "b4");
		keyCodes().put("SKIN_SEND_BUTTON_NORMAL", "b5");
		keyCodes().put("SKIN_SEND_BUTTON_OVER", "b6");
		keyCodes().put("SKIN_ABOUT", "b7");
		keyCodes().put("SKIN_LOADING_BK", "b8");
		keyCodes().put("SKIN_PRIVATE_MSG_BK", "b9");
		keyCodes().put("SKIN_PRIVATE_DISPLAYMENSSAGE_BK", "c0");
		keyCodes().put("SKIN_PRIVATE_TITLE_BK", "c1");
		keyCodes().put("SKIN_ROOM_ICON_NOMAL", "c2");
		keyCodes().put("SKIN_ROOM_ICON_LOCK", "c3");
		keyCodes().put("SKIN_ROOM_OWNER", "c4");
		keyCodes().put("SKIN_ROOM_SUM", "c5");
		keyCodes().put("SKIN_MINI_ON", "c6");
		keyCodes().put("SKIN_MINI_OUT", "c7");
		keyCodes().put("SKIN_MAX_ON", "c8");
		keyCodes().put("SKIN_MAX_OUT", "c9");
		keyCodes().put("SKIN_OPTION", "d0");
		keyCodes().put("SKIN_PRIVATE_NORMAL_BAR", "d1");
		keyCodes().put("SKIN_PRIVATE_BLINK_BAR", "d2");
		keyCodes().put("SKIN_HISTORY", "d3");
		keyCodes().put("SKIN_SCROLL_ON", "d4");
		keyCodes().put("SKIN_SCROLL_OUT", "d5");
		keyCodes().put("SKIN_SCROLL_OFF_ON", "d6");
		keyCodes().put("SKIN_SCROLL_OFF_OUT", "d7");
		keyCodes().put("SKIN_CLEAR_ON", "d8");
		keyCodes().put("SKIN_CLEAR_OUT", "d9");
		keyCodes().put("SKIN_EXIT_ON", "e0");
		keyCodes().put("SKIN_EXIT_OUT", "e1");
		keyCodes().put("SKIN_HISTORY_ON", "e2");
		keyCodes().put("SKIN_HISTORY_OUT", "e3");
		keyCodes().put("SKIN_SOUNDON_ON", "e4");
		keyCodes().put("SKIN_SOUNDON_OUT", "e5");
		keyCodes().put("SKIN_SOUNDOFF_ON", "e6");
		keyCodes().put("SKIN_SOUNDOFF_OUT", "e7");
		keyCodes().put("SKIN_NICKNAME_BK_ON", "e8");
		keyCodes().put("SKIN_NICKNAME_BK_OUT", "e9");
		keyCodes().put("SKIN_BLUEBAR", "f0");
		keyCodes().put("SKIN_SCROLLPANEBG", "f1");
		keyCodes().put("SKIN_INPUT_TEXTFIELD", "f2");
		keyCodes().put("SKIN_BKGROUND", "f3");
		keyCodes().put("BKGROUND", "f4");
		attributeCodes().put("name", "f5");
		attributeCodes().put("value", "f6");
	}

	public final void installSkinFile(String fromDirectory, String name) {
		String inpath = fromDirectory.trim();

		// Target is groupsPath/basePath/skin/<name>/skin.xml; with separator / and name blue, a
		// fromDirectory of " /in " gives the source /in/skin/blue/skin.xml after trimming.
		String newpath = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "skin.xml";
		String oldpath = inpath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "skin.xml";
		File oldFile = new File(oldpath);
		try {
			// A missing source throws on purpose to reach the default branch; any exception from
			// the delete or copy also ends with the default skin written to the target.
			if (!oldFile.exists())
				throw new Exception();
			FileUtil2.deleteFile(newpath);

			FileUtil2.copyFile(oldpath, newpath);
		} catch (Exception ex) {
			// fall back to the built-in default skin
			try {
				Document doc = XmlFile.parse(DefaultXML.getDefaultSkinXml()
						.getBytes("UTF-8"));

				// Failures here are swallowed, so the caller gets no sign that no file was
				// written.
				XmlFile.save(doc, newpath);
			} catch (Exception ex2) {
			}
		}
	}

	public final Message readSkinFile(String name) {
		String path = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "skin.xml";

		// Returns loadXml's result without prepareXml, unlike loadSkin.
		return loadXml(path);
	}

	public final boolean saveSkin(String skinName, Message skin) {
		String path = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + skinName
				+ ChatServer.fileSeparator + "skin.xml";

		// skinCache is not updated here; loadSkin with fromCache false is needed to see the saved
		// skin.
		return writeXml(skin, path);
	}

	public final Message getCachedSkin(String name) {
		return (Message) this.skinCache.get(name);
	}

	public final Message loadSkin(String skinName, boolean fromCache) {
		Message skin = null;
		// With fromCache false the file is read again and, if it loads, the cache entry is
		// replaced.
		if (fromCache) {
			skin = getCachedSkin(skinName);
		}
		try {
			if (skin == null) {
				skin = readSkinFile(skinName);
				// ConcurrentHashMap rejects null values, so a skin that does not load leaves the
				// cache as it was and null is returned.
				if (skin != null) {
					skin = prepareXml(skin);
					this.skinCache.put(skinName, skin);
				}
			}
		} catch (Exception ex) {
			// An exception while reading or preparing gives null, logged at level 2, with no cache
			// change.
			skin = null;
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger), "load skin.xml error: "
							+ ex, 2));
		}

		return skin;
	}
}
