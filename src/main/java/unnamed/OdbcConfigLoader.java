package unnamed;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlFile;

public final class OdbcConfigLoader {

	/**
	 * 認證資料來源設定
	 */
	private DatabaseAuthenticator config;

	/**
	 * Constructor
	 * @param c_ 認證資料來源設定
	 */
	public OdbcConfigLoader(final DatabaseAuthenticator c_) {
		config = c_;
	}

	/**
	 * @return {@link Document}, or null if ODBC.xml can't be read
	 */
	public final Document loadDocument() {
		Document doc = null;
		try {
			// The data dir is joined to the file name as is, so it must end with a path separator.
			final String path = config.getDataDir() + "ODBC.xml";
			final File file = new File(path);
			doc = XmlFile.load(file);
		} catch (final Exception e) {
			doc = null;
		}
		return doc;
	}

	/**
	 * 讀取ODBC.xml
	 * @return boolean
	 */
	public final boolean loadOdbcConfig() {
		Document doc = null;
		try {
			doc = this.loadDocument();
			// A null document from loadDocument throws here and is caught below, so an unreadable
			// file returns false.
			final Element root = doc.getRootElement();
			final boolean success = this.parseConfig(root);
			return success;
		} catch (final Exception e) {
			System.out.println("Read ODBC.xml file error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * 剖析XML內容
	 * @param root_ ODBC.xml根元素
	 * @return boolean
	 */
	private boolean parseConfig(final Element root_) {
		try {
			final String odbcDSNName = root_.getChild("dsn-name").getText();
			this.config.user = root_.getChild("database-user").getText();
			this.config.password = root_.getChild("database-password").getText();
			// For example, DSN "chat" gives "JDBC:ODBC:chat;".
			this.config.url = "JDBC:ODBC:" + odbcDSNName + ";";
			this.config.driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
			this.config.table = root_.getChild("user-table").getText();
			this.config.usernameField = root_.getChild("username-field").getText();
			this.config.passwordField = root_.getChild("password-field").getText();
			// True only when the text is "on" in any case; any other value gives false.
			this.config.md5Enabled = root_.getChild("enable-md5").getText().toUpperCase().equals("ON");
			// A missing child above throws and returns false, and fields set before that point
			// keep their new values.
			return config.initialize(root_);
		} catch (final Exception e) {
			System.out.println("Read ODBC.xml file error: " + e.getMessage());
			return false;
		}
	}
}
