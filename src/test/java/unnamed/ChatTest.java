package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.jchat.ChatServer;

public class ChatTest {
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		port = harness.start();
		ChatGroup group = ChatGroup.findGroup("default");
		group.addReservedName("admin");
		group.addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
		group.createRoom(ChatRoom.nextRoomId(), "Second", "", 50, "", "", "", false, false, new ArrayList(), true, null, null, true, 0,
				"", null, false, false, false);
		group.setFileTransferInfo(new FileTransferInfo(true, "", "", 100, "11111", "*"));
	}

	private static ChatHarness.Client enter(String userid, String room) throws Exception {
		return ChatHarness.enter(port, userid, userid.equals("admin") ? "adminpw" : "", room);
	}

	@Test
	public void twoClientsInitLoginEnterTalkAndLeave() throws Exception {
		try (ChatHarness.Client alice = ChatHarness.login(port, "alice", "", "Alice");
				ChatHarness.Client bob = ChatHarness.login(port, "bob", "", "Bob")) {
			assertEquals("0", alice.loginReply.getAttribute("result").getValue());
			assertEquals("Alice", alice.loginReply.getAttribute("nickname").getValue());

			alice.send("<Enter room=\"1\"/>");
			assertEquals("0", alice.expect("Enter").getAttribute("result").getValue());
			alice.awaitReady();
			bob.send("<Enter room=\"Default Room\"/>");
			assertEquals("0", bob.expect("Enter").getAttribute("result").getValue());
			bob.awaitReady();
			assertEquals("bob", alice.expect("RoomAddUser").getAttribute("userid").getValue());

			alice.send("<TalkMsg msg=\"hello all\"/>");
			assertEquals("hello%20all", bob.expect("TalkMsg").getAttribute("msg").getValue());
			assertEquals("alice", alice.expect("TalkMsg").getAttribute("owner_uid").getValue());

			bob.send("<TalkMsg msg=\"psst\" p=\"1\" dest_uid=\"alice\"/>");
			Message whisper = alice.expect("TalkMsg");
			assertEquals("psst", whisper.getAttribute("msg").getValue());
			assertEquals("bob", whisper.getAttribute("owner_uid").getValue());
			bob.assertNoneBefore("Ping", "TalkMsg");

			alice.send("<Typing/>");
			assertEquals("Alice", bob.expect("Typing").getAttribute("user").getValue());

			alice.send("<Nickname nickname=\"Ally\"/>");
			assertEquals("0", alice.expect("Nickname").getAttribute("result").getValue());
			assertEquals("Ally", bob.expect("ChangeNickname").getAttribute("nickname").getValue());

			bob.send("<QuitRoom/>");
			assertEquals("room", bob.expect("QuitRoom").getChildren().get(0).getName());
			assertEquals("bob", alice.expect("RoomQuitUser").getAttribute("userid").getValue());

			alice.send("<Logout/>");
			alice.send("<TalkMsg msg=\"still here?\"/>");
			assertTrue(alice.closed());
		}
	}

	@Test
	public void memberRegistersAndLogsInFromTheMemberFileAndRefusals() throws Exception {
		try (ChatHarness.Client carol = ChatHarness.login(port, "carol", "", "Carol")) {
			carol.send("<Register userid=\"dave\" passwd=\"secret\" email=\"dave@example.org\"/>");
			assertEquals("0", carol.expect("Register").getAttribute("result").getValue());
		}
		try (ChatHarness.Client dave = ChatHarness.login(port, "dave", "wrong", "Dave")) {
			assertEquals("1", dave.loginReply.getAttribute("result").getValue());
		}
		try (ChatHarness.Client dave = ChatHarness.login(port, "dave", "secret", "Dave")) {
			assertEquals("0", dave.loginReply.getAttribute("result").getValue());
			assertEquals("dave", dave.loginReply.getAttribute("userid").getValue());
		}
		try (ChatHarness.Client erin = ChatHarness.login(port, "erin", "", "Erin");
				ChatHarness.Client other = ChatHarness.login(port, "erin", "", "Erin")) {
			assertEquals("0", other.loginReply.getAttribute("result").getValue());
			assertNotEquals("erin", other.loginReply.getAttribute("userid").getValue());
			assertNotEquals("Erin", other.loginReply.getAttribute("nickname").getValue());
		}
		try (ChatHarness.Client early = ChatHarness.init(port, "default")) {
			early.send("<TalkMsg msg=\"hi\"/>");
			assertTrue(early.closed());
		}
		// a group that names its site key takes no client without it
		ChatGroup.findGroup("default").setSiteKey("sitekey");
		try (ChatHarness.Client keyless = ChatHarness.init(port, "default")) {
			assertEquals("7", keyless.initReply.getAttribute("result").getValue());
		} finally {
			ChatGroup.findGroup("default").setSiteKey(ChatGroupManager.DEFAULT_SITE_KEY);
		}
	}

	@Test
	public void guestsAskingForAMembersNameAreAlwaysRenamed() throws Exception {
		try (ChatHarness.Client sam = ChatHarness.login(port, "sam", "", "Sam")) {
			sam.send("<Register userid=\"samuel\" passwd=\"pw2\"/>");
			assertEquals("0", sam.expect("Register").getAttribute("result").getValue());
		}
		for (int i = 0; i < 30; i++) {
			try (ChatHarness.Client guest = ChatHarness.login(port, "samuel", "", "G")) {
				assertEquals("0", guest.loginReply.getAttribute("result").getValue());
				assertNotEquals("samuel", guest.loginReply.getAttribute("userid").getValue());
			}
		}
	}

	@Test
	public void flashMediaTransportInitIsEchoedToTheServersOwnHost() throws Exception {
		try (ChatHarness.Client transport = new ChatHarness.Client(port)) {
			transport.send("<fmtinit k=\"1\"/>");
			assertEquals("1", transport.expect("fmtinit").getAttribute("k").getValue());
		}
	}

	@Test
	public void pingIsAnswered() throws Exception {
		try (ChatHarness.Client frank = ChatHarness.login(port, "frank", "", "Frank")) {
			frank.send("<Ping/>");
			frank.expect("Ping");
		}
	}

	@Test
	public void changeRoomMovesTheUserAndTellsTheOldRoom() throws Exception {
		try (ChatHarness.Client gina = enter("gina", "Default Room"); ChatHarness.Client hank = enter("hank", "Default Room")) {
			hank.send("<CRoom room=\"Second\"/>");
			assertEquals("0", hank.expect("CRoom").getAttribute("result").getValue());
			assertEquals("hank", gina.expect("RoomQuitUser").getAttribute("userid").getValue());
		}
	}

	@Test
	public void avatarIsShownToTheRoom() throws Exception {
		try (ChatHarness.Client ivan = enter("ivan", "Second"); ChatHarness.Client jane = enter("jane", "Second")) {
			jane.send("<Avatar a=\"7\"/>");
			Message avatar = ivan.expect("Avatar");
			assertEquals("jane", avatar.getAttribute("userid").getValue());
			assertEquals("7", avatar.getAttribute("a").getValue());
		}
	}

	@Test
	public void newRoomPasswordIsTheGroupsOwnAndRefusedWhenUsersMayNotCreateRooms() throws Exception {
		ChatGroup group = ChatGroup.findGroup("default");
		try (ChatHarness.Client kim = ChatHarness.login(port, "kim", "", "Kim")) {
			kim.send("<NewRoomPwd passwd=\"x\"/>");
			assertEquals("2", kim.expect("NewRoomPwd").getAttribute("result").getValue());
			group.setUserCreateRoom(true);
			kim.send("<NewRoomPwd passwd=\"" + group.getServerPassword() + "\"/>");
			assertEquals("0", kim.expect("NewRoomPwd").getAttribute("result").getValue());
			kim.send("<NewRoomPwd passwd=\"x\"/>");
			assertEquals("1", kim.expect("NewRoomPwd").getAttribute("result").getValue());
		} finally {
			group.setUserCreateRoom(false);
		}
	}

	@Test
	public void passMessageSwitchIsSetByAnAdminAndShownToTheRoom() throws Exception {
		ChatGroup.findGroup("default").setModeratedChat(true);
		try (ChatHarness.Client admin = enter("admin", "Second"); ChatHarness.Client lou = enter("lou", "Second")) {
			assertEquals("5", admin.loginReply.getAttribute("result").getValue());
			admin.send("<PassMessage room=\"" + ChatGroup.findGroup("default").getRoom("Second").getRoomId() + "\" pass=\"false\"/>");
			assertEquals("false", lou.expect("PassMessage").getAttribute("pass").getValue());
			assertEquals(false, ChatGroup.findGroup("default").getRoom("Second").getPassAllMessages());
			admin.send("<PassMessage room=\"" + ChatGroup.findGroup("default").getRoom("Second").getRoomId() + "\" pass=\"true\"/>");
			lou.expect("PassMessage");
		}
	}

	@Test
	public void closingAPrivateWindowTellsThePeer() throws Exception {
		try (ChatHarness.Client mia = ChatHarness.login(port, "mia", "", "Mia"); ChatHarness.Client ned = ChatHarness.login(port, "ned", "", "Ned")) {
			mia.send("<ClosePrivateWindow dest_uid=\"ned\"/>");
			assertEquals("mia", ned.expect("ClosePrivateWindow").getAttribute("owner_uid").getValue());
		}
	}

	@Test
	public void fileTransferOfferReachesTheNamedUsers() throws Exception {
		try (ChatHarness.Client olga = ChatHarness.login(port, "olga", "", "Olga"); ChatHarness.Client pete = ChatHarness.login(port, "pete", "", "Pete")) {
			olga.send("<FT f=\"a.txt\"><to><u n=\"pete\"/></to></FT>");
			assertEquals("a.txt", pete.expect("FT").getAttribute("f").getValue());
		}
	}

	@Test
	public void muteSilencesAUserUntilUnmuted() throws Exception {
		try (ChatHarness.Client admin = enter("admin", "Default Room"); ChatHarness.Client quin = enter("quin", "Default Room")) {
			admin.send("<Mute un=\"quin\" d=\"60000\"/>");
			assertEquals("0", quin.expect("Mute").getAttribute("r").getValue());
			quin.send("<TalkMsg msg=\"can you hear me\"/>");
			assertEquals("quin", quin.expect("Mute").getAttribute("un").getValue());
			admin.assertNoneBefore("Ping", "TalkMsg");

			admin.send("<UnMute un=\"quin\"/>");
			assertEquals("0", quin.expect("UnMute").getAttribute("r").getValue());
			quin.send("<TalkMsg msg=\"back\"/>");
			assertEquals("back", admin.expect("TalkMsg").getAttribute("msg").getValue());
		}
	}

	@Test
	public void kickedUserLeavesTheRoomAndMayNotComeBackAtOnce() throws Exception {
		try (ChatHarness.Client admin = enter("admin", "Second"); ChatHarness.Client rita = enter("rita", "Second")) {
			admin.send("<Kick un=\"rita\" r=\"spam\"/>");
			assertEquals("0", admin.expect("Kick").getAttribute("result").getValue());
			Message notice = rita.expect("RoomQuitUser");
			assertEquals("1", notice.getAttribute("type").getValue());
			assertEquals("spam", notice.getAttribute("rs").getValue());
			rita.send("<Enter room=\"Second\"/>");
			assertEquals("4", rita.expect("Enter").getAttribute("result").getValue());
		}
	}
}
