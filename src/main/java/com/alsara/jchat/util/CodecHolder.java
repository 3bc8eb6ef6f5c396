package com.alsara.jchat.util;

/**
 * Creates one TokenCodec per holder and exposes it.
 */
public final class CodecHolder {
	private final TokenCodec codec;
	
	public CodecHolder() {
		codec = new TokenCodec();
	}
	
	public final TokenCodec getCodec() {
		return codec;
	}
}
