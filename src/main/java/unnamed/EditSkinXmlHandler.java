/*
 * Applies a client's edit to a named skin. The request fields, without the name "n", are combined
 * with the store's "Skin" section and converted by the store, then passed to save under the group
 * lock. The reply carries "r" (0 for success, 1 for error), and the outcome is logged under the
 * job name. Subclasses reuse this flow through the protected constructor's job name and by
 * overriding store and save; the default job is "skin".
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class EditSkinXmlHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(EditSkinXmlHandler.class);

	/**
	 * These values index resultMessages, so they must stay 0 and 1 in that order.
	 */
	private static final int EDIT_SKIN_XML_SUCCESS = 0;
	private static final int EDIT_SKIN_XML_ERROR = 1;

	private static String resultMessages[] = { "EDIT_SKIN_XML_SUCCESS",
			"EDIT_SKIN_XML_ERROR", };

	// The job's name in the log.
	private final String job;

	public EditSkinXmlHandler() {
		this("skin");
	}

	protected EditSkinXmlHandler(String job) {
		this.job = job;
	}

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser room2User = getUser(connection, data);
		if (room2User == null) {
			return;
		}
		if (!room2User.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup room = room2User.getRoom();
		String nick = room2User.getNickname();
		if (!room2User.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"edit " + job + " xml, no permission - " + nick,
							0));
			return;
		}

		// an int by default means edit skin xml failed
		int result = EDIT_SKIN_XML_ERROR;
		try {
			String skinName = message.getField("n").getValue();
			Message skin = message.clone();
			Message configSkinParameters = store(room).getSection(
					"Skin");
			skin.add(configSkinParameters);
			skin.remove("n");
			skin = store(room).convert(skin);

			// save runs under the group lock, so two edits made through this handler cannot
			// interleave their read, merge and write of a skin file.
			synchronized (room.getLock()) {
				if (save(room, skinName, skin)){
					result = EDIT_SKIN_XML_SUCCESS;
				}
			}
		} catch (Exception e) {
			// any exception is reported as an error result
			result = EDIT_SKIN_XML_ERROR;
		}

		Message m = message.clone();
		m.put("r", String.valueOf(result));
		room2User.getConnection().write(m);
		room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
				+ "] edit " + job + " xml " + " -- " + resultMessages[result]);
	}

	/**
	 * The store that the edit goes to: the skins here, the colors in EditColorXmlHandler.
	 */
	protected AbstractSettings store(ChatGroup room) {
		return room.getSettings();
	}

	/**
	 * Reads the stored skin file, merges the edit into it and writes the result back. The skin is
	 * reloaded only when a cached copy exists, so a skin that was never loaded stays unloaded.
	 * Returns false when the write fails.
	 */
	protected boolean save(ChatGroup room, String skinName, Message skin) {
		Message currentSettingSkin = room.getSettings().readSkinFile(skinName);
		currentSettingSkin = room.getSettings().merge(skin, currentSettingSkin, true);
		if (room.getSettings().saveSkin(skinName, currentSettingSkin)){
			if (room.getSettings().getCachedSkin(skinName)!=null){
				room.getSettings().loadSkin(skinName, false);
			}
			return true;
		}
		return false;
	}

}
