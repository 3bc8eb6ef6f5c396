package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * An admin asks for a skin's skin.xml (ISX, named n): the reply is the request with the skin, when
 * there is one; the twin of ColorXmlHandler, which does it for color.xml.
 */
public class SkinXmlHandler extends BaseHandler {
	private static final Logger log = Logger.getLogger(SkinXmlHandler.class);

	@Override
	public final void handle(ClientConnection connection, Object req) {
		Message msg = (Message) req;

		RoomUser roomUser = getRoomUser(connection, req);
		if (roomUser == null) return;

		if (!roomUser.isAdmin()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "Init skin xml, no permission - " + roomUser.getUserName(), 0));
			return;
		}

		Message reply = msg.clone();
		Message xml = roomUser.getServer().getSettings().loadSkin(msg.getAttribute("n").getValue(), true);
		if (xml != null) {
			reply.addChild(xml.clone());
		}
		roomUser.getOutput().send(reply);
	}
}
