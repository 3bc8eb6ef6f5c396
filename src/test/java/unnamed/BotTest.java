package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.jchat.ChatServer;

public class BotTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		String[] names = { "BI", "BL", "BLO", "IM", "AM", "DM", "B", "UB", "K", "L", "EAM", "DAM", "MI", "RBL", "BH", "RRMTL",
				"ARMT", "DRMT", "AB", "EB", "DB", "LB", "LOB" };
		ActionHandler[] handlers = { new BotInitHandler(), new BotLoginHandler(), new BotListOnlineHandler(), new RoomMessageHandler(),
				new BotMessageHandler(), new DelMonitorHandler(), new BotBanUserHandler(), new UnbanHandler(), new BotKickHandler(),
				new BotUserListCommand(), new EnableMonitorHandler(), new DisableMonitorHandler(), new PersonalInfoHandler(),
				new BotListHandler(), new BotHeartbeatHandler(), new RoomMonitorHandler(), new AddRoomMonitorHandler(),
				new DelRoomMonitorHandler(), new AddBotHandler(), new EditBotHandler(), new DeleteBotHandler(),
				new LoginBotHandler(), new BotOnlineListHandler() };
		for (int i = 0; i < names.length; i++) {
			harness.registry.register(names[i], handlers[i]);
		}
		port = harness.start();
		ChatGroup group = ChatGroup.findGroup("default");
		group.setRemoteControllerEnabled(true);
		group.addReservedName("admin");
		group.addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
	}

	/**
	 * Logs in and enters the Default Room, once the server has let go a user of this name that
	 * an earlier test closed.
	 */
	private static ChatHarness.Client enter(String userid) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; Arrays.stream(RoomUser.getAll()).anyMatch(u -> userid.equals(u.getUserName()));
				Thread.sleep(10)) {
			assertTrue(userid + " is still logged in", System.currentTimeMillis() < end);
		}
		return ChatHarness.enter(port, userid, userid.equals("admin") ? "adminpw" : "", "Default Room");
	}

	/**
	 * An admin adds the bot; a robot connects and is told the bot's login, which it reports done.
	 */
	private static ChatHarness.Client addAndConnect(ChatHarness.Client admin, String account) throws Exception {
		admin.send("<AB a=\"" + account + "\" p=\"pw\"/>");
		assertEquals("0", admin.expect("AB").getAttribute("r").getValue());
		ChatHarness.Client robot = new ChatHarness.Client(port);
		robot.send("<BI/>");
		robot.expect("BI");
		Message login = robot.expect("BL");
		assertEquals(account, login.getAttribute("a").getValue());
		assertEquals("pw", login.getAttribute("p").getValue());
		robot.send("<BL t=\"0\" a=\"" + account + "\"/>");
		Message reply = robot.expect("BL");
		assertEquals("0", reply.getAttribute("r").getValue());
		assertEquals("default", reply.getChild("g").getAttribute("gpn").getValue());
		return robot;
	}

	/**
	 * The bot watches the Default Room through its monitor of this account.
	 */
	private static void watch(ChatHarness.Client admin, ChatHarness.Client robot, String account, String msgr) throws Exception {
		admin.send("<ARMT rid=\"1\" msgr=\"" + msgr + "\"/>");
		assertEquals("0", admin.expect("ARMT").getAttribute("r").getValue());
		robot.send("<AM t=\"0\" a=\"" + account + "\" msgr=\"" + msgr + "\"/>");
		assertEquals("0", robot.expect("AM").getAttribute("r").getValue());
	}

	private static String botFile(String account) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(ChatServer.dataPath, "bot" + bot(account, "id") + ".xml").toPath()));
	}

	private static String bot(String account, String attribute) {
		return ChatServer.describeBots(new Message("RBL")).getChildren().stream()
				.filter(b -> b.getAttribute("a").getValue().equals(account)).findFirst()
				.map(b -> b.getAttribute(attribute).getValue()).orElse(null);
	}

	@Test
	public void botWatchesARoomRelaysTalkListsUsersAndIsDeleted() throws Exception {
		try (ChatHarness.Client admin = enter("admin"); ChatHarness.Client robot = addAndConnect(admin, "bot1@example.org");
				ChatHarness.Client alice = enter("alice")) {
			String id = bot("bot1@example.org", "id");
			assertEquals("1", bot("bot1@example.org", "l"));
			assertTrue(new File(ChatServer.dataPath, "bot" + id + ".xml").exists());

			admin.send("<ARMT rid=\"1\" msgr=\"friend@example.org\"/>");
			Message added = admin.expect("ARMT");
			assertEquals("0", added.getAttribute("r").getValue());
			assertEquals(id, added.getAttribute("bid").getValue());
			robot.send("<AM t=\"0\" a=\"bot1@example.org\" msgr=\"friend@example.org\"/>");
			assertEquals("0", robot.expect("AM").getAttribute("r").getValue());
			admin.send("<RRMTL rid=\"1\"/>");
			Message state = admin.expect("RRMTL").getChild("room-monitor-list");
			assertEquals("friend@example.org", state.getChildren().get(0).getAttribute("msgr").getValue());

			alice.send("<TalkMsg msg=\"hello bot\"/>");
			Message relayed = robot.expect("TalkMsg");
			assertEquals("friend@example.org", relayed.getAttribute("msgr").getValue());
			assertEquals("default", relayed.getAttribute("gpn").getValue());

			robot.send("<IM t=\"0\" a=\"bot1@example.org\" msgr=\"friend@example.org\" msg=\"from msn\"/>");
			assertEquals("from msn", alice.expect("IM").getAttribute("msg").getValue());
			robot.assertNoneBefore("BH", "TalkMsg");

			robot.send("<L t=\"0\" a=\"bot1@example.org\" msgr=\"friend@example.org\"/>");
			Message users = robot.expect("L");
			assertTrue(users.toString().contains("userid=\"alice\""));

			robot.send("<MI t=\"0\" a=\"bot1@example.org\" msgr=\"friend@example.org\"/>");
			assertEquals("Default Room", robot.expect("MI").getChild("RL").getChild("R").getAttribute("name").getValue());

			admin.send("<DRMT rid=\"1\" bid=\"" + id + "\" msgr=\"friend@example.org\"/>");
			assertEquals("0", admin.expect("DRMT").getAttribute("r").getValue());
			alice.send("<TalkMsg msg=\"anyone?\"/>");
			alice.send("<Ping/>");
			alice.expect("Ping");
			robot.assertNoneBefore("BH", "TalkMsg");

			admin.send("<DB id=\"" + id + "\"/>");
			assertEquals("0", admin.expect("DB").getAttribute("r").getValue());
			assertNull(bot("bot1@example.org", "id"));
			assertFalse(new File(ChatServer.dataPath, "bot" + id + ".xml").exists());
		}
	}

	@Test
	public void aFailedMessengerLoginAndAStrangersMessagesAreRefused() throws Exception {
		try (ChatHarness.Client admin = enter("admin")) {
			admin.send("<AB a=\"bot2@example.org\" p=\"wrong\"/>");
			admin.expect("AB");
			try (ChatHarness.Client robot = new ChatHarness.Client(port); ChatHarness.Client stranger = new ChatHarness.Client(port)) {
				robot.send("<BI/>");
				robot.expect("BL");
				robot.send("<BL t=\"0\" a=\"bot2@example.org\" r=\"1\"/>");
				Message refused = robot.expect("BL");
				assertEquals("1", refused.getAttribute("r").getValue());
				assertNull(refused.getChild("g"));
				assertEquals("0", bot("bot2@example.org", "l"));

				stranger.send("<L t=\"0\" a=\"bot2@example.org\" msgr=\"x\"/>");
				stranger.assertNoneBefore("BH", "L");
				stranger.send("<BL t=\"0\" a=\"bot2@example.org\"/>");
				assertTrue(stranger.closed());
			}
			admin.send("<DB id=\"" + bot("bot2@example.org", "id") + "\"/>");
			admin.expect("DB");
		}
	}

	@Test
	public void theBotSwitchesAndDropsItsMonitor() throws Exception {
		try (ChatHarness.Client admin = enter("admin"); ChatHarness.Client robot = addAndConnect(admin, "bot3@example.org");
				ChatHarness.Client dora = enter("dora")) {
			watch(admin, robot, "bot3@example.org", "m3@example.org");
			Broadcaster reloaded = new Broadcaster(ChatGroup.findGroup("default").findRoom("1"));
			ChatGroup.findGroup("default").getLogManager().loadRoomMonitors(reloaded);
			assertTrue(reloaded.getState().toString().contains("m3@example.org"));

			robot.send("<DAM t=\"0\" a=\"bot3@example.org\" msgr=\"m3@example.org\"/>");
			assertEquals("0", robot.expect("DAM").getAttribute("r").getValue());
			assertTrue(botFile("bot3@example.org").contains("enable=\"0\""));
			robot.send("<EAM t=\"0\" a=\"bot3@example.org\" msgr=\"m3@example.org\"/>");
			assertEquals("0", robot.expect("EAM").getAttribute("r").getValue());
			assertTrue(botFile("bot3@example.org").contains("enable=\"1\""));

			robot.send("<DM t=\"0\" a=\"bot3@example.org\" msgr=\"m3@example.org\"/>");
			robot.send("<BH/>");
			robot.expect("BH");
			assertFalse(botFile("bot3@example.org").contains("m3@example.org"));
			dora.send("<TalkMsg msg=\"hi\"/>");
			dora.send("<Ping/>");
			dora.expect("Ping");
			robot.assertNoneBefore("BH", "TalkMsg");
			robot.send("<EAM t=\"0\" a=\"bot3@example.org\" msgr=\"m3@example.org\"/>");
			Message unknown = robot.expect("EAM");
			assertEquals("1", unknown.getAttribute("r").getValue());
			assertEquals("default", unknown.getAttribute("g").getValue());
			robot.close();
			admin.send("<DB id=\"" + bot("bot3@example.org", "id") + "\"/>");
			admin.expect("DB");
		}
	}

	@Test
	public void theBotKicksBansAndUnbansInTheRoomsItWatches() throws Exception {
		try (ChatHarness.Client admin = enter("admin"); ChatHarness.Client robot = addAndConnect(admin, "bot4@example.org");
				ChatHarness.Client carl = enter("carl")) {
			watch(admin, robot, "bot4@example.org", "m4@example.org");
			String who = "t=\"0\" a=\"bot4@example.org\" msgr=\"m4@example.org\" un=\"carl\"";
			robot.send("<K " + who + " r=\"spam\"/>");
			assertEquals("0", robot.expect("K").getAttribute("r").getValue());
			assertEquals("1", carl.expect("RoomQuitUser").getAttribute("type").getValue());

			robot.send("<B " + who + "/>");
			assertEquals("0", robot.expect("B").getAttribute("r").getValue());
			assertTrue(carl.closed());
			assertTrue(ChatGroup.findGroup("default").getBanList().isBanned(new UserKey("carl", null, null)));
			robot.send("<UB " + who + "/>");
			assertEquals("0", robot.expect("UB").getAttribute("r").getValue());
			robot.send("<UB " + who + "/>");
			assertEquals("3", robot.expect("UB").getAttribute("r").getValue());
			robot.close();
			admin.send("<DB id=\"" + bot("bot4@example.org", "id") + "\"/>");
			admin.expect("DB");
		}
	}

	@Test
	public void adminsEditLogInAndOutBotsAndARobotThatGoesLetsItsBotGo() throws Exception {
		try (ChatHarness.Client admin = enter("admin"); ChatHarness.Client eve = enter("eve")) {
			eve.send("<AB a=\"bot5@example.org\" p=\"pw\"/>");
			eve.assertNoneBefore("Ping", "AB");
			assertNull(bot("bot5@example.org", "id"));
			try (ChatHarness.Client robot = addAndConnect(admin, "bot5@example.org")) {
				String id = bot("bot5@example.org", "id");
				admin.send("<EB id=\"none\" p=\"x\"/>");
				assertEquals("2", admin.expect("EB").getAttribute("r").getValue());
				admin.send("<EB id=\"" + id + "\" p=\"new\"/>");
				assertEquals("0", admin.expect("EB").getAttribute("r").getValue());
				admin.send("<LB a=\"bot5@example.org\"/>");
				assertEquals("new", robot.expect("BL").getAttribute("p").getValue());
				admin.send("<LOB a=\"bot5@example.org\"/>");
				assertEquals("0", admin.expect("LOB").getAttribute("r").getValue());
				assertEquals("0", bot("bot5@example.org", "l"));
			}
			// a robot that comes before the server has let the last one go waits for the next bot
			for (long end = System.currentTimeMillis() + 5000; ChatServer.findBot(0, "bot5@example.org").getConnection() != null;
					Thread.sleep(10)) {
				assertTrue(System.currentTimeMillis() < end);
			}
			try (ChatHarness.Client robot = new ChatHarness.Client(port)) {
				robot.send("<BI/>");
				assertEquals("bot5@example.org", robot.expect("BL").getAttribute("a").getValue());
				robot.close();
				admin.send("<DB id=\"" + bot("bot5@example.org", "id") + "\"/>");
				admin.expect("DB");
			}
		}
	}
}
