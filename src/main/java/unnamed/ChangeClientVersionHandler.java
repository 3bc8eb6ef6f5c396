/*
 * Lets an authenticated API session change the client version of one group. It uses the same gate
 * as the broadcast handler: the settings mode must equal 3, the connection must be authenticated
 * and "sid" must name a live session. The group service performs the change and returns a code
 * that both indexes GroupManager.changeClientVersionMessages for the action log and goes back in a
 * ChangeClientVersionAPI reply. The connection is then closed once the reply has been flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ChatServer;

public class ChangeClientVersionHandler implements ActionHandler {

	static {
		Logger.getLogger(ChangeClientVersionHandler.class);
	}

	public final void handle(ClientConnection connection, Object message) {
		boolean changeClientEnabled = ChatServer.getServerConfig().getSettings().getMode() == 3;
		if(!changeClientEnabled)
			return;
		boolean isAuthenicated = AuthChecker.isAuthenticated(connection);
		if(!isAuthenicated){
			ErrorReplies.send(connection, ErrorReplies.NOT_AUTHENTICATED);
			return;
		}
		Message msg = (Message) message;
		String sessionId = msg.getAttribute("sid").getValue();
		ApiSession data = ServerContext.getSessions().find(sessionId);
		if(data == null){
			ErrorReplies.send(connection, ErrorReplies.INVALID_SESSION);
			return;
		}
		
		// "g" and "v" have no null checks here, unlike the optional "g" in the broadcast handler.
		String groupId = msg.getAttribute("g").getValue().trim();
		String clientVersion = msg.getAttribute("v").getValue();
		
		// The returned code must be a valid index into GroupManager.changeClientVersionMessages,
		// or the log line is skipped by the catch below.
		int resultCode = ServerContext.getGroupService().changeClientVersion(clientVersion, groupId);
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(data.getUserId());
			sb.append("[").append(connection.getAddress().getHostAddress()).append("]");
			sb.append(" change client version to version ");
			sb.append(clientVersion);
			sb.append(" -- ");
			sb.append(groupId);
			sb.append(" -- ");
			sb.append(GroupManager.changeClientVersionMessages[resultCode]);
			ServerContext.getActionLog().write(sb.toString());
		}catch(Exception ex){}
		Message reply = new Message("ChangeClientVersionAPI");
		reply.setAttribute("g", groupId);
		reply.setAttribute("v", clientVersion);
		reply.setAttribute("result", "" + resultCode);
		connection.send(reply);
		data.refresh();
		connection.closeOnFlush();
	}

}
