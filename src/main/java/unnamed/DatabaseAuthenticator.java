/*
 * Checks and manages user credentials stored in a configurable database table, through a snaq
 * connection pool. initialize must succeed before any other call: it reads optional pool sizes
 * from the "connection-pool" element, loads the JDBC driver, builds a pool named after the group
 * and probes the table. checkLogin, userExists and addUser then each borrow a pooled connection
 * and query the configured table and columns. How passwords are compared depends on md5Enabled and
 * on whether the caller sent an already encoded password. The public connection and column fields
 * are never assigned in this class; the config loader objects built in the constructor each
 * receive this instance.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.ChatServer;

import snaq.db.ConnectionPool;

/**
 * Authenticates users by comparing their password with a password column of a database table.
 *
 */
public class DatabaseAuthenticator {

	private static final Logger LOG = Logger.getLogger(DatabaseAuthenticator.class);
	
	private ConnectionPool pool;

    /**
     * The defaults here and below stay in effect when the config has no "connection-pool" element.
     */
    private int poolSize = 1; //连接池的初始大小
    
    private int maxSize = 5; //连接最大数
    
    private int initNum = 1; //初始化时的数据库连接数
    
    /**
     * Passed to the pool constructor as its expiry argument and read from "expiry-time" as a long.
     */
    private long expiryTime = 0;
    
    public String url;
    
    public String user = "";
    
    public String password = "";
    
    public String table;
    
    /**
     * 存储列名
     */
    public String usernameField;
    
    /**
     * Column that checkLogin and userExists select and that addUser writes.
     */
    public String passwordField;
    
    /**
     * When true, addUser stores passwordEncoder output, and checkLogin upper-cases both sides
     * before comparing them.
     */
    public boolean md5Enabled;
    
    public String driverClass;

    /**
     * Its name keys both the pool name and the data directory path.
     */
    private final ChatGroup room;
    
    public CommonDbConfigLoader sqlHelper;
    
    public MysqlConfigLoader mysqlConfig;
    
    public OracleConfigLoader oracleConfig;
    
    public OdbcConfigLoader odbcConfig;

    public DatabaseAuthenticator(ChatGroup room) {
    	this.room = room;
    	odbcConfig = new OdbcConfigLoader(this);
    	oracleConfig = new OracleConfigLoader(this);
    	mysqlConfig = new MysqlConfigLoader(this);
    	sqlHelper = new CommonDbConfigLoader(this);
    }

    /**
     * Needs pool to be non-null, so it is only called after the pool is built. It does nothing
     * when ChatServer.logLevel equals 3.
     */
    private void logPoolStatus() {
    	if (ChatServer.logLevel != 3) {
			LogItem logItem = new LogItem(new LoggerAdapter(LOG), "dbPool checkedOut: " +
					pool.getCheckedOut() + " freeCount: " + pool.getFreeCount() + 
					" poolsize:" + pool.getPoolSize() + " maxsize:" + pool.getMaxSize(), 3);
			LogManager.getInstance().log(logItem);
		}
    }

