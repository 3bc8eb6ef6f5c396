package com.alsara.core.http;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.common.DefaultWriteFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

import unnamed.ClientConnection;
import unnamed.Message;

/**
 * The connection of an HTTP client. Messages for it wait until it asks for them.
 */
public class HttpConnection extends ClientConnection {
	private final ConcurrentLinkedQueue<Message> outbox = new ConcurrentLinkedQueue<Message>();

	public HttpConnection(IoSession session) {
		super(session);
	}

	@Override
	public WriteFuture write(Message message) {
		outbox.add(message);
		return DefaultWriteFuture.newWrittenFuture(getSession());
	}

	/**
	 * The messages that waited, in order; they are no longer waiting.
	 */
	public final Message[] takeMessages() {
		java.util.ArrayList<Message> messages = new java.util.ArrayList<Message>();
		Message message;
		while ((message = outbox.poll()) != null) {
			messages.add(message);
		}
		return messages.toArray(new Message[0]);
	}
}
