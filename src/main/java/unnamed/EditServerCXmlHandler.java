package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * The color twin of EditSkinXmlHandler: an admin changes the colors (color.xml) of the skin "n".
 */
public class EditServerCXmlHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(EditServerCXmlHandler.class);

	private static final int EDIT_SKIN_COLOR_XML_SUCCESS = 0;
	private static final int EDIT_SKIN_COLOR_XML_ERROR = 1;

	private static String resultMessages[] = { "EDIT_SKIN_COLOR_XML_SUCCESS",
			"EDIT_SKIN_COLOR_XML_ERROR", };

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser room2User = getUser(connection, data);
		if (room2User == null) {
			return;
		}
		if (!room2User.isLoggedIn()) {
			SessionUtil.disconnect(connection);
		}
		Room2 room = room2User.getRoom();
		String nick = room2User.getNickname();
		if (!room2User.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"edit skin color xml, no permission - " + nick,
							0));
			return;
		}

		// an int by default means edit skin color xml failed
		int result = EDIT_SKIN_COLOR_XML_ERROR;
		try {
			String skinName = message.getField("n").getValue();
			Message skin = message.clone();
			Message configSkinParameters = room.getColorStore().getSection(
					"SkinColor");
			skin.add(configSkinParameters);
			skin.remove("n");
			skin = room.getColorStore().convert(skin);

			synchronized (room.getLock()) {
				Message currentColors = room.getColorStore().readColorFile(skinName);
				currentColors = room.getColorStore().merge(skin, currentColors, true);
				if (room.getColorStore().saveColor(skinName, currentColors)){
					if (room.getColorStore().getCachedColor(skinName)!=null){
						room.getColorStore().loadColor(skinName, false);
					}
					result = EDIT_SKIN_COLOR_XML_SUCCESS;
				}
			}
		} catch (Exception e) {
			// any exception is reported as an error result
			result = EDIT_SKIN_COLOR_XML_ERROR;
		}

		Message m = message.clone();
		m.put("r", String.valueOf(result));
		room2User.getConnection().write(m);
		room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
				+ "] edit skin color xml " + " -- " + resultMessages[result]);
	}

}
