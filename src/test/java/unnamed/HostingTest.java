package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.util.FileUtil2;
import com.alsara.jchat.ChatServer;

/**
 * Run mode 3 (hosting) as the server starts it, with the super admins' API registered under its
 * request names; and RPF, which run mode 4 registers.
 */
public class HostingTest {
	private static int port;
	private static String sid = "";

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness harness = new ChatHarness();
		for (String folder : new String[] { "etc", "data", "logs", "client" }) {
			FileUtil2.deleteDirectory(folder);
		}
		FileUtil2.copyDirectory(new File(System.getProperty("project.root"), "etc").getPath(), "etc");
		// the skin hosted groups are built from, in the web client root, and the one super admin
		new File("client/skins/default").mkdirs();
		FileUtil2.copyFile("etc/groups/default.xml", "client/skins/default/server.xml");
		FileUtil2.writeText(new File("client/skins/default/client.xml"), "<FCClient><Connection><primaryServer host=\"\" port=\"\"/>"
				+ "<secondaryServer host=\"\" port=\"\"/><httpServer host=\"\" port=\"\"/></Connection><group value=\"\"/></FCClient>");
		File superAdmins = new File("etc/superadmin.xml");
		FileUtil2.writeText(superAdmins, FileUtil2.readText(superAdmins, true).replace("</superadmin>",
				"<user name=\"root\" passwd=\"rootpw\" md5=\"Off\"/></superadmin>"));
		ChatServer.loadServerUuid();
		TestLicense license = new TestLicense();
		license.getLicense().setLevel(3);
		ChatServer.setServerConfig(license);
		ChatServer.loadServerConfig();
		ChatServer.documentRoot = "client";
		ChatServer.initLogging();
		ChatServer.loadAllowedIps();
		ChatServer.ipCountryTable = new IpCountryTable();
		ServerContext.init();
		FileDataStore.initIdFiles();
		ChatGroupManager.upgradeGroupFolders();
		ChatGroupManager.initGroups();

