/*
 * Updates one group's license settings, and only when the server mode is 3 and the requester
 * passes the auth check. handle checks the mode, the auth and the sid session. readSettings then
 * copies whichever request params are present onto a fresh UserInfo, and finish passes the trimmed
 * group name and that record to updateGroup. The numeric result is logged against the session
 * label and client address, echoed back on a clone of the request, and the connection is closed
 * once flushed.
 */
package unnamed;

import com.alsara.jchat.ChatServer;

import org.apache.log4j.Logger;

/**
 * This class updates a group license.
 */
public class LicenseUpdateHandler implements ActionHandler {

    static {
        Logger.getLogger(LicenseUpdateHandler.class);
    }
	
    public final void handle(ClientConnection aRequester, Object aMessageToProcess) {
    
        // Any mode other than 3 makes the handler return at once, with no reply written and the
        // connection left as it is.
        int dbType = ChatServer.getServerConfig().getSettings().getMode() ;
        boolean isDbTypeMysql = false;
        
        if(dbType == 3){
        	isDbTypeMysql = true;
        }
        
        if(!isDbTypeMysql){
        	return;
        }
        // Auth is checked before the message is cast, so a caller that fails the check only gets
        // the AUTH_REQUIRED error.
        boolean isAuthenticated = AuthChecker.check(aRequester);
		if (!isAuthenticated) {
			ErrorReplies.send(aRequester, ErrorReplies.AUTH_REQUIRED);
			return;
		}
	
        UserInfo roomUser = new UserInfo();
        Message messageToProcess = (Message)aMessageToProcess;
        // The sid param's value is looked up as a session handle; an unknown handle gets
        // SESSION_NOT_FOUND before any settings are read.
        String sessionToken = messageToProcess.getParam("sid").getValue();
        ApiSession session = ServerContext.getSessionManager().findHandle(sessionToken);
        if (session == null) {
        	ErrorReplies.send(aRequester, ErrorReplies.SESSION_NOT_FOUND);
        	return;
        }
        // The group name is trimmed, so " sales " and "sales" update the same group.
        String groupName=messageToProcess.getParam("g").getValue().trim();        
        finish(aRequester, messageToProcess, session, groupName, readSettings(messageToProcess, roomUser));
    }

