package com.alsara.jchat.util;

import java.util.Random;

import unnamed.RoomUser;

public abstract class RetryingRequest extends ResponseParser {
	private int attemptCount = 0;
	protected String prefix;

	/**
	 * The password is the parser's tag: a login with one gets the auth URL's code as it is, a name
	 * check (empty password, as every retry is) only whether the name is taken.
	 */
	public RetryingRequest(RoomUser user, String prefix, String password) {
		super(user, password);
		this.prefix = prefix;
	}
	
	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Allows two retries, each appending a random 0 to 9999 to the growing prefix; the next call
	 * clears the prefix and reports failure code 2.
	 */
	public final void retry() {
		if (this.attemptCount < 2) {
			Random rand = new Random(System.currentTimeMillis());
			long v = Math.abs(rand.nextLong() % 10000);
			String suffix = this.prefix + v;
			this.prefix = suffix;
			this.attemptCount++;
			user.getRoom().request(suffix, this);
		} else {
			this.prefix = "";
			this.onFailure(2, null);
		}
	}

	public final boolean canRetry() {
		if (this.attemptCount < 2) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void onFailure(int errorId, Exception error);
}