		harness.registerChatHandlers();
		String[] names = { "LoginSuperAdmin", "AddGroup", "DelGroup", "RestoreGroup", "StartGroup", "StopGroup", "GetGroupList",
				"AddSuperAdmin", "DelSuperAdmin", "ChangeSuperAdminPassword", "GetServerXml", "EditServerXml", "GetClientXml",
				"EditClientXml", "Broadcast", "GetSuperAdminList", "CheckGroupLicense", "UpdateGroupLicense" };
		ActionHandler[] handlers = { new LoginSuperAdminHandler(), new AddGroupHandler(), new DelGroupHandler(),
				new RestoreGroupHandler(), new StartGroupHandler(), new StopGroupHandler(), new GetGroupListHandler(),
				new AddSuperAdminHandler(), new DelSuperAdminHandler(), new ChangeSuperAdminPasswordHandler(), new GetServerXmlCommand(),
				new EditServerXmlCommand(), new GetClientXmlCommand(), new EditClientXmlHandler(), new BroadcastHandler(),
				new GetSuperAdminListHandler(), new CheckGroupLicenseHandler(), new LicenseUpdateHandler() };
		for (int i = 0; i < names.length; i++) {
			harness.registry.register(names[i] + "API", handlers[i]);
		}
		harness.registry.register("RPF", new RpfHandler());
		port = harness.start();
		sid = login("root", "rootpw").getAttribute("sid").getValue();
	}

	private static Message login(String userid, String passwd) throws Exception {
		return api(new Message("LoginSuperAdminAPI"), "userid", userid, "passwd", passwd);
	}

	/**
	 * One request with the session id and these attributes, on its own connection (each serves
	 * one); the reply of the same name.
	 */
	private static Message api(Message request, String... attributes) throws Exception {
		request.put("sid", sid);
		for (int i = 0; i < attributes.length; i += 2) {
			request.put(attributes[i], attributes[i + 1]);
		}
		try (ChatHarness.Client client = new ChatHarness.Client(port)) {
			client.send(request.toString());
			return client.expect(request.getName());
		}
	}

	private static String result(String name, String... attributes) throws Exception {
		return api(new Message(name), attributes).getAttribute("result").getValue();
	}

	/**
	 * Where the group's licence record is.
	 */
	private static String recordPath(String group) {
		UserInfo server = ChatServer.getServerConfig().getDefaultUser();
		return new RecordFile(server.getVersionCode(), server.getNickName(), server.getLevel(), group).getFilePath();
	}

	@Test
	public void aSuperAdminAddsEditsStopsStartsDeletesAndRestoresAGroupAndItsRecord() throws Exception {
		assertEquals("1", result("AddGroupAPI", "g", "hosted", "v", "default", "key", "managerpw", "l", "10", "rcl", "10"));
		assertEquals("3", result("AddGroupAPI", "g", "hosted", "v", "default", "key", "managerpw"));
		assertEquals("1", result("StartGroupAPI", "g", "hosted"));
		assertTrue(api(new Message("GetGroupListAPI")).toString().contains("<item name=\"hosted\""));

		String serverXml = api(new Message("GetServerXmlAPI"), "g", "hosted").getText();
		Message edit = new Message("EditServerXmlAPI");
		edit.setText(serverXml.replaceAll("<talk-interval>\\d+", "<talk-interval>7"));
		assertEquals("1", api(edit, "g", "hosted").getAttribute("result").getValue());
		assertTrue(FileUtil2.readText(new File("etc/groups/hosted/server.xml"), false).contains("<talk-interval>7<"));
		edit.setText("<server>");
		assertEquals("3", api(edit, "g", "hosted").getAttribute("result").getValue());

		Message clientXml = api(new Message("GetClientXmlAPI"), "g", "hosted").getChild("FCClient");
		assertEquals("hosted", clientXml.getChild("group").getAttribute("value").getValue());
		clientXml.add(new Message("skin"));
		clientXml.getChild("skin").put("value", "red");
		Message editClient = new Message("EditClientXmlAPI");
		editClient.add(clientXml);
		assertEquals("1", api(editClient, "g", "hosted").getAttribute("result").getValue());
		assertTrue(FileUtil2.readText(new File("client/hosted/client.xml"), false).contains("\"red\""));

		Message check = api(new Message("CheckGroupLicenseAPI"), "g", "hosted");
		assertEquals("1", check.getAttribute("result").getValue());
		assertEquals("10", check.getChild("record").getAttribute("rcl").getValue());
		String[] licence = { "l", "20", "rcl", "20", "bl", "1", "cn", "0", "em", "1", "ec", "0", "av", "1", "ia", "0", "mc", "1", "t", "0",
				"wb", "1", "vac", "0", "rc", "1", "hw", "0", "ft", "1", "domain", "gamma.example" };
		Message update = new Message("UpdateGroupLicenseAPI");
		for (int i = 0; i < licence.length; i += 2) {
			update.put(licence[i], licence[i + 1]);
		}
		assertEquals("1", api(update, "g", "hosted", "userid", "owner3", "email", "owner3@example").getAttribute("result").getValue());

		assertEquals("1", result("StopGroupAPI", "g", "hosted"));
		assertNull(ChatGroup.findGroup("hosted"));
		assertEquals("4", result("StopGroupAPI", "g", "hosted"));
		assertEquals("1", result("DelGroupAPI", "g", "hosted"));
		assertEquals("2", result("StartGroupAPI", "g", "hosted"));
		assertEquals("1", result("RestoreGroupAPI", "g", "hosted"));
		check = api(new Message("CheckGroupLicenseAPI"), "g", "hosted").getChild("record");
		for (int i = 0; i < licence.length; i += 2) {
			assertEquals(licence[i], licence[i + 1], check.getAttribute(licence[i]).getValue());
		}
		assertEquals("1", result("StartGroupAPI", "g", "hosted"));
		// the licence's hosts are the group's host filter
		assertTrue(ChatGroup.findGroup("hosted").getIpFilter().isAllowedDomain("gamma.example"));
		assertFalse(ChatGroup.findGroup("hosted").getIpFilter().isAllowedDomain("delta.example"));
		assertFalse(ChatGroup.findGroup("hosted").getIpFilter().isAllowedDomain("xgamma.example"));
		assertFalse(ChatGroup.findGroup("hosted").getIpFilter().isAllowedDomain("10.0.0.1"));
	}

	@Test
	public void aGroupWhoseRecordIsMissingOrDoesNotParseIsRefused() throws Exception {
		assertEquals("1", result("AddGroupAPI", "g", "broken", "v", "default", "key", "managerpw", "l", "10", "rcl", "10"));
		FileUtil2.writeText(new File(recordPath("broken")), "x");
		assertEquals("3", result("CheckGroupLicenseAPI", "g", "broken"));
		assertEquals("3", result("StartGroupAPI", "g", "broken"));
		FileUtil2.deleteFile(recordPath("broken"));
		assertEquals("3", result("CheckGroupLicenseAPI", "g", "broken"));
	}

	@Test
	public void superAdminsAreAddedListedChangedAndRemovedAndBroadcastReachesAGroup() throws Exception {
		assertEquals("1", result("AddSuperAdminAPI", "userid", "ops", "passwd", "opspw"));
		assertEquals("3", result("AddSuperAdminAPI", "userid", "OPS", "passwd", "other"));
		assertEquals(2, api(new Message("GetSuperAdminListAPI")).getChildren().size());
		assertEquals("1", result("ChangeSuperAdminPasswordAPI", "userid", "ops", "passwd", "newpw"));
		assertEquals("2", login("ops", "opspw").getAttribute("result").getValue());
		assertEquals("1", login("ops", "newpw").getAttribute("result").getValue());
		assertEquals("4", result("DelSuperAdminAPI", "userid", "root"));
		assertEquals("1", result("DelSuperAdminAPI", "userid", "ops"));
		assertEquals("2", login("ops", "newpw").getAttribute("result").getValue());

		try (ChatHarness.Client user = ChatHarness.login(port, "alice", "", "Alice")) {
			assertEquals("1", result("BroadcastAPI", "g", "default", "msg", "maintenance"));
			assertEquals("maintenance", user.expect("Announcement").getAttribute("msg").getValue());
			assertEquals("2", result("BroadcastAPI", "g", "nosuch", "msg", "maintenance"));
		}
	}

	@Test
	public void anUnknownSessionAndAnAddressTheApiDoesNotAllowAreRefused() throws Exception {
		try (ChatHarness.Client client = new ChatHarness.Client(port)) {
			client.send("<GetGroupListAPI sid=\"nosuch\"/>");
			assertEquals("2", client.expect("ErrorAPI").getAttribute("result").getValue());
		}
		try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("<GetGroupListAPI sid=\"" + sid + "\"/>\0").getBytes());
			InputStream in = socket.getInputStream();
			StringBuilder reply = new StringBuilder();
			for (int b; (b = in.read()) > 0;) {
				reply.append((char) b);
			}
			assertEquals("<ErrorAPI result=\"1\"></ErrorAPI>", reply.toString());
		}
	}

	@Test
	public void rpfAnswersInRunMode4() throws Exception {
		ChatServer.getServerConfig().getLicense().setLevel(4);
		try (ChatHarness.Client client = new ChatHarness.Client(port)) {
			client.send("<RPF a=\"1\"/>");
			assertEquals("1", client.expect("RPF").getAttribute("a").getValue());
		} finally {
			ChatServer.getServerConfig().getLicense().setLevel(3);
		}
	}
}
