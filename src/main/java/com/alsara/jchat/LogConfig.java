package com.alsara.jchat;

import unnamed.ClientSession;

/**
 * Mutable pair of a log level, which starts at 1, and the ClientSession that handles it.
 */
public final class LogConfig {
	private int level = 1;
	private ClientSession handler = null;

	public LogConfig (int level, ClientSession handler) {
		this.level = level;
		this.handler = handler;
	}
	
	public final int getLevel() {
		return level;
	}

	public final ClientSession getHandler() {
		return handler;
	}

	public final void setLevel(int level) {
		this.level = level;
	}
	
	public final void setHandler(ClientSession handler) {
		this.handler = handler;
	}
}
