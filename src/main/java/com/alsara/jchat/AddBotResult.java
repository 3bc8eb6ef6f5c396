package com.alsara.jchat;

import unnamed.ClientSession;

/**
 * Mutable pair of the status of adding a bot, which starts at 1, and the bot's session.
 */
public final class AddBotResult {
	private int status = 1;
	private ClientSession bot = null;

	public AddBotResult (int status, ClientSession bot) {
		this.status = status;
		this.bot = bot;
	}
	
	public final int getStatus() {
		return status;
	}

	public final ClientSession getBot() {
		return bot;
	}

	public final void setStatus(int status) {
		this.status = status;
	}
	
	public final void setBot(ClientSession bot) {
		this.bot = bot;
	}
}
