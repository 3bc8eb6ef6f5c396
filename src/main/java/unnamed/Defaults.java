package unnamed;

import java.io.File;
import java.util.HashMap;

import com.alsara.jchat.ChatServer;

/**
 * Where hosted groups keep their files, and their default settings, worked out from the server's
 * settings (the web client root, the data path and the listeners' addresses).
 */
public final class Defaults {
	public static String clientRoot = ChatServer.documentRoot;
	public static String integratedClientPath = clientRoot;
	public static String templatesRoot = "etc" + ChatServer.fileSeparator + "templates";
	public static String templatePath = templatesRoot;
	public static String garbageRoot = "etc" + ChatServer.fileSeparator + "garbage";
	public static String garbageDataRoot = ChatServer.dataPath + ChatServer.fileSeparator + "garbage";
	public static String skinsRoot = clientRoot + ChatServer.fileSeparator + "skins";
	public static String demoPath = clientRoot + ChatServer.fileSeparator + "demo";
	public static String defaultSkin = "default";
	/** The skin that a hosted group's client files are brought up to date from. */
	public static String configFramePath = defaultSkin;
	/** Skin name to the folder of its client files. */
	public static HashMap skinPaths = new HashMap();
	public static String rootUrl = "";
	public static String primaryHost = "";
	public static String secondaryHost = "";
	public static String httpHost = "";
	public static String publicLogPrefix = clientRoot + ChatServer.fileSeparator;
	public static String privateLogPrefix = ChatServer.dataPath + ChatServer.fileSeparator;
	public static String logFileName = "message";
	public static String privateLogFile = "message";
	public static boolean defaultPublicEnabled = true;
	public static String defaultPublicFileName = "public";
	public static boolean defaultPublicButton = false;
	public static boolean defaultPrivateEnabled = false;
	public static String defaultPrivateFileName = "private";
	/** Whether hosted groups' message log settings are reset to these defaults. */
	public static boolean writeLogConfig = false;
	/** The super admins and the addresses their API may be used from. */
	public static String superAdminPath = "etc" + ChatServer.fileSeparator + "superadmin.xml";
	/** Seconds a super-admin API session lives without use. */
	public static int sessionTimeout = 300;

	private Defaults() {
	}

	/**
	 * Takes the places from the loaded server settings.
	 */
	public static void loadSettings() {
		clientRoot = ChatServer.documentRoot;
		integratedClientPath = clientRoot;
		skinsRoot = clientRoot + ChatServer.fileSeparator + "skins";
		demoPath = clientRoot + ChatServer.fileSeparator + "demo";
		garbageDataRoot = ChatServer.dataPath + ChatServer.fileSeparator + "garbage";
		publicLogPrefix = clientRoot + ChatServer.fileSeparator;
		privateLogPrefix = ChatServer.dataPath + ChatServer.fileSeparator;
		primaryHost = ChatServer.primaryServerIp;
		secondaryHost = ChatServer.secondaryServerIp;
		httpHost = ChatServer.httpServerIp;
		rootUrl = "http://" + httpHost + ":" + ChatServer.httpServerPort;
		sessionTimeout = ChatServer.userTimeout;
		skinPaths.clear();
		File[] skins = new File(skinsRoot).listFiles();
		if (skins != null) {
			for (int i = 0; i < skins.length; i++) {
				if (skins[i].isDirectory()) {
					skinPaths.put(skins[i].getName(), skins[i].getPath());
				}
			}
		}
	}

	/**
	 * Whether the name is a super admin's, which logs in to every hosted group.
	 */
	public static boolean isSuperAdmin(String name) {
		return findSuperAdmin(name) != null;
	}

	public static AccessRule findSuperAdmin(String name) {
		return SuperAdminRegistry.find(name);
	}

	public static void load() {
		loadSettings();
	}

	/**
	 * Makes the folders that hosting moves groups into and out of.
	 */
	public static void prepareDirs() {
		new File(templatesRoot).mkdirs();
		new File(garbageRoot).mkdirs();
		new File(garbageDataRoot).mkdirs();
	}
}
