/*
 * Keeps each skin's color settings as a color.xml file under the group's skin folders and holds
 * prepared copies in memory. installColorFile puts a skin's file in place from an outside
 * directory, or writes the built-in default colors when that fails. readColorFile and saveColor
 * use the same path, and loadColor joins reading with the cache. populateKeys pairs each color
 * setting name with a short code.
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

public class ColorSkinManager extends AbstractSettings {
	private static final Logger logger = Logger
			.getLogger(ColorSkinManager.class);

	private String basePath = "";

	/**
	 * Maps a skin name to the Message last prepared by loadColor; entries are only put there,
	 * never removed, and saveColor leaves them alone.
	 */
	private ConcurrentHashMap colorCache = new ConcurrentHashMap();

	public ColorSkinManager(String path) {
		this.basePath = path;
	}

	@Override
	protected final void populateKeys() {
		// Each name gets its own code, e.g. SkinColor is sc and globalStyleFormat.arrow is a1; the
		// rest run a2 to a9, b0 to b9 and on up to e4.
		keyCodes().put("SkinColor", "sc");
		keyCodes().put("globalStyleFormat.arrow", "a1");
		keyCodes().put("globalStyleFormat.shadow", "a2");
		keyCodes().put("globalStyleFormat.highlight3D", "a3");
		keyCodes().put("globalStyleFormat.background", "a4");
		keyCodes().put("globalStyleFormat.face", "a5");
		keyCodes().put("globalStyleFormat.textColor", "a6");
		keyCodes().put("globalStyleFormat.scrollTrack", "a7");
		keyCodes().put("globalStyleFormat.selection", "a8");
		keyCodes().put("globalStyleFormat.selectionUnfocused", "a9");
		keyCodes().put("globalStyleFormat.textSelected", "b0");
		keyCodes().put("globalStyleFormat.textDisabled", "b1");

		keyCodes().put("ROLL_DOWN_MENU_BKGROUND", "b2");
		keyCodes().put("ROLL_DOWN_MENU_FACE", "b3");
		keyCodes().put("SKIN_ROOM_FONT_COLOR", "b4");
		keyCodes().put("SKIN_TEXT_COLOR_LOAD", "b5");
		keyCodes().put("SKIN_TEXT_COLOR_ALERT", "b6");
		keyCodes().put("SKIN_TEXT_BOTTON_COLOR", "b7");
		keyCodes().put("SKIN_TEXT_COLOR_STATIC", "b8");
		keyCodes().put("SKIN_TEXT_COLOR_WELCOME", "b9");
		keyCodes().put("SKIN_TEXT_COLOR_SAY", "c0");
		keyCodes().put("SKIN_TEXT_COLOR_PRIVATE_SAY", "c1");
		keyCodes().put("SKIN_TEXT_COLOR_DEFAULT_TALK", "c2");
		keyCodes().put("SKIN_TEXT_COLOR_ROOM_NAME_ADMIN_NUMBER", "c3");
		keyCodes().put("SKIN_TEXT_COLOR_ROOM_DESC", "c4");
		keyCodes().put("SKIN_TEXT_COLOR_TAB", "c5");

		keyCodes().put("MONITOR_COLOR_CONNECT", "c6");
		keyCodes().put("MONITOR_COLOR_LOGIN", "c7");
		keyCodes().put("MONITOR_COLOR_LOGOUT", "c8");
		keyCodes().put("MONITOR_COLOR_ENTERROOM", "c9");
		keyCodes().put("MONITOR_COLOR_QUITROOM", "d0");
		keyCodes().put("MONITOR_COLOR_CHANGEROOM", "d1");
		keyCodes().put("MONITOR_COLOR_KICKED", "d2");
		keyCodes().put("MONITOR_COLOR_DISCONNECT", "d3");
		keyCodes().put("MONITOR_COLOR_DEFAULT", "d4");

		keyCodes().put("SKIN_PRIVATE_TITLE_COLOR", "d5");

		keyCodes().put("SKIN_ADMIN_NAME_COLOR", "d6");
		keyCodes().put("SKIN_OWNER_NAME_COLOR", "d7");
		keyCodes().put("SKIN_SPEAKER_NAME_COLOR", "d8");
		keyCodes().put("SKIN_USERNAME_STATUS_COLOR", "d9");

		keyCodes().put("SKIN_DEFAULT_BASIC_BK", "e0");
		keyCodes().put("SKIN_DEFAULT_BASIC_BK_DOWN", "e1");
		keyCodes().put("SKIN_USERLIST_TEXT", "e2");
		keyCodes().put("SKIN_LOADING_BAR_BASIC_BK", "e3");
		keyCodes().put("SKIN_CACHED_MESSAGE_COLOR", "e4");
	}

	public final void installColorFile(String fromDirectory, String name) {
		String inpath = fromDirectory.trim();
		// Target is groupsPath/basePath/skin/<name>/color.xml; with separator / and name blue, a
		// fromDirectory of " /in " gives the source /in/skin/blue/color.xml after trimming.
		String newpath = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "color.xml";
		String oldpath = inpath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "color.xml";
		File oldFile = new File(oldpath);
		try {
			// A missing source throws on purpose to reach the default branch; any exception from
			// the delete or copy goes there too, so the target is refilled with defaults.
			if (!oldFile.exists())
				throw new Exception();
			FileUtil2.deleteFile(newpath);

			FileUtil2.copyFile(oldpath, newpath);
		} catch (Exception ex) {
			// fall back to the built-in default colors
			try {
				Document doc = XmlFile.parse(DefaultXML.getDefaultColorXml()
						.getBytes("UTF-8"));

				// Failures here are swallowed, so the caller gets no sign that no file was
				// written.
				XmlFile.save(doc, newpath);
			} catch (Exception ex2) {
			}
		}
	}

	public final Message readColorFile(String name) {
		String path = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + name + ChatServer.fileSeparator
				+ "color.xml";
		// Returns loadXml's result without prepareXml, unlike loadColor.
		return loadXml(path);
	}

	public final Message getCachedColor(String name) {
		return (Message) this.colorCache.get(name);
	}

	public final Message loadColor(String skin, boolean fromCache) {
		Message temp = null;
		// With fromCache false the file is read again and, if it loads, the cache entry is
		// replaced; this is how a change written by saveColor gets picked up.
		if (fromCache) {
			temp = getCachedColor(skin);
		}
		try {
			if (temp == null) {
				temp = readColorFile(skin);
				// ConcurrentHashMap rejects null values, so a file that does not load leaves the
				// cache as it was and null is returned.
				if (temp != null) {
					temp = prepareXml(temp);
					this.colorCache.put(skin, temp);
				}
			}
		} catch (Exception ex) {
			// An exception while reading or preparing gives null, logged at level 2, with no cache
			// change.
			temp = null;
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"load color.xml error: " + ex, 2));
		}

		return temp;
	}

	public final boolean saveColor(String skin, Message colors) {
		String path = ChatServer.groupsPath + ChatServer.fileSeparator
				+ this.basePath + ChatServer.fileSeparator + "skin"
				+ ChatServer.fileSeparator + skin
				+ ChatServer.fileSeparator + "color.xml";
		// The cached copy from loadColor is not updated here, so it stays as it was until
		// loadColor runs with fromCache false.
		return writeXml(colors, path);
	}
}