    /**
     * Returns false at the first stage that fails: pool config, driver load, pool creation or the
     * table probe.
     */
    public final boolean initialize(Element config) {
        if (!readPoolConfig(config)) return false;
        try {
            // Loading the class lets the JDBC driver register itself; a null or unknown
            // driverClass ends up in the catch below.
            Class.forName(driverClass).newInstance();
        } catch (Exception e) {
        	String error = driverClass + " Driver error : " + e;
            System.out.println(error);
            LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), error, 2));
            return false;
        }
        try {
        	// For a group named "main", the pool is named "dbpool_main".
        	pool = new ConnectionPool("dbpool_" + room.getName(), poolSize, maxSize, expiryTime, url, user, password);
        	pool.init(initNum);
        	logPoolStatus();
        } catch (Exception e) {
        	String error = url + " connection error : " + e;
            System.out.println(error);
            LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), error, 2));
            return false;
        }
        // Runs the same select that checkLogin uses, with the username "test". The rows are
        // ignored; the query only proves that the table and columns exist. Leaving the try block
        // closes the connection.
        try (Connection connection = pool.getConnection()) {
        	StringBuffer sql = new StringBuffer("select ").append(passwordField)
	            .append(" from ").append(table)
	            .append(" where ").append(usernameField)
	            .append("=?");
	        PreparedStatement prepared = connection.prepareStatement(sql.toString());
	        prepared.setString(1, "test");
	        ResultSet query = prepared.executeQuery();
	        query.close();
	        prepared.close();
	        logPoolStatus();
        } catch (Exception e) {
            String error = "You database setting error , please check your user-table, username-field, password-field :" + e;
            System.out.println(error);
            LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), error, 2));
        	return false;
        }
        return true;
    }

    /**
     * Returns 0 when the passwords match, 1 when they differ, 4 when no row exists and 3 on
     * SQLException.
     */
    public final int checkLogin(String username, String password, boolean encodedPassword) {
        int returnValue = 0;
        try (Connection connection = pool.getConnection()) {
	        logPoolStatus();
	        // Table and column names are concatenated into the SQL text; only the username is
	        // bound as a parameter.
	        PreparedStatement statement = connection.prepareStatement("select " + passwordField + " from " + table
	                + " where " + usernameField + "=?");
	        statement.setString(1, username);
	        ResultSet resultSet = statement.executeQuery();
	        String passwordFromDatabase;
	        if (resultSet.next()) {
	            // A NULL stored password makes the later toUpperCase throw NullPointerException,
	            // which the SQLException catch does not handle.
	            passwordFromDatabase = resultSet.getString(1);
	            if (md5Enabled) {
	                // With md5 on, a plain password is encoded first and an encoded one is only
	                // upper-cased. Upper-casing the stored value as well makes the hex-style
	                // comparison ignore case.
	                password = encodedPassword ? password.toUpperCase() : ChatServer.passwordEncoder.encode(password);
	                passwordFromDatabase = passwordFromDatabase.toUpperCase();
	            }
	            else if (encodedPassword) {
	                // Plain storage but an encoded client value: the stored text is encoded and
	                // compared with the upper-cased client value, so they match only when encode
	                // returns upper-case text.
	                passwordFromDatabase = ChatServer.passwordEncoder.encode(passwordFromDatabase);
	                password = password.toUpperCase();
	            }
	            // With md5 off and a plain client password, this is a direct case-sensitive
	            // comparison.
	            returnValue = password.equals(passwordFromDatabase) ? 0 : 1;
	        }
	        else returnValue = 4;
	        resultSet.close();
	        statement.close();
	        logPoolStatus();
        } catch (SQLException e) {
        	LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), "login falied, database error -- " + e, 2));
        	return 3;
        }
        return returnValue;
    }
    
    /**
     * A database error reports false, the same as a missing user.
     */
    public final boolean userExists(String username) {
        boolean flag = false;
        try (Connection connection = pool.getConnection()) {
	        logPoolStatus();
	        PreparedStatement statement = connection.prepareStatement("select " + passwordField + " from " + table
	                + " where " + usernameField + "=?");
	        statement.setString(1, username);
	        ResultSet resultSet = statement.executeQuery();
	        if (resultSet.next()) flag = true;
	        resultSet.close();
	        statement.close();
	        logPoolStatus();
        } catch (SQLException e) {
        	LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), "check user infomation falied, database error -- " + e, 2));
        	flag = false;
        }
        return flag;
    }
    
    /**
     * Adds a user with this password (its MD5 hash with enable-md5 on, as checkLogin compares): 0
     * when added, 4 when the name is taken, 5 on a database error. The database's user table holds
     * no e-mail, so that is not stored.
     */
    public final int addUser(String username, String password, String email) {
        if (userExists(username)) return 4;
        try (Connection connection = pool.getConnection()) {
	        PreparedStatement statement = connection.prepareStatement("insert into " + table + " (" + usernameField + ", "
	                + passwordField + ") values (?, ?)");
	        statement.setString(1, username);
	        // Stores the same encoding that the md5 branch of checkLogin expects.
	        statement.setString(2, md5Enabled ? ChatServer.passwordEncoder.encode(password) : password);
	        statement.executeUpdate();
	        statement.close();
	        logPoolStatus();
        } catch (SQLException e) {
        	LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), "add user falied, database error -- " + e, 2));
        	return 5;
        }
        return 0;
    }

	/**
	 * A missing element keeps the defaults and returns true. When the element exists, all four
	 * children are required: a missing child throws NullPointerException, which is not caught, and
	 * a non-numeric value returns false.
	 */
	private boolean readPoolConfig(Element config) {
		Element element = config.getChild("connection-pool");
		if (element == null) return true;
		try {
			poolSize = Integer.parseInt(element.getChild("pool-size").getText());
			maxSize = Integer.parseInt(element.getChild("max-size").getText());
			initNum = Integer.parseInt(element.getChild("init-num").getText());
			expiryTime = Long.parseLong(element.getChild("expiry-time").getText());
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

    /**
     * With groupsPath "/groups", separator "/" and group "main", this yields
     * "/groups/main/database/".
     */
    public final String getDataDir() {
        return ChatServer.groupsPath + ChatServer.fileSeparator + room.getName() + ChatServer.fileSeparator + "database" + ChatServer.fileSeparator;
    }
    
}
