package com.alsara.core.http;

import org.apache.mina.common.IoSession;

import unnamed.ClientConnection;

/**
 * The connection of an HTTP client. How messages reach it is the HTTP side's to say.
 */
public abstract class HttpConnection extends ClientConnection {
	public HttpConnection(IoSession session) {
		super(session);
	}
}
