package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.red5.server.HostExample.Connection;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;

public class MediaApplicationTest {
	private final IScope scope = new IScope() {
	};

	private static boolean connect(ApplicationAdapter application, Connection conn) {
		boolean accepted = application.appConnect(conn, new Object[0]);
		assertEquals(accepted, conn.bandwidth != null);
		assertEquals(!accepted, conn.closed);
		return accepted;
	}

	@Test
	public void onlyClientsFromTheListedPagesConnectAndGetTheirBandwidth() {
		String pages = " chat.example.com,www.example.net ";
		for (ApplicationAdapter application : new ApplicationAdapter[] { new BandwidthApplication(pages),
				new WhiteboardApplication(pages) }) {
			assertTrue(connect(application, new Connection(scope, "http://www.example.net/room.html")));
			assertFalse(connect(application, new Connection(scope, "http://elsewhere.example.org/room.html")));
			assertFalse(connect(application, new Connection(scope, null)));
		}
		assertTrue(connect(new BandwidthApplication("*"), new Connection(scope, null)));
		assertTrue(connect(new WhiteboardApplication("*"), new Connection(scope, null)));
	}

	@Test
	public void eachNewShapeIsStoredUnderTheNextIdWithItsClipAndDepth() {
		WhiteboardApplication whiteboard = new WhiteboardApplication("*");
		whiteboard.setName("default");
		assertEquals("FCWhiteBoard.default.whiteboard", whiteboard.getSharedObjectName());
		whiteboard.createSharedObject(scope, whiteboard.getSharedObjectName());
		Red5.setConnectionLocal(new Connection(scope, null));
		for (int i = 0; i < 2; i++) {
			HashMap<String, Object> shape = new HashMap<String, Object>();
			shape.put("type", "line");
			whiteboard.newShape(shape);
		}
		ISharedObject board = whiteboard.getSharedObject(scope, whiteboard.getSharedObjectName());
		assertEquals(2, board.getAttribute("lastId"));
		assertEquals("s1_mc", ((HashMap) board.getAttribute("s1")).get("clip"));
		assertEquals("1", ((HashMap) board.getAttribute("s1")).get("depth"));
		assertEquals("s2_mc", ((HashMap) board.getAttribute("s2")).get("clip"));
		assertEquals("2", ((HashMap) board.getAttribute("s2")).get("depth"));
	}
}
