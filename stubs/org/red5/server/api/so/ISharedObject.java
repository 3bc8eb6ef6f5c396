package org.red5.server.api.so;

/**
 * Stand-in for the RTMP media server's shared object (the host program is not part of this
 * project): named attributes that the clients of a scope share, changed as one update between
 * beginUpdate and endUpdate.
 */
public interface ISharedObject {
	void beginUpdate();

	void endUpdate();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
