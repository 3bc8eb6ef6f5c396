package com.alsara.jchat.util;

/**
 * Creates one TokenCodec per holder and exposes it.
 */
public final class ClientHolder {
	private final TokenCodec holder;
	
	public ClientHolder() {
		holder = new TokenCodec();
	}
	
	public final TokenCodec getHolder() {
		return holder;
	}

	public final TokenCodec getHasher() {
		return holder;
	}
}
