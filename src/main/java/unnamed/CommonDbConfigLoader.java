package unnamed;

import java.io.File;

import org.jdom.Element;

import com.alsara.core.util.XmlFile;

/**
 * Reads a group's CommonDB.xml into its database authenticator: any JDBC database, given its
 * driver class and URL, its user and password, and the user table.
 */
public final class CommonDbConfigLoader {
	private final DatabaseAuthenticator settings;

	public CommonDbConfigLoader(DatabaseAuthenticator settings) {
		this.settings = settings;
	}

	/**
	 * False when the file is missing, lacks an element, or the database does not answer.
	 */
	public final boolean load() {
		try {
			Element config = XmlFile.read(new File(settings.getDataDir() + "CommonDB.xml")).getRootElement();
			settings.driverClass = config.getChild("driver-class").getText();
			settings.url = config.getChild("database-url").getText();
			settings.user = config.getChild("database-user").getText();
			settings.password = config.getChild("database-password").getText();
			settings.table = config.getChild("user-table").getText();
			settings.usernameField = config.getChild("username-field").getText();
			settings.passwordField = config.getChild("password-field").getText();
			settings.md5Enabled = config.getChild("enable-md5").getText().equalsIgnoreCase("ON");
			return settings.initialize(config);
		} catch (Exception e) {
			System.out.println("Read CommonDB.xml file error: " + e.getMessage());
			return false;
		}
	}
}
