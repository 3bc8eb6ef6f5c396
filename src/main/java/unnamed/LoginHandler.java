/*
 * Handles a login request from a user who already has a session. It checks the room access key,
 * reads the user id, password and options from the message, works out a numeric result code and
 * passes that code to a LoginCallback. The same callback is handed to the URL executor when the
 * room uses URL authentication. The code is decided in one pass through a do-while(false) block
 * that stops at the first deciding rule: empty or invalid id, super-admin or room access rule,
 * reserved name, ban list, and finally the room's LoginChecker. buildAuthUrl fills the auth URL
 * template, and appendRoomSettings copies room and server limits and flags into a reply.
 */
package unnamed;

import java.net.URLEncoder;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.AuthUrlCallback;
import com.alsara.jchat.util.AuthUrlExecutor;

public class LoginHandler extends BaseHandler {
	static final Logger log = Logger.getLogger(LoginHandler.class);

	/**
	 * Index i holds the name of result code i, for codes 0 to 11.
	 */
	static String[] LOGIN_RESULT_NAMES = new String[]{"LOGIN_SUCCESS",					//0
		"LOGIN_PASSWD_ERROR",									//1
		"LOGIN_NICK_EXIST",										//2
		"LOGIN_ERROR",											//3
		"LOGIN_ERROR_NOUSERID",									//4
		"LOGIN_SUCCESS_ADMIN",									//5
		"LOGIN_NOT_ALLOW_GUEST",								//6
		"LOGIN_USER_BANED",										//7
		"LOGIN_ERROR_NOT_VALID_USERID",							//8
		"LOGIN_ERROR_AUTH_URL_CONNECTION_TIMEOUT",				//9
		"LOGIN_ERROR_AUTH_URL_RETURN_VALUE_FORMAT_ERROR",		//10
		"LOGIN_DEFINE_4"};

	/**
	 * Logs in a user that already has a session.
	 */
	public final void handle(ClientConnection conn, Object obj) {
		Message message = (Message)obj;

		RoomUser user = this.getUser(conn, obj);
		if (user == null) return;

		ChatGroup room = user.getRoom();
		if (room == null) return;

		// the access key has to match unless the room is password protected
		if(!room.isDownwardCompatible()) {

			// The hashed key starts empty, so a message without "ak" passes only when the user's
			// stored hashed password is also the empty string.
			String hashedChatPassword = "";
            if(message.getChild("ak")!=null) {
                hashedChatPassword = room.getCryptoHolder().getCodec().encode(message.getChild("ak").getValue());
            }
            
            // On a mismatch the client gets the fixed reply6 message and the connection is closed
            // before any login rule runs.
            if(!user.getHashedPassword().equals(hashedChatPassword)) {
            	conn.write(SessionUtil.reply6);
            	conn.close(0);
            	return;
            }
		}

		String userid = "";
		String passwd = "";
		boolean ispwdEncrypted = false;
		String nickname = "";
		String avatarId = "";
		try {
			// A missing userid or passwd child makes getChild return null here. The exception is
			// caught below, and the request is dropped after logging, with no reply.
			userid = message.getChild("userid").getValue();
			passwd = message.getChild("passwd").getValue();

			userid = userid.trim();

			// Only a non-empty password is decoded, and it is trimmed after decoding; the user id
			// is trimmed in every case.
			if(room.isEncryptedPassword() && passwd.length() > 0) {
				passwd = user.decodePassword(passwd);
				passwd = passwd.trim();
				if(ChatServer.logLevel != 3) {
					LogHub.getInstance().log(new LogEvent(new LogSource(log), "decode passwd : ******", 3));
				}
			}
			if(message.getChild("md5")!=null) {
				String md5 = message.getChild("md5").getValue();
				// "on" in any letter case sets ispwdEncrypted, which is passed to the
				// authenticator; any other value leaves it false.
				if(md5.equalsIgnoreCase("on")) {
					ispwdEncrypted = true;
				}
			}
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "error login info: " + e, 2));

