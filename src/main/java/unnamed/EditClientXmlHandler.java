/*
 * Handles an admin request to replace a group's client XML configuration. It checks the server run
 * mode, the caller's authorization and the admin session, then turns the FCClient child into a
 * JDOM document and saves it for the group. It logs the outcome, replies with the numeric result
 * and closes the connection once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.jchat.ChatServer;

/**
 * 客户端，编辑客户端XML的请求Handler类.<br>
 * 
 */
public class EditClientXmlHandler implements ActionHandler {

	static {
		Logger.getLogger(EditClientXmlHandler.class);
	}


	public final void handle(ClientConnection session, Object message) {
		// Unless the run mode is 3, the request is dropped without any reply.
		if (ChatServer.getServerConfig().getOptions().getRunMode() != 3)
			return;

		if (!AuthChecker.isAllowed(session)) {
			ErrorReplies.reply(session, ErrorReplies.UNAUTHORIZED);
			return;
		}

		Message msg = (Message) message;

		// The sid must name a live admin session; an unknown sid gets INVALID_SESSION and nothing
		// is saved.
		String sid = msg.getAttribute("sid").getValue();
		ApiSession adminSession = ServerContext.getSessionManager().find(sid);
		if (adminSession == null) {
			ErrorReplies.reply(session, ErrorReplies.INVALID_SESSION);
			return;
		}

		String groupID = msg.getAttribute("g").getValue().trim();
		Message clientCfg = msg.getChild("FCClient");

		// The FCClient child is converted to a JDOM element, and that element becomes the root of
		// the document saved for the group.
		Document doc = new Document(AppContext.getContext().getXmlManager().toElement(clientCfg));

		// r indexes GroupManager.writeXmlMessages in the log line and is also returned to the client as
		// "result".
		int r = ServerContext.getResponseSender().saveClientXml(groupID, doc);

		// Any exception while building the log line is swallowed, including an r outside the
		// message table, so the reply is still sent.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(adminSession.getLabel());
			sb.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" edit client xml -- ");
			sb.append(groupID);
			sb.append(" -- ");
			sb.append(GroupManager.writeXmlMessages[r]);

			ServerContext.getLogger().log(sb.toString());
		} catch (Exception e) {
		}

		Message response = new Message("EditClientXmlAPI");
		response.setAttribute("g", groupID);
		response.setAttribute("result", r + "");

		session.write(response);

		// 更新 timestamp
		adminSession.updateTimestamp();

		// Each request is a single exchange: the connection closes after the response has been
		// flushed.
		session.closeOnFlush();
	}

}
