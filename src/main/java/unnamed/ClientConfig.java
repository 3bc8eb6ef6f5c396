package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import org.apache.log4j.Logger;

/**
 * Per-client settings kept in client.xml under the groups folder for clientId. It holds a few
 * parsed values and a cached copy of the document.
 */
public class ClientConfig extends AbstractSettings {
	private static final Logger logger = Logger.getLogger(ClientConfig.class);

	private String clientId = "";

	private Message cachedXml = null;

	private String skin = "default";
	private String language = "*";
	private boolean visibleRoomList = true;
	private int maxMessageLength = 256;
	private int maxPostRow = 5;

	/**
	 * Registers flag, element and attribute names on top of the base settings. clientId selects
	 * the folder that saveXml and load use.
	 */
	public ClientConfig(String clientId) {
		super();
		this.flagNames().add("profileUrl");
		this.flagNames().add("advertisingBanner");
		this.flagNames().add("adminAutoGreet");
		this.flagNames().add("predefineMessage");
		this.flagNames().add("flashEmotion");
		this.flagNames().add("sendSound");
		this.elementNames().add("item");
		this.elementNames().add("msg");
		this.attributeNames().add("messageSpacing");
		this.attributeNames().add("maxScollHeight");
		this.attributeNames().add("messageHistorySize");
		this.attributeNames().add("height");
		this.attributeNames().add("width");
		this.attributeNames().add("duration");
		this.attributeNames().add("idleDisconnectTime");
		this.attributeNames().add("col");
		this.attributeNames().add("row");
		this.attributeNames().add("showSmileLimit");
		this.attributeNames().add("default");
		this.attributeNames().add("msg");
		this.attributeNames().add("item");
		this.attributeNames().add("skin");
		this.attributeNames().add("language");
		this.attributeNames().add("loadRootPath");
		this.attributeNames().add("copyright");
		this.attributeNames().add("registerUrl");
		this.attributeNames().add("helpUrl");
		this.attributeNames().add("homeUrl");
		this.attributeNames().add("maxMessageLength");
		this.attributeNames().add("maxPostRow");
		this.clientId = clientId;
	}

	@Override
	protected final void populateKeys() {
		this.attributeCodes().put("value", "g8");
		this.attributeCodes().put("name", "f9");
		this.attributeCodes().put("url", "g0");
		this.attributeCodes().put("src", "g1");
		this.attributeCodes().put("href", "g2");
		this.attributeCodes().put("enable", "g3");
		this.attributeCodes().put("width", "g4");
		this.attributeCodes().put("height", "g5");
		this.attributeCodes().put("thumb", "g6");
		this.attributeCodes().put("duration", "g7");
		this.attributeCodes().put("col", "h0");
		this.attributeCodes().put("row", "h1");
		this.attributeCodes().put("autoPlay", "h3");
		this.attributeCodes().put("default", "g9");
		this.attributeCodes().put("align", "h8");
		this.nameCodes().put("FCClient", "fc");
		this.nameCodes().put("homeUrl", "a1");
		this.nameCodes().put("helpUrl", "a2");
		this.nameCodes().put("registerUrl", "a3");
		this.nameCodes().put("copyright", "a4");
		this.nameCodes().put("loadRootPath", "a5");
		this.nameCodes().put("language", "a6");
		this.nameCodes().put("skin", "a7");
		this.nameCodes().put("profileUrl", "a8");
		this.nameCodes().put("enableRoomSounds", "a9");
		this.nameCodes().put("enableMonitorSounds", "b0");
		this.nameCodes().put("enterRoomSound", "b1");
		this.nameCodes().put("messageSound", "b2");
		this.nameCodes().put("typingSound", "b3");
		this.nameCodes().put("sendingSound", "b4");
		this.nameCodes().put("quitRoomSound", "b5");
		this.nameCodes().put("singleLineMode", "b6");
		this.nameCodes().put("parseURL", "b7");
		this.nameCodes().put("autoSaveUsername", "b8");
		this.nameCodes().put("autoSavePassword", "b9");
		this.nameCodes().put("autoSaveAvatarFonts", "c0");
		this.nameCodes().put("autoSaveBKGround", "c1");
		this.nameCodes().put("visibleGuestCheckbox", "c2");
		this.nameCodes().put("visiblePasswordInput", "c3");
		this.nameCodes().put("visibleLogoutButton", "c4");
		this.nameCodes().put("defaultSelectGuest", "c5");
		this.nameCodes().put("enablePrivateChat", "c6");
		this.nameCodes().put("acceptPrivateMessage", "c7");
		this.nameCodes().put("lockAdminIcon", "c8");
		this.nameCodes().put("messageSpacing", "c9");
		this.nameCodes().put("maxScollHeight", "d0");
		this.nameCodes().put("messageHistorySize", "d1");
		this.nameCodes().put("showGuestMemberonlyRoom", "d2");
		this.nameCodes().put("visibleWelcomeMessage", "d3");
		this.nameCodes().put("visibleExitMessage", "d4");
		this.nameCodes().put("visibleRoomList", "d5");
		this.nameCodes().put("advertisingBanner", "d6");
		this.nameCodes().put("visibleChangeRoomComboBox", "d7");
		this.nameCodes().put("visibleExitRoomButton", "d8");
		this.nameCodes().put("adminAutoGreet", "d9");
		this.nameCodes().put("visibleHelpButton", "e0");
		this.nameCodes().put("visibleOptionButton", "e1");
		this.nameCodes().put("visibleAvatarButton", "e2");
		this.nameCodes().put("visibleBButton", "e3");
		this.nameCodes().put("visibleIButton", "e4");
		this.nameCodes().put("visibleUButton", "e5");
		this.nameCodes().put("visibleColorButton", "e6");
		this.nameCodes().put("visibleSelectSmileyButton", "e7");
		this.nameCodes().put("visibleSelectBgButton", "e8");
		this.nameCodes().put("idleDisconnectTime", "e9");
		this.nameCodes().put("visibleTimeStamp", "f0");
		this.nameCodes().put("predefineMessage", "f1");
		this.nameCodes().put("openPrivateMsgInWindow", "f2");
		this.nameCodes().put("flashEmotion", "f3");
		this.nameCodes().put("showSmileLimit", "f4");
		this.nameCodes().put("fontSizeList", "f5");
		this.nameCodes().put("item", "f6");
		this.nameCodes().put("banner", "f7");
		this.nameCodes().put("msg", "f8");
		this.nameCodes().put("sendSound", "h4");
		this.nameCodes().put("maxMessageLength", "h5");
		this.nameCodes().put("maxPostRow", "h6");
		this.nameCodes().put("visibleHandWritingButton", "h7");
		this.nameCodes().put("visibleTyping", "h9");
		this.nameCodes().put("visibleIdle", "i0");
		this.nameCodes().put("visibleFontList", "i1");
		this.nameCodes().put("visiblePersonalMsg", "i2");
		this.nameCodes().put("visibleWhisperMsg", "i3");
		this.nameCodes().put("visiblePrivateCloseNotice", "i4");
	}

