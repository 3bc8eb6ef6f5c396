package org.red5.server.adapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.so.ISharedObject;

/**
 * Stand-in for the RTMP media server's application base class (the host program is not part of
 * this project, and no registry serves this old API). The host calls appStart when it starts the
 * application on a scope and appConnect / appDisconnect for each client; here they let everything
 * in. The host creates a scope's shared object when a client first opens it (createSharedObject).
 */
public class ApplicationAdapter {
	private final Map<IScope, Map<String, ISharedObject>> sharedObjects = new HashMap<IScope, Map<String, ISharedObject>>();

	public boolean appStart(IScope app) {
		return true;
	}

	public boolean appConnect(IConnection conn, Object[] params) {
		return true;
	}

	public void appDisconnect(IConnection conn) {
	}

	/**
	 * The host measures a client's bandwidth by exchanging data with it; this stand-in has no
	 * client player to exchange with, so it measures nothing.
	 */
	public void measureBandwidth(IConnection conn) {
	}

	public synchronized void createSharedObject(IScope scope, String name) {
		sharedObjects.computeIfAbsent(scope, s -> new HashMap<String, ISharedObject>()).putIfAbsent(name, new SharedObject());
	}

	/** The scope's shared object of that name, or null while no client has opened it. */
	public synchronized ISharedObject getSharedObject(IScope scope, String name) {
		Map<String, ISharedObject> named = sharedObjects.get(scope);
		return named == null ? null : named.get(name);
	}

	/** Attributes in memory; an update holds off the updates of other connections until it ends. */
	private static final class SharedObject implements ISharedObject {
		private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		private final ReentrantLock update = new ReentrantLock();

		public void beginUpdate() {
			update.lock();
		}

		public void endUpdate() {
			update.unlock();
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
		}
	}
}
