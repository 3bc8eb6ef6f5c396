package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.http.HttpProtocolHandler;

/**
 * The HTTP listener built as the server builds it, on 127.0.0.1, with alice online over TCP in the
 * default group's room 1.
 */
public class HttpTest {
	private static int httpPort;
	private static ChatHarness.Client alice;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		HandlerRegistry requestRouter = harness.registry;
		requestRouter.register("rooms.js", new RoomsJsHandler());
		requestRouter.register("rooms.xml", new RoomsXmlHandler());
		requestRouter.register("roomonlineusers.js", new RoomOnlineUsersJsHandler());
		requestRouter.register("roomonlineusers.xml", new RoomOnlineUsersXmlHandler());
		requestRouter.register("online.js", new OnlineStatusJsHandler());
		requestRouter.register("online.xml", new OnlineStatusXmlHandler());
		requestRouter.register("broadcast.api", new AnnouncementCommand());
		requestRouter.register("talkmessage.api", new HttpTalkMessageHandler());
		requestRouter.register("systemmessage.api", new SendMessageHttpHandler());
		requestRouter.register("fileservice", new HttpFileServiceHandler("/", "www"));
		requestRouter.register("upload", new ImageUploadHandler("www" + File.separator + "upload", 200));
		requestRouter.register("filetransfer.upload", new FileTransferUploadHandler("filetransfer", 200));
		requestRouter.register("filetransfer.download", new FileTransferDownloadHandler("filetransfer"));
		int port = harness.start();

		HttpSocketServer httpServer = new HttpSocketServer("127.0.0.1", 0, 2, 4);
		HttpIoHandler handler = new HttpIoHandler();
		Listener listener = new HttpConnectionListener();
		handler.addListener(listener);
		BaseAction[] routers = { new HttpProtocolHandler(), new TalkHttpHandler(), new DataHttpHandler(), new UploadHttpHandler(), new OnlineHttpHandler() };
		for (BaseAction router : routers) {
			router.setHandlerRegistry(requestRouter);
			listener.getSessionHandler().setRouter(router);
		}
		httpServer.setIoHandler(handler);
		httpServer.start();
		httpPort = ((InetSocketAddress) httpServer.getAcceptor().getLocalAddress()).getPort();

