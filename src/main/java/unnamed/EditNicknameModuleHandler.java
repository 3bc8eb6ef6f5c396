/*
 * Handles a client request to turn the change-nickname module and its custom-profile option on or
 * off for the user's room group. Unauthenticated users are disconnected, and users without
 * permission are logged and get no reply. When the license allows the module and the requested
 * flags differ from the current ones, the group's XML config is changed and saved under the group
 * lock. The in-memory flags change only after that save succeeds. The request is then echoed back
 * with a result attribute, and the outcome is logged.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

public class EditNicknameModuleHandler extends BaseHandler {

	private static final Logger logger = Logger.getLogger(EditNicknameModuleHandler.class);

	/**
	 * These codes index RESULT_MESSAGES, so code 1 is logged as "EDIT_CHANGE_NICKNAME_ERROR".
	 */
	private static int RESULT_SUCCESS = 0;
	private static int RESULT_ERROR = 1;
	private static int RESULT_NOT_ACTIVE = 2;

	private static String[] RESULT_MESSAGES = { "EDIT_CHANGE_NICKNAME_SUCCESS", "EDIT_CHANGE_NICKNAME_ERROR",
			"EDIT_CHANGE_NICKNAME_NOT_ACTIVE_MODULE" };

	public final void handle(ClientConnection conn, Object obj) {
		Message req = (Message) obj;

		RoomUser user = super.resolveUser(conn, obj);
		if (user == null) {
			return;
		}
		if (!user.isAuthenticated()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup roomGroup = user.getRoomGroup();
		String ownerName = user.getId();
		if (!user.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							new StringBuilder().append("edit change nickname module, no permission - ")
									.append(ownerName).toString(), 0));
			return;
		}
		int resultCode = 0;
		try {
			if (roomGroup.getServerConfig().getLicense().hasChangeNick()) {
				boolean nickEnabled = req.getParam("e").getValue().equals("1");
				boolean customProfileEnabled = roomGroup.isCustomProfileEnabled();
				// "ecp" is optional; without it the current custom-profile setting is kept, so a
				// request carrying only e=1 changes only the nickname flag.
				if (req.getParam("ecp") != null) {
					customProfileEnabled = req.getParam("ecp").getValue().equals("1");

				}
				if (roomGroup.isNickEnabled() == nickEnabled
						&& roomGroup.isCustomProfileEnabled() == customProfileEnabled) {
					resultCode = RESULT_SUCCESS;
				} else {
					synchronized (roomGroup.getLock()) {
						Element element = roomGroup.getDocument().getRootElement().getChild("Modules").getChild("change-nick");
						element.setAttribute("enable", nickEnabled ? "On" : "Off");
						element.setAttribute("enableCustomProfile", customProfileEnabled ? "On" : "Off");
						if (XmlFile.save(roomGroup.getDocument(), roomGroup.getConfigPath())) {
							roomGroup.setChangeNickEnabled(nickEnabled);
							roomGroup.setCustomProfileEnabled(customProfileEnabled);
							resultCode = RESULT_SUCCESS;
						} else {
							// When the save fails, the element is set back to the current
							// in-memory flags, so the document and the group agree again.
							element.setAttribute("enable", roomGroup.isNickEnabled() ? "On" : "Off");
							element.setAttribute("enableCustomProfile", roomGroup.isCustomProfileEnabled() ? "On" : "Off");
							resultCode = RESULT_ERROR;
						}
					}
				}
			} else {
				resultCode = RESULT_NOT_ACTIVE;
			}
		} catch (Exception e) {
			// Any exception, such as a missing "e" param or "Modules" element, still produces a
			// reply, with RESULT_ERROR.
			resultCode = RESULT_ERROR;
		}
		Message response = req.clone();
		response.setAttribute("result", new StringBuilder().append(resultCode).toString());
		user.getConnection().write(response);
		roomGroup.log(new StringBuilder().append(user.getId()).append("[ip: ").append(user.getIp())
				.append("] edit change nickname module -- ").append(RESULT_MESSAGES[resultCode]).toString());
	}
}
