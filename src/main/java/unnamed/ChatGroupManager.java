/*
 * Creates, migrates, validates and starts chat groups kept as folders under ChatServer.groupsPath,
 * each holding server.xml, client.xml and skin, lang and database subfolders. upgradeGroupFolders
 * moves older flat groupName.xml files into that layout through rebuildGroupFolder. initGroups,
 * initDefaultServer and startGroup all start a group through startGroupFromFile, which loads
 * server.xml via loadGroupConfig and readGroupDocument and passes it to configureGroup. That
 * method fills a new ChatGroup, writes defaults into missing or legacy parts of the document,
 * registers the group and saves the document if anything changed. checkGroup validates a group's
 * files before initGroups starts it, and checkAllGroups runs it on every folder as a standalone
 * pass, while ChatGroup.isStarted is tested at several steps so a registered group is not
 * configured again.
 */
package unnamed;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.RegexEscaper;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.defaultdata.DefaultXML;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds only static methods and the logger; group state lives in ChatGroup's registry and in files
 * under ChatServer.groupsPath, so the methods here coordinate through ChatGroup.isStarted and
 * ChatGroup.register rather than through fields.
 */
public class ChatGroupManager {
	private static final Logger log = Logger.getLogger(ChatGroupManager.class);
	/**
	 * The site key of a group whose server.xml names none.
	 */
	static final String DEFAULT_SITE_KEY = "SITE-KEY-PLACEHOLDER";
	
