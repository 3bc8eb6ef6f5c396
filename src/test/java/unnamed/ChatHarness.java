package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jdom.input.SAXBuilder;

import com.alsara.core.util.FileUtil2;
import com.alsara.jchat.ChatServer;

/**
 * The server's TCP path as the program joins it, on 127.0.0.1, behind a test licence: the real
 * listener, router, codec and the handlers registered under their request names.
 */
final class ChatHarness {
	final HandlerRegistry registry = new HandlerRegistry();
	private TcpSocketServer server;

	ChatHarness() {
		ChatServer.setServerConfig(new TestLicense());
		ChatServer.loadAllowedIps();
	}

	/**
	 * The server's start up to its listeners, behind the test licence, on a fresh copy of the
	 * shipped etc/ in the working folder: settings, logging, the data folders and the default
	 * group built from the shipped files.
	 */
	static void startDefaultGroup() throws Exception {
		for (String folder : new String[] { "etc", "data", "logs" }) {
			FileUtil2.deleteDirectory(folder);
		}
		FileUtil2.copyDirectory(new File(System.getProperty("project.root"), "etc").getPath(), "etc");
		ChatServer.loadServerUuid();
		ChatServer.setServerConfig(new TestLicense());
		ChatServer.loadServerConfig();
		ChatServer.initLogging();
		ChatServer.loadAllowedIps();
		ChatServer.ipCountryTable = new IpCountryTable();
		FileDataStore.initIdFiles();
		ChatGroupManager.rebuildGroupFolder("default", ChatServer.groupsPath, ChatServer.clientPath);
		ChatGroupManager.initDefaultServer();
	}

	/**
	 * The chat client's requests, under the names the server registers them with.
	 */
	void registerChatHandlers() {
		registry.register("Init", new ChatInitHandler());
		registry.register("fmtinit", new FlashInitHandler());
		registry.register("Login", new LoginHandler());
		registry.register("Register", new RegisterHandler());
		registry.register("Enter", new EnterRoomHandler());
		registry.register("CRoom", new ChangeRoomHandler());
		registry.register("QuitRoom", new QuitRoomHandler());
		registry.register("TalkMsg", new ChatMessageHandler());
		registry.register("Typing", new TypingCommand());
		registry.register("Logout", new LogoutHandler());
		registry.register("Ping", new PingHandler());
		registry.register("Avatar", new AvatarHandler());
		registry.register("Nickname", new NicknameHandler());
		registry.register("NewRoomPwd", new NewRoomPasswordCommand());
		registry.register("PassMessage", new SetPassMessageCommand());
		registry.register("ClosePrivateWindow", new ClosePrivateWindowHandler());
		registry.register("FT", new FileTransferHandler());
		registry.register("Mute", new MuteCommand());
		registry.register("UnMute", new UnmuteCommand());
		registry.register("Kick", new KickUserHandler());
		Thread pending = new ConnectionHandlerThread();
		pending.setDaemon(true);
		pending.start();
	}

	int start() {
		server = new TcpSocketServer("127.0.0.1", 0, 2, 4);
		SessionHandlerDelegate handler = new SessionHandlerDelegate(new FilteredSessionHandlerFactory());
		Listener listener = new TcpConnectionListener();
		handler.addListener(listener);
		ProtocolRouter router = new ProtocolRouter();
		router.setHandlerRegistry(registry);
		listener.getSessionHandler().setRouter(router);
		handler.setClients(new ArrayList());
		server.setIoHandler(handler);
		server.start();
		return ((InetSocketAddress) server.getAcceptor().getLocalAddress()).getPort();
	}

	void stop() {
		server.getAcceptor().dispose();
	}

	/**
	 * A client through Init and Login; the Login reply is kept.
	 */
	static Client login(int port, String userid, String passwd, String nickname) throws Exception {
		return login(port, "default", "userid=\"" + userid + "\" passwd=\"" + passwd + "\" nickname=\"" + nickname + "\"");
	}

