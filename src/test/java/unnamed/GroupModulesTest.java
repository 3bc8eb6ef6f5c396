package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.TextCipher;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * Beside the default group: "secure" with the encrypt-message module on, and "members", whose
 * users log in through a database with enable-md5 on.
 */
public class GroupModulesTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:chat;DB_CLOSE_DELAY=-1", "sa", "")) {
			db.createStatement().execute("create table members (name varchar(20), pw varchar(40))");
		}
		startCopy("secure", root -> root.getChild("Modules").getChild("encrypt-message").setAttribute("enable", "On"));
		startCopy("members", root -> root.getChild("integrated-other-database").setText("COMMON"));
		ChatHarness harness = new ChatHarness();
		ChatServer.getServerConfig().getLicense().setLevel(2); // a licence for several groups
		harness.registerChatHandlers();
		port = harness.start();
	}

	/**
	 * Starts a copy of the default group under this name, its server.xml changed.
	 */
	private static void startCopy(String name, Consumer<Element> settings) throws Exception {
		File folder = new File(ChatServer.groupsPath, name);
		FileUtil2.copyDirectory(new File(ChatServer.groupsPath, "default").getPath(), folder.getPath());
		FileUtil2.writeText(new File(folder, "database/CommonDB.xml"), "<db><driver-class>org.h2.Driver</driver-class>"
				+ "<database-url>jdbc:h2:mem:chat</database-url><database-user>sa</database-user><database-password/>"
				+ "<user-table>members</user-table><username-field>name</username-field><password-field>pw</password-field>"
				+ "<enable-md5>ON</enable-md5></db>");
		File file = new File(folder, "server.xml");
		Document doc = XmlFile.read(file);
		settings.accept(doc.getRootElement());
		XmlFile.write(doc, file.getPath());
		assertTrue(ChatGroupManager.startGroupFromFile(file));
	}

	private static void register(String group, String userid, String passwd) throws Exception {
		try (ChatHarness.Client guest = ChatHarness.login(port, group, "userid=\"guest\" passwd=\"\"")) {
			guest.send("<Register userid=\"" + userid + "\" passwd=\"" + passwd + "\"/>");
			assertEquals("0", guest.expect("Register").getAttribute("result").getValue());
		}
	}

	@Test
	public void withEncryptedMessagesRoomsHaveAKeyThatTalkAndChangingRoomsUse() throws Exception {
		ChatGroup.findGroup("secure").createRoom(ChatRoom.nextRoomId(), "Second", "", 50, "", "", "", false, false, new ArrayList(), true,
				null, null, true, 0, "", null, false, false, false);
		try (ChatHarness.Client ann = ChatHarness.login(port, "secure", "userid=\"ann\" passwd=\"\"");
				ChatHarness.Client ben = ChatHarness.login(port, "secure", "userid=\"ben\" passwd=\"\"")) {
			ann.send("<Enter room=\"Default Room\"/>");
			String key = TextCipher.decrypt(ann.expect("Enter").getAttribute("k").getValue(), ann.initReply.getAttribute("iem").getValue());
			ann.awaitReady();
			ben.send("<Enter room=\"Second\"/>");
			ben.expect("Enter");
			ben.send("<CRoom room=\"Default Room\"/>");
			Message change = ben.expect("CRoom");
			assertEquals("0", change.getAttribute("result").getValue());
			assertEquals(key, TextCipher.decrypt(change.getAttribute("k").getValue(), ben.initReply.getAttribute("iem").getValue()));
			ben.awaitReady();

			ann.send("<TalkMsg msg=\"" + TextCipher.encrypt("hello", key) + "\"/>");
			assertEquals("hello", TextCipher.decrypt(ben.expect("TalkMsg").getAttribute("msg").getValue(), key));
		}
	}

	@Test
	public void withoutDownwardCompatibilityALoginCarriesTheAccessKeyOfItsInit() throws Exception {
		ChatGroup.findGroup("default").setDownwardCompatible(false);
		try (ChatHarness.Client fay = new ChatHarness.Client(port); ChatHarness.Client gus = new ChatHarness.Client(port)) {
			fay.send("<Init g=\"default\" v=\"6.9.6-1027\" d=\"localhost\"/>");
			fay.send("<Login userid=\"fay\" passwd=\"\" ak=\"" + fay.expect("Init").getAttribute("ak").getValue() + "\"/>");
			assertEquals("0", fay.expect("Login").getAttribute("result").getValue());
			gus.send("<Init g=\"default\" v=\"6.9.6-1027\" d=\"localhost\"/>");
			gus.expect("Init");
			gus.send("<Login userid=\"gus\" passwd=\"\" ak=\"forged\"/>");
			assertTrue(gus.closed());
		} finally {
			ChatGroup.findGroup("default").setDownwardCompatible(true);
		}
	}

	@Test
	public void logoutTellsTheRoomAtOnce() throws Exception {
		try (ChatHarness.Client cat = ChatHarness.enter(port, "cat", "", "Default Room"); ChatHarness.Client dan = ChatHarness.enter(port, "dan", "", "Default Room")) {
			dan.send("<Logout/>");
			assertEquals("dan", cat.expect("RoomQuitUser").getAttribute("userid").getValue());
		}
	}

	@Test
	public void theLicencesUserCapRefusesAConnectionPastIt() throws Exception {
		for (long end = System.currentTimeMillis() + 5000; RoomUser.getCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
		}
		assertEquals(0, RoomUser.getCount());
		ChatServer.getServerConfig().getLicense().setRoomType(2); // the user cap, where LicenseChecker puts it
		try (ChatHarness.Client one = ChatHarness.login(port, "one", "", "One"); ChatHarness.Client two = ChatHarness.login(port, "two", "", "Two");
				ChatHarness.Client three = new ChatHarness.Client(port)) {
			assertTrue(three.closed());
		} finally {
			ChatServer.getServerConfig().getLicense().setRoomType(0);
		}
	}

	@Test
	public void aMemberRegisteredWithMd5OnLogsIn() throws Exception {
		register("members", "eve", "secret");
		try (ChatHarness.Client eve = ChatHarness.login(port, "members", "userid=\"eve\" passwd=\"secret\"")) {
			assertEquals("0", eve.loginReply.getAttribute("result").getValue());
		}
	}

	@Test
	public void theSameUserNameInTwoGroupsHasTwoProfiles() throws Exception {
		register("default", "sam", "pw");
		register("members", "sam", "pw");
		try (ChatHarness.Client sam = ChatHarness.login(port, "default", "userid=\"sam\" passwd=\"pw\" avatar=\"7\"")) {
			assertEquals("7", sam.loginReply.getAttribute("a").getValue());
		}
		try (ChatHarness.Client sam = ChatHarness.login(port, "members", "userid=\"sam\" passwd=\"pw\" avatar=\"3\"")) {
			assertEquals("3", sam.loginReply.getAttribute("a").getValue());
		}
	}
}
