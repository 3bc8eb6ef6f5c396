/*
 * Applies a client's edits to one language's text entries for the user's chat group, saves the
 * language and replies with a copy of the request carrying a result code. The request names the
 * language in its n child and groups edits under MAIN, ADMIN, AVATAR and MSNBOT children. Each
 * entry's value text becomes a value attribute in the matching section of the stored language.
 * After a good save a cached copy is reloaded, and MSNBOT edits for the group's own language go to
 * the first bot session.
 */
package unnamed;

import java.util.Iterator;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

import org.apache.log4j.Logger;

public final class EditLanguageHandler extends BaseHandler {
	private static final Logger logger = Logger.getLogger(EditLanguageHandler.class);

	/**
	 * The codes 0 and 1 also index RESULT_MESSAGES for the closing log line.
	 */
	private static int SUCCESS_CODE = 0;

	private static int ERROR_CODE = 1;

	private static String[] RESULT_MESSAGES = { "EDIT_LANG_SUCCESS",
			"EDIT_LANG_ERROR" };

	public final void handle(ClientConnection connection,
			Object object) {
		Message request = (Message) object;
		RoomUser user = resolveUser(connection, object);
		if (user == null) {
			return;
		}

		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatGroup group = user.getRoom();
		String nickName = user.getNickname();
		// A user without permission gets no reply, only a log entry at level 0.
		if (!user.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(logger),
							"Edit language, no permission - " + nickName, 0));
			return;
		}

		int rt = ERROR_CODE;
		try {
			Message mainE = null;
			Message adminE = null;
			Message avatarE = null;
			Message msnbotE = null;
			String lan = request.getChild("n").getText();
			// If a section name repeats, the last one wins; the n child and other names are
			// skipped.
			for (Iterator i = request.getChildren().iterator(); i.hasNext();) {
				Message e = (Message) i.next();
				if (e.getName().equals("MAIN"))
					mainE = e;
				else if (e.getName().equals("ADMIN"))
					adminE = e;
				else if (e.getName().equals("AVATAR"))
					avatarE = e;
				else if (e.getName().equals("MSNBOT")) {
					msnbotE = e;
				}
			}

			Message lanMsg = group.getLanguageEntry()
					.findLanguage(lan);
			if (lanMsg == null) {
				rt = ERROR_CODE;
			} else {
				String value;
				if (mainE != null) {
					for (Iterator i = mainE.getChildren().iterator(); i
							.hasNext();) {
						Message e = (Message) i.next();
						// E.g. a MAIN entry named greeting whose value child reads Hi sets
						// value="Hi" on greeting inside the language's MAIN section.
						value = mainE.getOrCreateChild(e.getName()).getChild(
								"value").getText();

						lanMsg.getOrCreateChild("MAIN")
								.getOrCreateChild(e.getName()).setAttribute(
										"value", value);
					}
				}

				if (adminE != null) {
					for (Iterator i = adminE.getChildren().iterator(); i
							.hasNext();) {
						Message e = (Message) i.next();
						value = adminE.getOrCreateChild(e.getName()).getChild(
								"value").getText();

						lanMsg.getOrCreateChild("ADMIN")
								.getOrCreateChild(e.getName()).setAttribute(
										"value", value);
					}
				}

				if (avatarE != null) {
					for (Iterator i = avatarE.getChildren().iterator(); i
							.hasNext();) {
						Message e = (Message) i.next();
						value = avatarE.getOrCreateChild(e.getName()).getChild(
								"value").getText();

						// AVATAR and MSNBOT edits go into sections with other names in the stored
						// language.
						lanMsg.getOrCreateChild("VISUAL-AVATAR-CHAT")
								.getOrCreateChild(e.getName()).setAttribute(
										"value", value);
					}
				}

				if (msnbotE != null) {
					for (Iterator i = msnbotE.getChildren().iterator(); i
							.hasNext();) {
						Message e = (Message) i.next();
						value = msnbotE.getOrCreateChild(e.getName()).getChild(
								"value").getText();

						lanMsg
								.getOrCreateChild(
										"CHAT-ROOM-REMOTE-CONTROLLER-MSN-EDITION")
								.getOrCreateChild(e.getName()).setAttribute(
										"value", value);
					}
				}

				boolean result = group.getLanguageEntry()
						.saveLanguage(lan, lanMsg);

				if (result) {
					// Only a language already in the cache is reloaded after the save.
					if (group.getLanguageEntry().getCache().get(lan) != null)
						group.getLanguageEntry()
								.getLanguage(0, lan, false);
					boolean msnbotFlag = (group.isErcEnabled())
							&& (msnbotE != null);
					ClientSession[] sessions;
					if ((msnbotFlag)
							&& ((sessions = ChatServer.getBots()).length > 0)) {
						String gpl = group.getMessageConfig().getLanguage();
						// A group language of * counts as en, so with * only edits to en reach the
						// bot; the match ignores case.
						if (gpl.equals("*")) {
							gpl = "en";
						}
						if (gpl.equalsIgnoreCase(lan)) {
							// Only the first bot session gets the BEL message, and only when it
							// has a connection.
							ClientSession session = sessions[0];
							Message msg = new Message("BEL");
							msg.setAttribute("gpn", group.getGroupName());
							msg.setAttribute("lt", gpl);
							Message sub = new Message("lang");
							sub.addChild(group.getLanguageEntry().getLanguage(
									3, lan, true));

							msg.addChild(sub);
							if (session.getConnection() != null) {
								session.send(msg);
							}
						}
					}
					rt = SUCCESS_CODE;
				}
			}
		} catch (Exception ex) {
			// Any exception leaves code 1; the reply and the log line are still sent.
			rt = ERROR_CODE;
		}

		Message response = request.clone();
		response.setAttribute("r", String.valueOf(rt));
		user.getConnection().write(response);
		group.log(user.getNickname() + "[ip: " + user.getIp()
				+ "] edit language  -- " + RESULT_MESSAGES[rt]);
	}
}
