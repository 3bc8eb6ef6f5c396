package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * EditIDB: an admin sets how the group checks passwords, in the form RequestIDB reads back. The
 * request's mode is the integrated-other-database type (0 none, 1 Mysql, 2 Oracle, 3 Common, 4
 * URL, 5 ODBC). For a database its one child holds the settings, saved as that database's file;
 * for mode 4 it is the auth-url element, whose text and charset go into server.xml. A database
 * takes over the logins only once it answers.
 */
public class EditIDBHandler extends BaseHandler {

	private static final Logger LOG = Logger.getLogger(EditIDBHandler.class);

	private static String[] RESULT_MESSAGES = { "EDIT_IDB_SUCCESS", "EDIT_IDB_ERROR" };

	@Override
	public final void handle(final ClientConnection connection, Object message) {
		Message request = (Message) message;

		RoomUser user = this.checkUser(connection, message);
		if (user == null) {
			return;
		} else if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatGroup group = user.getGroup();

		if (!user.hasEditPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), "edit integrated database, no permission - " + user.getNickname(), 0));
			return;
		}

		int editResult = 0;
		try {
			int mode = Integer.parseInt(request.getAttribute("mode").getValue());
			String type = ChatServer.databaseTypes.get(String.valueOf(mode)).toString().toUpperCase();
			Element settings = request.getChildren().isEmpty() ? null
					: AppContext.getInstance().getXmlConverter().toElement(request.getChildren().get(0));
			ChatGroup.Database database = findDatabase(group, mode);

			synchronized (group.getLock()) {
				Element root = group.getConfigDocument().getRootElement();
				if (database != null) {
					// The database's loader reads the saved file and connects.
					if (!(settings == null || XmlFile.write(new Document(settings), database.getPath())) || !database.isAvailable()) {
						editResult = 1;
					}
				} else if (mode == ChatServer.dbTypeUrl && settings != null) {
					Element authUrl = root.getChild("auth-url");
					authUrl.setText(settings.getText());
					group.setAuthUrl(settings.getText());
					if (settings.getAttribute("charset") != null) {
						authUrl.setAttribute("charset", settings.getAttributeValue("charset"));
						group.setAuthUrlCharset(settings.getAttributeValue("charset"));
					}
				}
				if (editResult == 0) {
					root.getChild("integrated-other-database").setText(type);
					if (XmlFile.save(group.getConfigDocument(), group.getConfigFilePath())) {
						group.setDatabaseType(mode);
					} else {
						editResult = 1;
					}
				}
			}
		} catch (Exception ex) {
			editResult = 1;
		}

		Message notice = request.clone();
		notice.setAttribute("result", String.valueOf(editResult));
		user.getSession().send(notice);
		group.logMessage(user.getNickname() + "[ip: " + user.getIp() + "] edit integrated database -- "
				+ RESULT_MESSAGES[editResult]);
	}

	private static ChatGroup.Database findDatabase(ChatGroup group, int mode) {
		if (mode == ChatServer.dbTypeMysql) {
			return group.databases.mysql;
		} else if (mode == ChatServer.dbTypeOracle) {
			return group.databases.oracle;
		} else if (mode == ChatServer.dbTypeCommon) {
			return group.databases.common;
		} else if (mode == ChatServer.dbTypeOdbc) {
			return group.databases.odbc;
		}
		return null;
	}
}
