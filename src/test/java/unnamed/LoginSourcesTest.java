package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.jchat.ChatServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Logins checked by a database (the MariaDB that .ci/run starts, with its jchat.members table) and
 * by an auth URL, each set through EditIDB and read back through RequestIDB.
 */
public class LoginSourcesTest {
	private static int port;
	private static HttpServer authUrl;
	private static ServerSocket silent;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		harness.registry.register("EditIDB", new EditIDBHandler());
		harness.registry.register("RequestIDB", new IntegratedDatabaseHandler());
		port = harness.start();
		ChatGroup.findGroup("default").addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
		// Answers each login with the password it was asked about, and "500" with that status.
		authUrl = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		authUrl.createContext("/auth", exchange -> {
			String answer = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8");
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer.equals("500") ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		authUrl.start();
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		authUrl.stop(0);
		silent.close();
	}

	private static Message admin(String request, String replyName) throws Exception {
		try (ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "Admin")) {
			assertEquals("5", admin.loginReply.getAttribute("result").getValue());
			admin.send(request);
			return admin.expect(replyName);
		}
	}

	private static String login(String userid, String passwd, int timeoutMillis) throws Exception {
		try (ChatHarness.Client client = ChatHarness.init(port, "default")) {
			client.send("<Login userid=\"" + userid + "\" passwd=\"" + passwd + "\"/>");
			Message reply = client.poll("Login", timeoutMillis);
			return reply == null ? "none" : reply.getAttribute("result").getValue();
		}
	}

	private static String mysql(String table) {
		return "<database><database-host>127.0.0.1:3306</database-host><database-name>jchat</database-name>"
				+ "<database-user>jchat</database-user><database-password>jchat</database-password><user-table>" + table
				+ "</user-table><username-field>username</username-field><password-field>password</password-field>"
				+ "<enable-md5>Off</enable-md5></database>";
	}

	@Test
	public void databaseChecksPasswordsInTheTableThatEditIDBSaved() throws Exception {
		assertEquals("1", admin("<EditIDB mode=\"1\">" + mysql("nosuchtable") + "</EditIDB>", "EditIDB").getAttribute("result").getValue());
		assertEquals("0", admin("<EditIDB mode=\"1\">" + mysql("members") + "</EditIDB>", "EditIDB").getAttribute("result").getValue());
		Message saved = admin("<RequestIDB mode=\"1\"/>", "RequestIDB");
		assertEquals(mysql("members"), saved.getChildren().get(0).toString());

		assertEquals("0", login("dbuser", "dbpass", 5000));
		assertEquals("1", login("dbuser", "wrong", 5000));
		assertEquals("4", login("nobody", "dbpass", 5000));
		// a database that refuses new members gives back its connection each time
		try (ChatHarness.Client client = ChatHarness.init(port, "default")) {
			for (int i = 0; i < 6; i++) {
				client.send("<Register userid=\"new" + i + "\" passwd=\"pw\"/>");
				assertEquals("5", client.expect("Register").getAttribute("result").getValue());
			}
		}
		assertEquals("0", login("dbuser", "dbpass", 5000));
	}

	@Test
	public void authUrlAnswersBecomeLoginResults() throws Exception {
		String url = "<auth-url charset=\"UTF-8\">http://127.0.0.1:" + authUrl.getAddress().getPort() + "/auth?p=%password%</auth-url>";
		assertEquals("0", admin("<EditIDB mode=\"4\">" + url + "</EditIDB>", "EditIDB").getAttribute("result").getValue());
		assertEquals(url, admin("<RequestIDB mode=\"4\"/>", "RequestIDB").getChildren().get(0).toString());

		// Accepted, as a user or an admin; refused with the code given; a bad answer.
		String[][] answers = { { "0", "0" }, { "0|welcome", "0" }, { "5", "5" }, { "1", "1" }, { "25", "3" }, { "abc", "10" },
				{ "500", "3" } };
		for (int i = 0; i < answers.length; i++) {
			assertEquals(answers[i][0], answers[i][1], login("url" + i, answers[i][0], 5000));
		}
		// the answer's message is read in the auth URL's charset
		StringWriter groupLog = new StringWriter();
		Logger.getLogger(ChatGroup.findGroup("default").getEditionLabel() + "Group").addAppender(new WriterAppender(new SimpleLayout(), groupLog));
		assertEquals("0", login("utf", "0|w\u00e9lcome", 5000));
		assertTrue(groupLog.toString(), groupLog.toString().contains(" -- w\u00e9lcome"));
		// answer 5 makes an admin, answer 0 a user
		try (ChatHarness.Client urlAdmin = ChatHarness.login(port, "default", "userid=\"urladmin\" passwd=\"5\"");
				ChatHarness.Client urlUser = ChatHarness.login(port, "default", "userid=\"urluser\" passwd=\"0\"")) {
			urlAdmin.send("<RequestIDB mode=\"4\"/>");
			urlAdmin.expect("RequestIDB");
			urlUser.send("<RequestIDB mode=\"4\"/>");
			urlUser.assertNoneBefore("Ping", "RequestIDB");
		}

		url = "<auth-url>http://127.0.0.1:" + silent.getLocalPort() + "/auth?p=%password%</auth-url>";
		assertEquals("0", admin("<EditIDB mode=\"4\">" + url + "</EditIDB>", "EditIDB").getAttribute("result").getValue());
		assertEquals("9", login("late", "0", 25000));
	}
}