		ChatGroup group = ChatGroup.findGroup("default");
		group.setLobbyImageTransfer(true);
		group.setFileTransferInfo(new FileTransferInfo(true, "", "", 100, "11111", "*"));
		ChatGroup.register("locked", new ChatGroup("locked"));
		alice = ChatHarness.login(port, "alice", "", "Alice");
		alice.send("<Enter room=\"1\"/>");
		alice.expect("Enter");
		alice.awaitReady();
	}

	@AfterClass
	public static void stop() throws IOException {
		alice.close();
	}

	private static HttpURLConnection request(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		connection.setReadTimeout(5000);
		return connection;
	}

	private static String get(String path) throws IOException {
		return get(request(path));
	}

	private static String get(HttpURLConnection connection) throws IOException {
		assertEquals(connection.getURL().toString(), 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Posts the bytes as the one file of a multipart form, as a Flash client uploads.
	 */
	private static String upload(String path, String fileName, byte[] bytes) throws IOException {
		HttpURLConnection connection = request(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--xyz\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		return get(connection);
	}

	/**
	 * The JSON value that the script assigns to the variable.
	 */
	private static String json(String script, String variable) {
		assertTrue(script, script.startsWith("var " + variable + "=") && script.endsWith(";"));
		return script.substring(variable.length() + 5, script.length() - 1);
	}

	@Test
	public void roomsListTheGroupsRooms() throws Exception {
		JSONObject room = new JSONArray(json(get("/rooms.js?group=default"), "rooms")).getJSONObject(0);
		assertEquals("1 Default Room 1", room.get("id") + " " + room.get("name") + " " + room.get("count"));
		assertEquals("<rooms><room id=\"1\" name=\"Default Room\" count=\"1\" max=\"200\"></room></rooms>", get("/rooms.xml"));
	}

	@Test
	public void roomOnlineUsersNameTheUser() throws Exception {
		HttpURLConnection js = request("/roomonlineusers.js?group=default&roomid=1");
		assertEquals("application/x-javascript", js.getContentType());
		JSONArray users = new JSONArray(json(get(js), "roomonlineusers"));
		assertEquals("alice Alice 1", users.getJSONObject(0).get("name") + " " + users.getJSONObject(0).get("nickname") + " " + users.length());
		assertEquals("<roomonlineusers><user name=\"alice\" nickname=\"Alice\"></user></roomonlineusers>", get("/roomonlineusers.xml?roomid=1"));
	}

	@Test
	public void onlineCountsTheGroup() throws Exception {
		// alice, and the user that chatRequestsOverHttp logs in if it ran first
		ChatGroup group = ChatGroup.findGroup("default");
		String counts = group.getConnectionCount() + " " + group.getLineUserCount() + " " + group.getRoomCount();
		assertTrue(counts, counts.matches("[12] [12] 1"));
		JSONObject online = new JSONObject(json(get("/online.js?group=default"), "online"));
		assertEquals(counts, online.get("cn") + " " + online.get("ln") + " " + online.get("rn"));
		HttpURLConnection xml = request("/online.xml");
		assertEquals("text/xml", xml.getContentType());
		assertEquals(String.format("<online cn=\"%s\" ln=\"%s\" rn=\"%s\"></online>", (Object[]) counts.split(" ")), get(xml));
	}

	@Test
	public void unknownGroupIsNotFoundAndAnAddressNotAllowedIsForbidden() throws Exception {
		HttpURLConnection unknown = request("/online.js?group=nosuch");
		assertEquals(404, unknown.getResponseCode());
		assertEquals("DataAPI request: \"/online.js?group=nosuch\"", unknown.getResponseMessage());
		assertEquals(404, request("/roomonlineusers.js?roomid=99").getResponseCode());
		assertEquals(403, request("/online.xml?group=locked").getResponseCode());
		assertEquals(403, request("/systemmessage.api?group=locked&msg=hi").getResponseCode());
		// systemmessage.api reads the push list, not the query list
		ChatGroup queryOnly = new ChatGroup("queryonly");
		queryOnly.addDataQueryHost("127.0.0.1");
		ChatGroup.register("queryonly", queryOnly);
		ChatGroup pushOnly = new ChatGroup("pushonly");
		pushOnly.addDataPushHost("127.0.0.1");
		ChatGroup.register("pushonly", pushOnly);
		assertEquals(403, request("/systemmessage.api?group=queryonly&msg=hi").getResponseCode());
		assertEquals(404, request("/systemmessage.api?group=pushonly&roomid=1&msg=hi").getResponseCode());
	}

	@Test
	public void systemMessageReachesTheRoom() throws Exception {
		assertEquals("0", get("/systemmessage.api?group=default&roomid=1&msg=hello%20room&color=0xFF0000"));
		Message message = alice.expect("RobotMessage");
		assertEquals("hello room", message.getAttribute("msg").getValue());
		assertEquals("0xFF0000", message.getAttribute("c").getValue());
		assertEquals(404, request("/systemmessage.api?group=default&roomid=1&msg=").getResponseCode());
	}

	@Test
	public void broadcastReachesTheGroupAndTheRoom() throws Exception {
		assertEquals("0", get("/broadcast.api?group=default&msg=to%20all"));
		assertEquals("to all", alice.expect("Announcement").getAttribute("msg").getValue());
		assertEquals("0", get("/broadcast.api?group=default&username=ops&msg=to%20room&roomid=1"));
		assertEquals("ops", alice.expect("Announcement").getAttribute("userid").getValue());
	}

	@Test
	public void talkMessageIsSaidInTheRoomFilteredAndEncoded() throws Exception {
		ChatGroup.findGroup("default").setFilterPattern(new StringBuffer("(darn)"));
		ChatGroup.findGroup("default").setFilterReplacement("***");
		assertEquals("0", get("/talkmessage.api?group=default&roomid=1&msg=50%25%20off%20%26%20darn&username=bot"));
		Message talk = alice.expect("TalkMsg");
		assertEquals("50%25%20off%20%26%20***", talk.getAttribute("msg").getValue());
		assertEquals("bot", talk.getAttribute("owner_uid").getValue());
	}

	@Test
	public void fileTransferUploadIsDownloadedWhole() throws Exception {
		byte[] bytes = "line one\r\n\r\n\u00ff\u00d8 last\r\n".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("0", upload("/filetransfer.upload?g=default", "dir/notes.bin", bytes));
		assertArrayEquals(bytes, get(request("/filetransfer.download?g=default&fn=notes.bin")).getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(403, request("/filetransfer.upload?g=nosuch").getResponseCode());
	}

	@Test
	public void uploadedImageIsServedAsAStaticFileWithItsType() throws Exception {
		assertEquals("0", upload("/upload?g=default", "face.png", "not really a png".getBytes(StandardCharsets.ISO_8859_1)));
		new File("www/upload/default/face.png").setLastModified(System.currentTimeMillis() - 3600000);
		HttpURLConnection file = request("/upload/default/face.png");
		assertEquals("image/png", file.getContentType());
		// an hour old: max-age counts seconds
		assertEquals(3600, Integer.parseInt(file.getHeaderField("Cache-Control").substring("max-age=".length())), 2);
		assertEquals("not really a png", get(file));
		assertEquals(404, request("/upload/default/none.png").getResponseCode());
		assertEquals(404, request("/../etc/fcserver.xml").getResponseCode());
		assertTrue(new File("etc/fcserver.xml").isFile());
	}

	@Test
	public void chatRequestsOverHttp() throws Exception {
		String init = get("/Init?g=default&v=6.9.6-1027&d=localhost");
		assertTrue(init, init.startsWith("<Init sid=\""));
		String sid = init.substring(11, init.indexOf('"', 11));
		String login = get("/Login?sid=" + sid + "&userid=hugo&passwd=&nickname=Hugo");
		assertTrue(login, login.matches("<Login userid=\"hugo\" nickname=\"Hugo\" result=\"0\"[^\0]*\0.*"));
		// the sid names the session and is not passed on
		get("/TalkMsg?sid=" + sid + "&msg=hello&p=1&dest_uid=alice");
		Message talk = alice.expect("TalkMsg");
		assertEquals("hugo hello", talk.getAttribute("owner_uid").getValue() + " " + talk.getAttribute("msg").getValue());
		assertNull(talk.getAttribute("sid"));
	}
}
