/*
 * Admits or rejects Red5 client connections by the page URL the client reports, then caps stream
 * bandwidth for the connections it admits. appStart only stores the application scope. appConnect
 * checks the configured page list, applies a fixed bandwidth configuration to stream-capable
 * connections and then defers to the superclass, which can still refuse. Any refused connection is
 * closed before false is returned.
 */
package unnamed;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public final class BandwidthApplication extends ApplicationAdapter {
	
	private IScope scope;
	
	private String allowedPages = "*";
	
	public BandwidthApplication(String aAllowedPages) {
		// A null argument throws NullPointerException here, because trim is called on it.
		allowedPages = aAllowedPages.trim();
	}
	
	@Override
	public boolean appStart(IScope appScope) {
		scope = appScope;
		return true;
	}

	@Override
	public boolean appConnect(IConnection conn, Object[] params) {
		boolean allow = false;
		if (allowedPages.equals("*")) {
			allow = true;
		} else if (conn.getConnectParams().get("pageUrl") != null){
			String url = (String) conn.getConnectParams().get("pageUrl");
			// The list is split on commas only, and each item is not trimmed, so "a, b" yields the
			// item " b" with its leading space.
			String[] array = allowedPages.split(",");
			for (int i = 0; i < array.length; i++) {
				String item = array[i];
				if (url.indexOf(item) != -1) {
					allow = true;
					break;
				}
			}
		} else {
			allow = false;
		}
		if (allow) {
			measureBandwidth(conn);
			if(conn instanceof IStreamCapableConnection) {
				IStreamCapableConnection isccon = (IStreamCapableConnection) conn;
				SimpleBandwidthConfigure pbc = new SimpleBandwidthConfigure();
				// 8*1024*1024 = 8388608 for both burst values, and 2048*1024 = 2097152 for the
				// overall bandwidth.
				pbc.setMaxBurst(8*1024*1024);
				pbc.setBurst(8*1024*1024);
				pbc.setOverallBandwidth(2048*1024);
				isccon.setBandwidthConfigure(pbc);
			}
			allow = super.appConnect(conn, params);
		}
		// Also covers the case where super.appConnect refused a connection that passed the page
		// check.
		if (!allow) conn.close();
		return allow;
	}

	@Override
	public void appDisconnect(IConnection conn) {
		conn.getScope();
		super.appDisconnect(conn);
	}
	
}
