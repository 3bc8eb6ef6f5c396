/*
 * Switches the event-chat module of the user's group on or off from the "e" field, where "1" means
 * on, provided the license has event chat. The change is written to the group's config document
 * under Modules/event-chat and saved to the config path. The in-memory flag changes only after the
 * save succeeds. The reply carries "result", and the outcome is written to the group log.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlFile;

public class EditEventChatHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(EditEventChatHandler.class);

	/**
	 * These codes are also indexes into resultMessages, so their values must match that array's
	 * order.
	 */
	private static int RESULT_SUCCESS = 0;
	private static int RESULT_ERROR = 1;
	private static int RESULT_NOT_ACTIVE = 2;

	private static String[] resultMessages = { "EDIT_EVENT_CHAT_SUCCESS",
			"EDIT_EVENT_CHAT_ERROR", "EDIT_EVENT_CHAT_NOT_ACTIVE_MODULE" };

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
			logger.warn("edit event chat module, no permission - " + nick);
			return;
		}
		int result = RESULT_SUCCESS;
		try {
			// Check if it's actived
			if (!room.getServerConfig().getLicense().hasEventChat()) {
				result = RESULT_NOT_ACTIVE;
			} else {
				boolean eventChatEnable = message.getField("e").getValue()
						.equals("1");

				// When the requested state equals the current one, nothing is written and the
				// result stays RESULT_SUCCESS.
				if (room.isEventChatEnabled() != eventChatEnable) {
					// The document edit and its save happen under the group's config lock, so
					// other code that takes that lock never sees a half-applied change.
					synchronized (room.getConfigLock()) {
						Element eventChat = room.getConfigDocument()
								.getRootElement().getChild("Modules").getChild(
										"event-chat");
						eventChat
								.setAttribute("enable", eventChatEnable ? "On"
										: "Off");
						if (XmlFile.save(room.getConfigDocument(), room
								.getConfigPath())) {
							room.setEventChat(eventChatEnable);

						} else {
							// isEventChatEnabled() still returns the old state here, because
							// setEventChat runs only after a successful save; that is what lets
							// the attribute be reset from it.
							result = RESULT_ERROR;
							// saving failed, restore the previous setting
							eventChat
									.setAttribute(
											"enable",
											room.isEventChatEnabled() ? "On"
													: "Off");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null from one of the field or element lookups, is reported
			// as RESULT_ERROR.
			result = RESULT_ERROR;
		}
		Message m = message.clone();
		m.put("result", String.valueOf(result));
		room2User.getConnection().write(m);
		room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
				+ "] edit event chat module" + " -- " + resultMessages[result]);
	}

}
