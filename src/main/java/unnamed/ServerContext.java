package unnamed;

public final class ServerContext {
	private static AuthChecker authChecker;
	private static SuperAdminRegistry superAdminRegistry;
	private static GroupManager groupManager;
	private static ErrorReplies errorResponder;
	private static SessionRegistry sessionManager;
	private static ServerApiLog serverLogger;

	/**
	 * Settings and directories are prepared before any worker thread starts. The session cleaner
	 * starts last because it reads sessionManager.
	 */
	public static void init() {
		Defaults.loadSettings();
		Defaults.prepareDirs();
		
		new Thread(new MessageLogCleaner()).start();
		
		authChecker = new AuthChecker();
		sessionManager = new SessionRegistry();
		superAdminRegistry = new SuperAdminRegistry();
		groupManager = new GroupManager();
		errorResponder = new ErrorReplies();
		serverLogger = new ServerApiLog();
		
		new Thread(new ExpiredSessionCleaner()).start();
	}

	/**
	 * Returns the GroupManager.
	 */
	public static GroupManager getResponseSender() {
		return ServerContext.groupManager;
	}

	public static GroupManager getGroupService() {
		return getResponseSender();
	}

	public static ServerApiLog getLogger() {
		return ServerContext.serverLogger;
	}

	public static ServerApiLog getActionLog() {
		return getLogger();
	}

	public static SessionRegistry getSessionManager() {
		return ServerContext.sessionManager;
	}

	public static SessionRegistry getSessions() {
		return getSessionManager();
	}
}