	/**
	 * A client through Init in this group; the reply is kept.
	 */
	static Client init(int port, String group) throws Exception {
		Client client = new Client(port);
		client.send("<Init g=\"" + group + "\" v=\"6.9.6-1027\" d=\"localhost\"/>");
		client.initReply = client.expect("Init");
		return client;
	}

	/**
	 * A client through Init in this group and Login with these attributes; both replies are kept.
	 */
	static Client login(int port, String group, String loginAttributes) throws Exception {
		Client client = init(port, group);
		client.send("<Login " + loginAttributes + "/>");
		client.loginReply = client.expect("Login");
		return client;
	}

	/**
	 * A client logged in and entered into this room, ready for its messages.
	 */
	static Client enter(int port, String userid, String passwd, String room) throws Exception {
		Client client = login(port, userid, passwd, userid);
		client.send("<Enter room=\"" + room + "\"/>");
		assertEquals("0", client.expect("Enter").getAttribute("result").getValue());
		client.awaitReady();
		return client;
	}

	/**
	 * One client: writes XML frames ending in 0x00 and reads frames back.
	 */
	static final class Client implements AutoCloseable {
		Message initReply;
		Message loginReply;
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;

		Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		void sendRaw(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		void send(String xml) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(xml.getBytes(StandardCharsets.UTF_8));
			frame.write(0);
			sendRaw(frame.toByteArray());
		}

		/**
		 * The next frame, or null when none comes within the time.
		 */
		String read(int timeoutMillis) throws IOException {
			socket.setSoTimeout(timeoutMillis);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			try {
				int b;
				while ((b = in.read()) > 0) {
					frame.write(b);
				}
				if (b < 0 && frame.size() == 0) {
					return null;
				}
			} catch (SocketTimeoutException e) {
				return null;
			}
			return new String(frame.toByteArray(), StandardCharsets.UTF_8);
		}

		String read() throws IOException {
			return read(5000);
		}

		/**
		 * The next message of this name, passing over others; null when none comes in time.
		 */
		Message poll(String name, int timeoutMillis) throws Exception {
			long end = System.currentTimeMillis() + timeoutMillis;
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				String frame = read((int) left);
				if (frame == null) {
					return null;
				}
				Message message = AppContext.getInstance().getXmlConverter().toMessage(new SAXBuilder().build(new StringReader(frame)));
				if (message.getName().equals(name)) {
					return message;
				}
			}
			return null;
		}

		/**
		 * Waits until the server has marked this logged in user ready in its room: the Enter reply
		 * goes out before that, and room messages to a user not yet ready are dropped.
		 */
		void awaitReady() throws InterruptedException {
			String userid = loginReply.getAttribute("userid").getValue();
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
				for (RoomUser user : RoomUser.getAll()) {
					if (user.getUserName().equals(userid) && user.getChatRoom() != null && user.isReady() && user.getConnection().isConnected()) {
						return;
					}
				}
			}
			throw new AssertionError(userid + " not ready");
		}

		/**
		 * Sends this request, which is answered under its own name, and reads up to the answer,
		 * failing on a message of the given name on the way: what the server sent this connection
		 * before it took the request has come by then.
		 */
		void assertNoneBefore(String request, String name) throws IOException {
			send("<" + request + "/>");
			String frame;
			while (!(frame = read()).startsWith("<" + request)) {
				if (frame.split("[ />]", 2)[0].equals("<" + name)) {
					throw new AssertionError(frame);
				}
			}
		}

		Message expect(String name) throws Exception {
			Message message = poll(name, 5000);
			if (message == null) {
				throw new AssertionError("no " + name);
			}
			return message;
		}

		/**
		 * Whether the server has closed the connection.
		 */
		boolean closed() throws IOException {
			socket.setSoTimeout(3000);
			try {
				while (in.read() >= 0) {
				}
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