	/**
	 * Writes groupsPath/clientId/client.xml. For example, clientId "lobby" with "/" as separator
	 * gives groupsPath/lobby/client.xml. Returns whatever writeXml returns.
	 */
	public final boolean saveXml(Message xml) {
		return this.writeXml(xml, ChatServer.groupsPath + ChatServer.fileSeparator + this.clientId + ChatServer.fileSeparator + "client.xml");
	}

	public final Message load() {
		// Same path as saveXml.
		Message xml = this.loadXml(ChatServer.groupsPath + ChatServer.fileSeparator + this.clientId + ChatServer.fileSeparator + "client.xml");
		// skin, visibleRoomList and language are required. If an item or its value attribute is
		// absent, the chained calls throw, and getConfig catches and logs that.
		this.skin = xml.getItem("skin").getAttribute("value").getValue();
		// Any text other than "true", in any letter case, gives false.
		this.visibleRoomList = xml.getItem("visibleRoomList").getAttribute("value").getValue().equalsIgnoreCase("true");
		this.language = xml.getItem("language").getAttribute("value").getValue();
		// An absent item keeps the current value. A value that does not parse as an int resets the
		// limit to 256.
		if (xml.getItem("maxMessageLength") != null) {
			try {
				this.maxMessageLength = Integer.parseInt(xml.getItem("maxMessageLength").getAttribute("value").getValue());
			} catch (Exception x) {
				this.maxMessageLength = 256;
			}
		}
		// Same rule as above, with 5 as the fallback.
		if (xml.getItem("maxPostRow") != null) {
			try {
				this.maxPostRow = Integer.parseInt(xml.getItem("maxPostRow").getAttribute("value").getValue());
			} catch (Exception x) {
				this.maxPostRow = 5;
			}
		}
		return xml;
	}

	/**
	 * With cacheable true, a document loaded earlier is reused. With false, the file is always
	 * reread and the cache refreshed. Returns null when loading fails. A failed load is not
	 * cached, so the next call tries again.
	 */
	public final Message getConfig(boolean cacheable) {
		Message xml = null;
		if (cacheable) {
			xml = this.cachedXml;
		}

		if (xml == null) {
			try {
				xml = this.load();
				if (xml != null) {
					// Only the upgraded document is stored in the cache.
					xml = this.prepareXml(xml);
					this.cachedXml = xml;
				}
			} catch (Exception x) {
				xml = null;
				LogHub.getInstance().publish(new LogEvent(new LogSource(ClientConfig.logger), "load client.xml error: " + x, 2));
			}
		}
		return xml;
	}

	public final String getSkin() {
		return this.skin;
	}

	public final boolean isVisibleRoomList() {
		return this.visibleRoomList;
	}

	public final String getLanguage() {
		return this.language;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * A document with no visibleExitRoomButton item counts as needing an upgrade.
	 */
	public static boolean needsUpgrade(Message xml) {
		return (xml.getItem("visibleExitRoomButton") == null);
	}

	public final int getMaxMessageLength() {
		return this.maxMessageLength;
	}

	public final void setMaxMessageLength(int maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}

	public final int getMaxPostRow() {
		return this.maxPostRow;
	}

	public final void setMaxPostRow(int maxPostRow) {
		this.maxPostRow = maxPostRow;
	}

	/**
	 * The client.xml document as stored, to be changed and saved back.
	 */
	public final Message getMessageContext() {
		return load();
	}

	public final boolean setMessageContext(Message xml) {
		return saveXml(xml);
	}

	public final Message reload(boolean cacheable) {
		return getConfig(cacheable);
	}

	/**
	 * The client settings as sent to clients.
	 */
	public final Message getSettings() {
		return getConfig(true);
	}

	/**
	 * Adds the client settings to a message and returns it.
	 */
	public final Message apply(Message message, Message settings) {
		if (settings != null) {
			message.add(settings.clone());
		}
		return message;
	}
}
