/*
 * Base class for auth callbacks. It turns a body of the form "code" or "code|message", decoded
 * with the user's charset, into a result code. Any message sent with code 0 or 5 is forwarded to
 * the user; subclasses supply onResult.
 */
package com.alsara.jchat.util;

import java.io.UnsupportedEncodingException;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

import org.apache.log4j.Logger;

import unnamed.RoomUser;

public abstract class ResponseParser implements AuthUrlCallback {
    private static final Logger logger = Logger.getLogger(ResponseParser.class);
	
	protected final RoomUser user;
	protected final String authTag;
	
	public ResponseParser(RoomUser owner, String authTag) {
		this.user = owner;
		this.authTag = authTag;
	}
	
	public final int parseResponse(String url, byte[] response) throws UnsupportedEncodingException {
		// An unknown charset name throws UnsupportedEncodingException here, outside the try, so it
		// reaches the caller.
		String authString = new String(response, user.getSettings().getCharset());
		
		authString = authString.trim();
		
		String errCode = authString;
		String msg = null;
		int iErrorCode = 3;
		
		// response is "<code>" or "<code>|<message>"
		int pos = authString.indexOf('|');
        // A bar at index 0 is not taken as a separator, so "|x" is parsed whole, fails, and yields
        // 10.
        if (pos > 0) {
            errCode = authString.substring(0, pos);
        }
        
        try {
        	int intCode = Integer.parseInt(errCode);
        	if (intCode == 0 || intCode == 5) {
        		if (user != null && pos > 0) {
            		msg = authString.substring(pos + 1);
            		if (msg.length() > 0) {
            			user.handleServerMessage(msg);
            		}
            	}
        	}
        	
			// Codes outside 0..19, such as 25 or -1, become 3.
			if (intCode <= 19 && intCode >= 0) {
				iErrorCode = intCode;
			}
			else {
				iErrorCode = 3;
			}
			
			// With an empty authTag, 0, 1, 2 and 5 become 2 and every other code becomes 0. For
			// example, "0|Welcome" returns 2 while "7" returns 0.
			if (authTag.length() == 0) {
				if (iErrorCode == 0 || iErrorCode == 1 || iErrorCode == 2 || iErrorCode == 5) {
					iErrorCode = 2;
				}
				else {
					iErrorCode = 0;
				}
			}
			
			return iErrorCode;
		}
		catch (Exception e) {
            LogHub.getInstance().log(new LogEvent(new LogSource(ResponseParser.logger), "AsyncAuthUrl parseResponse catched error: " + e + " -- " + url, 2));
            return 10;
		}
	}
}