			return;
		}
		// Avatar and nickname are optional and read outside the try, so an absent child simply
		// leaves an empty string.
		if(message.getChild("avatar")!=null) {
			avatarId = message.getChild("avatar").getValue();
		}
		if(message.getChild("nickname")!=null) {
			nickname = message.getChild("nickname").getValue();
			nickname = nickname.trim();
		}

		// The callback is built before the checks so one object can go to the URL executor and
		// also be called directly with the result below.
		AuthUrlCallback callback = new LoginCallback(this, user, userid, passwd, nickname, avatarId);

		// result codes are indexes into LOGIN_RESULT_NAMES
		int errorCode = 0;
		// Each rule sets a code and breaks out. Examples: userid "" gives 4, and an id the room
		// rejects gives 8 before any password is looked at.
		check:
		do {
			//check for empty username
			if (userid.length() == 0) {
				errorCode = 4;
				break check;
			}

			//check if the userid is valid
			if (!room.isValidUserId(userid)){
				errorCode = 8;
				break check;
			}

			// In server mode 3 a super-admin id is checked only against its own access rule,
			// skipping room rules, reserved names and bans. A matching password gives 5, an empty
			// password gives 2 or 6 depending on guest access, and anything else gives 1.
			if (ChatServer.getServerConfig().getSettings().getMode() == 3 && Defaults.isSuperAdmin(userid)) {
				AccessRule ar = Defaults.findSuperAdmin(userid);

				if (ar.matches(passwd)) {
					errorCode = 5;
				} else if (passwd.equals("")) {
					if(room.isGuestAllowed()) {
						errorCode = 2;
					} else {
						errorCode = 6;
					}
				} else {
					errorCode = 1;
				}
			} else {
				// A room access rule follows the same pattern as the super-admin case: 5 on match,
				// guest rules on an empty password, otherwise 1.
				if(room.hasAccessRule(userid)) {
					AccessRule ar = room.getAccessRule(userid);

					if (ar.matches(passwd)) {
						errorCode = 5;
					} else if (passwd.length() == 0) {
						if(room.isGuestAllowed()) {
							errorCode = 2;
						} else {
							errorCode = 6;
						}
					} else {
						errorCode = 1;
					}
				} else if (room.isReservedUserName(userid)) {
					// A reserved name never logs in as itself. The result is 2 with or without a
					// password, except that an empty password with guests barred gives 6.
					if (passwd.length() == 0) {
						if(room.isGuestAllowed()) {
							errorCode = 2;
						} else {
							errorCode = 6;
						}
					} else {
						errorCode = 2;
					}
				} else if(room.getBanList().isBanned(new UserKey(userid, null, null))) {
					// A banned id is refused with 7 only when a password is given; an empty
					// password falls back to the guest rules.
					if (passwd.length() == 0) {
						if(room.isGuestAllowed()) {
							errorCode = 2;
						} else {
							errorCode = 6;
						}
					} else {
						errorCode = 7;
					}
				} else {
					// Any other id that comes with a password goes to the room's LoginChecker,
					// which returns 12 when it sends a URL request instead of answering directly.
					if (passwd.length() > 0) {
						errorCode = room.loginChecker.authenticate(userid, passwd, ispwdEncrypted, callback);
					} else if(!room.isGuestAllowed()) {
						// Loging as guest not allowed
						errorCode = 6;
					} else if(room.getAuthMode() == ChatServer.dbTypeUrl) {	// Guest but async URL auth mode
					    // A guest in URL mode sends the request with an empty password and gets
					    // code 12, leaving the outcome to the callback given to the executor.
					    AuthUrlExecutor.requestUrl(buildAuthUrl(userid, "", room), callback);
							errorCode = 12;
					}
					else {
						// Otherwise a guest whose id is already registered gets 2, and an unused
						// id gets 0.
						if (room.loginChecker.userExists(userid)) {
							errorCode = 2;
						} else {
							errorCode = 0;
						}
					}
				}
			}
		} while (false);

		// Every code goes through onResult, including the success codes 0 and 5.
		callback.onResult(errorCode, null);
		user.refresh();
	}

	/**
	 * Replaces only the first %username% and %password% placeholders, using values URL-encoded in
	 * the room charset. With userid "a b" and the template "x?u=%username%", the result is
	 * "x?u=a+b". Both values are encoded before any replacement, so an unsupported charset returns
	 * the template unchanged.
	 */
	public static String buildAuthUrl(String userid, String password, ChatGroup room) {
		String url = room.getAuthUrl();

		try {
			String charset = room.getCharset();

			String encodedUserId = URLEncoder.encode(userid,charset);

			String encodedPassword = URLEncoder.encode(password,charset);

			url = replaceFirstOccurrence("%username%",encodedUserId,url);
			url = replaceFirstOccurrence("%password%",encodedPassword,url);
		}
		catch(Exception ignore) {
		}

		return url;
	}

	/**
	 * Returns input unchanged when orig is absent. Otherwise only the first match is replaced:
	 * ("%p%", "x", "a%p%b%p%") gives "axb%p%".
	 */
	private static String replaceFirstOccurrence(String orig, String dest, String input) {
		String ret = input;

		int pos = input.indexOf(orig);
		if(pos >= 0) {
			StringBuilder resultBuilder = new StringBuilder(input.substring(0, pos));
			resultBuilder.append(dest);
			resultBuilder.append(input.substring(pos + orig.length()));
			ret = resultBuilder.toString();
		}

		return ret;
	}

	// Adds the room and server settings to the given message
	static Message appendRoomSettings(Message message, ChatGroup room) {
		// Numbers are written as decimal strings and booleans as "1" or "0". The settings
		// extension receives the filled message, and the server description is added to the
		// Message it returns.
		int connectionLimit = room.getConnectionLimit();
		int loginLimit = room.getLoginLimit();
		message.put("cn", String.valueOf(connectionLimit));
		message.put("ln", String.valueOf(loginLimit));
		message.put("cto", String.valueOf(ChatServer.userConnectionTimeout));
		message.put("kat", String.valueOf(ChatServer.userTimeout));
		message.put("ito", String.valueOf(ChatServer.userIdleTimeout));
		String registrationEnabled = room.isRegistrationEnabled() ? "1" : "0";
		String guestAllowed = room.isGuestAllowed() ? "1" : "0";
		String historyShown = room.isMessageHistoryShown() ? "1" : "0";
		String publicHistorySaved = room.isPublicHistorySaved() ? "1" : "0";
		String privateHistorySaved = room.isPrivateHistorySaved() ? "1" : "0";
		// rmm is always sent as "1", whatever the room settings are.
		String rmm = "1";
		message.put("eur", registrationEnabled);
		message.put("egl", guestAllowed);
		message.put("smh", historyShown);
		message.put("espumh", publicHistorySaved);
		message.put("esprmh", privateHistorySaved);
		message.put("rmm", rmm);
		message.put("fs", ChatServer.fileServer);
		message.put("idb", String.valueOf(room.getAuthMode()));
		message.put("uc", room.getCharset());
		message.put("au", room.getAuthUrl());
		message.put("mc", String.valueOf(room.getMaxClients()));
		message.put("kbt", String.valueOf(room.getKickBanTime()));
		message.put("msip", room.isMultipleSessionsPerIp() ? "1" : "0");
		message.put("mul", String.valueOf(room.getMaxUserIdLength()));
		message.put("mpl", String.valueOf(room.getMaxPasswordLength()));
		message.put("mel", String.valueOf(room.getMaxEmailLength()));
		message.put("mcme", String.valueOf(room.getMaxChatMessageLength()));
		Message result = room.getSettingsExtension().apply(message, room.getSettingsExtension().getSettings());
		result.add(ChatServer.describeServerSettings());
		return result;
	}
}
