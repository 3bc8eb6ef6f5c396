package org.red5.server.api.stream;

import org.red5.server.api.IConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

/**
 * Stand-in for the RTMP media server's streaming connection (the host program is not part of this
 * project): a connection whose bandwidth the application sets.
 */
public interface IStreamCapableConnection extends IConnection {
	void setBandwidthConfigure(SimpleBandwidthConfigure config);
}
