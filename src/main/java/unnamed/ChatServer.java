/*
 * Starts the chat process. The constructor fills two name-to-handler tables and loads the static
 * settings. It then picks handlers by run mode and starts a primary TCP listener, an optional
 * secondary TCP listener and an optional HTTP listener, all routing through one HandlerRegistry.
 * The static commandHandlers map reaches that registry only when the run mode is not 4, and
 * pushMessageNames is handed to each TCP session handler delegate. After the listeners, background
 * threads start, and launchSubProcess runs the media transport and robot programs as separate Java
 * processes whose command lines come from the same static settings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import com.alsara.core.http.HttpProtocolHandler;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import unnamed.ServerContext;

public class ChatServer {
	
	/**
	 * Log4j logger used as the source of every LogHub event raised during startup.
	 */
	static final Logger log = Logger.getLogger(ChatServer.class);
	/**
	 * Static raw map from command name to ActionHandler, filled by the constructor. Because keys
	 * are names, a later put under the same name replaces the earlier handler instead of adding a
	 * second one.
	 */
	public static final HashMap commandHandlers = new HashMap();
	
	/**
	 * Static list of message names given to each TCP SessionHandlerDelegate through setClients, so
	 * the primary and secondary listeners receive the same list instance.
	 */
	private static final ArrayList pushMessageNames = new ArrayList();
	
	/**
	 * One registry shared by every listener: both TCP ProtocolRouters and all five HTTP handlers
	 * receive this instance, so a name registered here can be reached over each protocol that
	 * starts.
	 */
	private HandlerRegistry requestRouter;
	/**
	 * Assigned before start is called; a failure of the primary listener ends the process, so this
	 * is set whenever the constructor returns.
	 */
	private SocketServer tcpServer;
	/**
	 * Stays null unless secondaryEnabled is set.
	 */
	private SocketServer secondaryTcpServer;
	/**
	 * Stays null unless httpEnabled is set.
	 */
	private SocketServer httpServer;

	/**
	 * Returns the primary listener, which is non-null once the constructor has returned, because a
	 * failed primary start calls System.exit.
	 */
	public final SocketServer getTcpServer() {
		return tcpServer;
	}
	
	/**
	 * Copies each entry of the static commandHandlers map into requestRouter under the same name,
	 * in the map's unspecified iteration order. It needs requestRouter to exist, so it may run
	 * only after the registry is built. The names B and UB are both in this table and registered
	 * directly earlier, so the handler left under those names depends on how
	 * HandlerRegistry.register treats a repeated name.
	 */
	private void registerCommandHandlers() {
        Iterator i = ChatServer.commandHandlers.keySet().iterator();
        while (i.hasNext()) {
            String commandName = (String)i.next();
            ActionHandler eventHandler = (ActionHandler)ChatServer.commandHandlers.get(commandName);
            this.requestRouter.register(commandName, eventHandler);
        }
    }

	/**
	 * Order matters here. The handler tables are filled first, then the settings of
	 * com.alsara.jchat.ChatServer are loaded, because everything from the run-mode checks onward
	 * reads its config and fields. The primary TCP server must start or the process exits. The
	 * secondary and HTTP servers may fail with only a printed message.
	 */
	public ChatServer() {
		
		// Filling this table registers nothing yet; the entries reach requestRouter later through
		// registerCommandHandlers, and not at all in run mode 4.
		commandHandlers.put("Param", new ParamHandler());
		commandHandlers.put("BanUser", new BanUserHandler());
		commandHandlers.put("BanIP", new BanIpHandler());
		commandHandlers.put("Announcement", new AnnouncementHandler());
		commandHandlers.put("AddRoom", new AddRoomHandler());
		commandHandlers.put("DelRoom", new DelRoomHandler());
		commandHandlers.put("EditRoom", new EditRoomHandler());
		commandHandlers.put("UpdateRobotMessage", new UpdateRobotMessageHandler());
		commandHandlers.put("RemoveAdmin", new RemoveAdminHandler());
		commandHandlers.put("AddAdmin", new AddAdminHandler());
		commandHandlers.put("EditMC", new EditMCHandler());
		commandHandlers.put("EditCN", new EditNicknameModuleHandler());
		commandHandlers.put("EditIA", new EditIAHandler());
		commandHandlers.put("EditEM", new EditEMHandler());
		commandHandlers.put("EditEC", new EditEventChatHandler());
		commandHandlers.put("EditIT", new EditImageTransferCommand());
		commandHandlers.put("EditAV", new AudioVideoModuleHandler());
		commandHandlers.put("EditWB", new EditWhiteBoardHandler());
		commandHandlers.put("EditBL", new EditBuddyListHandler());
		commandHandlers.put("EditFMS", new EditFlashMediaServerHandler());
		commandHandlers.put("EditVAC", new EditVACHandler());
		commandHandlers.put("EditRC", new RemoteControllerCommand());
		commandHandlers.put("EditHW", new EditHandWritingCommand());
		commandHandlers.put("SetFilterWords", new SetFilterWordsHandler());
		commandHandlers.put("EditLogoSetting", new EditLogoSettingHandler());
		commandHandlers.put("EditIDB", new EditIDBHandler());
		commandHandlers.put("ARMT", new AddRoomMonitorHandler());
		commandHandlers.put("DRMT", new DelRoomMonitorHandler());
		commandHandlers.put("AB", new AddBotHandler());
		commandHandlers.put("EB", new EditBotHandler());
		commandHandlers.put("DB", new DeleteBotHandler());
		commandHandlers.put("LB", new LoginBotHandler());
		commandHandlers.put("LOB", new BotOnlineListHandler());
		commandHandlers.put("EditLang", new EditLanguageHandler());
        commandHandlers.put("ChangeLang", new ChangeLanguageHandler());
        commandHandlers.put("SortRooms", new SortRoomsHandler());
        commandHandlers.put("ECX", new EditGroupClientXmlHandler());
        commandHandlers.put("TAU", new TimeAutoUpdateHandler());
        commandHandlers.put("ESX", new EditSkinXmlHandler());
        commandHandlers.put("ChangeAdminPwd", new ChangeAdminPasswordHandler());
        commandHandlers.put("RSG", new RestartGroupHandler());
        commandHandlers.put("ESCX", new EditColorXmlHandler());
        commandHandlers.put("UB", new UnbanUserHandler());
        commandHandlers.put("B", new AddBanHandler());
        commandHandlers.put("EditFT", new EditFileTransferCommand());
        commandHandlers.put("SAFL", new SetFilterListHandler());
        
		// Names handed to the TCP handler delegates through setClients; the list is appended in
		// this order.
		pushMessageNames.add("RoomAddUser");
		pushMessageNames.add("RoomQuitUser");
		pushMessageNames.add("NewRoom");
		pushMessageNames.add("ChangedRoom");
		pushMessageNames.add("Monitor");
		pushMessageNames.add("RemoveRoom");
		pushMessageNames.add("Param");
		pushMessageNames.add("RoomCount");
		pushMessageNames.add("ChangeNickname");
		pushMessageNames.add("RobotMessage");
		pushMessageNames.add("PassMessage");
		pushMessageNames.add("Avatar");
		pushMessageNames.add("SetFilterWords");
		pushMessageNames.add("TalkMsg");
		pushMessageNames.add("Typing");
		pushMessageNames.add("Announcement");
		pushMessageNames.add("AVAction");
		pushMessageNames.add("M");
		
		// These static loaders run before requestRouter is built, because later steps read what
		// they load, such as documentRoot, maxUploadSize, the run mode, the log level and the
		// listener addresses and ports.
		com.alsara.jchat.ChatServer.loadServerUuid();
		com.alsara.jchat.ChatServer.printLicenseInfo();
		com.alsara.jchat.ChatServer.loadServerConfig();
		com.alsara.jchat.ChatServer.initLogging();
		com.alsara.jchat.ChatServer.loadBots();
		com.alsara.jchat.ChatServer.loadAllowedIps();
		
		/// Initize the request handlers
		requestRouter  = new HandlerRegistry();
		// Direct registrations apply in every run mode, unlike the command table, which depends on
		// the run-mode check below.
		requestRouter.register("Login", new LoginHandler());
		requestRouter.register("Enter", new EnterRoomHandler());
		requestRouter.register("QuitRoom", new QuitRoomHandler());
		requestRouter.register("TalkMsg", new ChatMessageHandler());
		requestRouter.register("Logout", new LogoutHandler());
		requestRouter.register("Register", new RegisterHandler());
		requestRouter.register("Kick", new KickUserHandler());
		requestRouter.register("Ping", new PingHandler());
		requestRouter.register("CRoom", new ChangeRoomHandler());
		requestRouter.register("Init", new ChatInitHandler());
		requestRouter.register("Avatar", new AvatarHandler());
		requestRouter.register("Typing", new TypingCommand());
		requestRouter.register("NewRoomPwd", new NewRoomPasswordCommand());
		requestRouter.register("PassMessage", new SetPassMessageCommand());
		requestRouter.register("policy-file-request", new CrossDomainPolicyHandler());
		requestRouter.register("Nickname", new NicknameHandler());
		requestRouter.register("ClosePrivateWindow", new ClosePrivateWindowHandler());
		requestRouter.register("Command", new ServerCommandHandler());
		requestRouter.register("RequestRobotMessage", new RobotMessageHandler());
		requestRouter.register("AVAction", new AVActionHandler());
		requestRouter.register("Suhk", new SuhkHandler());
		requestRouter.register("RequestVideo", new RequestVideoHandler());
		requestRouter.register("ResponseVideo", new VideoHandler());
		requestRouter.register("QuitVideo", new QuitVideoHandler());
		requestRouter.register("RemoveVideoUser", new RemoveVideoUserHandler());
		requestRouter.register("RequestBanIpSec", new RequestBanIpListHandler());
		requestRouter.register("RequestBanUserList", new RequestBanUserListHandler());
		requestRouter.register("RequestMyVideoList", new MyVideoListHandler());
		requestRouter.register("AddBuddy", new AddBuddyHandler());
		requestRouter.register("DelBuddy", new DelBuddyHandler());
		requestRouter.register("ChangeStatus", new SetStateHandler());
		requestRouter.register("UpdateVideoProfile", new UpdateVideoProfileHandler());
		requestRouter.register("RequestAdminList", new RequestAdminListCommand());
		requestRouter.register("RequestIDB", new IntegratedDatabaseHandler());
		requestRouter.register("RequestRoomMusic", new RoomMusicRequestCommand());
		requestRouter.register("IC", new GetRoomDataCommand());
		requestRouter.register("IL", new UserListHandler());
		requestRouter.register("M", new MoveMessageHandler());
		requestRouter.register("CU", new ServerStateHandler());
		requestRouter.register("Info", new InfoHandler());
		requestRouter.register("RRMTL", new RoomMonitorHandler());
		requestRouter.register("BI", new BotInitHandler());
		requestRouter.register("BL", new BotLoginHandler());
		requestRouter.register("BLO", new BotListOnlineHandler());
		requestRouter.register("IM", new RoomMessageHandler());
		requestRouter.register("AM", new BotMessageHandler());
		requestRouter.register("DM", new DelMonitorHandler());
		requestRouter.register("B", new BotBanUserHandler());
		requestRouter.register("UB", new UnbanHandler());
		requestRouter.register("K", new BotKickHandler());
		requestRouter.register("L", new BotUserListCommand());
		requestRouter.register("EAM", new EnableMonitorHandler());
		requestRouter.register("DAM", new DisableMonitorHandler());
		requestRouter.register("MI", new PersonalInfoHandler());
		requestRouter.register("RBL", new BotListHandler());
		requestRouter.register("LoginSuperAdminAPI", new LoginSuperAdminHandler());
        requestRouter.register("AddGroupAPI", new AddGroupHandler());
        requestRouter.register("DelGroupAPI", new DelGroupHandler());
        requestRouter.register("RestoreGroupAPI", new RestoreGroupHandler());
        requestRouter.register("StartGroupAPI", new StartGroupHandler());
        requestRouter.register("StopGroupAPI", new StopGroupHandler());
        requestRouter.register("GetGroupListAPI", new GetGroupListHandler());
        requestRouter.register("AddSuperAdminAPI", new AddSuperAdminHandler());
        requestRouter.register("DelSuperAdminAPI", new DelSuperAdminHandler());
        requestRouter.register("ChangeSuperAdminPasswordAPI", new ChangeSuperAdminPasswordHandler());
        requestRouter.register("GetServerXmlAPI", new GetServerXmlCommand());
        requestRouter.register("EditServerXmlAPI", new EditServerXmlCommand());
        requestRouter.register("GetClientXmlAPI", new GetClientXmlCommand());
        requestRouter.register("EditClientXmlAPI", new EditClientXmlHandler());
        requestRouter.register("BroadcastAPI", new BroadcastHandler());
        requestRouter.register("GetSuperAdminListAPI", new GetSuperAdminListHandler());
        requestRouter.register("ChangeClientVersionAPI", new ChangeClientVersionHandler());
        requestRouter.register("CheckGroupLicenseAPI", new CheckGroupLicenseHandler());
        requestRouter.register("UpdateGroupLicenseAPI", new LicenseUpdateHandler());
        requestRouter.register("BH", new BotHeartbeatHandler());
        requestRouter.register("fmtinit", new FlashInitHandler());
        
        // Resource-like names ending in .js and .xml share the same registry as the protocol
        // command names, so the HTTP handlers can look them up the same way.
        requestRouter.register("rooms.js", new RoomsJsHandler());
        requestRouter.register("rooms.xml", new RoomsXmlHandler());
        requestRouter.register("roomonlineusers.js", new RoomOnlineUsersJsHandler());
        requestRouter.register("roomonlineusers.xml", new RoomOnlineUsersXmlHandler());
        requestRouter.register("online.js", new OnlineStatusJsHandler());
        requestRouter.register("online.xml", new OnlineStatusXmlHandler());
        
        requestRouter.register("ISX", new SkinXmlHandler());
        requestRouter.register("ISCX", new ColorXmlHandler());
        requestRouter.register("broadcast.api", new AnnouncementCommand());
        requestRouter.register("Mute", new MuteCommand());
        requestRouter.register("UnMute", new UnmuteCommand());
        requestRouter.register("RBanL", new RequestBanListHandler());
        
        requestRouter.register("talkmessage.api", new HttpTalkMessageHandler());

        requestRouter.register("systemmessage.api", new SendMessageHttpHandler());
        requestRouter.register("FT", new FileTransferHandler());
        // Each file-related handler is built in its own try block, so a failing constructor prints
        // a message and leaves only its own name unregistered while the others still register.
        try {
	        // Serves files from documentRoot under the "/" prefix.
	        HttpFileServiceHandler httpFileServiceHandler = new HttpFileServiceHandler("/", com.alsara.jchat.ChatServer.documentRoot);
	        requestRouter.register("fileservice", httpFileServiceHandler);
		} catch (Exception e) {
			System.out.println("Init http server file service error: " + e);
		}
		try {
			// The upload folder is documentRoot, the file separator, then "upload"; for example a
			// documentRoot of "/srv/chat" with separator "/" gives "/srv/chat/upload".
			String uploadPath = com.alsara.jchat.ChatServer.documentRoot + com.alsara.jchat.ChatServer.fileSeparator + "upload";
	        ImageUploadHandler imageUploadHandler = new ImageUploadHandler(uploadPath, com.alsara.jchat.ChatServer.maxUploadSize);
	        requestRouter.register("upload", imageUploadHandler);
		} catch (Exception e) {
			System.out.println("Init http server image transfer service error: " + e);
		}
		try {
	        // Upload and download handlers are both given the same relative name "filetransfer";
	        // only uploads receive the maxUploadSize limit.
	        FileTransferUploadHandler fileTransferUploadHandler = new FileTransferUploadHandler("filetransfer", com.alsara.jchat.ChatServer.maxUploadSize);
	        requestRouter.register("filetransfer.upload", fileTransferUploadHandler);
		} catch (Exception e) {
			System.out.println("Init http server file transfer upload service error: " + e);
		}
		try {
	        FileTransferDownloadHandler fileTransferDownloadHandler = new FileTransferDownloadHandler("filetransfer");
	        requestRouter.register("filetransfer.download", fileTransferDownloadHandler);
		} catch (Exception e) {
			System.out.println("Init http server file transfer download service error: " + e);
		}

        // Run mode 4 adds only RpfHandler to the direct registrations, while any other mode copies
        // the whole command table into the registry.
        if (com.alsara.jchat.ChatServer.getServerConfig().getRunMode().getValue() == 4) {
        	requestRouter.register("RPF", new RpfHandler());
        } else {
        	this.registerCommandHandlers();
        }
        
        // Run mode 3 initializes ServerContext here, before the groups are loaded and before any
        // listener starts.
        if (com.alsara.jchat.ChatServer.getServerConfig().getRunMode().getValue() == 3) {
        	ServerContext.init();
        }
        
        System.out.println("Loading ip-to-country data ...");
        // The ip-to-country table is stored in a static field before any listener opens, so it is
        // in place before the first connection arrives.
        com.alsara.jchat.ChatServer.ipCountryTable = new IpCountryTable();
        // If the id files cannot be initialized, the process exits with status 1 before any
        // listener is opened.
        if (!FileDataStore.initIdFiles()) {
        	System.out.println("Init File System error, Server started failed!");
        	System.exit(1);
        }
        
        // Started before the listeners, so it is already running when clients connect.
        new MonitorUserThread().start();

        System.out.println("Loading connection policy ...");
	    // A policy that fails to load is only printed; startup continues.
	    try {
	        new CrossDomainPolicy();
	    } catch (Exception e) {
	    	System.out.println("Load policy file failed: " + e.getMessage());
	    }

	    // Log level 3 suppresses these startup LogHub messages and, at the end, the ServerMonitor
	    // thread.
	    if (com.alsara.jchat.ChatServer.logLevel != 3) {
	    	LogHub.getInstance().log(new LogEvent(new LogSource(log), "init groups...", 3));
	    }
	    // Run modes 2 and 3 upgrade the existing group folders and then load the groups from them.
	    // Every other mode rebuilds a single group named "default" from groupsPath and clientPath
	    // and starts it as the default server.
	    if (com.alsara.jchat.ChatServer.getServerConfig().getRunMode().getValue() == 2
	    	|| com.alsara.jchat.ChatServer.getServerConfig().getRunMode().getValue() == 3){
		      if (com.alsara.jchat.ChatServer.logLevel != 3) {
		    	  LogHub.getInstance().log(new LogEvent(new LogSource(log), "init groups from files ...", 3));
		      }
			  ChatGroupManager.upgradeGroupFolders();
			  ChatGroupManager.initGroups();
	    } else {
		      if (com.alsara.jchat.ChatServer.logLevel != 3) {
		    	  LogHub.getInstance().log(new LogEvent(new LogSource(log), "init groups default group ...", 3));
		      }
		      ChatGroupManager.rebuildGroupFolder("default", com.alsara.jchat.ChatServer.groupsPath, com.alsara.jchat.ChatServer.clientPath);
			  ChatGroupManager.initDefaultServer();
	    }
		  
	    System.out.println("Starting the tcp server ...");
		// Primary TCP listener: any failure here ends the process with status 1, unlike the
		// secondary and HTTP listeners.
		try {
			tcpServer = new TcpSocketServer(com.alsara.jchat.ChatServer.primaryServerIp, 
					com.alsara.jchat.ChatServer.primaryServerPort, 
					com.alsara.jchat.ChatServer.listenWorkers,
					com.alsara.jchat.ChatServer.messageHandleWorkers);
			// Wiring order: the delegate gets a listener, the listener's session handler gets a
			// ProtocolRouter backed by requestRouter, and the delegate gets the push names. All of
			// this happens before setIoHandler and start, so the first accepted connection already
			// has full routing.
			SessionHandlerDelegate handler = new SessionHandlerDelegate(new FilteredSessionHandlerFactory());
			Listener listener = new TcpConnectionListener();
			handler.addListener(listener);
			ProtocolRouter protocolRouter = new ProtocolRouter();
			protocolRouter.setHandlerRegistry(requestRouter);
			listener.getSessionHandler().setRouter(protocolRouter);
			handler.setClients(pushMessageNames);
			tcpServer.setIoHandler(handler);
			tcpServer.start();
			String message = "Starting the chat tcp server on: " + tcpServer.getLocalAddress().toString();
			LogHub.getInstance().log(new LogEvent(new LogSource(log), message, 1));
			System.out.println(message);
		} catch (PortInUseException e) {
			System.out.println("Primary Server started failed: The tcp port " 
					+ tcpServer.getPort() 
					+ " already in use, please change a port to start the server.");
			System.exit(1);
		} catch (Exception e) {
			System.out.println("Primary Server started failed: " + e);
			System.exit(1);
		}
		// The secondary listener is wired exactly like the primary and shares requestRouter and
		// pushMessageNames. Its failures are only printed, and its start message goes to LogHub
		// but not to standard output.
		if (com.alsara.jchat.ChatServer.secondaryEnabled) {
			try {
				secondaryTcpServer = new TcpSocketServer(com.alsara.jchat.ChatServer.secondaryServerIp, 
						com.alsara.jchat.ChatServer.secondaryServerPort, 
						com.alsara.jchat.ChatServer.listenWorkers,
						com.alsara.jchat.ChatServer.messageHandleWorkers);
				SessionHandlerDelegate handler = new SessionHandlerDelegate(new FilteredSessionHandlerFactory());
				Listener listener = new TcpConnectionListener();
				handler.addListener(listener);
				ProtocolRouter protocolRouter = new ProtocolRouter();
				protocolRouter.setHandlerRegistry(requestRouter);
				listener.getSessionHandler().setRouter(protocolRouter);
				handler.setClients(pushMessageNames);
				secondaryTcpServer.setIoHandler(handler);
				secondaryTcpServer.start();
				String message = "Starting the chat secondary tcp server on: " + secondaryTcpServer.getLocalAddress().toString();
				LogHub.getInstance().log(new LogEvent(new LogSource(log), message, 1));
			} catch (PortInUseException e) {
				System.out.println("Secnodary Server started failed: The tcp port " 
						+ secondaryTcpServer.getPort() 
						+ " already in use, please change a port to start the server.");
			} catch (Exception e) {
				System.out.println("Secnodary Server started failed: " + e);
			}
		}
		
		// The HTTP listener shares requestRouter through five handlers. showStartupUrl is set only
		// after start succeeds, while printStartupUrl is called afterwards whatever happened here.
		try {
			if (com.alsara.jchat.ChatServer.httpEnabled) {
				System.out.println("Starting http server...");
				httpServer = new HttpSocketServer(com.alsara.jchat.ChatServer.httpServerIp, 
						com.alsara.jchat.ChatServer.httpServerPort, 
						com.alsara.jchat.ChatServer.httpListenWorkers,
						com.alsara.jchat.ChatServer.httpMessageHandleWorkers);
				HttpIoHandler handler = new HttpIoHandler();
				Listener listener = new HttpConnectionListener();
				handler.addListener(listener);
				HttpProtocolHandler httpProtocolHandler = new HttpProtocolHandler();
				httpProtocolHandler.setHandlerRegistry(requestRouter);
				TalkHttpHandler talkHttpHandler = new TalkHttpHandler();
				talkHttpHandler.setHandlerRegistry(requestRouter);
				DataHttpHandler dataHttpHandler = new DataHttpHandler();
				dataHttpHandler.setHandlerRegistry(requestRouter);
				UploadHttpHandler uploadHttpHandler = new UploadHttpHandler();
				uploadHttpHandler.setHandlerRegistry(requestRouter);
				OnlineHttpHandler onlineHttpHandler = new OnlineHttpHandler();
				onlineHttpHandler.setHandlerRegistry(requestRouter);
				// Five setRouter calls go to the same session handler; what it keeps from repeated
				// calls is decided by that handler's class.
				listener.getSessionHandler().setRouter(httpProtocolHandler);
				listener.getSessionHandler().setRouter(talkHttpHandler);
				listener.getSessionHandler().setRouter(dataHttpHandler);
				listener.getSessionHandler().setRouter(uploadHttpHandler);
				listener.getSessionHandler().setRouter(onlineHttpHandler);
				httpServer.setIoHandler(handler);
				httpServer.start();
				String message = "Starting the chat http server on: " + httpServer.getLocalAddress().toString();
				LogHub.getInstance().log(new LogEvent(new LogSource(log), message, 1));
				System.out.println(message);
				com.alsara.jchat.ChatServer.showStartupUrl = true;
			}
		} catch (PortInUseException e) {
			System.out.println("Http Server started failed: The tcp port already "
					+ httpServer.getPort()
					+ " in use, please change a port to start the server.");
		} catch (Exception e) {
			System.out.println("Http Server started failed: " + e);
		}
		// Reached after every listener has been attempted, in each outcome that did not exit the
		// process.
		com.alsara.jchat.ChatServer.printStartupUrl();
		new ConnectionHandlerThread().start();
		new ManagerConnectionTask().start();
		new HeartbeatThread().start();
		new LicenseCheckThread().start();
		new ChatTimeChecker().start();
		// Called whatever the settings; the robot command builder alone decides whether anything
		// is launched.
		startRobotProcess();
		
		// The media transport is launched only when rtmpEnabled is set, and its command line is
		// built at this point from the current static settings.
		if (com.alsara.jchat.ChatServer.rtmpEnabled) {
			System.out.println("Starting the flash media server ...");
			launchSubProcess(mediaCommandLine());
		}
		
		// The traffic recorder exists only in run mode 3, the same mode that calls
		// ServerContext.init.
		if (com.alsara.jchat.ChatServer.getServerConfig().getRunMode().getValue() == 3) {
			  TrafficRecorder trafficRecorder = new TrafficRecorder();
			  trafficRecorder.start();
		}
		// Starts a thread named "Server Monitor" unless the log level is 3.
		if (com.alsara.jchat.ChatServer.logLevel != 3) {
			Thread monitor = new Thread(new ServerMonitor());
			monitor.setName("Server Monitor");
			monitor.start();
		}
	}
	
	/**
	 * Builds the command line for a separate JVM running FlashMediaTransport: java from
	 * javaHome/bin, heap bounds in megabytes from rtmpMinMemory and rtmpMaxMemory, the server's
	 * own classpath, then -key=value options. On Windows the java path and classpath are wrapped
	 * in double quotes and -server is left out; elsewhere nothing is quoted. For example, javaHome
	 * "/opt/jdk", separator "/", min 64 and max 256 on a non-Windows system begins
	 * "/opt/jdk/bin/java -server -Xms64m -Xmx256m -classpath ".
	 */
	static String mediaCommandLine() {
		boolean isWindows = com.alsara.jchat.ChatServer.isWindows;
		
		String rtmpApplication = com.alsara.jchat.ChatServer.rtmpApplication;
		StringBuffer cmdLine = new StringBuffer();
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(com.alsara.jchat.ChatServer.javaHome);
		cmdLine.append(com.alsara.jchat.ChatServer.fileSeparator);
		cmdLine.append("bin");
		cmdLine.append(com.alsara.jchat.ChatServer.fileSeparator);
		cmdLine.append("java");
		if (isWindows) {
			cmdLine.append("\"");
		} else {
			cmdLine.append(" -server");
		}
		cmdLine.append(" -Xms");
		cmdLine.append(String.valueOf(com.alsara.jchat.ChatServer.rtmpMinMemory));
		cmdLine.append("m");
		cmdLine.append(" -Xmx");
		cmdLine.append(String.valueOf(com.alsara.jchat.ChatServer.rtmpMaxMemory));
		cmdLine.append("m");
		cmdLine.append(" -classpath ");
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(com.alsara.jchat.ChatServer.classPath);
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(" ");
		cmdLine.append("com.alsara.core.flashmedia.transport.FlashMediaTransport");
		// Points the transport back at the primary TCP listener's address and port.
		cmdLine.append(" -host=");
		cmdLine.append(com.alsara.jchat.ChatServer.primaryServerIp);
		cmdLine.append(" -port=");
		cmdLine.append(com.alsara.jchat.ChatServer.primaryServerPort);
		cmdLine.append(" -application=");
		cmdLine.append(rtmpApplication);
		cmdLine.append(" -enablertmp=");
		cmdLine.append(com.alsara.jchat.ChatServer.rtmpEnabled);
		cmdLine.append(" -rtmpaddress=");
		cmdLine.append(com.alsara.jchat.ChatServer.rtmpServerIp);
		cmdLine.append(" -rtmpport=");
		cmdLine.append(com.alsara.jchat.ChatServer.rtmpPort);
		// RTMPT is always passed as disabled, yet its address, port and thread counts are still
		// sent, taken from bindAddress, secondaryHttpPort, minThreads and maxThreads.
		cmdLine.append(" -enablertmpt=");
		cmdLine.append(false);
		cmdLine.append(" -rtmptaddress=");
		cmdLine.append(com.alsara.jchat.ChatServer.bindAddress);
		cmdLine.append(" -rtmptport=");
		cmdLine.append(com.alsara.jchat.ChatServer.secondaryHttpPort);
		cmdLine.append(" -rtmpiothreads=");
		cmdLine.append(com.alsara.jchat.ChatServer.rtmpListenWorkers);
		cmdLine.append(" -rtmpeventthreads=");
		cmdLine.append(com.alsara.jchat.ChatServer.rtmpMessageWorkers);
		cmdLine.append(" -rtmptiothreads=");
		cmdLine.append(com.alsara.jchat.ChatServer.minThreads);
		cmdLine.append(" -rtmpteventthreads=");
		cmdLine.append(com.alsara.jchat.ChatServer.maxThreads);
		cmdLine.append(" -virtualhosts=");
		// allowedIps is appended through its string form.
		cmdLine.append(com.alsara.jchat.ChatServer.allowedIps);
		return cmdLine.toString();
	}

	/**
	 * Launches the robot process with the server's own classpath, minus any fcserver.jar entry. It
	 * does nothing unless the classpath contains "jar" and either crrcmsn.jar or
	 * remotecontroller.jar.
	 */
	private void startRobotProcess() {
		String command = robotCommandLine();
		if (command != null) {
			launchSubProcess(command);
		}
	}

	/**
	 * The robot's command line, or null when the classpath holds no robot jar.
	 */
	static String robotCommandLine() {
		// Example: a classpath of "lib/core.jar:lib/crrcmsn.jar" passes the check, while "classes"
		// alone returns null because it contains no "jar".
		String searchClassPath = "jar";
		int pos = com.alsara.jchat.ChatServer.classPath.indexOf(searchClassPath);
		int crrcmsnpos = com.alsara.jchat.ChatServer.classPath.indexOf("crrcmsn.jar");
		int controlpos = com.alsara.jchat.ChatServer.classPath.indexOf("remotecontroller.jar");
		if (pos < 0 || (crrcmsnpos < 0 && controlpos < 0)) {
			return null;
		}

		boolean isWindows = com.alsara.jchat.ChatServer.isWindows;
		
		StringBuffer cp = new StringBuffer();
		// Splits on the platform path separator, for example ":" on Unix and ";" on Windows;
		// StringTokenizer skips empty entries between adjacent separators.
		String separator = System.getProperty("path.separator");
		StringTokenizer st = new StringTokenizer(com.alsara.jchat.ChatServer.classPath, separator);
		// count is the number of entries before any are dropped, and a separator follows a kept
		// entry only when it is not the last original entry. Example: "a.jar:fcserver.jar:b.jar"
		// keeps "a.jar:" at index 1, skips index 2 and adds "b.jar" at index 3, giving
		// "a.jar:b.jar".
		int count = st.countTokens();
		int index = 0;
		while (st.hasMoreTokens()) {
			index ++;
			String path = st.nextToken();
			// Drops entries containing "fcserver.jar".
			if (path.indexOf("fcserver.jar") < 0) {
				cp.append(path);
				if (index < count) {
					cp.append(separator);
				}
			}
		}
		
		// Uses the same java path, quoting and -server rule as mediaCommandLine, but passes no
		// heap flags.
		StringBuffer cmdLine = new StringBuffer();
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(com.alsara.jchat.ChatServer.javaHome);
		cmdLine.append(com.alsara.jchat.ChatServer.fileSeparator);
		cmdLine.append("bin");
		cmdLine.append(com.alsara.jchat.ChatServer.fileSeparator);
		cmdLine.append("java");
		if (isWindows) {
			cmdLine.append("\"");
		} else {
			cmdLine.append(" -server");
		}
		cmdLine.append(" -classpath ");
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(cp.toString());
		if (isWindows) {
			cmdLine.append("\"");
		}
		cmdLine.append(" ");
		cmdLine.append("com.alsara.msn.Robot");
		// The robot is told to connect to the primary TCP listener.
		cmdLine.append(" -host=");
		cmdLine.append(com.alsara.jchat.ChatServer.primaryServerIp);
		cmdLine.append(" -port=");
		cmdLine.append(com.alsara.jchat.ChatServer.primaryServerPort);
		return cmdLine.toString();
	}

	/**
	 * Runs the command from a new named thread holding a ServerProcessMonitor that receives this
	 * server and the command; it returns at once without waiting for the process, and each call
	 * creates its own thread.
	 */
	private void launchSubProcess(String command) {
		ServerProcessMonitor monitor = new ServerProcessMonitor(this, command);
		Thread watcherThread = new Thread(monitor);
		watcherThread.setName("Flash Chat Server Sub Process Thread");
		watcherThread.start();
	}
}
