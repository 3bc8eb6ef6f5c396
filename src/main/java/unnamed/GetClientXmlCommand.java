/*
 * Returns a group's client XML to an API caller, and only when the server's license type is 3. The
 * connection must pass AuthChecker, and the "sid" session must exist. The request is logged; the
 * group's client XML is then converted for the client and attached to a "GetClientXmlAPI" reply.
 * Finally the session timestamp is refreshed and the connection closes once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlUtil;
import com.alsara.jchat.ChatServer;

public class GetClientXmlCommand implements ActionHandler {
	private static Logger LOG = Logger.getLogger(GetClientXmlCommand.class);

	@Override
	public void handle(ClientConnection connection, Object object) {
		long licenseType = ChatServer.getServerConfig().getSettings().getLicenseType();
		boolean master = licenseType == 3;
		// Other license types return without any reply.
		if (!master) return;
		boolean valid = AuthChecker.isAuthorized(connection);
		// 权限效验
		if (!valid) {
			ErrorReplies.send(connection, ErrorReplies.NOT_AUTHENTICATED);
			return;
		}
		Message message = (Message) object;
		// 获取sessionId
		String sessionId = message.getParam("sid").getValue();
		// 检验session有效性
		ApiSession session = ServerContext.getSessionManager().findSession(sessionId);
		if (session == null) {
			ErrorReplies.send(connection, ErrorReplies.SESSION_NOT_FOUND);
			return;
		}
		// 获取groupName
		String groupName = message.getParam("g").getValue().trim();
		StringBuffer log;
		// Failures while building the log line are swallowed, so logging cannot block the reply.
		try {
			log = new StringBuffer();
			log.append(session.getLabel());
			log.append("[").append(connection.getRemoteAddress().getHostAddress()).append("]");
			log.append(" get client xml -- ");
			log.append(groupName);
			ServerContext.getLogger().info(log.toString());
		} catch (Exception ignored) {
		}

		// 生成响应报文
		Message response = new Message("GetClientXmlAPI");
		response.put("g", groupName);
		// 获取xml配置
		Document document = GroupManager.loadClientXml(groupName);

		// With no document for the group, the reply carries only "g".
		if (document != null) {
			Element roomElem = XmlUtil.toClientElement(document.getRootElement());
			Message xmlMessage = AppContext.getInstance().getXmlProvider().convert(roomElem);
			response.add(xmlMessage);
		}

		connection.write(response);
		// 关闭连接
		session.updateTimestamp();
		// Closing on flush lets the response written above go out before the connection closes.
		connection.closeOnFlush();
	}

}
