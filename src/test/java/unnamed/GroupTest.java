package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alsara.core.util.FileUtil2;
import com.alsara.jchat.ChatServer;

public class GroupTest {
	@BeforeClass
	public static void start() throws Exception {
		ChatHarness.startDefaultGroup();
	}

	private static boolean checkGroup(String name) throws Exception {
		Method check = ChatGroupManager.class.getDeclaredMethod("checkGroup", String.class);
		check.setAccessible(true);
		return (Boolean) check.invoke(null, name);
	}

	@Test
	public void shippedSettingsLoadAndTheGroupCheckTellsGoodFromBroken() throws Exception {
		assertEquals("127.0.0.1", ChatServer.primaryServerIp);
		assertEquals(51127, ChatServer.primaryServerPort);
		assertFalse(ChatServer.httpEnabled);
		assertTrue(new File("logs").isDirectory());

		// copies of the default group as its start built it, which are not started yet
		File good = new File(ChatServer.groupsPath, "good");
		File broken = new File(ChatServer.groupsPath, "broken");
		FileUtil2.copyDirectory(new File(ChatServer.groupsPath, "default").getPath(), good.getPath());
		FileUtil2.copyDirectory(good.getPath(), broken.getPath());
		FileUtil2.writeText(new File(broken, "server.xml"), "<server><Logs></server>");
		assertTrue(checkGroup("good"));
		assertFalse(checkGroup("broken"));
		assertTrue(checkGroup("default")); // started, so its file is not read again

		// run mode 3 mends a broken skin and writes a skin's missing files from the template, and the
		// group passes
		File mended = new File(ChatServer.groupsPath, "mended");
		FileUtil2.copyDirectory(good.getPath(), mended.getPath());
		FileUtil2.writeText(new File(mended, "skin/default/skin.xml"), "<skin>");
		new File(mended, "skin/blue").mkdirs();
		ChatServer.getServerConfig().getLicense().setLevel(3);
		try {
			assertTrue(checkGroup("mended"));
		} finally {
			ChatServer.getServerConfig().getLicense().setLevel(1);
		}
	}

	@Test
	public void aCreatedRoomIsStoredAndFoundWithItsSettingsWhenTheGroupIsLoadedAgain() throws Exception {
		ChatGroup group = ChatGroup.findGroup("default");
		assertNotNull(group.getRoom("Default Room"));
		ChatRoom room = group.createRoom(ChatRoom.nextRoomId(), "Lobby", "Talk here", 30, "alice, bob", "secret", "carol",
				true, false, new ArrayList(), true, null, null, true, 0, "Hello", null, false, false, false);
		assertNotNull(room);

		ChatGroup again = new ChatGroup("default");
		again.setServerConfig(ChatServer.getServerConfig());
		again.setTimeZoneFormat(group.getClock());
		again.prepare();
		again.loadRooms();
		ChatRoom loaded = again.getRoom("Lobby");
		assertEquals("Talk here", loaded.getDescription());
		assertEquals(30, loaded.getMaxUsers());
		assertEquals("secret", loaded.getPassword());
		assertEquals("carol", loaded.getSpeakers());
		assertTrue(loaded.getMemberOnly());
		assertEquals("Hello", loaded.getWelcomeMessage());
	}

	@Test
	public void aBanOnTheGroupsBanListIsFoundUntilItIsRemoved() throws Exception {
		ChatGroup group = ChatGroup.findGroup("default");
		BanRecord record = new BanRecord();
		record.setUsername("mallory");
		UserKey key = new UserKey("mallory", null, null);

		assertEquals(0, group.getBanList().addBan(key, record));
		assertTrue(group.getBanList().isBanned(new UserKey("MALLORY", null, null)));
		GroupBanList reloaded = new GroupBanList(group);
		reloaded.loadBans();
		assertTrue(reloaded.isBanned(key));

		assertEquals(0, group.getBanList().removeBan(key));
		assertFalse(group.getBanList().isBanned(key));
		assertEquals(3, group.getBanList().removeBan(key));
	}
}
