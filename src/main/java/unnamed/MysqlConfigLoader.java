/*
 * Reads Mysql.xml from the authenticator's data directory and writes its connection, table and
 * field settings into the given DatabaseAuthenticator, building a MySQL JDBC URL from the host and
 * database name. load returns true only if the file parses, every required element is present and
 * the authenticator's own initialize accepts the element. Any failure is printed to standard
 * output and gives false.
 */
package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFile;

public final class MysqlConfigLoader {
	private final DatabaseAuthenticator settings;

	public MysqlConfigLoader(DatabaseAuthenticator settings) {
		this.settings = settings;
	}

	public final Document readDocument() {
		Document dom = null;
		try {
			// The directory is joined without a separator, so getDataDir must end with one for the
			// path to resolve.
			String filename = settings.getDataDir() + "Mysql.xml";
			dom = XmlFile.read(new File(filename));
		} catch (Exception e) {
			// A missing or unreadable file gives null, which makes getRootElement in load throw,
			// so load returns false.
			dom = null;
		}

		return dom;
	}

	public final boolean load() {
		boolean result = false;
		try {
			Document dom = this.readDocument();

			Element root = dom.getRootElement();
			result = this.applyElement(root);
		} catch (Exception e) {
			System.out.println("Read Mysql.xml file error: " + e.getMessage());
			result = false;
		}

		return result;
	}

	private boolean applyElement(Element config) {
		boolean result = true;

		try {
			// JDOM's getChild returns null for an absent element, so any missing element throws
			// here and the method returns false.
			String dbHost		= config.getChild("database-host").getText();
			String dbName		= config.getChild("database-name").getText();
			settings.user		= config.getChild("database-user").getText();
			settings.password	= config.getChild("database-password").getText();

			settings.url = "jdbc:mysql://" + dbHost + "/" + dbName+"?autoReconnect=true";
			settings.driverClass = "com.mysql.jdbc.Driver";

			settings.table				= config.getChild("user-table").getText();
			settings.usernameField		= config.getChild("username-field").getText();
			settings.passwordField		= config.getChild("password-field").getText();

			String md5Setting = config.getChild("enable-md5").getText();

			// Only "ON", in any letter case, sets md5Enabled; any other text clears it.
			if (md5Setting.toUpperCase().equals("ON")) {
				settings.md5Enabled = true;
			}
			else {
				settings.md5Enabled = false;
			}

			result = settings.initialize(config);

			return result;
		} catch (Exception e) {
			System.out.println("Read Mysql.xml file error: " + e.getMessage());
			result = false;
		}

		return result;
	}
}