    /**
     * Sets on the record the group licence fields that the request carries (l, rcl, bl, cn, em,
     * ec, av, ia, mc, t, wb, vac, rc, hw, ft, domain, email, userid), as UpdateGroupLicenseAPI and
     * AddGroupAPI send them.
     */
    static UserInfo readSettings(Message messageToProcess, UserInfo roomUser) {
        
        // A present but non-numeric l value is ignored and leaves the room type at the UserInfo
        // default, e.g. l="x".
        if(messageToProcess.getParam("l") != null){
        	try {
        	int type=Integer.parseInt(messageToProcess.getParam("l").getValue());
        	roomUser.setRoomType(type);
        	}catch(Exception e) {
        		
        	}
        }
        
        if(messageToProcess.getParam("bl") != null){
        	// Flag params count as true only for the exact string "1"; "true", "yes" or "01" all
        	// set false, and an absent param leaves the field at its default.
        	boolean isMute=messageToProcess.getParam("bl").getValue().equals("1");
        	roomUser.setMuted(isMute);
        }
        
        if(messageToProcess.getParam("cn") != null){
        	boolean isOwner=messageToProcess.getParam("cn").getValue().equals("1");
        	roomUser.setOwner(isOwner);
        }
        
        if(messageToProcess.getParam("em") != null){
        	boolean isSilent=messageToProcess.getParam("em").getValue().equals("1");
        	roomUser.setSilent(isSilent);
        }
        if(messageToProcess.getParam("ec") != null){
        	boolean isInvisible=messageToProcess.getParam("ec").getValue().equals("1");
        	roomUser.setVisible(isInvisible);
        }
        if(messageToProcess.getParam("av") != null){
        	boolean isAdmin=messageToProcess.getParam("av").getValue().equals("1"); 
        	roomUser.setAdmin(isAdmin);
        }
        
        if(messageToProcess.getParam("ia") != null){
        	boolean flag=messageToProcess.getParam("ia").getValue().equals("1");
        	roomUser.setVip(flag);
        }
        if(messageToProcess.getParam("mc") != null){
        	boolean flag=messageToProcess.getParam("mc").getValue().equals("1");
        	roomUser.setBlocked(flag);
        }
        if(messageToProcess.getParam("t") != null){
        	boolean flag=messageToProcess.getParam("t").getValue().equals("1");
        	roomUser.setRecording(flag);
        }
        
		if (messageToProcess.getParam("wb") != null) {
			boolean flag = messageToProcess.getParam("wb").getValue().equals("1");
			roomUser.setMuteAll(flag);
		}

		if (messageToProcess.getParam("vac") != null) {
			boolean flag = messageToProcess.getParam("vac").getValue().equals("1");
			roomUser.setReserved(flag);
		}
        if(messageToProcess.getParam("rc") != null){
        	boolean flag=messageToProcess.getParam("rc").getValue().equals("1");
        	roomUser.setLocked(flag);
        }
        
        // Sequence is always set, unlike the flags: an absent or unparsable rcl gives 1, so
        // rcl="5" gives 5 and rcl="abc" gives 1.
        int seat=1;
        if(messageToProcess.getParam("rcl") != null){
        	try {
        		String rcl=messageToProcess.getParam("rcl").getValue();        	
        		seat=Integer.parseInt(rcl);	
        	} catch(Exception e) {
        		seat=1;
        	}        	        	        	
        }
        roomUser.setSequence(seat);
       
        
        if(messageToProcess.getParam("hw") != null){
        	boolean flag=messageToProcess.getParam("hw").getValue().equals("1");
        	roomUser.setModerator(flag);
        }
        if(messageToProcess.getParam("ft") != null){
        	boolean flag=messageToProcess.getParam("ft").getValue().equals("1");
        	roomUser.setGuest(flag);
        }

		// The three string fields are trimmed before being stored; domain goes to the token, email
		// to the port and userid to the ip field.
		if (messageToProcess.getParam("domain") != null) {
			String token = messageToProcess.getParam("domain").getValue().trim();
			roomUser.setToken(token);
		}

		if (messageToProcess.getParam("email") != null) {
			String port = messageToProcess.getParam("email").getValue().trim();
			roomUser.setPort(port);
		}

		if (messageToProcess.getParam("userid") != null) {
			String ip = messageToProcess.getParam("userid").getValue().trim();
			roomUser.setIp(ip);
		}

        return roomUser;
    }

    private void finish(ClientConnection aRequester, Message messageToProcess, ApiSession session, String groupName, UserInfo roomUser) {
        int result=0;
        // The result code from updateGroup is what the client sees, and it also indexes the
        // message table for the log line.
        result=ServerContext.getResponseSender().updateGroup(groupName,roomUser);
        

        // Any exception while building or writing the log line is ignored, so the reply below is
        // still sent when logging throws.
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(session.getLabel());
            buffer.append("[").append(aRequester.getRemoteAddress().getHostAddress()).append("]");
            buffer.append(" update group license -- ");
            buffer.append(groupName);
            buffer.append(" -- ");
            buffer.append(GroupManager.updateLicenseMessages[result]);
           	ServerContext.getLogger().log(buffer.toString());
           
        }catch (Exception e) {
        	
        }
        // The reply is the request itself, cloned with a result param added, so the caller gets
        // back every param it sent, such as g and sid, beside result.
        Message outPacket = (Message)messageToProcess.clone();
        outPacket.put("result", result+"");
        aRequester.write(outPacket);
        // The session timestamp is refreshed after the write, and the connection closes once the
        // reply has flushed, so each connection serves a single update.
        session.updateTimestamp();
        aRequester.closeOnFlush();
        }
}
