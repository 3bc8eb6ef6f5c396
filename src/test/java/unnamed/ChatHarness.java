package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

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
		ChatServer.setServerConfig(new TestLicense());
		ChatServer.loadServerConfig();
		ChatServer.initLogging();
		ChatServer.loadAllowedIps();
		ChatServer.adminHandler = new AdminHandler();
		FileDataStore.initIdFiles();
		ChatGroupManager.rebuildGroupFolder("default", ChatServer.groupsPath, ChatServer.clientPath);
		ChatGroupManager.initDefaultServer();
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
	 * One client: writes XML frames ending in 0x00 and reads frames back.
	 */
	static final class Client implements AutoCloseable {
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

		public void close() throws IOException {
			socket.close();
		}
	}
}
