package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.AuthUrlCallback;
import com.alsara.jchat.util.AuthUrlExecutor;

public class LoginChecker {
	
	private static Logger log = Logger.getLogger(LoginChecker.class);
	
	private final ChatGroup context;
	
	public LoginChecker(ChatGroup context) {
		this.context = context;
	}

    /**
	 * Add user information
	 * 
	 * @param userid user id
	 * @param password password
	 * @param email email
	 * @return result code
	 */
	public final int addUser(String userid, String password, String email) {
		// Any exception from the authenticator becomes code 5.
		int errorCode = 0;
		try {
			errorCode = context.getAuthenticator().addUser(userid, password, email);
		}
		catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "Error to add new user file: " + e, 2));
			errorCode = 5;
		}
		
		return errorCode;
	}
	
	
	/**
	 * authenticate the input user information
	 * 
	 * @param userid
	 * @param password
	 * @return login result code
	 */
	public final int authenticate(String userid, String password, boolean ispwdEncrypted, AuthUrlCallback callback) {
		int result = 0;
		
		// Mode 0 uses the database authenticator and mode 4 the async auth URL. Every other mode
		// uses the text authenticator.
		switch(context.getAuthMode()) {
			case 0: {
				try {
					result = context.getAuthenticator().checkLogin(userid, password, ispwdEncrypted);
				}
				catch (Exception e) {
					// Logged only when logLevel is not 3. The failure maps to 3, LOGIN_ERROR.
					if(ChatServer.logLevel != 3) {
						LogHub.getInstance().log(new LogEvent(new LogSource(log), "get user infomation error -- " + e, 3));
					}
					result = 3;
				}
				break;
			}
			case 4: {
				AuthUrlExecutor.requestUrl(LoginHandler.buildAuthUrl(userid, password, context), callback);
				// 12 is returned at once; the outcome rests on the URL request made with the
				// callback.
				result = 12;
				break;
			}
			default: {
				result = context.textAuthenticator.authenticate(userid, password, ispwdEncrypted);
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * test if a userid is as same as another one existing in user database
	 * @param userid input user id
	 * @return true if userid exists in the database 
	 */
	public final boolean userExists(String userid) {
		boolean result = false;
		
		switch(context.getAuthMode()) {
			case 0: {
				try {
					result = context.getAuthenticator().userExists(userid);
				}catch (Exception e) {
					LogHub.getInstance().log(new LogEvent(new LogSource(log), "get user infomation error -- " + e, 2));
					// A lookup failure reports the user as existing, so a guest gets code 2 rather
					// than 0.
					result = true;
				}
				break;
			}
			case 4: {
			    // LoginHandler checks for auth mode 4 before calling this, so that path never
			    // reaches here.
			    throw new IllegalStateException("We're using ASYNC URL authentication mode, should not call this!");
			}
			default: {
				result = context.textAuthenticator.userExists(userid);
				break;
			}
		}
		return result;
	}
}
