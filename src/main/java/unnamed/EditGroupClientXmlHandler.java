package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * An admin replaces the group's client settings (client.xml) with the FCClient the request holds,
 * as EditClientXmlHandler does for the hosting API. The request comes back with "r" 0 or 1.
 */
public class EditGroupClientXmlHandler extends BaseHandler {

	private static final Logger logger = Logger.getLogger(EditGroupClientXmlHandler.class);

	private static String resultMessages[] = { "EDIT_CLIENT_XML_SUCCESS", "EDIT_CLIENT_XML_ERROR" };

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
		if (!room2User.hasPermission()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(logger), "edit client xml, no permission - " + room2User.getNickname(), 0));
			return;
		}

		int result = 1;
		try {
			synchronized (room.getLock()) {
				if (room.getMessageConfig().saveXml(message.getChild("FCClient")) && room.getMessageConfig().reload(false) != null) {
					result = 0;
				}
			}
		} catch (Exception e) {
			result = 1;
		}

		Message m = message.clone();
		m.put("r", String.valueOf(result));
		room2User.getConnection().write(m);
		room.log(room2User.getNickname() + "[ip: " + room2User.getIp() + "] edit client xml -- " + resultMessages[result]);
	}
}
