package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

public class AdminCommandTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		Object[] commands = { "Param", new ParamHandler(), "BanUser", new BanUserHandler(), "BanIP", new BanIpHandler(),
				"Announcement", new AnnouncementHandler(), "AddRoom", new AddRoomHandler(), "DelRoom", new DelRoomHandler(),
				"EditRoom", new EditRoomHandler(), "UpdateRobotMessage", new UpdateRobotMessageHandler(), "RemoveAdmin",
				new RemoveAdminHandler(), "AddAdmin", new AddAdminHandler(), "EditMC", new EditMCHandler(), "EditCN",
				new EditNicknameModuleHandler(), "EditIA", new EditIAHandler(), "EditEM", new EditEMHandler(), "EditEC",
				new EditEventChatHandler(), "EditIT", new EditImageTransferCommand(), "EditAV", new AudioVideoModuleHandler(),
				"EditWB", new EditWhiteBoardHandler(), "EditBL", new EditBuddyListHandler(), "EditFMS",
				new EditFlashMediaServerHandler(), "EditVAC", new EditVACHandler(), "EditRC", new RemoteControllerCommand(),
				"EditHW", new EditHandWritingCommand(), "SetFilterWords", new SetFilterWordsHandler(), "EditLogoSetting",
				new EditLogoSettingHandler(), "EditLang", new EditLanguageHandler(), "ChangeLang", new ChangeLanguageHandler(),
				"SortRooms", new SortRoomsHandler(), "ECX", new EditGroupClientXmlHandler(), "ESX", new EditSkinXmlHandler(),
				"ChangeAdminPwd", new ChangeAdminPasswordHandler(), "RSG",
				new RestartGroupHandler(), "ESCX", new EditColorXmlHandler(), "UB", new UnbanUserHandler(), "B",
				new AddBanHandler(), "EditFT", new EditFileTransferCommand(),
				"Command", new ServerCommandHandler() };
		for (int i = 0; i < commands.length; i += 2) {
			harness.registry.register((String) commands[i], (ActionHandler) commands[i + 1]);
		}
		port = harness.start();
		// the group's admin, in its server.xml as AddAdmin writes one
		ChatGroup group = ChatGroup.findGroup("default");
		group.getDocument().getRootElement().getChild("Users").getChild("admin").addContent(new Element("user")
				.setAttribute("name", "admin").setAttribute("passwd", ChatServer.util.md5("adminpw")).setAttribute("md5", "On"));
		XmlFile.save(group.getDocument(), group.getConfigFilePath());
		group.addReservedName("admin");
		group.addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
	}

	private static ChatHarness.Client admin() throws Exception {
		ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "Admin");
		assertEquals("5", admin.loginReply.getAttribute("result").getValue());
		return admin;
	}

	private static Element config(String... path) throws Exception {
		Element element = XmlFile.read(new File(ChatGroup.findGroup("default").getConfigFilePath())).getRootElement();
		for (String name : path) {
			element = element.getChild(name);
		}
		return element;
	}

	private static Element file(String path) throws Exception {
		return XmlFile.read(new File(ChatServer.groupsPath + "/default/" + path)).getRootElement();
	}

	/**
	 * Restarts the group through RSG and waits for it to be back.
	 */
	private static void reload() throws Exception {
		ChatGroup old = ChatGroup.findGroup("default");
		try (ChatHarness.Client admin = admin()) {
			admin.send("<RSG/>");
			for (long end = System.currentTimeMillis() + 5000; ChatGroup.findGroup("default") == null
					|| ChatGroup.findGroup("default") == old; Thread.sleep(10)) {
				assertTrue(System.currentTimeMillis() < end);
			}
		}
	}

	@Test
	public void roomAddEditSortAndDeleteAreShownToUsersAndKeptAcrossAReload() throws Exception {
		String id;
		try (ChatHarness.Client admin = admin(); ChatHarness.Client bob = ChatHarness.login(port, "bob", "", "Bob")) {
			admin.send("<AddRoom name=\"Lounge\" desc=\"Sofas\" max=\"20\"><vacr e=\"1\" b=\"bg/lounge.jpg\"/></AddRoom>");
			Message added = admin.expect("AddRoom");
			assertEquals("0", added.getAttribute("result").getValue());
			Message vacr = added.getChild("room").getChild("vacr");
			assertEquals("1", vacr.getAttribute("e").getValue());
			assertEquals("bg/lounge.jpg", vacr.getAttribute("b").getValue());
			id = added.getAttribute("id").getValue();
			assertEquals("Lounge", bob.expect("NewRoom").getAttribute("name").getValue());

			admin.send("<EditRoom roomid=\"" + id + "\" desc=\"Quiet\" max=\"5\"/>");
			assertEquals("0", admin.expect("EditRoom").getAttribute("result").getValue());
			Message changed = bob.expect("ChangedRoom");
			assertEquals("Quiet", changed.getAttribute("desc").getValue());
			assertEquals("5", changed.getAttribute("max").getValue());

			admin.send("<SortRooms rl=\"" + id + ",1,\"/>");
			assertEquals("0", admin.expect("SortRooms").getAttribute("r").getValue());
		}
		reload();
		ChatRoom lounge = ChatGroup.findGroup("default").getRoom("Lounge");
		assertEquals("Quiet", lounge.getDescription());
		assertEquals(5, lounge.getMaxUsers());
		assertEquals(lounge, ChatGroup.findGroup("default").getRooms()[0]);
		try (ChatHarness.Client admin = admin(); ChatHarness.Client carol = ChatHarness.login(port, "carol", "", "Carol")) {
			carol.send("<Enter room=\"Lounge\"/>");
			assertEquals("0", carol.expect("Enter").getAttribute("result").getValue());
			carol.awaitReady();
			admin.send("<DelRoom roomid=\"" + id + "\"/>");
			assertEquals("0", admin.expect("DelRoom").getAttribute("result").getValue());
			assertEquals("5", carol.expect("RoomQuitUser").getAttribute("type").getValue());
			assertEquals(id, carol.expect("RemoveRoom").getAttribute("id").getValue());
		}
		reload();
		assertNull(ChatGroup.findGroup("default").getRoom("Lounge"));
	}

	@Test
	public void adminsAreAddedGivenAPasswordAndRemoved() throws Exception {
		try (ChatHarness.Client admin = admin(); ChatHarness.Client dan = ChatHarness.login(port, "dan", "", "Dan")) {
			admin.send("<AddAdmin id=\"boss\" pwd=\"first\"/>");
			assertEquals("0", dan.expect("AddAdmin").getAttribute("result").getValue());
			admin.send("<ChangeAdminPwd id=\"boss\" pwd=\"second\"/>");
			assertEquals("0", admin.expect("ChangeAdminPwd").getAttribute("result").getValue());
			Element entry = (Element) config("Users", "admin").getChildren().get(1);
			assertEquals(ChatServer.util.md5("second").toLowerCase(), entry.getAttributeValue("passwd"));
			try (ChatHarness.Client boss = ChatHarness.login(port, "boss", "second", "Boss")) {
				assertEquals("5", boss.loginReply.getAttribute("result").getValue());
			}
			admin.send("<RemoveAdmin id=\"boss\"/>");
			assertEquals("0", dan.expect("RemoveAdmin").getAttribute("result").getValue());
			assertEquals(1, config("Users", "admin").getChildren().size());
			try (ChatHarness.Client boss = ChatHarness.login(port, "boss", "second", "Boss")) {
				assertNotEquals("5", boss.loginReply.getAttribute("result").getValue());
			}
		}
	}

	@Test
	public void bannedUsersAndAddressesAreLetGoAndRefusedUntilUnbanned() throws Exception {
		try (ChatHarness.Client eve = ChatHarness.login(port, "eve", "", "Eve")) {
			eve.send("<Register userid=\"tom\" passwd=\"tompw\" email=\"tom@example.org\"/>");
			assertEquals("0", eve.expect("Register").getAttribute("result").getValue());
		}
		try (ChatHarness.Client admin = admin(); ChatHarness.Client tom = ChatHarness.login(port, "tom", "tompw", "Tom")) {
			admin.send("<BanUser><userid>tom</userid></BanUser>");
			assertEquals("0", admin.expect("BanUser").getAttribute("result").getValue());
			assertEquals("3", tom.expect("Init").getAttribute("result").getValue());
			assertTrue(tom.closed());
			try (ChatHarness.Client again = ChatHarness.login(port, "tom", "tompw", "Tom")) {
				assertEquals("7", again.loginReply.getAttribute("result").getValue());
			}
			admin.send("<UB un=\"tom\"/>");
			assertEquals("0", admin.expect("UB").getAttribute("r").getValue());
			try (ChatHarness.Client again = ChatHarness.login(port, "tom", "tompw", "Tom")) {
				assertEquals("0", again.loginReply.getAttribute("result").getValue());
				admin.send("<B un=\"tom\" d=\"600000\" r=\"spam\"/>");
				assertEquals("0", admin.expect("B").getAttribute("r").getValue());
				assertEquals("3", again.expect("Init").getAttribute("result").getValue());
			}
			assertTrue(FileUtil2.readText(new File(ChatServer.dataPath + "/default/banlist.xml"), false).contains("spam"));
			admin.send("<UB un=\"tom\"/>");
			admin.expect("UB");

			try (ChatHarness.Client fay = ChatHarness.login(port, "fay", "", "Fay")) {
				admin.send("<BanIP ip=\"127.0.0.1\"/>");
				assertEquals("0", admin.expect("BanIP").getAttribute("result").getValue());
				assertEquals("3", fay.expect("Init").getAttribute("result").getValue());
			}
			try (ChatHarness.Client early = ChatHarness.init(port, "default")) {
				assertEquals("3", early.initReply.getAttribute("result").getValue());
			}
			admin.send("<UB uip=\"127.0.0.1\"/>");
			assertEquals("0", admin.expect("UB").getAttribute("r").getValue());
			try (ChatHarness.Client fay = ChatHarness.login(port, "fay", "", "Fay")) {
				assertEquals("0", fay.loginReply.getAttribute("result").getValue());
			}
		}
	}

	@Test
	public void moduleEditorsSwitchTheirModulesInServerXml() throws Exception {
		String[][] editors = { { "EditMC", "moderated-chat", "enable", "" }, { "EditIA", "invisible-admin", "enable", "" },
				{ "EditEM", "encrypt-message", "enable", "" }, { "EditEC", "event-chat", "enable", "" },
				{ "EditCN", "change-nick", "enable", "" }, { "EditBL", "buddy-list", "enable", "" },
				{ "EditHW", "hand-writing", "enable", "" }, { "EditRC", "chat-room-remote-controller-msn-edition", "enable", "" },
				{ "EditVAC", "visual-avatar-chat", "enable", "" },
				{ "EditWB", "white-board", "enable", " udp=\"11111\" ump=\"00000\" w=\"500\" h=\"400\"" },
				{ "EditIT", "image-transfer", "enableLobby", " ep=\"0\" uu=\"u\" du=\"d\" mus=\"100\" ih=\"50\" iw=\"50\" ag=\"1\" ali=\"0\"" },
				{ "EditAV", "audio-video", "audio", " v=\"0\" nr=\"0\" anr=\"0\" csoa=\"1\" mnr=\"0\" csom=\"1\" mw=\"5\" ag=\"1\"" },
				{ "EditFT", "file-transfer", "enable", " uu=\"u\" du=\"d\" mfs=\"100\" p=\"11111\" ae=\"*\"" } };
		try (ChatHarness.Client admin = admin()) {
			admin.send("<Enter room=\"Default Room\"/>");
			admin.expect("Enter");
			admin.awaitReady();
			for (String[] editor : editors) {
				String flag = editor[0].equals("EditIT") ? "el" : editor[0].equals("EditAV") ? "a" : "e";
				for (String value : new String[] { "1", "0" }) {
					admin.send("<" + editor[0] + " " + flag + "=\"" + value + "\"" + editor[3] + "/>");
					Message reply = admin.expect(editor[0]);
					assertEquals(editor[0], "0", reply.getAttribute(editor[0].equals("EditFT") ? "r" : "result").getValue());
					assertEquals(editor[0], value.equals("1") ? "On" : "Off", config("Modules", editor[1]).getAttributeValue(editor[2]));
					if (editor[0].equals("EditEM") && value.equals("1")) { // a room built before it was on talks too
						admin.send("<TalkMsg msg=\"hi\"/>");
						admin.expect("TalkMsg");
					}
				}
			}
			// a change of letter case alone is a change
			admin.send("<EditFT e=\"0\" uu=\"U\" du=\"d\" mfs=\"100\" p=\"11111\" ae=\"*\"/>");
			assertEquals("0", admin.expect("EditFT").getAttribute("r").getValue());
			assertEquals("U", config("Modules", "file-transfer").getAttributeValue("uploadURL"));
			admin.send("<EditFMS uri=\"rtmp://127.0.0.1/chat\"/>");
			assertEquals("0", admin.expect("EditFMS").getAttribute("result").getValue());
			assertEquals("rtmp://127.0.0.1/chat", config("Modules", "flash-media-server").getAttributeValue("targetURI"));
			assertEquals("rtmp://127.0.0.1/chat", ChatGroup.findGroup("default").getUri());
			admin.send("<EditLogoSetting llurl=\"http://127.0.0.1/\" lsrc=\"logo.png\"/>");
			assertEquals("0", admin.expect("EditLogoSetting").getAttribute("result").getValue());
			assertEquals("logo.png", config("logo").getAttributeValue("src"));
		}
		assertFalse(ChatGroup.findGroup("default").isModerated());
	}

	@Test
	public void languageSkinAndClientSettingsAreEdited() throws Exception {
		FileUtil2.copyFile(ChatServer.groupsPath + "/default/lang/language_en.xml", ChatServer.groupsPath + "/default/lang/language_fr.xml");
		try (ChatHarness.Client admin = admin()) {
			admin.send("<EditLang><n>fr</n><MAIN><TITLE><value>Bonjour</value></TITLE></MAIN></EditLang>");
			assertEquals("0", admin.expect("EditLang").getAttribute("r").getValue());
			assertEquals("Bonjour", file("lang/language_fr.xml").getChild("MAIN").getChild("TITLE").getAttributeValue("value"));
			admin.send("<ChangeLang l=\"fr\"/>");
			assertEquals("0", admin.expect("ChangeLang").getAttribute("r").getValue());
			assertEquals("fr", file("client.xml").getChild("language").getAttributeValue("value"));
			assertEquals("fr", ChatGroup.findGroup("default").getMessageConfig().getLanguage());

			admin.send("<ESX n=\"default\" f3=\"bg.png\"/>");
			assertEquals("0", admin.expect("ESX").getAttribute("r").getValue());
			assertEquals("bg.png", file("skin/default/skin.xml").getChild("SKIN_BKGROUND").getAttributeValue("value"));
			admin.send("<ESCX n=\"default\" b4=\"0xFF0000\"/>");
			assertEquals("0", admin.expect("ESCX").getAttribute("r").getValue());
			assertEquals("0xFF0000", file("skin/default/color.xml").getChild("SKIN_ROOM_FONT_COLOR").getAttributeValue("value"));

			admin.send("<ECX><FCClient><skin value=\"default\"/><language value=\"en\"/><visibleRoomList value=\"false\"/>"
					+ "<visibleExitRoomButton value=\"true\"/></FCClient></ECX>");
			assertEquals("0", admin.expect("ECX").getAttribute("r").getValue());
			assertFalse(ChatGroup.findGroup("default").getMessageConfig().isVisibleRoomList());
		}
	}

	@Test
	public void filterWordsAreStoredAndAppliedToLaterMessages() throws Exception {
		try (ChatHarness.Client admin = admin(); ChatHarness.Client gil = ChatHarness.login(port, "gil", "", "Gil");
				ChatHarness.Client hal = ChatHarness.login(port, "hal", "", "Hal")) {
			admin.send("<SetFilterWords replace=\"***\"><word value=\"darn\"/></SetFilterWords>");
			assertEquals("darn", gil.expect("SetFilterWords").getChildren().get(0).getAttribute("value").getValue());
			admin.expect("SetFilterWords");
			assertEquals("darn", config("FilterWords").getChildText("word"));
			for (ChatHarness.Client client : new ChatHarness.Client[] { gil, hal }) {
				client.send("<Enter room=\"Default Room\"/>");
				client.expect("Enter");
				client.awaitReady();
			}
			gil.send("<TalkMsg msg=\"oh darn it\"/>");
			assertEquals("oh%20***%20it", hal.expect("TalkMsg").getAttribute("msg").getValue());

			admin.send("<SetFilterWords replace=\"#\"><word/></SetFilterWords>");
			assertEquals("1", admin.expect("SetFilterWords").getAttribute("result").getValue());
			Element kept = ChatGroup.findGroup("default").getDocument().getRootElement().getChild("FilterWords");
			assertEquals("*** darn", kept.getAttributeValue("replace") + " " + kept.getChildText("word"));
		}
	}

	@Test
	public void announcementsRobotMessagesAndTheTextCommandReachTheGroup() throws Exception {
		ChatGroup group = ChatGroup.findGroup("default");
		group.setServerApiEnabled(true);
		group.setServerApiPassword("apipw");
		group.addServerApiHost("127.0.0.1");
		try (ChatHarness.Client admin = admin(); ChatHarness.Client ida = ChatHarness.login(port, "ida", "", "Ida")) {
			admin.send("<Announcement msg=\"Closing%20soon\"/>");
			assertEquals("Closing%20soon", ida.expect("Announcement").getAttribute("msg").getValue());
			admin.send("<Param ti=\"5\"/>");
			assertEquals("5", ida.expect("Param").getAttribute("ti").getValue());
			admin.send("<UpdateRobotMessage enable=\"On\" interval=\"60\" activerooms=\"*\"><message>Tea</message></UpdateRobotMessage>");
			assertEquals("0", admin.expect("UpdateRobotMessage").getAttribute("result").getValue());
			assertEquals("On", config("robot-message").getAttributeValue("enable"));
			assertEquals(60, group.getRoom("Default Room").getRobotMessages().getInterval());

			try (ChatHarness.Client api = new ChatHarness.Client(port)) {
				api.send("<Command type=\"broadcast\" api_pwd=\"apipw\" userid=\"system\" msg=\"hello\"/>");
				assertEquals("0", api.expect("Command").getAttribute("result").getValue());
				assertTrue(api.closed());
			}
			assertEquals("system", ida.expect("Announcement").getAttribute("userid").getValue());
			try (ChatHarness.Client api = new ChatHarness.Client(port)) {
				api.send("<Command type=\"broadcast_all_group\" api_pwd=\"wrong\" userid=\"intruder\" msg=\"x\"/>");
				assertTrue(api.closed());
			}
			ida.assertNoneBefore("Ping", "Announcement");
			try (ChatHarness.Client api = new ChatHarness.Client(port)) {
				api.send("<Command type=\"broadcast_all_group\" api_pwd=\"apipw\" userid=\"everyone\" msg=\"x\"/>");
				assertEquals("everyone", ida.expect("Announcement").getAttribute("userid").getValue());
			}
			String doomed = group.createRoom(ChatRoom.nextRoomId(), "Doomed", "", 10, "", "", "", false, false, new ArrayList(), true, null,
					null, true, 0, "", null, false, false, false).getRoomId();
			try (ChatHarness.Client api = new ChatHarness.Client(port)) {
				api.send("<Command type=\"del_room\" api_pwd=\"apipw\" room_id=\"" + doomed + "\"/>");
				assertEquals("0", api.expect("Command").getAttribute("result").getValue());
			}
			assertEquals(doomed, ida.expect("RemoveRoom").getAttribute("id").getValue());
			assertNull(group.findRoom(doomed));
			try (ChatHarness.Client api = new ChatHarness.Client(port)) {
				api.send("<Command type=\"get_rooms_number\" api_pwd=\"wrong\"/>");
				assertNull(api.read());
				assertTrue(api.closed());
			}
		}
	}

	@Test
	public void commandsFromAUserWhoIsNoAdminAreRefusedAndChangeNothing() throws Exception {
		try (ChatHarness.Client jay = ChatHarness.login(port, "jay", "", "Jay")) {
			jay.send("<AddRoom name=\"Jays\" desc=\"\" max=\"5\"/>");
			assertEquals("1", jay.expect("AddRoom").getAttribute("result").getValue());
			jay.send("<EditMC e=\"1\"/>");
			jay.assertNoneBefore("Ping", "EditMC");
			jay.send("<AddAdmin id=\"jay\" pwd=\"x\"/>");
			jay.assertNoneBefore("Ping", "AddAdmin");
		}
		ChatGroup group = ChatGroup.findGroup("default");
		assertNull(group.getRoom("Jays"));
		assertFalse(group.isModerated());
		assertFalse(group.hasAccessRule("jay"));
		assertEquals("Off", config("Modules", "moderated-chat").getAttributeValue("enable"));
	}
}
