package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.jchat.ChatServer;

/**
 * What unnamed.ChatServer's constructor starts behind the licence check: its background threads,
 * a second listener, and the robot's command line.
 */
public class StartTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		java.nio.file.Files.write(java.nio.file.Paths.get(ChatServer.ipCountryFile), "\"2130706432\",\"2130706687\",\"ZZ\"\n".getBytes());
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		harness.registry.register("UpdateRobotMessage", new UpdateRobotMessageHandler());
		port = harness.start();
		ChatGroup.findGroup("default").addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
		ChatGroup.findGroup("default").createRoom(ChatRoom.nextRoomId(), "Second", "", 50, "", "", "", false, false, new ArrayList(), true, null,
				null, true, 0, "", null, false, false, false);
		ChatServer.userConnectionTimeout = 1;
		ChatServer.userTimeout = 5;
		for (Thread thread : new Thread[] { new ManagerConnectionTask(), new MonitorUserThread(), new ChatTimeChecker(), new HeartbeatThread() }) {
			thread.setDaemon(true);
			thread.start();
		}
	}

	private static Message part(String name, String text) {
		Message part = new Message(name);
		part.setText(text);
		return part;
	}

	@Test
	public void aConnectionWithoutInitIsClosedAndRobotMessagesRotateWhileSwitchedOn() throws Exception {
		try (ChatHarness.Client silent = new ChatHarness.Client(port); ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "admin");
				ChatHarness.Client ann = ChatHarness.enter(port, "ann", "", "Default Room")) {
			admin.send("<UpdateRobotMessage enable=\"On\" interval=\"1\" activerooms=\"*\"><m>first</m><m>second</m></UpdateRobotMessage>");
			assertEquals("0", admin.expect("UpdateRobotMessage").getAttribute("result").getValue());
			assertEquals("first", ann.expect("RobotMessage").getAttribute("msg").getValue());
			assertEquals("second", ann.expect("RobotMessage").getAttribute("msg").getValue());

			admin.send("<UpdateRobotMessage enable=\"Off\" interval=\"1\" activerooms=\"*\"><m>third</m></UpdateRobotMessage>");
			assertEquals("0", admin.expect("UpdateRobotMessage").getAttribute("result").getValue());
			// what was under way at the switch may still come; then nothing for two intervals
			for (Message late; (late = ann.poll("RobotMessage", 2500)) != null;) {
				assertNotEquals("third", late.getAttribute("msg").getValue());
			}
			admin.send("<UpdateRobotMessage enable=\"On\" interval=\"1\" activerooms=\"*\"><m>fourth</m></UpdateRobotMessage>");
			assertEquals("fourth", ann.expect("RobotMessage").getAttribute("msg").getValue());

			for (int i = 0; !silent.closed(); i++) {
				if (i == 10) {
					fail("a connection that never sent Init stays open");
				}
			}
		}
	}

	@Test
	public void everyMinuteIdleUsersAreDroppedAndRoomsClosedByTheirScheduleEmptied() throws Exception {
		try (ChatHarness.Client idle = ChatHarness.login(port, "ida", "", "Ida"); ChatHarness.Client bea = ChatHarness.enter(port, "bea", "", "Second")) {
			Message rule = new Message("rule");
			rule.add(part("s", "0:0:00"));
			rule.add(part("e", "23:59:00"));
			rule.add(part("o", "date32"));
			ArrayList rules = new ArrayList();
			rules.add(rule);
			ChatGroup.findGroup("default").getRoom("Second").setTimeRules(rules);

			Message quit = null;
			for (long end = System.currentTimeMillis() + 75000; quit == null && System.currentTimeMillis() < end;) {
				bea.send("<Ping/>");
				quit = bea.poll("RoomQuitUser", 2000);
			}
			assertEquals("5", quit.getAttribute("type").getValue());
			assertTrue(idle.closed());
		}
	}

	@Test
	public void adminsSeeTheCountryOfAUsersAddressFromTheIpToCountryData() throws Exception {
		try (ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "admin")) {
			try (ChatHarness.Client cy = ChatHarness.login(port, "cy", "", "cy")) {
				Message event;
				do {
					event = admin.expect("Monitor");
				} while (!event.getAttribute("user").getValue().equals("cy"));
				assertEquals("ZZ", event.getAttribute("country").getValue());
			}
		}
	}

	@Test
	public void aSecondListenerOnAPortAlreadyTakenRaisesPortInUseException() {
		try {
			new TcpSocketServer("127.0.0.1", port, 2, 4).start();
			fail("a second listener started on a taken port");
		} catch (PortInUseException e) {
			// as the start reports it
		}
	}

	@Test
	public void theRobotRunsWithTheServersClassPathLessFcserverJar() {
		String command = unnamed.ChatServer.robotCommandLine();
		String prefix = ChatServer.javaHome + ChatServer.fileSeparator + "bin" + ChatServer.fileSeparator + "java -server -classpath ";
		assertTrue(command, command.startsWith(prefix));
		assertTrue(command, command.endsWith(" com.alsara.msn.Robot -host=" + ChatServer.primaryServerIp + " -port=" + ChatServer.primaryServerPort));
		String classPath = command.substring(prefix.length(), command.indexOf(" com.alsara.msn.Robot"));
		assertTrue(classPath, classPath.contains("crrcmsn.jar"));
		assertTrue(classPath, !classPath.contains("fcserver.jar") && ChatServer.classPath.contains("fcserver.jar"));
	}
}
