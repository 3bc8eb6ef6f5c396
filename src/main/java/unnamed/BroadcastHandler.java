/*
 * Sends an announcement from an API session to every group, to one group, or to one room of a
 * group. It runs only when the server settings mode equals 3, and the connection must be
 * authenticated and carry an "sid" that matches a live session. After the broadcast it writes an
 * action-log line, replies with a BroadcastAPI message, refreshes the session and closes the
 * connection once the reply is flushed, so each connection carries one request.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ChatServer;

public class BroadcastHandler implements ActionHandler {

	static {
		Logger.getLogger(BroadcastHandler.class);
	}

	/**
	 * Indexed by resultCode, which this handler only sets to 1 or 2.
	 */
	private static String[] RESULT_MESSAGES = new String[]
		{"","BROADCAST_SUCCESS","BROADCAST_GROUP_NOT_EXIST"};

	public final void handle(ClientConnection connection, Object message) {
		boolean broadcastEnabled = ChatServer.getServerConfig().getSettings().getMode() == 3;
		if(!broadcastEnabled)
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
		// "g" is optional; a missing or blank value means all groups. Example: g=" " trims to ""
		// and goes to the all-groups loop.
		String groupId = "";
		if(msg.getAttribute("g")!=null)
			groupId = msg.getAttribute("g").getValue().trim();
		String broadCastMsg = msg.getAttribute("msg").getValue();
		
		int resultCode = 1;

		Message anno = new Message("Announcement");
		anno.setAttribute("userid", data.getUserId());
		anno.setAttribute("msg", broadCastMsg);
		if(groupId.trim().equals("")){
			ChatGroup[] groups = ChatGroup.allGroups();
            for (int i1 = 0, j = groups.length; i1 < j; i1++) {
                 groups[i1].broadcaster.broadcast(anno);
            }
		}else{
			ChatGroup room_group = ChatGroup.findGroup(groupId);
			if(room_group!=null){
				// With "room_id" the announcement goes only to that room; without it, to the whole
				// group.
				if(msg.getAttribute("room_id")!=null){
					ChatRoom room = room_group.getRoom(msg.getAttribute("room_id").getValue());
					if(room!=null){
						room.broadcastPacket(anno, null, null, 0);
					}
				}else{
					room_group.broadcaster.broadcast(anno);
				}	
			}else{
				// Only an unknown group changes the result; a broadcast to all groups always
				// reports 1.
				resultCode = 2;
			}
		}
		// Logging failures are swallowed so the reply is still sent.
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(data.getUserId());
			sb.append("[").append(connection.getAddress().getHostAddress()).append("]");
			sb.append(" broad cast -- ");
			sb.append(broadCastMsg);
			sb.append(" -- to ");
			sb.append(groupId.equals("") ? "all groups " : groupId);
			sb.append(" -- ");
			sb.append(BroadcastHandler.RESULT_MESSAGES[resultCode]);
			ServerContext.getActionLog().write(sb.toString());
		}catch(Exception ex){}
		Message reply = new Message("BroadcastAPI");
		reply.setAttribute("g", groupId);
		reply.setAttribute("result", "" + resultCode);
		// The reply is sent before the session refresh and closeOnFlush, so the client receives it
		// before the connection closes.
		connection.send(reply);
		data.refresh();
		connection.closeOnFlush();
	}

}
