package com.alsara.jchat.util;

import java.util.Random;

import unnamed.RoomUser;

public abstract class RetryingRequest extends ResponseParser {
	private int attemptCount = 0;
	protected String name;

	/**
	 * The password is the parser's tag: a login with one gets the auth URL's code as it is, a name
	 * check (empty password, as every retry is) only whether the name is taken.
	 */
	public RetryingRequest(RoomUser user, String name, String password) {
		super(user, password);
		this.name = name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Allows two retries, each appending a random 0 to 9999 to the growing name; the next call
	 * clears the name and reports failure code 2.
	 */
	public final void retry() {
		if (this.attemptCount < 2) {
			Random rand = new Random(System.currentTimeMillis());
			long number = Math.abs(rand.nextLong() % 10000);
			String newName = this.name + number;
			this.name = newName;
			this.attemptCount++;
			user.getRoom().request(newName, this);
		} else {
			this.name = "";
			this.onResult(2, null);
		}
	}

	public final boolean canRetry() {
		if (this.attemptCount < 2) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void onResult(int errorId, Exception error);
}
