package org.red5.server.api;

import java.util.Map;

/**
 * Stand-in for the RTMP media server's client connection (the host program is not part of this
 * project): the parameters the client connected with (such as "pageUrl"), its scope, and closing it.
 */
public interface IConnection {
	Map<String, Object> getConnectParams();

	IScope getScope();

	void close();
}