	/**
	 * Migrates every flat groupName.xml in the groups folder into its own group folder via
	 * rebuildGroupFolder. The groups folder has to exist, since listFiles returns null for a
	 * missing directory and the loop reads its length. In version mode 3 each group copies client
	 * files from its own folder under Defaults.integratedClientPath; in other modes all groups
	 * copy from the shared ChatServer.clientPath.
	 */
	public static void upgradeGroupFolders() {
		// check old group file structure, if a group file is not in a separate folder, rebuild group folder
		File groupsFolder = new File(ChatServer.groupsPath);
		File[] files = groupsFolder.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = file.getName();
			// Accepts only names ending exactly in ".xml": for "chat.xml" lastIndexOf gives 4 and
			// the length minus 4 is also 4, so the group is "chat"; for "chat.xml.bak" the index 4
			// differs from 8 and the file is skipped, as are names without ".xml".
			int dotIndex = fileName.lastIndexOf(".xml");
			if (dotIndex < 0 || dotIndex != fileName.length() - 4) {
				continue;
			}
			String groupName = fileName.substring(0, dotIndex);
			if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
				rebuildGroupFolder(groupName, ChatServer.groupsPath, Defaults.integratedClientPath + ChatServer.fileSeparator + groupName);
			} else {
				rebuildGroupFolder(groupName, ChatServer.groupsPath, ChatServer.clientPath);
			}
		}
	}
	
	/**
	 * Copies into target a clone of each direct child of source whose name target lacks, comparing
	 * names only and never recursing, so an existing child keeps its own content even when the
	 * default holds more nested elements. Example: source children a, b, c and target child a add
	 * clones of b and c and return true. A repeated name in source is added once, because the
	 * first clone then makes getChild succeed. Any exception returns false, even if some clones
	 * were already appended.
	 */
	private static boolean mergeMissingChildren(org.jdom.Element source, org.jdom.Element target) {
		boolean updated = false;
		try {
			for (org.jdom.Element child : (List<org.jdom.Element>) source.getChildren()) {
				if (target.getChild(child.getName())==null) {
					target.addContent((org.jdom.Element)child.clone());
					updated = true;
				}
			}
		} catch (Exception e) {
			updated = false;
		}
		return updated;
	}
	
	/**
	 * Builds the folder layout for one group from its flat file: the group folder with database,
	 * skin and lang subfolders, server.xml copied from the flat file, per-group database files
	 * moved in, and client.xml, skins and language files either copied from clientPath or written
	 * from DefaultXML. Nothing happens when the flat file is absent. The folder is created under
	 * ChatServer.groupsPath while the flat file is read from the groupsPath argument;
	 * upgradeGroupFolders passes the same value for both.
	 */
	public static void rebuildGroupFolder(String groupName, String groupsPath, String clientPath) {
		String groupFilePath = groupsPath + ChatServer.fileSeparator + groupName + ".xml";
		File groupFile = new File(groupFilePath);
		if (!groupFile.exists()) {
			return;
		}
		try {
			String defaultFolderPath = "etc" + ChatServer.fileSeparator + "database";
			String groupFolderPath = ChatServer.groupsPath + ChatServer.fileSeparator + groupName;
			
			File groupFolder = new File(groupFolderPath);
			// All creation and copying runs only when the folder is new and mkdir succeeds; an
			// existing folder is left as it is and the flat file is kept.
			if (!groupFolder.exists()) {
				if (groupFolder.mkdir()) {
					// Concatenating the File object uses its path string, so this equals
					// groupFolderPath plus the database folder name.
					String databaseFolderPath = groupFolder + ChatServer.fileSeparator + "database";
					File databaseFolder = new File(databaseFolderPath);
					databaseFolder.mkdir();
					String skinFolderPath = groupFolderPath + ChatServer.fileSeparator + "skin";
					File skinFolder = new File(skinFolderPath);
					skinFolder.mkdir();
					String langFolderPath = groupFolderPath + ChatServer.fileSeparator + "lang";
					File langFolder = new File(langFolderPath);
					langFolder.mkdir();
					
					// move server.xml file
					FileUtil2.copy(groupFilePath, groupFolder + ChatServer.fileSeparator + "server.xml");
					
					// move some database files
					for (int i = 0; i < ChatServer.dbConfigFiles.length; i++) {
						// Each file named by ChatServer.dbConfigFiles is taken from etc/database
						// with a group prefix and stored without it: for group "chat" and entry
						// "f", etc/database/chat_f becomes the group's database/f, and the source
						// is deleted after the copy.
						String fileName = ChatServer.dbConfigFiles[i];
						String relateFilePath = defaultFolderPath + ChatServer.fileSeparator 
							+ groupName + "_" + fileName;
						String copyToFilePath = databaseFolderPath + ChatServer.fileSeparator + fileName;
						FileUtil2.copy(relateFilePath, copyToFilePath);
						FileUtil2.delete(relateFilePath);
					}
					
					// When the client source folder exists the group gets copies of its files;
					// otherwise every client file is generated from the DefaultXML strings, so a
					// new group gets client.xml, skins and a language file either way unless a
					// step throws.
					File clientFolder = new File(clientPath);
					String clientFilePath = groupFolder + ChatServer.fileSeparator + "client.xml";
					if (clientFolder.exists()) {
						// Each copy step has its own try, so a missing client.xml does not stop
						// the skin and language copies that follow.
						try {
							String fromClientFilePath = clientPath + ChatServer.fileSeparator + "client.xml";
							FileUtil2.copy(fromClientFilePath, clientFilePath);
						} catch (Exception e) {}
						
						// copy skin folder
						try {
							String fromSkinFolder = clientPath + ChatServer.fileSeparator + "skin";
							File folder = new File(fromSkinFolder);
							File[] files = folder.listFiles();
							// Only subfolders of skin are treated as skins, and from each only the
							// .xml files directly inside are copied; deeper folders and other file
							// types stay behind. A missing skin folder makes listFiles return
							// null, and the resulting exception is caught so only the skin copy is
							// skipped.
							for (int i = 0; i < files.length; i++) {
								File file = files[i];
								if (!file.isDirectory()) {
									continue;
								}
								String skinName = file.getName();
								String toSkinFolder = skinFolderPath + ChatServer.fileSeparator + skinName;
								File skinFolder2 = new File(toSkinFolder);
								skinFolder2.mkdir();
								
								File[] skinFiles = file.listFiles();
								for (int i2 = 0; i2 < skinFiles.length; i2++) {
									File skinFile = skinFiles[i2];
									if (!skinFile.isFile()) {
										continue;
									}
									String skinFileName = skinFile.getName();
									if (!skinFileName.endsWith(".xml")) {
										continue;
									}
									
									String toSkinFilePath = toSkinFolder + ChatServer.fileSeparator + skinFileName;
									FileUtil2.copy(skinFile.getAbsolutePath(), toSkinFilePath);
								}
							}
						} catch (Exception e) {}
						
						// copy lang folder
						try {
							String fromLangFolder = clientPath + ChatServer.fileSeparator + "lang";
							File folder = new File(fromLangFolder);
							File[] files = folder.listFiles();
							// Copies each top-level .xml file of the lang folder; a failure on one
							// file skips only that file because of the inner try.
							for (int i = 0; i < files.length; i++) {
								File file = files[i];
								if (!file.isFile()) {
									continue;
								}
								String fileName = file.getName();
								if (!fileName.endsWith(".xml")) {
									continue;
								}
								try {
									String toFilePath = langFolderPath + ChatServer.fileSeparator + fileName;
									FileUtil2.copy(file.getAbsolutePath(), toFilePath);
								} catch (Exception e) {}
							}
						} catch (Exception e) {}
					} else {
						// write default client.xml file
						Document defaultClientDoc = XmlFile.parse(DefaultXML.getDefaultClientXml().getBytes("UTF-8"));
						// The default branch parses each built-in XML string as UTF-8 bytes before
						// writing, producing client.xml, a skin folder named "default" holding
						// color.xml and skin.xml, and lang/language_en.xml.
						XmlFile.write(defaultClientDoc, clientFilePath);
						// write default skin files
						Document defaultSkinDoc = XmlFile.parse(DefaultXML.getDefaultSkinXml().getBytes("UTF-8"));
						String defaultSkinFolder = skinFolderPath + ChatServer.fileSeparator + "default";
						File skinFolder2 = new File(defaultSkinFolder);
						skinFolder2.mkdir();
						
						Document colorDoc = XmlFile.parse(DefaultXML.getDefaultColorXml().getBytes("UTF-8"));
						String colorFilePath = defaultSkinFolder + ChatServer.fileSeparator + "color.xml";							
						XmlFile.write(colorDoc, colorFilePath);
						String skinFilePath = defaultSkinFolder + ChatServer.fileSeparator + "skin.xml";
						XmlFile.write(defaultSkinDoc, skinFilePath);
																	
						// write default lang file
						Document langDoc = XmlFile.parse(DefaultXML.getDefaultLanguageXml().getBytes("UTF-8"));
						String langFilePath = langFolderPath + ChatServer.fileSeparator + "language_en.xml";
						XmlFile.write(langDoc, langFilePath);
					}	
					
					// The flat file is removed only after the folder was built and only in the
					// branch where mkdir succeeded; an exception earlier jumps to the catch and
					// leaves the flat file in place.
					groupFile.delete();
				}
			}
						
			// The page rewrites below run in version mode 3 for every group except "standard",
			// whether or not the folder was just created.
			if (ChatServer.getServerConfig().getLicense().getVersionMode() != 3) {
				return;
			}
			if (groupName.equals("standard")) {
				return;
			}
			
			String swfName = "123flashchat.swf";
			// GroupManager.replaceHtmlParams is called once per page, pairing each html file with
			// the swf file name passed alongside it; configureGroup repeats the same three calls
			// in version mode 3.
			GroupManager.replaceHtmlParams(groupName, "index.html", '"', '"', swfName);
			swfName = "admin_123flashchat.swf";
			GroupManager.replaceHtmlParams(groupName, "admin_123flashchat.html", '"', '"', swfName);
			swfName = "avatarchat.swf";
			GroupManager.replaceHtmlParams(groupName, "avatar_chat.html", '"', '"', swfName);
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Rebuild " + groupName + " folder's structure error:" + e, 2));
		}
	}
	
	/**
	 * Returns the raw listing of the groups folder, files and folders alike; File.listFiles gives
	 * null if the folder does not exist.
	 */
	private static File[] listGroupFiles() {
		File groupsFolder = new File(ChatServer.groupsPath);
		return groupsFolder.listFiles();
	}
	
	/**
	 * Starts every group folder that passes checkGroup and holds server.xml, counting those
	 * startGroupFromFile reports as started. When none start, version modes 2 and 3 only warn,
	 * while every other mode prints a message and ends the process with status 1.
	 */
	public static void initGroups() {
		File[] files = listGroupFiles();
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isDirectory()) {
				continue;
			}
			String groupName = file.getName();
			// checkGroup reads and validates the group's files, and in version mode 3 may
			// reinstall broken ones, so it runs before the start; a folder without server.xml
			// already fails there.
			if (!checkGroup(groupName)) {
				continue;
			}
			String absolutePath = file.getAbsoluteFile() + ChatServer.fileSeparator + "server.xml";
			File groupFile = new File(absolutePath);
			if (!groupFile.exists()) {
				continue;
			}
			if (startGroupFromFile(groupFile)) {
				count++;
			}
		}
		// Only successful starts are counted; a folder that fails checkGroup or startGroupFromFile
		// is skipped without stopping the others.
		if (count == 0) {
			if (ChatServer.getServerConfig().getLicense().getVersionMode() == 2
					|| ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
				String tip = "Warning: you haven't define a group, " 
					+ "please create a group configuration file to launch the chat rooms";
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), tip, 0));
				System.out.println(tip);
			} else {
				System.out.println("start chat server failed, please check etc/groups/{groupname}/server.xml file");
				System.exit(1);
			}
		}
		// The count is logged at level 3 unless ChatServer.logLevel equals 3.
		if (ChatServer.logLevel != 3) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Init group count : " + count, 3));
		}
	}
	
	/**
	 * Starts only groups/default/server.xml, without running checkGroup, and treats both a missing
	 * file and a failed start as fatal, exiting with status 1.
	 */
	public static void initDefaultServer() {
		String path = ChatServer.groupsPath 
			+ ChatServer.fileSeparator + "default"
			+ ChatServer.fileSeparator + "server.xml";
		File f = new File(path);
		if (!f.exists()) {
			System.out.println("Start chat server failed: can not find " + path);
			System.exit(1);
		}
		if (!startGroupFromFile(f)) {
			System.out.println("Start chat server failed: configuration file error " + path);
			System.exit(1);
		}
		if (ChatServer.logLevel != 3) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Init the chat server", 3));
		}
	}
	
	/**
	 * Starts one group on request and reports the outcome as a code: 0 started, 1 no server.xml, 2
	 * unreadable file, failed authentication or failed start, 3 already started. Authentication
	 * needs a server-api element whose enable attribute is ON in any letter case, an auth-password
	 * text equal to authPassword, and an allow-access-from entry that is "*" or resolves to the
	 * client's address. The document read here serves only this check; startGroupFromFile reads
	 * the file again.
	 */
	public static int startGroup(String groupName, InetAddress client, String authPassword) {		
		String xmlPath = ChatServer.groupsPath + ChatServer.fileSeparator + groupName
			+ ChatServer.fileSeparator + "server.xml";
		File f = new File(xmlPath);
		if (!f.exists()) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Error to start the chat group, group file is not exist: " + xmlPath, 
					2));
			return 1; // group does not exist!
		}		
		// Checked before reading so a running group returns 3 rather than the 2 that
		// readGroupDocument's null would give.
		if (ChatGroup.isStarted(groupName)) {
			return 3;
		}
		Document doc = readGroupDocument(f, groupName);
		if (doc == null) {
			return 2;
		}

		// check server api
		boolean allowed = false;
		Element root = doc.getRootElement();
		Element eServerApi = root.getChild("server-api");
		if (eServerApi != null) {
			boolean enable = eServerApi.getAttribute("enable").getValue().toUpperCase().equals("ON");
			if (enable) {
				// check password
				String passwd = eServerApi.getChild("auth-password").getText();
				// String.equals is case-sensitive and returns false for a null authPassword, so a
				// caller without a password is refused.
				if (passwd.equals(authPassword)) { // must equals exactly
					// check allow-access-from ip
					Element iplist = eServerApi.getChild("allow-access-from");
					if (iplist != null) {
						// Every child of allow-access-from counts as an entry whatever its element
						// name, and the first match ends the loop.
						for (Iterator it = iplist.getChildren().iterator(); it.hasNext(); ) {
							Element eIP = (Element)it.next();
							String allowedIp = eIP.getText();
							if (allowedIp.equals("*")) {
								allowed = true;
								break;
							}
							try {
								InetAddress allowed_address = InetAddress.getByName(allowedIp);
								if (allowed_address.equals(client)) {
									allowed = true;
									break;
								}
							} catch (UnknownHostException e) {	}
						}
					}
				}
			}
		}
		if (!allowed) {
			return 2; // authentication failed!
		}
		
		// startGroupFromFile reads and configures the group; configureGroup checks isStarted again
		// and returns false for a registered group, which also yields 2 here.
		if (!startGroupFromFile(f)) { // start the group
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Start chat server failed --- " + xmlPath, 
					1));
			return 2; // start failed
		}
		
		LogHub.getInstance().log(new LogEvent(
				new LogSource(log), "Starting the group: " + groupName, 1));
		return 0;
	}
	
	/**
	 * Returns null, after logging at level 2, when the group is already started or the file cannot
	 * be read as XML; callers treat null as a failed load, except checkGroup, which accepts null
	 * for a started group.
	 */
	private static Document readGroupDocument(File file, String groupName) {
		if (ChatGroup.isStarted(groupName)) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Group " + groupName + " is already started, you can not start again" + groupName, 
					2));
			return null;
		}
		Document doc = null;
		try {
			doc = XmlFile.read(file);
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "read xml file error -- " + file + " -- " + e.getMessage() + e, 
					2));
		}
		return doc;
	}
	
	/**
	 * Derives the group name from the parent folder, so groups/chat/server.xml gives "chat", and
	 * requires the file name to end in "server.xml": for "server.xml" lastIndexOf gives 0, which
	 * equals 10 minus 10. The returned GroupConfig can hold a null document from
	 * readGroupDocument, which callers test.
	 */
	private static GroupConfig loadGroupConfig(File file) throws Exception {
		Document doc = null;
		String fileName = file.getName();
		int nameIndex = fileName.lastIndexOf("server.xml");
		if (nameIndex < 0) {
			throw new Exception("server.xml not exist");
		} else if (nameIndex != fileName.length() - "server.xml".length()) {
			throw new Exception("server.xml not exist");
		}
		String groupName = file.getParentFile().getName();
		doc = readGroupDocument(file, groupName);
		
		return new GroupConfig(groupName, doc);
	}
	
	/**
	 * Returns true only when configureGroup succeeds; a null document or a false result gives
	 * false, and any exception, including those from missing elements or unparsable numbers in
	 * server.xml, is logged at level 2 and turned into false.
	 */
	public static boolean startGroupFromFile(File file) {
		GroupConfig groupConfig = null;
		try {
			groupConfig = loadGroupConfig(file);
			if (groupConfig.getDocument() == null) {
				return false;
			}
			return configureGroup(groupConfig.getGroupName(), groupConfig.getDocument());
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "Error to start chat group :" + (groupConfig == null ? "" : groupConfig.getGroupName() + e), 
					2));
			return false;
		}
	}

	/* configure and start an initialized chat group */
	private static boolean configureGroup(String groupName, Document doc) throws Exception {
		// A group that is already registered returns false before any work or file change is done.
		if (ChatGroup.isStarted(groupName)) {
			return false;
		}
		
		Element root = doc.getRootElement();
		// The room keeps this document; the steps below add, rename and remove elements in it, and
		// it is written to room.getConfigFilePath() only at the end and only when dirty is set.
		ChatGroup room = new ChatGroup(groupName);
		room.setDocument(doc);
		
		boolean dirty = false; // xml changed?
		
		String groupFolderPath = ChatServer.groupsPath + ChatServer.fileSeparator + groupName;
		File groupFolder = new File(groupFolderPath);
		// Brings an existing client.xml and the language files up to date with the built-in
		// defaults before the room is configured; both steps run only when the group folder
		// exists, and their failures never stop the start.
		if (groupFolder.exists()) {
			try {
				// update client.xml file
				String clientPath = groupFolderPath + ChatServer.fileSeparator + "client.xml";
				// client.xml is rewritten only when mergeMissingChildren added a top-level
				// element; any read or write error is swallowed.
				Document defaultDoc = XmlFile.parse(DefaultXML.getDefaultClientXml().getBytes("UTF-8"));
				Document clientDoc = XmlFile.read(new File(clientPath));
				if (mergeMissingChildren(defaultDoc.getRootElement(), clientDoc.getRootElement())) {
					XmlFile.write(clientDoc, clientPath);
				}
			} catch (Exception e) {}
			
			// update lang files
			try {
				// The default MAIN section is the reference merged into every language file's
				// MAIN.
				Document defaultDoc = XmlFile.parse(DefaultXML.getDefaultLanguageXml().getBytes("UTF-8"));
				Element defaultMain = defaultDoc.getRootElement().getChild("MAIN");
				String langFolderPath = groupFolderPath + ChatServer.fileSeparator + "lang";
				File langFolder = new File(langFolderPath);
				// A missing lang folder gives null here, and the resulting exception is logged by
				// the outer catch as an upgrade error.
				File[] files = langFolder.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isFile()) {
						continue;
					}
					String fileName = file.getName();
					if (!fileName.endsWith(".xml")) {
						continue;
					}
					try {
						Document langDoc = XmlFile.read(file);
						Element root_lang = langDoc.getRootElement();
						Element langMain = root_lang.getChild("MAIN");
						boolean langModified = false;

						// files without a MAIN element get their content wrapped into one
						if (root_lang.getChild("MAIN") == null) {
							// A language file without MAIN has its whole root content moved into a
							// new MAIN element, which then receives the missing default entries
							// and is appended back to the root; removeContent detaches all
							// children first, so nothing is duplicated.
							Element e = new Element("MAIN");
							e.addContent(root_lang.removeContent());
							mergeMissingChildren(defaultMain, e);
							root_lang.addContent(e);
							langModified = true;
						} else {
							langModified = mergeMissingChildren(defaultMain, langMain);
						}

						/* check if any element missing */
						List list = defaultDoc.getRootElement().getChildren();
						// Every top-level section of the default language file is then added whole
						// when missing, or merged child by child when present; MAIN is visited
						// again here, which adds nothing after the merge above.
						for (Iterator it = list.iterator(); it.hasNext();) {
							Element defaultSection = (Element)it.next();
							Element eLang = root_lang.getChild(defaultSection.getName());
							if (eLang == null) {
								root_lang.addContent((Element)defaultSection.clone());
								langModified = true;
								continue;
							}
							// mergeMissingChildren sits on the left, so it runs for every section
							// even when langModified is already true; the right operand only
							// avoids setting the flag twice.
							if (mergeMissingChildren(defaultSection, eLang) 
									&& !langModified) {
								langModified = true;
							}
						}
						// Only changed files are written; an error on one file is swallowed and
						// the next file is processed.
						if (langModified) {
							XmlFile.write(langDoc, file.getAbsolutePath());
						}
					} catch (Exception e) {}
				}
			} catch (Exception e) {
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "upgrade files error: " + e, 2));
			}
		}

		// Version mode 3 takes its logging settings from the response sender, which also reports
		// whether the document changed; dirty has not been set before this point, so the
		// assignment loses nothing.
		if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
			ServerContext.getResponseSender().upgradeClientFiles(Defaults.configFramePath, groupName);

			String swfName = "123flashchat.swf";
			GroupManager.replaceHtmlParams(groupName, "index.html", '"', '"', swfName);
			swfName = "admin_123flashchat.swf";
			GroupManager.replaceHtmlParams(groupName, "admin_123flashchat.html", '"', '"', swfName);
			swfName = "avatarchat.swf";
			GroupManager.replaceHtmlParams(groupName, "avatar_chat.html", '"', '"', swfName);
			
			dirty = ServerContext.getResponseSender().updateLogConfig(room);
		} else { // common mode			
			// Other modes share the server-wide configuration and read message logging from
			// Logs/message-logs; Logs must exist, and a present message-logs needs its path,
			// root-url and file-name children.
			room.setServerConfig(ChatServer.getServerConfig());

			// The log type defaults to ChatServer.webFileExtension and is written into
			// message-logs when that element lacks logs-type.
			String logs_type = ChatServer.webFileExtension;
			String public_path = null;
			boolean public_enable = false;
			String public_url = null;
			String public_file = null;
			boolean public_button = false;
			String private_path = null;
			boolean private_enable = false;
			String private_file = null;
			
			Element eMessageLogs = null;
			if ((eMessageLogs = root.getChild("Logs").getChild("message-logs")) != null) {
				if (eMessageLogs.getChild("logs-type")!=null) {
					logs_type = eMessageLogs.getChild("logs-type").getText();
				} else {
					Element e = new Element("logs-type");
					e.setText(logs_type);
					eMessageLogs.addContent(e);
					dirty = true;
				}
				// public message logs
				public_path = eMessageLogs.getChild("public-message-path").getText();	
				// A non-empty path is rewritten to the platform's separators and loses one
				// trailing separator: on Windows "../client/message/" becomes "..\client\message",
				// and with "/" separators "..\client\message\" becomes "../client/message". The
				// text is written back and dirty is set whenever the path is non-empty, even if
				// nothing changed. In replaceAll the pattern "\\\\" matches one backslash and the
				// replacement "\\\\" inserts one.
				if (public_path.length()>0) {						
					if (ChatServer.fileSeparator.equals("\\")) {
						public_path = public_path.replaceAll("/", "\\\\");
					} else {
						public_path = public_path.replaceAll("\\\\", "/");
					}	
					if (public_path.substring(public_path.length()-1).equals(ChatServer.fileSeparator)) {
						public_path = public_path.substring(0, public_path.length()-1);
					}
					eMessageLogs.getChild("public-message-path").setText(public_path);
					dirty = true;
				}
				// The enable attribute is required; only "On" in any letter case enables public
				// logging.
				public_enable = eMessageLogs.getChild("public-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On") ? true : false;	
				public_url = eMessageLogs.getChild("public-message-root-url").getText();
				// One trailing "/" is cut, so "message/" becomes "message" and the element is
				// updated; an empty URL is left alone.
				if (public_url.length() > 0 && public_url.substring(public_url.length()-1).equals("/")) {
					public_url = public_url.substring(0, public_url.length()-1);
					eMessageLogs.getChild("public-message-root-url").setText(public_url);
					dirty = true;
				}	
				public_file = eMessageLogs.getChild("public-message-file-name").getText();
				// A missing button element is added as "Off" and the button stays disabled.
				if (eMessageLogs.getChild("public-message-button")!=null) {
					public_button = eMessageLogs.getChild("public-message-button").getText().equalsIgnoreCase("on") ? true : false;
				} else {
					Element e = new Element("public-message-button");
					e.setText("Off");
					eMessageLogs.addContent(e);
					dirty = true;
				}
				// private message logs
				private_path = eMessageLogs.getChild("private-message-path").getText();
				if (private_path.length()>0) {
					if (ChatServer.fileSeparator.equals("\\")) {
						private_path = private_path.replaceAll("/", "\\\\");
					} else {
						private_path = private_path.replaceAll("\\\\", "/");
					}
					if (private_path.substring(private_path.length()-1).equals(ChatServer.fileSeparator)) {
						private_path = private_path.substring(0, private_path.length()-1);
					}
					eMessageLogs.getChild("private-message-path").setText(private_path);
					dirty = true;
				}
				private_enable = eMessageLogs.getChild("private-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On")?true:false;	
				private_file = eMessageLogs.getChild("private-message-file-name").getText();
			} else { // use default settings
				// Without message-logs the defaults below are used, and a complete message-logs
				// element holding the same values is appended to Logs; a legacy message-log child
				// is removed, and removeChild drops only the first child of that name.
				public_path = ".." + 
					ChatServer.fileSeparator + "client" +
					ChatServer.fileSeparator + "message";
				public_enable = true;
				public_url = "message";
				public_file = "public";
				private_path = ".." + 
					ChatServer.fileSeparator + "client" +
					ChatServer.fileSeparator + "message";
				private_enable = false;
				private_file = "private";
				
				Element eLogs = root.getChild("Logs");
				Element logsType = new Element("logs-type");
				logsType.setText(logs_type);
				
				Element messageLogs = new Element("message-logs");
				Element eMessagePublicPath = new Element("public-message-path");
				eMessagePublicPath.setAttribute("enable", "On");
				eMessagePublicPath.setText(public_path);
				Element eMessagePublicRootUrl = new Element("public-message-root-url");
				eMessagePublicRootUrl.setText(public_url);
				Element eMessagePublicFileName = new Element("public-message-file-name");
				eMessagePublicFileName.setText(public_file);
				Element eMessagePublicButton = new Element("public-message-button");
				eMessagePublicButton.setText("Off");
				Element eMessagePrivatePath = new Element("private-message-path");
				eMessagePrivatePath.setAttribute("enable", "Off");
				eMessagePrivatePath.setText(private_path);
				Element eMessagePrivateFileName = new Element("private-message-file-name");
				eMessagePrivateFileName.setText(private_file);
				
				messageLogs.addContent(logsType);
				messageLogs.addContent(eMessagePublicPath);
				messageLogs.addContent(eMessagePublicRootUrl);
				messageLogs.addContent(eMessagePublicFileName);
				messageLogs.addContent(eMessagePublicButton);
				messageLogs.addContent(eMessagePrivatePath);
				messageLogs.addContent(eMessagePrivateFileName);
				
				eLogs.addContent(messageLogs);
				
				Element message_log_node = eLogs.getChild("message-log");
				if (message_log_node != null) {
					eLogs.removeChild("message-log");
				}
				
				dirty = true;
			}
			
			room.setLogsType(logs_type);
			// Message logging as a whole is on when either public or private logging is on.
			room.setMessageLogsEnabled(public_enable == true || private_enable == true);

			// public message logs
			room.setPublicMessagePath(public_path);
			room.setPublicMessageEnabled(public_enable);
			room.setPublicMessageRootUrl(public_url);
			room.setPublicMessageFileName(public_file);
			room.setPublicMessageButton(public_button);
			
			// private message logs
			room.setPrivateMessagePath(private_path);
			room.setPrivateMessageEnabled(private_enable);
			room.setPrivateMessageFileName(private_file);
		}
		TimeZoneFormat timezoneFormat = null;
		// Version modes 2 and 3 take the time zone per group from server.xml; other modes use the
		// server's offset and id.
		if (ChatServer.getServerConfig().getLicense().getVersionMode() == 2
				|| ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
			// check time zone field
			Element eTimeZone = root.getChild("time-zone");
			// A missing time-zone element is added with the server's offset, and the server's id
			// is used unchanged.
			if (eTimeZone == null) {
				eTimeZone = new Element("time-zone");
				eTimeZone.setText(ChatServer.timeZoneOffset + "");
				root.addContent(eTimeZone);
				dirty = true;
				timezoneFormat = new TimeZoneFormat(ChatServer.timeZoneOffset, ChatServer.timeZoneId);
			} else {
				// The offset is clamped to the range -12 to 13 in the running room only; the file
				// keeps its original text. The id is built from the clamped value: 15 becomes 13
				// and "GMT+13", -3 gives "GMT-3" because the minus comes from the number, and 0
				// stays "GMT". Text that is not an integer throws NumberFormatException and the
				// group does not start.
				int offset = Integer.parseInt(root.getChild("time-zone").getText());
				if(offset < -12)
					offset = -12;
				else if(offset > 13)
					offset = 13;
				String timeZoneId = "GMT";
				if(offset < 0)
					timeZoneId = timeZoneId + offset;
				else
				if(offset > 0)
					timeZoneId = timeZoneId + "+" + offset;
				timezoneFormat = new TimeZoneFormat(offset, timeZoneId);
			}
		} else {
			timezoneFormat = new TimeZoneFormat(ChatServer.timeZoneOffset, ChatServer.timeZoneId);
		}
		// Version mode 3 gives each group its own IP filter from the license: localhost plus every
		// comma-separated host, with "*" also setting allowAllHosts. Tokens are not trimmed, so
		// "a.com, b.com" adds " b.com". Other modes share ChatServer's filter and allow-all flag.
		if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
			// read the ip filter from the license's host list
			room.getIpFilter().clearAllowedDomains();
			
			room.getIpFilter().addAllowedDomain("localhost");
			String s = room.getServerConfig().getLicense().getAllowedHosts();
			String[] toks = s.split(",");
			for(int i = 0; i < toks.length; i++) {
				String tok = toks[i];
				room.getIpFilter().addAllowedDomain(toks[i]);
				if(tok.equals("*"))
					room.setAllowAllHosts(true);
			}

			room.getIpFilter().build();
		} else {
			room.setIpFilter(ChatServer.getIpFilter());
			room.setAllowAllHosts(ChatServer.allowAllHosts);
		}
		// build runs after both branches, so in version mode 3 the filter is built a second time.
		room.getIpFilter().build();
		room.setTimeZoneFormat(timezoneFormat);
		// prepare is called once the IP filter and the time zone format are set on the room.
		room.prepare();
		// From here on, elements read without a null test are required; a missing one raises an
		// exception that ends configureGroup, and startGroupFromFile logs it and returns false.
		// Guest login and registration are on only for "on" in any letter case.
		room.setGuestLoginEnabled(root.getChild("enable-guest-login").getText().equalsIgnoreCase("on"));
		room.setUserRegisterEnabled(root.getChild("enable-user-register").getText().equalsIgnoreCase("on"));
		
		// Version mode 3 takes the connection limit from the license and ignores max-connection in
		// server.xml.
		if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
			room.setMaxConnection(room.getServerConfig().getLicense().getMaxConnections());
		} else {
			room.setMaxConnection(Integer.parseInt(root.getChild("max-connection").getText()));
		}
		room.setMaxUserIdLength(Integer.parseInt(root.getChild("max-userid-length").getText()));
		room.setMaxPasswordLength(Integer.parseInt(root.getChild("max-passwd-length").getText()));
		room.setMaxEmailLength(Integer.parseInt(root.getChild("max-email-length").getText()));
		room.setTalkInterval(Integer.parseInt(root.getChild("talk-interval").getText()));
		// set max message length
		if(root.getChild("max-message-length") != null)
		{
			// max-message-length moves out of server.xml: its value goes to the message config and
			// the element is removed; because dirty is set, the final block adds a
			// maxMessageLength entry to the message context if it has none.
			int maxMessageLength = Integer.parseInt(root.getChild("max-message-length").getText());
			room.getMessageConfig().setMaxMessageLength(maxMessageLength);
			root.removeChild("max-message-length");
			dirty = true;
		}
		// set max cached message count
		Element maxCachedMessageEntryElement = root.getChild("max-cached-message-entry");
		if(maxCachedMessageEntryElement != null)
		{
			// An existing max-cached-message-entry sets the room's value; a missing one is written
			// as "5", but the room's setter is not called during this start.
			int maxCachedMessageEntry = Integer.parseInt(maxCachedMessageEntryElement.getText());
			room.setMaxCachedMessageEntry(maxCachedMessageEntry);
		}
		else
		{
			Element e = new Element("max-cached-message-entry");
			e.setText("5");
			root.addContent(e);
			dirty = true;
		}
		
		// set max row
		Element ePostRow = root.getChild("max-post-row");
		if(ePostRow != null)
		{
			// max-post-row is handled like max-message-length: applied to the message config,
			// removed from server.xml, and backed by a maxPostRow context entry in the final
			// block.
			int postRow = Integer.parseInt(root.getChild("max-post-row").getText());
			room.getMessageConfig().setMaxPostRow(postRow);
			root.removeChild("max-post-row");
			dirty = true;
		}
		
		room.setKickBanTimeout(Integer.parseInt(root.getChild("kick-ban-timeout").getText()));
		// A missing site-key uses DEFAULT_SITE_KEY for the room without adding the element to
		// server.xml.
		String siteKey = DEFAULT_SITE_KEY;
		if (root.getChild("site-key")!=null) {
			siteKey = root.getChild("site-key").getText();
		}
		room.setSiteKey(siteKey);
		
		/* setup database configuration */
		String integratedDatabase = root.getChild("integrated-other-database").getText().toUpperCase();
		Element eAuthUrl = root.getChild("auth-url");	
		room.setAuthUrl(eAuthUrl.getText());
		// The charset is tested by encoding a sample string; an unsupported name is logged,
		// printed unless in version mode 2, and stops the start with false before the room is
		// registered. A missing charset attribute is written as "UTF-8" while the room's charset
		// setter is not called.
		if (eAuthUrl.getAttribute("charset")!=null) {
			String charset = eAuthUrl.getAttribute("charset").getValue();
			try {
				URLEncoder.encode("test", charset);
			} catch (UnsupportedEncodingException e) {
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "error auth-url charset:" + charset, 
						2));
				if (ChatServer.getServerConfig().getLicense().getVersionMode() != 2) {
					System.out.println("error auth-url charset:" + charset);
				}
				return false;
			}
			room.setAuthUrlCharset(charset);
		} else {
			eAuthUrl.setAttribute("charset", "UTF-8");
			dirty = true;
		}
		
		// Maps the database name to a type: NONE 0, MYSQL 1, ORACLE 2, COMMON 3, URL 4, ODBC 5;
		// any other name leaves the type unset and the status true. Types 1, 2, 3 and 5 test their
		// connection; in version mode 2 an unavailable database stops this group with false, in
		// every other mode it ends the process with status 1.
		boolean databaseStatus = true; // check database connect status
		if (integratedDatabase.equals("NONE")) {
			room.setDatabaseType(0);
		} else if (integratedDatabase.equals("MYSQL")) {
			room.setDatabaseType(1);
			databaseStatus = room.databases.mysql.isAvailable();
		} else if (integratedDatabase.equals("ORACLE")) {
			room.setDatabaseType(2);
			databaseStatus = room.databases.oracle.isAvailable();
		} else if (integratedDatabase.equals("COMMON")) {
			room.setDatabaseType(3);
			databaseStatus = room.databases.common.isAvailable();
		} else if (integratedDatabase.equals("URL")) {
			room.setDatabaseType(4);
		} else if (integratedDatabase.equals("ODBC")) {
			room.setDatabaseType(5);
			databaseStatus = room.databases.odbc.isAvailable();
		}
		if (!databaseStatus) {
			if (ChatServer.getServerConfig().getLicense().getVersionMode() == 2) {
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "init group " + room.getName() + " failed , database configuration error", 
						2));
				return false;
			} else {
				System.exit(1);
			}
		}	
		
		/* setup Admins */
		Element eUsers = root.getChild("Users");
		// Each admin child needs name, passwd and md5 attributes; the name becomes both a reserved
		// name, stored as written, and an access rule whose md5 flag is "on" in any letter case.
		Element eAdmin = eUsers.getChild("admin");
		List userList = eAdmin.getChildren();
		for (int i = 0; i < userList.size(); i++) {
			Element user = (Element)userList.get(i);
			String userName = user.getAttribute("name").getValue();
			String passwd = user.getAttribute("passwd").getValue();
			boolean md5 = user.getAttribute("md5").getValue().equalsIgnoreCase("on");
			AccessRule ar = new AccessRule(userName, passwd, md5);
			room.addReservedName(userName);
			room.addAccessRule(ar);
		}
		
		Element eReserved = eUsers.getChild("ReservedUserName");
		userList = eReserved.getChildren();
		for (int i = 0; i < userList.size(); i++) {
			Element user = (Element)userList.get(i);
			// Reserved names are upper-cased before being added, unlike the admin names above.
			String userName = user.getText().toUpperCase();
			room.addReservedName(userName);
		}
		
		/* setup FilterWords */
		Element eFilter = root.getChild("FilterWords");	
		// The replace attribute is required and gives the filter's replacement text.
		room.setFilterReplacement(eFilter.getAttribute("replace").getValue());
		userList = eFilter.getChildren();
		for (int i = 0; i < userList.size(); i++) {
			Element eWord = (Element)userList.get(i);		
			String word = eWord.getText();
			// Empty words and words longer than 512 characters are dropped; a word of exactly 512
			// is kept.
			if (word.length() > 0 && word.length() <= 512) {
				room.addFilterWord(word);
			}
		}
		// Joins the kept words into one alternation group, each escaped by RegexEscaper: words w1,
		// w2 and w3 give "(w1|w2|w3)", and a single word w gives "(w)". The first two branches
		// both append without "|", so only words before the last get the separator. No pattern is
		// set when the list is empty.
		CopyOnWriteArrayList wordlist = room.getFilterWords();
		int size = wordlist.size();
		if (size > 0) {
			StringBuffer filter_words = new StringBuffer();
			filter_words.append("(");
			for (int i = 0; i < size; i++) {
				String w = (String)wordlist.get(i);
				w = RegexEscaper.escape(w);
				if (size == 1) {
					filter_words.append(w);
				} else if (i == size - 1) {
					filter_words.append(w);
				} else {
					filter_words.append(w);
					filter_words.append("|");
				}
			}
			filter_words.append(")");
			room.setFilterPattern(filter_words);
		}
				
		Element eModules = root.getChild("Modules");
		// The moderated-chat, change-nick and invisible-admin elements and their enable attributes
		// are required; the license checks further down may still turn these flags off.
		boolean moderatedChat = eModules.getChild("moderated-chat").getAttribute("enable").getValue().toUpperCase().equals("ON");
		boolean canChangeNick = eModules.getChild("change-nick").getAttribute("enable").getValue().toUpperCase().equals("ON");
		boolean adminInvisible = eModules.getChild("invisible-admin").getAttribute("enable").getValue().toUpperCase().equals("ON");
		boolean encryptMessage = false;
		// Missing encrypt-message and event-chat elements are added as "Off" and their flags stay
		// false.
		if (eModules.getChild("encrypt-message")==null) {
			Element e = new Element("encrypt-message");
			e.setAttribute("enable", "Off");
			eModules.addContent(e);
			dirty = true;
		} else {
			encryptMessage = eModules.getChild("encrypt-message").getAttribute("enable").getValue().toUpperCase().equals("ON");
		}
		boolean eventChat = false;
		if (eModules.getChild("event-chat")==null) {
			Element e = new Element("event-chat");
			e.setAttribute("enable", "Off");
			eModules.addContent(e);
			dirty = true;
		} else {
			eventChat = eModules.getChild("event-chat").getAttribute("enable").getValue().toUpperCase().equals("ON");
		}
		
		/* setup audio-video */
		int count_audio_video = 0;
		boolean video_option = false;		
		String targetURI = "";
		boolean audio = false;
		boolean video = false;
		boolean needRequest = false;
		boolean adminNeedRequest = false;
		boolean canShutOffAdmin = true;
		boolean moderatorNeedRequest = false;
		boolean canShutOffModerator = true;
		boolean allowStartStream = false;
		int maxWindow = 0;
		String activeRooms = null;
		Element eAudioVideo = null;
		// A legacy flashcom-audio-video element is renamed in place to audio-video, and dirty is
		// set so the new name is saved.
		if (eModules.getChild("flashcom-audio-video")!=null) {
			eAudioVideo = eModules.getChild("flashcom-audio-video");
			eAudioVideo.setName("audio-video");
			dirty = true;
		} else {
			eAudioVideo = eModules.getChild("audio-video");
		}
		if(eAudioVideo != null) {
			// Missing audio or video attributes are written as "Off"; a legacy enable attribute is
			// dropped without setting dirty, so it leaves the file only when another change saves
			// the document.
			if(eAudioVideo.getAttribute("audio") != null)
				audio = eAudioVideo.getAttribute("audio").getValue().equalsIgnoreCase("on") == true;
			else {
				eAudioVideo.setAttribute("audio", "Off");
				dirty = true;
			}
			if(eAudioVideo.getAttribute("video") != null)
				video = eAudioVideo.getAttribute("video").getValue().equalsIgnoreCase("on") == true;
			else {
				eAudioVideo.setAttribute("video", "Off");
				dirty = true;
			}
			if(eAudioVideo.getAttribute("enable") != null)
				eAudioVideo.removeAttribute("enable");
			// Audio-video is on when audio or video is on, and forced off with a warning when the
			// license lacks the module; the room setters below run only when it stays on.
			video_option = audio || video;
			if (!room.getServerConfig().getLicense().hasAudioVideo() 
					&& video_option) {
				video_option = false;
				System.out.println("Warning: You don't have the flashcom-audio-video module license to set flashcom-audio-video to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the flashcom-audio-video module license, can' set flashcom-audio-video to \"on\"", 0));
			}
			if (video_option) {
				room.setAudioVideoEnabled(video_option);
				// A targetURI attribute here is moved out: its value stays in targetURI for the
				// flash-media-server element created further down, and the attribute is removed.
				if (eAudioVideo.getAttribute("targetURI")!=null) {
					targetURI = eAudioVideo.getAttribute("targetURI").getValue();
					eAudioVideo.removeAttribute("targetURI");
					dirty = true;
				}
				room.setAudioEnabled(audio);										
				room.setVideoEnabled(video);
				if (eAudioVideo.getAttribute("needRequest")!=null) {
					needRequest = eAudioVideo.getAttribute("needRequest").getValue().equalsIgnoreCase("on");
				} else {
					eAudioVideo.setAttribute("needRequest", "Off");
					dirty = true;
				}
				room.setNeedRequest(needRequest);
				if (eAudioVideo.getAttribute("adminNeedRequest")!=null) {
					adminNeedRequest = eAudioVideo.getAttribute("adminNeedRequest").getValue().equalsIgnoreCase("on");
				} else {
					eAudioVideo.setAttribute("adminNeedRequest", "Off");
					dirty = true;
				}
				room.setAdminNeedRequest(adminNeedRequest);
				if (eAudioVideo.getAttribute("canShutOffAdmin")!=null) {
					canShutOffAdmin = eAudioVideo.getAttribute("canShutOffAdmin").getValue().equalsIgnoreCase("on");
				} else {
					eAudioVideo.setAttribute("canShutOffAdmin", "On");
					dirty = true;
				}
				room.setCanShutOffAdmin(canShutOffAdmin);
				if (eAudioVideo.getAttribute("moderatorNeedRequest")!=null) {
					moderatorNeedRequest = eAudioVideo.getAttribute("moderatorNeedRequest").getValue().equalsIgnoreCase("on");
				} else {
					eAudioVideo.setAttribute("moderatorNeedRequest", "Off");
					dirty = true;
				}
				room.setModeratorNeedRequest(moderatorNeedRequest);
				if (eAudioVideo.getAttribute("canShutOffModerator")!=null) {
					canShutOffModerator = eAudioVideo.getAttribute("canShutOffModerator").getValue().equalsIgnoreCase("on");
				} else {
					eAudioVideo.setAttribute("canShutOffModerator", "On");
					dirty = true;
				}
				room.setCanShutOffModerator(canShutOffModerator);								
				// With maxWindow present, allowGuest is required and activeRooms is read, trimmed
				// and removed; blank or missing means "*", and " Lobby,Music " becomes
				// "Lobby,Music". A specific list increments count_audio_video, which makes the
				// room restriction near the end run on this start. Without maxWindow, the defaults
				// 5 and "On" are written and the window, rooms and guest setters are skipped.
				if (eAudioVideo.getAttribute("maxWindow")!=null) {
					maxWindow = Integer.parseInt(eAudioVideo.getAttribute("maxWindow").getValue());
					allowStartStream = eAudioVideo.getAttribute("allowGuest").getValue().equalsIgnoreCase("on");
					room.setMaxVideoWindow(maxWindow);
					if (eAudioVideo.getAttribute("activeRooms")!=null) {
						activeRooms = eAudioVideo.getAttribute("activeRooms").getValue().trim();
						eAudioVideo.removeAttribute("activeRooms");
						if (activeRooms.length()==0) {
							activeRooms = "*";
						}
						if (!activeRooms.equals("*")) {
							count_audio_video++;
						}
						dirty = true;
					} else {
						activeRooms = "*";
					}
					room.setAudioVideoRooms(activeRooms);
					room.setAudioVideoAllowGuest(allowStartStream);
				} else {
					eAudioVideo.setAttribute("maxWindow", "5");										
					eAudioVideo.setAttribute("allowGuest", "On");
					dirty = true;
				}
			}
		} else {
			// A group without any audio-video element gets one with every attribute at its default
			// and stays without audio-video.
			eAudioVideo = new Element("audio-video");
			eAudioVideo.setAttribute("audio", "Off");
			eAudioVideo.setAttribute("video", "Off");
			eAudioVideo.setAttribute("needRequest", "Off");
			eAudioVideo.setAttribute("adminNeedRequest", "Off");
			eAudioVideo.setAttribute("canShutOffAdmin", "On");
			eAudioVideo.setAttribute("moderatorNeedRequest", "Off");
			eAudioVideo.setAttribute("canShutOffModerator", "On");
			eAudioVideo.setAttribute("maxWindow", "5");										
			eAudioVideo.setAttribute("allowGuest", "On");
			eModules.addContent(eAudioVideo);
			dirty = true;
		}
		
		/* setup image transfer */
		boolean enableLobby = false;
		boolean enablePrivate = false;
		String uploadURL = "";
		String downloadURL = "";
		// Image transfer defaults: an upload limit equal to ChatServer.maxUploadSize, 200 by 200
		// images, guests allowed and no auto loading; these reach the room whenever the module is
		// off.
		int maxUPLoadSize = ChatServer.maxUploadSize;
		int imageHeight = 200;
		int imageWidth = 200;
		boolean lobby_allowGuest = true;
		boolean auto_load_image = false;
		if (eModules.getChild("image-transfer")!=null) {
			// enableLobby and enablePrivate are required; both are forced off with a warning when
			// the license lacks the module.
			enableLobby = eModules.getChild("image-transfer").getAttribute("enableLobby").getValue().equalsIgnoreCase("ON");
			enablePrivate = eModules.getChild("image-transfer").getAttribute("enablePrivate").getValue().equalsIgnoreCase("ON");		
			if (!room.getServerConfig().getLicense().hasImageTransfer()
					&& (enableLobby || enablePrivate)) {
				enableLobby = false;
				enablePrivate = false;
				System.out.println("Warning: You don't have the image-transfer module license to set image-transfer to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the image-transfer module license, can' set image-transfer to \"on\"", 0));
			}
			if (enableLobby || enablePrivate) {
				// The URL, size and image attributes are read only when at least one side stays
				// on.
				uploadURL=eModules.getChild("image-transfer").getAttribute("uploadURL").getValue();
				downloadURL=eModules.getChild("image-transfer").getAttribute("downloadURL").getValue();
				maxUPLoadSize=Integer.parseInt(eModules.getChild("image-transfer").getAttribute("maxUPLoadSize").getValue());
				int siteLimition = ChatServer.maxUploadSize;
				// The upload size is capped at the server limit: with a limit of 1000 a configured
				// 5000 becomes 1000, while 500 is kept.
				if (maxUPLoadSize > siteLimition) {
					maxUPLoadSize = siteLimition;
				}
				imageHeight=Integer.parseInt(eModules.getChild("image-transfer").getAttribute("imageHeight").getValue());
				imageWidth=Integer.parseInt(eModules.getChild("image-transfer").getAttribute("imageWidth").getValue());
				lobby_allowGuest = eModules.getChild("image-transfer").getAttribute("allowGuest").getValue().equalsIgnoreCase("On");
				auto_load_image = eModules.getChild("image-transfer").getAttribute("autoLoadImage").getValue().equalsIgnoreCase("On");
			}
		} else {
			// A missing image-transfer element is written out with the same defaults used above.
			Element eImageTransfer = new Element("image-transfer");
			eImageTransfer.setAttribute("enableLobby", "Off");
			eImageTransfer.setAttribute("enablePrivate", "Off");
			eImageTransfer.setAttribute("uploadURL", uploadURL);
			eImageTransfer.setAttribute("downloadURL", downloadURL);
			eImageTransfer.setAttribute("maxUPLoadSize", maxUPLoadSize + "");										
			eImageTransfer.setAttribute("imageHeight", 200 + "");										
			eImageTransfer.setAttribute("imageWidth", 200 + "");		
			eImageTransfer.setAttribute("allowGuest", "On");
			eImageTransfer.setAttribute("autoLoadImage", "Off");
			eModules.addContent(eImageTransfer);
			dirty = true;
		}
		room.setLobbyImageTransfer(enableLobby); // image-transfer
		room.setPrivateImageTransfer(enablePrivate); // image-transfer
		room.setImageUploadUrl(uploadURL);
		room.setImageDownloadUrl(downloadURL);
		room.setMaxImageUploadSize(maxUPLoadSize);
		room.setImageHeight(imageHeight);
		room.setImageWidth(imageWidth);
		room.setImageAllowGuest(lobby_allowGuest);
		room.setAutoLoadImage(auto_load_image);
		
		/* setup whiteboard module */
		boolean whiteboard_option = false;	 
		// Whiteboard defaults: the two permission strings shown and a 510 by 400 board; they are
		// used when the module is off or its element is missing.
		String userDrawPermission = "00000";
		String userModifyPermission = "00000";	 
		int WBWidth = 510;
		int WBHeight = 400;
		if(eModules.getChild("white-board") != null) {
			Element eWhiteboard = eModules.getChild("white-board");			
			// A legacy targetURI attribute on white-board is dropped and the change is saved.
			if (eWhiteboard.getAttribute("targetURI")!=null) {
				eWhiteboard.removeAttribute("targetURI");
				dirty = true;
			}	
			whiteboard_option = eWhiteboard.getAttribute("enable").getValue().equalsIgnoreCase("ON");	
			if (!room.getServerConfig().getLicense().hasWhiteBoard()
					&& whiteboard_option) {
				whiteboard_option = false;
				System.out.println("Warning: You don't have the white-board module license to set white-board to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the white-board module license, can' set white-board to \"on\"", 0));
			}
			// Permissions and size are read only when the module is on and licensed.
			if (whiteboard_option) {							
				userDrawPermission = eWhiteboard.getAttribute("userDrawPermission").getValue();
				userModifyPermission = eWhiteboard.getAttribute("userModifyPermission").getValue();
				WBWidth=Integer.parseInt(eWhiteboard.getAttribute("width").getValue());
				WBHeight=Integer.parseInt(eWhiteboard.getAttribute("height").getValue());				
			}					
		} else {
			Element eWhiteboard = new Element("white-board");
			eWhiteboard.setAttribute("enable", "Off");
			eWhiteboard.setAttribute("userDrawPermission", userDrawPermission);
			eWhiteboard.setAttribute("userModifyPermission", userModifyPermission);
			eWhiteboard.setAttribute("width", WBWidth + "");
			eWhiteboard.setAttribute("height", WBHeight + "");
			eModules.addContent(eWhiteboard);
			dirty = true;
		}
		room.setWhiteboardEnabled(whiteboard_option);
		room.setUserDrawPermission(userDrawPermission);
		room.setUserModifyPermission(userModifyPermission);
		room.setWhiteboardWidth(WBWidth);
		room.setWhiteboardHeight(WBHeight);		

		/* setup flash media server */
		if(eModules.getChild("flash-media-server") != null) {
			// An existing flash-media-server element decides the media URI, replacing any
			// targetURI taken from audio-video. When it is missing it is created from that moved
			// targetURI, or from the built-in rtmp address if none was moved, so the legacy
			// attribute's value carries over.
			Element eFlashMediaServer = eModules.getChild("flash-media-server");
			targetURI=eFlashMediaServer.getAttribute("targetURI").getValue();				
		} else {
			Element eFlashMediaServer = new Element("flash-media-server");
			if (targetURI.length()==0) {
				targetURI = "rtmp:/123flashchat";
			}
			eFlashMediaServer.setAttribute("targetURI", targetURI);
			eModules.addContent(eFlashMediaServer);
			dirty = true;
		}
		
		/* setup buddylist module */
		boolean buddylist_option = false;
		if(eModules.getChild("buddy-list") != null) {
			Element eBuddyList = eModules.getChild("buddy-list");			
			// The buddy list is on only for "ON" in any letter case and with the license; a
			// missing element is added as "Off".
			buddylist_option = eBuddyList.getAttribute("enable").getValue().equalsIgnoreCase("ON");
			if (!room.getServerConfig().getLicense().hasBuddyList()
					&& buddylist_option) {
				buddylist_option = false;
				System.out.println("Warning: You don't have the buddy-list module license to set buddy-list to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the buddy-list module license, can' set buddy-list to \"on\"", 0));
			}
		} else {
			Element e = new Element("buddy-list");
			e.setAttribute("enable", "Off");
			eModules.addContent(e);
			dirty = true;
		}
		room.setBuddyListEnabled(buddylist_option);

		// The media server URI is set only when audio-video or the whiteboard ended up enabled;
		// the non-short-circuit | gives the same result as || here.
		if (video_option | whiteboard_option) {
			room.setMediaServerUri(targetURI);
		}
		
		/* setup avatar chat module */
		AvatarChatConfig avatarChatConfig = new AvatarChatConfig(room);
		Element eAvatarChat = eModules.getChild("visual-avatar-chat");
		if (eAvatarChat == null) {
			// A missing visual-avatar-chat element is generated from an avatar config holding five
			// default rooms and marked disabled; this addition does not set dirty, so it reaches
			// the file only when another change saves the document.
			avatarChatConfig.setEnabled(false); // if not define visual-avatar-chat in server.xml, will init it to "Off"
			KeyValueHolder kvh00 = new KeyValueHolder();
			kvh00.setKey("Cafe");
			kvh00.setValue("avatarchat/room/cafe.swf");
			KeyValueHolder kvh11 = new KeyValueHolder();
			kvh11.setKey("Gameroom");
			kvh11.setValue("avatarchat/room/gameroom.swf");
			KeyValueHolder kvh22 = new KeyValueHolder();
			kvh22.setKey("Hotel");
			kvh22.setValue("avatarchat/room/hotel.swf");
			KeyValueHolder kvh33 = new KeyValueHolder();
			kvh33.setKey("Park");
			kvh33.setValue("avatarchat/room/park.swf");
			KeyValueHolder kvh44 = new KeyValueHolder();
			kvh44.setKey("Restaurant");
			kvh44.setValue("avatarchat/room/restaurant.swf");
			avatarChatConfig.addRoom(kvh00);
			avatarChatConfig.addRoom(kvh11);
			avatarChatConfig.addRoom(kvh22);
			avatarChatConfig.addRoom(kvh33);
			avatarChatConfig.addRoom(kvh44);
			eModules.addContent(avatarChatConfig.toElement());
		} else {
			avatarChatConfig.clearRooms();
			// An existing element replaces the config's rooms with its children via loadRooms, and
			// its enable attribute is required.
			avatarChatConfig.setEnabled(eAvatarChat.getAttribute("enable").getValue().equalsIgnoreCase("On"));
			if (eAvatarChat.getAttribute("skin")!=null) {
				eAvatarChat.getAttribute("skin").getValue();
			}
			avatarChatConfig.loadRooms(eAvatarChat.getChildren());
		}
		
		// Without the license the config is not attached to the room, and a warning appears only
		// if the file enables it; with the license it is attached whether enabled or not.
		if (!room.getServerConfig().getLicense().hasAvatarChat()) {
			if (avatarChatConfig.isEnabled()) {
				System.out.println("Warning: You don't have the visual-avatar-chat module license to set visual-avatar-chat to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the visual-avatar-chat module license, can' set visual-avatar-chat to \"on\"", 0));
			}
		} else {
			room.setAvatarChatConfig(avatarChatConfig);
		}
		
		/* setup chat room remote controller msn edition module */
		boolean chat_room_remote_controller_option = false;
		Element eRemoteController = eModules.getChild("chat-room-remote-controller-msn-edition");
		// The remote controller element is added as "Off" when missing, again without setting
		// dirty. Without the license an enabled setting only warns and the room setter is skipped;
		// otherwise the room gets the file's flag.
		if (eRemoteController!=null) {
			chat_room_remote_controller_option = eRemoteController.getAttribute("enable").getValue().equalsIgnoreCase("on");
		} else {
			Element e = new Element("chat-room-remote-controller-msn-edition");
			e.setAttribute("enable", "Off");
			eModules.addContent(e);
		}
		if (!room.getServerConfig().getLicense().hasRemoteController()
				&& chat_room_remote_controller_option) {
			System.out.println("Warning: You don't have the chat-room-remote-controller-msn-edition module license to set chat-room-remote-controller-msn-edition to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the chat-room-remote-controller-msn-edition module license, can' set chat-room-remote-controller-msn-edition to \"on\"", 0));
		} else {
			room.setRemoteControllerEnabled(chat_room_remote_controller_option);
		}
		
		/* setup file transfer module */
		Element eFileTransfer = eModules.getChild("file-transfer");
		if (eFileTransfer!=null) {
			// With the license, or with the module off, all listed attributes are required and the
			// size is capped at ChatServer.maxUploadSize like image uploads. An enabled module
			// without the license only warns and sets no FileTransferInfo.
			boolean file_transfer_option = eFileTransfer.getAttribute("enable").getValue().equalsIgnoreCase("on");
			if (!room.getServerConfig().getLicense().hasFileTransfer()
					&& file_transfer_option) {
				System.out.println("Warning: You don't have the file-transfer module license to set file-transfer to \"On\" -- " + " " + groupName + "/server.xml");
				LogHub.getInstance().log(new LogEvent(
						new LogSource(log), "You don't have the file-transfer module license, can' set file-transfer to \"on\"", 0));
			} else {
				String ft_uploadURL = eFileTransfer.getAttribute("uploadURL").getValue();
				String ft_downloadURL = eFileTransfer.getAttribute("downloadURL").getValue();
				int ft_maxUPLoadSize = Integer.parseInt(eFileTransfer.getAttribute("maxFileSize").getValue());
				
				int siteLimition = ChatServer.maxUploadSize;
				if (ft_maxUPLoadSize > siteLimition) {
					ft_maxUPLoadSize = siteLimition;
				}
				String ft_permission = eFileTransfer.getAttribute("permission").getValue();
				String ft_accept_extensions = eFileTransfer.getAttribute("acceptedExtensions").getValue();
				FileTransferInfo fti = new FileTransferInfo(file_transfer_option, ft_uploadURL, ft_downloadURL,
					ft_maxUPLoadSize, ft_permission, ft_accept_extensions);
				room.setFileTransferInfo(fti);
			}
		} else {
			// A missing element gives a disabled FileTransferInfo with the server's upload limit,
			// the shown permission string and "*" for extensions, and its XML form, made by the
			// application's XmlConverter, is appended to Modules.
			FileTransferInfo fti = new FileTransferInfo(false, "", "",
					ChatServer.maxUploadSize,
					"11111", "*");
			room.setFileTransferInfo(fti);
			eModules.addContent(AppContext.getInstance().getXmlConverter().toElement(room.getFileTransferInfo().getXmlData()));
			dirty = true;
		}
		
		/* setup hand writing module */
		Element eHandWriting = eModules.getChild("hand-writing");
		// Hand writing follows the remote controller pattern: a missing element is added as "Off",
		// here with dirty set, and an unlicensed "on" only warns without calling the setter.
		boolean handwriting = false;
		if (eHandWriting!=null) {
			handwriting = eHandWriting.getAttribute("enable").getValue().equalsIgnoreCase("on");
		} else {
			Element e = new Element("hand-writing");
			e.setAttribute("enable", "Off");
			eModules.addContent(e);
			dirty = true;
		}
		if (!room.getServerConfig().getLicense().hasHandWriting()
				&& handwriting) {
			System.out.println("Warning: You don't have the hand-writing module license to set hand-writing to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the hand-writing module license, can' set hand-writing to \"on\"", 0));
		} else {
			room.setHandWritingEnabled(handwriting);
		}
			
		/* get user createroom settings */
		boolean user_createroom = false;
		// user-createroom is optional; when missing the flag is false and nothing is written.
		if (eModules.getChild("user-createroom") != null) {
			user_createroom = eModules.getChild("user-createroom").getAttribute("enable").getValue().toUpperCase().equals("ON");
		}			
		// moderatedChat
		if (!room.getServerConfig().getLicense().hasModeratedChat()
				&& moderatedChat) {
			moderatedChat = false;
			System.out.println("Warning: You don't have the moderated-chat module license to set moderated-chat to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the moderated-chat module license, can' set moderated-chat to \"on\"", 0));
		}
		// canChangeNick
		if (!room.getServerConfig().getLicense().hasChangeNick()
				&& canChangeNick) {
			canChangeNick = false;
			System.out.println("Warning: You don't have the change-nickname module license to set change-nick to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the change-nickname module license, can' set change-nickname to \"on\"", 0));
		}
		// adminInvisible
		if (!room.getServerConfig().getLicense().hasInvisibleAdmin()
				&& adminInvisible) {
			adminInvisible = false;
			System.out.println("Warning: You don't have the invisible-admin module license to set invisible-admin to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the invisible-admin module license, can' set invisible-admin to \"on\"", 0));
		}
		// encryptMessage
		if (!room.getServerConfig().getLicense().hasEncryptMessage()
				&& encryptMessage) {
			encryptMessage = false;
			System.out.println("Warning: You don't have the encrypt-message module license to set encrypt-message to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the encrypt-message module license, can' set encrypt-message to \"on\"", 0));
		}
		// eventChat
		if (!room.getServerConfig().getLicense().hasEventChat()
				&& eventChat) {
			eventChat = false;
			System.out.println("Warning: You don't have the event-chat module license to set event-chat to \"On\" -- " + " " + groupName + "/server.xml");
			LogHub.getInstance().log(new LogEvent(
					new LogSource(log), "You don't have the event-chat module license, can' set event-chat to \"on\"", 0));
		}
		room.setModeratedChat(moderatedChat);
		room.setChangeNickEnabled(canChangeNick);
		room.setInvisibleAdmin(adminInvisible);
		room.setEncryptMessage(encryptMessage);
		room.setEventChat(eventChat);
		// get change nick settings
		if (canChangeNick) {
			// The custom profile flag is read only when nick changes stay enabled; a missing
			// enableCustomProfile attribute means on and is added without setting dirty.
			boolean changeNickProfile = true;
			if (eModules.getChild("change-nick").getAttribute("enableCustomProfile")!=null) {
				changeNickProfile =  eModules.getChild("change-nick").getAttribute("enableCustomProfile").getValue().equalsIgnoreCase("on");
			} else {
				eModules.getChild("change-nick").setAttribute("enableCustomProfile", "On");
			}
			room.setCustomProfileEnabled(changeNickProfile);
		}
		room.setUserCreateRoom(user_createroom);
		
		// get server-api status and auth-password
		boolean server_api_enable = false;
		String server_api_auth_password = null;
		// The server-api section controls what startGroup accepts. A missing enable attribute is
		// added as "On". When enabled, auth-password is required and each allow-access-from entry
		// other than "*" must resolve, because an UnknownHostException here ends configureGroup
		// and the group does not start.
		Element eServerApi = root.getChild("server-api");
		if (eServerApi!=null) {
			if (eServerApi.getAttribute("enable")==null) {
				eServerApi.setAttribute("enable", "On");
				dirty = true;
			}
			server_api_enable = eServerApi.getAttribute("enable").getValue().toUpperCase().equals("ON");
			if (server_api_enable) {
				server_api_auth_password = eServerApi.getChild("auth-password").getText();
				Element eIPList = eServerApi.getChild("allow-access-from");
				if (eIPList!=null) {
					List list = eIPList.getChildren();
					for (Iterator it = list.iterator(); it.hasNext();) {
						Element eIP = (Element)it.next();
						String ip = eIP.getText();
						if (!ip.equals("*")) {
							InetAddress.getByName(ip);
						}
						room.addServerApiHost(ip);
					}
				} else {
					// replace old allow-access-from-ip with a default allow-access-from
					Element eAllowFrom = new Element("allow-access-from");
					Element eIP = new Element("ip");
					eIP.setText("127.0.0.1");
					eAllowFrom.addContent(eIP);
					eServerApi.addContent(eAllowFrom);
					room.addServerApiHost("127.0.0.1");
					Element eIPOld = eServerApi.getChild("allow-access-from-ip");
					if (eIPOld!=null) {
						eServerApi.removeContent(eIPOld);
					}
					dirty = true;
				}
				room.setServerApiPassword(server_api_auth_password);
			}
		} else {
			room.addServerApiHost("127.0.0.1");
			room.setServerApiPassword("AUTH-PASSWORD-PLACEHOLDER");
			server_api_enable = true;
			eServerApi = new Element("server-api");
			eServerApi.setAttribute("enable", "On");
			Element eAuthPassword = new Element("auth-password");
			eAuthPassword.setText("AUTH-PASSWORD-PLACEHOLDER");
			Element eAllowFrom = new Element("allow-access-from");
			Element eAllowIP = new Element("ip");
			eAllowIP.setText("127.0.0.1");
			eAllowFrom.addContent(eAllowIP);
			eServerApi.addContent(eAuthPassword);
			eServerApi.addContent(eAllowFrom);
			root.addContent(eServerApi);
			dirty = true;
		}
		room.setServerApiEnabled(server_api_enable);
		
		boolean moderatorIP = false;
		// Moderators see IPs only for "on"; a missing element is added as "Off".
		if (root.getChild("moderatorSeeIP")!=null) {
			moderatorIP = root.getChild("moderatorSeeIP").getAttribute("enable").getValue().equalsIgnoreCase("on");
		} else {
			Element eModeratorSeeIP = new Element("moderatorSeeIP");
			eModeratorSeeIP.setAttribute("enable", "Off");
			root.addContent(eModeratorSeeIP);
			dirty = true;
		}
		room.setModeratorSeeIp(moderatorIP);
		
		// check and update logo settings
		Element eLogo = root.getChild("logo");
		// A missing logo element is created with the default href and an empty src; an existing
		// one needs both attributes.
		String logoHref = "http://www.chatvendor.example";
		String logoSrc = "";
		if(eLogo != null)
		{
			// update logo information 
			logoHref = eLogo.getAttribute("href").getValue();
			logoSrc = eLogo.getAttribute("src").getValue();
		}		
		else // update a new logo element
		{
			eLogo = new Element("logo");
			eLogo.setAttribute("href", logoHref);
			eLogo.setAttribute("src", logoSrc);
			root.addContent(eLogo);			
			dirty = true;
		}		
		room.setLogoHref(logoHref);
		room.setLogoSrc(logoSrc);
		
		// check and update downward compatibility settings
		boolean downward_compatible = true;
		// Downward compatibility defaults to on, both in the room and in a newly written element.
		Element eDownward = root.getChild("downward-compatibility");
		if(eDownward != null)
		{
			downward_compatible =  eDownward.getAttribute("enable").getValue().equalsIgnoreCase("on");			
		}
		else
		{
			Element ec = new Element("downward-compatibility");
			ec.setAttribute("enable", "On");
			root.addContent(ec);			
			dirty = true;
		}
		room.setDownwardCompatible(downward_compatible);
		
		/* get data api settings */
		boolean data_api_enable = false;
		Element eDataApi = root.getChild("data-api");
		if (eDataApi!=null) {
			data_api_enable = eDataApi.getAttribute("enable").getValue().equalsIgnoreCase("on");
			if (data_api_enable) {
				Element eQueryList = eDataApi.getChild("query-allow-access-from");
				if (eQueryList==null) {
					eQueryList = eDataApi.getChild("allow-access-from");
					eQueryList.setName("query-allow-access-from");
					dirty = true;
				}
				List list = eQueryList.getChildren();
				for (Iterator it = list.iterator(); it.hasNext();) {
					Element eIP = (Element)it.next();
					String ip = eIP.getText();
					if (!ip.equals("*")) {
						InetAddress.getByName(ip);
					}
					room.addDataQueryHost(ip);
				}
				Element ePushList = eDataApi.getChild("push-allow-access-from");
				if (ePushList!=null) {
					list = ePushList.getChildren();
					for (Iterator it = list.iterator(); it.hasNext();) {
						Element eIP = (Element)it.next();
						String ip = eIP.getText();
						if (!ip.equals("*")) {
							InetAddress.getByName(ip);
						}
						room.addDataPushHost(ip);
					}
				} else {
					Element eAllowFrom = new Element("push-allow-access-from");
					Element eIP = new Element("ip");
					eIP.setText("127.0.0.1");
					eAllowFrom.addContent(eIP);
					eDataApi.addContent(eAllowFrom);
					room.addDataPushHost("127.0.0.1");
					dirty = true;
				}
			}
		} else {
			// A group without data-api allows queries from any host and no push hosts, and gets an
			// enabled data-api element with a "*" query entry.
			room.addDataQueryHost("*");
			eDataApi = new Element("data-api");
			eDataApi.setAttribute("enable", "On");
			Element eAllowFrom = new Element("query-allow-access-from");
			Element eIP = new Element("ip");
			eIP.setText("*");
			eAllowFrom.addContent(eIP);
			eDataApi.addContent(eAllowFrom);
			root.addContent(eDataApi);
			dirty = true;			
		}
		
		MuteConfig mti = new MuteConfig();
		// The mute element needs enable, autoMute and timeout, with timeout parsed as a long; a
		// missing element is written from a default MuteConfig through the XmlConverter.
		Element eMessageTrack = root.getChild("mute");
		if (eMessageTrack!=null) {
			mti.setEnabled(eMessageTrack.getAttribute("enable").getValue().equalsIgnoreCase("on"));
			mti.setAutoMute(eMessageTrack.getAttribute("autoMute").getValue().equalsIgnoreCase("on"));
			mti.setTimeout(Long.parseLong(eMessageTrack.getAttribute("timeout").getValue()));
		} else {
			root.addContent(AppContext.getInstance().getXmlConverter().toElement(mti.toConfigItem()));
			dirty = true;
		}
		room.setMessageTrackInfo(mti);
		
		/* get affiliate tag */
		AdFlashInfo afi = null;
		Element eAffiliate = root.getChild("affiliate");
		if (eAffiliate!=null) {
			boolean enable = eAffiliate.getAttribute("enable").getValue().equalsIgnoreCase("on");
			String id = eAffiliate.getAttribute("id").getValue();
			String adwords = eAffiliate.getAttribute("adwords").getValue();
			afi = new AdFlashInfo();
			afi.setEnabled(enable);
			afi.setId(id);
			afi.setAdwords(adwords);
		}
		// A missing affiliate element gets id "1" and the default ad text, is enabled only in
		// version mode 5, and is written through AffiliateXmlWriter.
		if (afi == null) {
			int mode = room.getServerConfig().getLicense().getVersionMode();
			afi = new AdFlashInfo();
			afi.setId("1");
			afi.setAdwords("Add a chat room to your website like this!");
			if (mode == 5) {
				afi.setEnabled(true);
			} else {
				afi.setEnabled(false);
			}
			root.addContent(AffiliateXmlWriter.toAffiliateElement(afi));
			dirty = true;
		}
		room.setAdFlashInfo(afi);
		
		room.initAffiliates();
		
		// The rooms are loaded before the robot message and audio-video steps below, which both
		// walk room.getRooms().
		room.loadRooms();
		
		room.initGuestIds();
		
		int interval = 0;
		CopyOnWriteArrayList list = new CopyOnWriteArrayList();
		String activeRoomNames = "";
		boolean enableRobotMessage = false;
		
		// Robot messages are moved from server.xml into the room files. When the element has
		// children, interval (at least 1, so 0 becomes 1) and activerooms are required; each
		// child's text becomes an item, and every target room gets its own RobotMessageConfig over
		// the same shared list and is saved. The element is then replaced by a bare one keeping
		// only enable, so later starts read just that flag.
		Element eRobotMessage = root.getChild("robot-message");
		if(eRobotMessage != null)
		{
			enableRobotMessage = eRobotMessage.getAttribute("enable").getValue().toUpperCase().equals("ON");
			if(eRobotMessage.getChildren().size() > 0)
			{
				interval = Integer.parseInt(eRobotMessage.getAttribute("interval").getValue());
				if(interval < 1)
					interval = 1;
				activeRoomNames = eRobotMessage.getAttribute("activerooms").getValue();
				for(Iterator it = eRobotMessage.getChildren().iterator(); it.hasNext();) {
					Element ne = (Element)it.next();
					String text = ne.getText();
					list.add(new RobotMessageItem(text));
				}
				if(!list.isEmpty())
				{
					// "*" targets every room; otherwise names are split on commas without trimming
					// and unknown names are skipped, so "Lobby,Music" targets those two rooms if
					// they exist.
					if(activeRoomNames.equals("*"))
					{
						ChatRoom[] ar = room.getRooms();
						for(int i = 0; i < ar.length; i++)
						{
							ChatRoom r = ar[i];
							if(r != null)
							{
								r.setQueue(new RobotMessageConfig(interval, list, enableRobotMessage));
								room.getLogManager().saveRoomFile(r);
							}
						}
					} else
					{
						String roomnames[] = activeRoomNames.split(",");
						for(int i = 0; i < roomnames.length; i++)
						{
							ChatRoom r = room.getRoom(roomnames[i]);
							if(r != null)
							{
								r.setQueue(new RobotMessageConfig(interval, list, enableRobotMessage));
								room.getLogManager().saveRoomFile(r);
							}
						}
					}
				}
				dirty = true;
				root.removeChild("robot-message");
				eRobotMessage = new Element("robot-message");
				eRobotMessage.setAttribute("enable", enableRobotMessage ? "On" : "Off");
				root.addContent(eRobotMessage);
			}
		} else
		{
			eRobotMessage = new Element("robot-message");
			eRobotMessage.setAttribute("enable", "Off");
			root.addContent(eRobotMessage);
			dirty = true;
		}
		room.setRobotMessageEnabled(enableRobotMessage);
		// restrict audio/video rooms
		if(count_audio_video != 0)
		{
			String av_roomnames[] = room.getAudioVideoRooms().split(",");
			ArrayList arraylist = new ArrayList();
			for(int i = 0; i < av_roomnames.length; i++) {
				arraylist.add(av_roomnames[i]);			
			}
			ChatRoom rooms[] = room.getRooms();
			for(int i = 0; i < rooms.length; i++)
			{
				ChatRoom r = rooms[i];
				if(!arraylist.contains(r.getRoomName()))
				{
					r.setAudioEnabled(false);
					r.setVideoEnabled(false);
					room.getLogManager().saveRoomFile(r);
				}
			}
		}
		
		// The group becomes visible to isStarted only here, after every step above succeeded, so
		// any earlier false or exception leaves it unregistered.
		ChatGroup.register(groupName, room);
		
		LogHub.getInstance().log(new LogEvent(
				new LogSource(log), "Start chat group: " + groupName, 
				1));
		
		// The document is saved only when some step set dirty; then the message context gains
		// maxMessageLength and maxPostRow entries from the current message config if it lacks
		// them, and the message config is reloaded only when an entry was added.
		if (dirty) {
			XmlFile.write(doc, room.getConfigFilePath());
			boolean needReload = false;
			Message messageContext = room.getMessageConfig().getMessageContext();
			// update maxMessageLength
			if (messageContext.getChild("maxMessageLength") == null) {
				Message maxMessageLength = new Message("maxMessageLength");
				maxMessageLength.setAttribute("value", room.getMessageConfig().getMaxMessageLength() + "");
				messageContext.addChild(maxMessageLength);
				needReload = true;
			}
			// update maxPostRow
			if (messageContext.getChild("maxPostRow") == null) {
				Message maxPostRow = new Message("maxPostRow");
				maxPostRow.setAttribute("value", room.getMessageConfig().getMaxPostRow() + "");
				messageContext.addChild(maxPostRow);
				needReload = true;
			}
			if (needReload) {
				room.getMessageConfig().setMessageContext(messageContext);
				room.getMessageConfig().reload(false);
			}
		}
		return	true;
	}
	
	/**
	 * Validates a group's files and returns false on any problem, printing and logging each one
	 * while still checking the rest, so one run reports all errors. It checks server.xml,
	 * client.xml, every language file except language_bg.xml, and each skin's color and skin
	 * files; in version mode 3 a broken language, color or skin file is reinstalled from the
	 * default template and checked again.
	 */
	private static boolean checkGroup(String group) {
		boolean verify = true;

		// The name is trimmed for every path built here, so a folder name with surrounding spaces
		// is looked up under the trimmed name.
		group = group.trim();
		try {
			String groupFolderPath = ChatServer.groupsPath + ChatServer.fileSeparator + group;

			//check server.xml file
			String path = groupFolderPath + ChatServer.fileSeparator + "server.xml";
			File file = new File(path);
			if (file.exists()) {				
				try {
					// An unreadable file gives no document, which fails the check; a started group's
					// file is not read again (readGroupDocument gives no document) and passes.
					if (loadGroupConfig(file).getDocument() == null && !ChatGroup.isStarted(group)) {
						throw new Exception("can not read " + path);
					}
				} catch (Exception e3) {
					String errorMsg = "Checking group " + group + " server.xml error:" + e3;
					System.out.println(errorMsg);
					LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg, 2));
					verify = false;
				}
						
				//check client.xml file
				try {
					// ClientConfig.load signals a bad client.xml by throwing, which marks the
					// check failed.
					ClientConfig clientConfig = new ClientConfig(group);
					clientConfig.load();
				} catch (Exception e3) {
					String errorMsg = "Checking group " + group + " client.xml error:" + e3;
					System.out.println(errorMsg);
					LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg, 2));
					verify = false;
				}			
				
				//check every language files can be used
				LanguageEntry lanEntry = new LanguageEntry(group);
				String langFolderPath = groupFolderPath + ChatServer.fileSeparator + "lang";
				File langFolder = new File(langFolderPath);
				// A missing lang or skin folder makes listFiles return null; the exception lands
				// in the outer catch, which reports the group as not passed.
				File[] langFiles = langFolder.listFiles();
				for (int i = 0; i < langFiles.length; i++) {
					File langFile = langFiles[i];
					String fileName = langFile.getName();
					if (!langFile.isFile()) {
						continue;
					}
					if (!fileName.endsWith(".xml")) {
						continue;
					}
					if (fileName.equalsIgnoreCase("language_bg.xml")) {
						continue;
					}
					// The language name is the text between "language_" and ".xml", so
					// "language_en.xml" gives "en"; that name is what validate and restore
					// receive.
					String languageName = fileName.substring(fileName.indexOf("language_") + "language_".length(),
						fileName.indexOf(".xml"));
					try {
						lanEntry.validate(languageName);					
					} catch (Exception e) {
						String errorMsg1 = "Checking group " + group + " " + fileName + " error:" + e;
						try {
							// Only version mode 3 tries a reinstall; in other modes the thrown
							// exception routes straight to the report, as does a reinstall that
							// fails its second validation.
							if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
								System.out.println("Fixing file " + group + " " + fileName);
								// reinstall from the default template
								lanEntry.restore(Defaults.templatePath + ChatServer.fileSeparator + "default", languageName);							
								// verify again
								lanEntry.validate(languageName);
							} else {
								throw new Exception();
							}
						} catch (Exception e2) {
							System.out.println(errorMsg1);
							LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg1, 2));
							verify = false;
						}
					}
				}
				
				ColorSkinManager csm = new ColorSkinManager(group);
				SkinManager sm = new SkinManager(group);
				String skinFolderPath = groupFolderPath + ChatServer.fileSeparator + "skin";
				File skinFolder = new File(skinFolderPath);
				File[] skinFolders = skinFolder.listFiles();
				// Every subfolder of skin is a skin whose color.xml and skin.xml are checked
				// separately, each with the same version mode 3 reinstall from the default
				// template.
				for(int i = 0 ; i < skinFolders.length ; i++)
				{
					File skinFile = skinFolders[i];
					if(!skinFile.isDirectory())
						continue;
					String skinName = skinFile.getName();
					//check color file
					try
					{
						csm.readColorFile(skinName);
					}
					catch (Exception e2)
					{
						String errorMsg1 = "Checking group " + group + " " + skinName + " color.xml error:" + e2;
						try {
							if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
								System.out.println("Fixing file " + group + " " + skinName + " color.xml");
								csm.installColorFile(Defaults.templatePath + ChatServer.fileSeparator + "default",
									skinName);							
								csm.readColorFile(skinName);
							} else {
								throw new Exception();
							}
						} catch (Exception e1) {
							System.out.println(errorMsg1);
							LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg1, 2));
							verify = false;
						}
					}
					
					//check skin file
					try
					{					
						sm.readSkinFile(skinName);					
					}
					catch (Exception e2)
					{
						String errorMsg1 = "Checking group " + group + " " + skinName + " skin.xml error:" + e2;
						try {
							if (ChatServer.getServerConfig().getLicense().getVersionMode() == 3) {
								System.out.println("Fixing file " + group + " " + skinName + " skin.xml");
								sm.installSkinFile(Defaults.templatePath + ChatServer.fileSeparator + "default",
									skinName);							
								sm.readSkinFile(skinName);
							} else {
								throw new Exception();
							}
						} catch (Exception e1) {
							System.out.println(errorMsg1);
							LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg1, 2));
							verify = false;
						}
					}							
				}
				// The summary line is printed only when something failed.
				if (!verify) {
					String errorMsg2 = "Checking group " + group + " not passed!";
					System.out.println(errorMsg2);
					LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg2, 2));
				}
				return verify;
			}
			// Reached only when server.xml is missing, which fails the check without any message.
			verify = false;
		} catch (Exception e3) {
			String errorMsg1 = "Checking group " + group + " error: " + e3;
			String errorMsg2 = "Checking group " + group + " not passed!";
			System.out.println(errorMsg1);
			LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg1, 2));
			System.out.println(errorMsg2);
			LogHub.getInstance().log(new LogEvent(new LogSource(log), errorMsg2, 2));
			verify = false;
		}
		return verify;
	}

	/**
	 * Runs as a standalone check: logging, license info, server config and defaults are loaded in
	 * that order before checkGroup runs on every group folder. Results are only printed and
	 * logged, and the process exits with status 1 at the end whatever the checks found.
	 */
	public static void checkAllGroups() {
		System.out.println("Starting checking groups");

		ChatServer.initLogging();
		ChatServer.printLicenseInfo();
		ChatServer.loadServerConfig();
		Defaults.load();
		
		File[] groupFiles = listGroupFiles();
		for (int i = 0; i < groupFiles.length; i++) {
			File folder = groupFiles[i];
			if (!folder.isDirectory()) {
				continue;
			}
			String group = folder.getName();
			checkGroup(group);
		}
		System.out.println("Checking groups finished!");
		System.exit(1);
	}
}
