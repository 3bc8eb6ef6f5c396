package org.red5.server;

import java.util.HashMap;
import java.util.Map;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

import unnamed.BandwidthApplication;
import unnamed.WhiteboardApplication;

/**
 * Example that plays the RTMP media server's part (the host program is not part of this project):
 * it creates each application as the host would, with the pages it lets in, starts it on a scope,
 * connects a client from an allowed page and one from another page, and on the whiteboard draws two
 * shapes and reads its shared object back. Run: java -cp target/classes org.red5.server.HostExample
 */
public final class HostExample {
	/** A client's connection as the host hands it to an application. */
	public static final class Connection implements IStreamCapableConnection {
		private final IScope scope;
		private final Map<String, Object> params = new HashMap<String, Object>();
		public SimpleBandwidthConfigure bandwidth;
		public boolean closed;

		public Connection(IScope scope, String pageUrl) {
			this.scope = scope;
			params.put("pageUrl", pageUrl);
		}

		public Map<String, Object> getConnectParams() {
			return params;
		}

		public IScope getScope() {
			return scope;
		}

		public void close() {
			closed = true;
		}

		public void setBandwidthConfigure(SimpleBandwidthConfigure config) {
			bandwidth = config;
		}
	}

	public static void main(String[] args) {
		String allowedPages = "chat.example.com,www.example.net";
		connect(new BandwidthApplication(allowedPages));
		WhiteboardApplication whiteboard = new WhiteboardApplication(allowedPages);
		whiteboard.setName("default");
		Connection client = connect(whiteboard);
		whiteboard.createSharedObject(client.getScope(), whiteboard.getSharedObjectName());
		Red5.setConnectionLocal(client);
		for (String type : new String[] { "line", "circle" }) {
			HashMap<String, Object> shape = new HashMap<String, Object>();
			shape.put("type", type);
			whiteboard.newShape(shape);
		}
		ISharedObject board = whiteboard.getSharedObject(client.getScope(), whiteboard.getSharedObjectName());
		System.out.println(whiteboard.getSharedObjectName() + ": lastId " + board.getAttribute("lastId"));
		for (int id = 1; id <= (Integer) board.getAttribute("lastId"); id++) {
			System.out.println("  s" + id + " " + board.getAttribute("s" + id));
		}
	}

	/** Starts the application on a new scope and connects two clients; returns the allowed one. */
	private static Connection connect(ApplicationAdapter application) {
		IScope scope = new IScope() {
		};
		application.appStart(scope);
		Connection allowed = new Connection(scope, "http://chat.example.com/chat.html");
		Connection other = new Connection(scope, "http://elsewhere.example.org/chat.html");
		for (Connection conn : new Connection[] { allowed, other }) {
			boolean accepted = application.appConnect(conn, new Object[0]);
			System.out.println(application.getClass().getSimpleName() + ": " + conn.getConnectParams().get("pageUrl")
					+ (accepted ? " accepted, bandwidth " + conn.bandwidth : " refused") + (conn.closed ? ", closed" : ""));
		}
		return allowed;
	}
}
