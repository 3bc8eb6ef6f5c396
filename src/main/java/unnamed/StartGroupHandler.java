package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ChatServer;

/**
 * Handles start group API requests
 */
public class StartGroupHandler implements ActionHandler {
    static {
        Logger.getLogger(StartGroupHandler.class);
    }
    
    @Override
    public final void handle(ClientConnection connection, Object req) {
        // Works only in mode 3. In any other mode the request is ignored with no reply.
        int mode = ChatServer.getServerConfig().getServerInfo().getMode();
        
        boolean allow = mode == 3 ? true : false;
        if (!allow) {
            return;
        }
        
        boolean authed = AuthChecker.isAuthorized(connection);
        if (!authed) {
            ErrorReplies.send(connection, ErrorReplies.UNAUTHORIZED);
            return;
        }
        
        Message msg = (Message) req;
        
        String token = msg.getAttribute("sid").getValue();
        // "sid" must name a live session.
        ApiSession session = ServerContext.getSessionManager().findSession(token);
        if (session == null) {
            ErrorReplies.send(connection, ErrorReplies.SESSION_NOT_FOUND);
            return;
        }
        
        String groupName = msg.getAttribute("g").getValue().trim();
        // rc indexes startGroupMessages below, so checkGroup must return a value within that
        // array.
        int rc = GroupManager.checkGroup(groupName);
        
        // A failure while logging, such as a missing remote address, does not stop the reply.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(session.getLabel());
            sb.append("[").append(connection.getRemoteAddress().getHostAddress()).append("]");
            sb.append(" start group -- ");
            sb.append( groupName );
            sb.append( " -- " ).append( GroupManager.startGroupMessages[rc] );
            ServerContext.getLogger().log( sb.toString() );
        } catch ( Exception ex ) {
        }
        
        Message res = new Message("StartGroupAPI");
        res.setAttribute("g", groupName);
        res.setAttribute("result", rc + "");
        connection.write(res);
        
        session.updateTimestamp();
        // The connection closes once the reply is flushed, so each connection serves a single
        // request.
        connection.closeOnFlush();
    }
}
