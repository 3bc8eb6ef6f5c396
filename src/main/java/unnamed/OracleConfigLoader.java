package unnamed;

import java.io.File;

import org.jdom.Element;

import com.alsara.core.util.XmlFile;

/**
 * Reads a group's Oracle.xml into its database authenticator, as MysqlConfigLoader reads
 * Mysql.xml: the database host (host:port) and SID, its user and password, and the user table.
 */
public final class OracleConfigLoader {
	private final DatabaseAuthenticator settings;

	public OracleConfigLoader(DatabaseAuthenticator settings) {
		this.settings = settings;
	}

	/**
	 * False when the file is missing, lacks an element, or the database does not answer.
	 */
	public final boolean load() {
		try {
			Element config = XmlFile.read(new File(settings.getDataDir() + "Oracle.xml")).getRootElement();
			settings.url = "jdbc:oracle:thin:@" + config.getChild("database-host").getText() + ":" + config.getChild("database-name").getText();
			settings.driverClass = "oracle.jdbc.driver.OracleDriver";
			settings.user = config.getChild("database-user").getText();
			settings.password = config.getChild("database-password").getText();
			settings.table = config.getChild("user-table").getText();
			settings.usernameField = config.getChild("username-field").getText();
			settings.passwordField = config.getChild("password-field").getText();
			settings.md5Enabled = config.getChild("enable-md5").getText().equalsIgnoreCase("ON");
			return settings.initialize(config);
		} catch (Exception e) {
			System.out.println("Read Oracle.xml file error: " + e.getMessage());
			return false;
		}
	}
}
