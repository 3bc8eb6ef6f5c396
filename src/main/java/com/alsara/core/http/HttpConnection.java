package com.alsara.core.http;

import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

import unnamed.ClientConnection;
import unnamed.Message;

/**
 * The connection of an HTTP client: one request, one response, then it closes. A chat message
 * written to it goes into the body of the response already begun, framed as on TCP.
 */
public class HttpConnection extends ClientConnection {
	public HttpConnection(IoSession session) {
		super(session);
	}

	@Override
	public WriteFuture write(Message message) {
		return getSession().write(message);
	}

	public final WriteFuture sendResponse(MutableHttpResponse response) {
		return getSession().write(response);
	}

	public final WriteFuture send(MutableHttpResponse response) {
		return sendResponse(response);
	}

	public final WriteFuture write(MutableHttpResponse response) {
		return sendResponse(response);
	}

	/**
	 * Closes once the response is written.
	 */
	public final void close() {
		closeOnFlush();
	}

	public final void release() {
		closeOnFlush();
	}
}
