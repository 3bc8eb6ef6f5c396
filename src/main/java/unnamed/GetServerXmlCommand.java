/*
 * Returns a group's server XML to an authenticated API session, but only when the server config
 * mode is 3. The caller sends a session id and a group name. The handler looks up the session,
 * logs the request, loads that group's document and writes it, formatted, as the content of a
 * GetServerXmlAPI reply. It then refreshes the session and closes the connection once the reply is
 * flushed.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFile;

public class GetServerXmlCommand implements ActionHandler {
	static {
		Logger.getLogger(GetServerXmlCommand.class);
	}

	public final void handle(ClientConnection conn, Object data) {
        // Any other mode returns without sending a reply.
        if (com.alsara.jchat.ChatServer.getServerConfig().getConfig().getMode() == 3) {
        	
        } else {
        	return;
        }

        if (AuthChecker.isAuthenticated(conn)) {
            Message msg = (Message)data;
            String sid = msg.getField("sid").asString();
            ApiSession session = ServerContext.getSessionManager().findSession(sid);
            if (session == null) {
                ErrorReplies.sendError(conn, ErrorReplies.NOT_FOUND);
                return;
            }
            String g = msg.getField("g").asString().trim();
            // A failure while building or writing the log line is ignored, so the reply still goes
            // out.
            try {
            	StringBuffer sb = new StringBuffer();
            	sb.append(session.getLabel());
            	sb.append("[").append(conn.getRemoteAddress().getHostAddress()).append("]");
            	sb.append(" get server xml -- ");
            	sb.append(g);
            	ServerContext.getLogger().log(sb.toString());
            } catch (Exception e) {
            	
            }
            Message reply = new Message("GetServerXmlAPI");
            reply.set("g", g);

            Document doc = GroupManager.loadServerXml(g);

            // If no document is loaded, the reply carries g but no content.
            if (doc != null) {
            	Element root = XmlFile.convert(doc.getRootElement());

            	reply.setContent(AppContext.getInstance().getXmlProvider().format(root));
            }

            conn.write(reply);

            session.updateTimestamp();
            conn.closeOnFlush();

        } else {
            ErrorReplies.sendError(conn, ErrorReplies.NOT_AUTHENTICATED);
        }
    }
}
