/*
 * Turns the group's remote controller module on or off at a user's request. An authenticated user
 * with edit permission sends e. If the licence allows the module and the requested state differs
 * from the current one, the group's XML document is changed under the group lock and saved to
 * disk. The in-memory flag changes only after a successful save. The user gets back a copy of the
 * request with a numeric result, and the group log records the outcome.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

public class RemoteControllerCommand extends BaseHandler {

	private static final Logger LOG = Logger.getLogger(RemoteControllerCommand.class);

	/**
	 * Result codes double as indexes into RESULT_MESSAGES, so both must keep the same order: 0
	 * success, 1 error, 2 module not licensed.
	 */
	private static int RESULT_SUCCESS = 0;
	private static int RESULT_ERROR = 1;
	private static int RESULT_NOT_ACTIVE = 2;

	private static String[] RESULT_MESSAGES = { "EDIT_REMOTE_CONTROLLER_SUCCESS", "EDIT_REMOTE_CONTROLLER_ERROR",
			"EDIT_REMOTE_CONTROLLER_NOT_ACTIVE_MODULE" };

	@Override
	public final void handle(final ClientConnection connection, Object message) {
		Message request = (Message) message;

		RoomUser user = this.checkUser(connection, message);
		if (user == null) {
			return;
		} else if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatGroup group = user.getGroup();
		String nickname = user.getNickname();

		if (!user.hasEditPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), "edit chat room remote controller msn edition module, no permission - "
							+ nickname, 0));
			// Without edit permission nothing is sent back and nothing goes to the group log.
			return;
		}

		int editResult = RESULT_SUCCESS;
		try {
			if (group.getServerConfig().getLicense().hasRemoteController()) {
				// Any value other than "1" disables the module, and a missing e attribute throws
				// and is reported as an error.
				boolean enable = request.getAttribute("e").getValue().equals("1");

				// Asking for the state already in effect skips the save and still reports success.
				if (group.isErcEnabled() != enable) {
					synchronized (group.getLock()) {
						Element root = group.getXmlDocument().getRootElement();
						Element editionElement = root.getChild("Modules").getChild("chat-room-remote-controller-msn-edition");

						editionElement.setAttribute("enable", enable ? "On" : "Off");

						if (XmlFile.save(group.getXmlDocument(), group.getXmlPath())) {
							group.setRemoteControllerEnabled(enable);
						} else {
							editResult = RESULT_ERROR;
							// A failed save restores the attribute from the unchanged in-memory
							// flag, so the document matches the flag again.
							editionElement.setAttribute("enable", group.isErcEnabled() ? "On" : "Off");
						}
					}
				}

			} else {
				editResult = RESULT_NOT_ACTIVE;
			}
		} catch (Exception ex) {
			// This also covers a missing Modules or module element, which throws a
			// NullPointerException.
			editResult = RESULT_ERROR;
		}

		Message notice = request.clone();
		notice.setAttribute("result", String.valueOf(editResult));
		user.getSession().send(notice);
		group.logMessage(user.getNickname() + "[ip: " + user.getIp()
				+ "] edit chat room remote controller msn edition module" + " -- " + RESULT_MESSAGES[editResult]);
	}
}
