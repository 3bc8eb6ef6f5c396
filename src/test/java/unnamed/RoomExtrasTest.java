package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.util.FileUtil2;
import com.alsara.jchat.ChatServer;

public class RoomExtrasTest {
	private static int port;
	private static ChatGroup group;
	private static ChatRoom visualRoom;

	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
		// room 1's file lists songs and, after them, robot messages
		FileUtil2.writeText(new File(ChatServer.dataPath, "default/rooms/1.xml"), "<room><name>Default Room</name><max>200</max>"
				+ "<des/><owner>admin</owner><password/><music enable=\"On\" autoPlay=\"Off\"><s n=\"Song One\" u=\"music/one.mp3\"/>"
				+ "<s n=\"Song Two\" u=\"music/two.mp3\"/></music><robot-message enable=\"On\" interval=\"120\"><message bold=\"0\""
				+ " italic=\"0\" underline=\"0\" size=\"12\" color=\"0\" enable=\"On\">Hello</message></robot-message></room>");
		ChatGroup.findGroup("default").loadRooms();
		ChatHarness harness = new ChatHarness();
		harness.registerChatHandlers();
		harness.registry.register("RequestRobotMessage", new RobotMessageHandler());
		harness.registry.register("RequestRoomMusic", new RoomMusicRequestCommand());
		harness.registry.register("RequestAdminList", new RequestAdminListCommand());
		harness.registry.register("IC", new GetRoomDataCommand());
		harness.registry.register("IL", new UserListHandler());
		harness.registry.register("M", new MoveMessageHandler());
		harness.registry.register("CU", new ServerStateHandler());
		harness.registry.register("Info", new InfoHandler());
		harness.registry.register("ISX", new SkinXmlHandler());
		harness.registry.register("ISCX", new ColorXmlHandler());
		harness.registry.register("RequestBanIpSec", new RequestBanIpListHandler());
		harness.registry.register("RequestBanUserList", new RequestBanUserListHandler());
		harness.registry.register("RBanL", new RequestBanListHandler());
		harness.registry.register("AVAction", new AVActionHandler());
		harness.registry.register("RequestVideo", new RequestVideoHandler());
		harness.registry.register("ResponseVideo", new VideoHandler());
		harness.registry.register("QuitVideo", new QuitVideoHandler());
		harness.registry.register("RemoveVideoUser", new RemoveVideoUserHandler());
		harness.registry.register("RequestMyVideoList", new MyVideoListHandler());
		harness.registry.register("UpdateVideoProfile", new UpdateVideoProfileHandler());
		harness.registry.register("AddBuddy", new AddBuddyHandler());
		harness.registry.register("DelBuddy", new DelBuddyHandler());
		harness.registry.register("ChangeStatus", new SetStateHandler());
		port = harness.start();
		group = ChatGroup.findGroup("default");
		group.addReservedName("admin");
		group.addAccessRule(new AccessRule("admin", ChatServer.util.md5("adminpw"), true));
		group.setAudioVideoEnabled(true);
		group.setVideoEnabled(true);
		group.setBuddyListEnabled(true);
		group.setCustomProfileEnabled(true);
		AvatarChatConfig avatarChat = new AvatarChatConfig(group);
		avatarChat.setEnabled(true);
		KeyValueHolder scene = new KeyValueHolder();
		scene.setKey("Cafe");
		avatarChat.addRoom(scene);
		group.setAvatarChatConfig(avatarChat);
		visualRoom = group.createRoom(ChatRoom.nextRoomId(), "Visual", "", 50, "", "", "", false, false, new ArrayList(), true, null, null,
				true, 0, "", null, false, false, false);
		visualRoom.getVisualChatSettings().setEnabled(true);
	}

	private static ChatHarness.Client enter(String userid, String passwd, String room) throws Exception {
		return ChatHarness.enter(port, userid, passwd, room);
	}

	/**
	 * A member registered through a guest's connection, then logged in.
	 */
	private static ChatHarness.Client member(String userid) throws Exception {
		try (ChatHarness.Client guest = ChatHarness.login(port, userid + "0", "", userid + "0")) {
			guest.send("<Register userid=\"" + userid + "\" passwd=\"pw\"/>");
			assertEquals("0", guest.expect("Register").getAttribute("result").getValue());
		}
		return ChatHarness.login(port, userid, "pw", userid);
	}

	@Test
	public void robotMessagesAdminListAndRoomMusic() throws Exception {
		try (ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "admin");
				ChatHarness.Client amy = ChatHarness.login(port, "amy", "", "amy")) {
			admin.send("<RequestRobotMessage/>");
			Message robot = admin.expect("robot-message");
			assertEquals("Off", robot.getAttribute("enable").getValue());
			assertEquals("120", robot.getAttribute("interval").getValue());
			assertEquals("Hello", robot.getChildren().get(0).getText());

			admin.send("<RequestAdminList/>");
			assertEquals("admin", admin.expect("RequestAdminList").getChildren().get(0).getAttribute("id").getValue());
			amy.send("<RequestAdminList/>");
			amy.assertNoneBefore("Ping", "RequestAdminList");

			amy.send("<RequestRoomMusic rid=\"1\"/>");
			Message music = amy.expect("m");
			assertEquals("1", music.getAttribute("rid").getValue());
			assertEquals("Song Two", music.getChildren().get(1).getAttribute("n").getValue());
			amy.send("<RequestRoomMusic rid=\"999\"/>");
			amy.assertNoneBefore("Ping", "m");
		}
	}

	@Test
	public void banListsOfUsersAndAddresses() throws Exception {
		BanRecord user = new BanRecord();
		user.setUsername("spammer");
		group.getBanList().addBan(new UserKey("spammer", null, null), user);
		BanRecord address = new BanRecord();
		address.setUserIp("10.1.2.3");
		group.getBanList().addBan(new UserKey(null, "10.1.2.3", null), address);
		try (ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "admin")) {
			admin.send("<RequestBanUserList/>");
			Message users = admin.expect("RequestBanUserList");
			assertEquals(1, users.getChildren().size());
			assertEquals("spammer", users.getChildren().get(0).getText());

			admin.send("<RequestBanIpSec/>");
			Message addresses = admin.expect("RequestBanIpSec");
			assertEquals(1, addresses.getChildren().size());
			assertEquals("10.1.2.3", addresses.getChildren().get(0).getText());

			admin.send("<RBanL rpp=\"1\" pn=\"1\"/>");
			Message page = admin.expect("RBanL");
			assertEquals("2", page.getAttribute("tpn").getValue());
			assertEquals(1, page.getChildren().size());
		}
	}

	@Test
	public void skinAndColorFilesOfASkin() throws Exception {
		try (ChatHarness.Client admin = ChatHarness.login(port, "admin", "adminpw", "admin")) {
			admin.send("<ISX n=\"default\"/>");
			assertEquals(1, admin.expect("ISX").getChildren().size());
			admin.send("<ISCX n=\"default\"/>");
			assertEquals(1, admin.expect("ISCX").getChildren().size());
			admin.send("<ISCX n=\"none\"/>");
			assertEquals(0, admin.expect("ISCX").getChildren().size());
		}
	}

	@Test
	public void videoRequestAnsweredListedQuitAndRemoved() throws Exception {
		try (ChatHarness.Client ann = enter("ann", "", "Default Room"); ChatHarness.Client ben = enter("ben", "", "Default Room")) {
			ann.send("<RequestVideo n=\"ben\"/>");
			assertEquals("ann", ben.expect("RequestVideo").getAttribute("n").getValue());
			ben.send("<ResponseVideo n=\"ann\" a=\"0\"/>");
			Message answer = ann.expect("ResponseVideo");
			assertEquals("ben", answer.getAttribute("n").getValue());
			assertEquals("0", answer.getAttribute("a").getValue());
			ben.send("<RequestMyVideoList/>");
			assertEquals("ann", ben.expect("RequestMyVideoList").getChildren().get(0).getText());

			ann.send("<QuitVideo vn=\"ben\" cn=\"ann\"/>");
			assertEquals("ann", ben.expect("QuitVideo").getAttribute("n").getValue());
			ben.send("<ResponseVideo n=\"ann\" a=\"0\"/>");
			ann.expect("ResponseVideo");
			ben.send("<RemoveVideoUser vn=\"ben\" cn=\"ann\"/>");
			assertEquals("ben", ann.expect("RemoveVideoUser").getAttribute("n").getValue());
			ben.send("<RequestMyVideoList/>");
			assertEquals(0, ben.expect("RequestMyVideoList").getChildren().size());

			ann.send("<AVAction a=\"1\"/>");
			Message action = ben.expect("AVAction");
			assertEquals("ann", action.getAttribute("n").getValue());
			assertEquals("1", action.getAttribute("a").getValue());
		}
		// a connection whose user has not logged in is dropped without its list
		try (ChatHarness.Client stranger = ChatHarness.init(port, "default")) {
			stranger.send("<RequestMyVideoList/>");
			assertNull(stranger.read());
		}
	}

	@Test
	public void videoProfileIsKeptForTheMember() throws Exception {
		try (ChatHarness.Client cole = member("cole")) {
			cole.send("<UpdateVideoProfile pn=\"3\"/>");
			assertEquals("3", cole.expect("UpdateVideoProfile").getAttribute("pn").getValue());
		}
		try (ChatHarness.Client cole = ChatHarness.login(port, "cole", "pw", "cole")) {
			RoomUser user = group.findUser("cole");
			assertEquals("3", user.roomInfo.getAttribute("pn").getValue());
		}
	}

	/**
	 * The buddies in this group of an IL reply.
	 */
	private static java.util.List<Message> buddies(Message il, String groupId) {
		for (Message g : il.getChild("buddylist").getChildren()) {
			if (g.getAttribute("id").getValue().equals(groupId)) {
				return g.getChildren();
			}
		}
		throw new AssertionError("no group " + groupId);
	}

	@Test
	public void buddyAddedIsKeptAtTheNextLoginSeesStatusThenRemoved() throws Exception {
		try (ChatHarness.Client eli = member("eli")) {
			try (ChatHarness.Client dora = member("dora")) {
				dora.send("<AddBuddy bid=\"eli\"/>");
				assertEquals("eli", dora.expect("NewBuddy").getChildren().get(0).getChildren().get(0).getAttribute("id").getValue());
			}
			try (ChatHarness.Client dora = ChatHarness.login(port, "dora", "pw", "dora")) {
				dora.send("<IL/>");
				assertEquals("eli", buddies(dora.expect("IL"), "general").get(0).getAttribute("id").getValue());

				dora.send("<ChangeStatus st=\"2\"/>");
				Message status = eli.expect("ChangeStatus");
				assertEquals("dora", status.getAttribute("id").getValue());
				assertEquals("2", status.getAttribute("st").getValue());

				eli.send("<IL/>");
				Message dorasEntry = buddies(eli.expect("IL"), "stranger").get(0);
				assertEquals("dora", dorasEntry.getAttribute("id").getValue());
				assertEquals("2", dorasEntry.getAttribute("st").getValue());

				dora.send("<DelBuddy bid=\"eli\"/>");
				assertEquals("0", dora.expect("DelBuddy").getAttribute("r").getValue());
				dora.send("<DelBuddy bid=\"eli\"/>");
				assertEquals("4", dora.expect("DelBuddy").getAttribute("r").getValue());
			}
		}
	}

	@Test
	public void memberEditsItsProfile() throws Exception {
		try (ChatHarness.Client finn = member("finn")) {
			finn.send("<Info l=\"Oslo\" s=\"hi all\"/>");
			assertEquals("Oslo", finn.expect("Info").getAttribute("l").getValue());
		}
		try (ChatHarness.Client finn = ChatHarness.login(port, "finn", "pw", "finn")) {
			assertEquals("Oslo", finn.loginReply.getAttribute("l").getValue());
			assertEquals("hi all", finn.loginReply.getAttribute("s").getValue());
		}
	}

	private static ChatHarness.Client avatarClient(String userid) throws Exception {
		ChatHarness.Client client = new ChatHarness.Client(port);
		client.send("<Init g=\"default\" v=\"6.9.6-1027\" d=\"localhost\" chatmode=\"5\"/>");
		client.expect("Init");
		client.send("<Login userid=\"" + userid + "\" passwd=\"\" nickname=\"" + userid + "\"/>");
		client.loginReply = client.expect("Login");
		return client;
	}

	@Test
	public void avatarsMoveInAVisualRoomAndGetItsData() throws Exception {
		try (ChatHarness.Client gus = avatarClient("gus"); ChatHarness.Client hal = avatarClient("hal")) {
			gus.send("<IC t=\"0\"/>");
			Message data = gus.expect("IC");
			assertEquals("Cafe", data.getAttribute("s").getValue());
			assertEquals("vac", data.getChildren().get(0).getName());

			for (ChatHarness.Client client : new ChatHarness.Client[] { gus, hal }) {
				client.send("<Enter room=\"Visual\"/>");
				assertEquals("0", client.expect("Enter").getAttribute("result").getValue());
				client.awaitReady();
			}
			gus.send("<M ps=\"10,20\"/>");
			Message move = hal.expect("M");
			assertEquals("gus", move.getAttribute("id").getValue());
			assertEquals("10,20", move.getAttribute("ps").getValue());

			hal.send("<QuitRoom/>");
			hal.expect("QuitRoom");
			hal.send("<M ps=\"1,1\"/>");
			assertEquals("8", hal.expect("Init").getAttribute("result").getValue());
			assertTrue(hal.closed());
		}
	}

	@Test
	public void unknownRequestsAreTakenOnlyAfterLogin() throws Exception {
		try (ChatHarness.Client ivy = ChatHarness.login(port, "ivy", "", "ivy")) {
			ivy.send("<CU/>");
			ivy.send("<Ping/>");
			ivy.expect("Ping");
		}
		try (ChatHarness.Client early = ChatHarness.init(port, "default")) {
			early.send("<CU/>");
			assertTrue(early.closed());
		}
	}
}
