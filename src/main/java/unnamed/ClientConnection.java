/*
 * Wraps a MINA IoSession so the server can write messages, close the link and read the peer
 * address without using MINA directly. Subclasses supply write, and send just delegates to it.
 * Each connection also carries a free-form attachment, a label and its own message id counter.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public abstract class ClientConnection {
	private IoSession session;
	private Object attachment;
	private String label;
	/**
	 * Starts at -1 so the first nextMessageId call returns 0. AtomicLong keeps the ids unique when
	 * several threads send on one connection.
	 */
	private AtomicLong messageCounter = new AtomicLong(-1);

	public ClientConnection(IoSession session) {
		this.session = session;
	}

	public final IoSession getSession() {
		return session;
	}

	public abstract WriteFuture write(Message message);

	public final WriteFuture send(Message message) {
		return write(message);
	}

	public void close(int timeout) {
		this.session.close();
	}

	public final void closeOnFlush() {
		this.session.closeOnFlush();
	}

	public final boolean isConnected() {
		return this.session.isConnected();
	}

	/**
	 * The cast expects a socket-based transport, where the remote address is an InetSocketAddress.
	 */
	public final InetAddress getRemoteAddress() {
		return ((InetSocketAddress) this.session.getRemoteAddress())
				.getAddress();
	}

	public final InetAddress getAddress() {
		return getRemoteAddress();
	}

	public final Object getAttachment() {
		return attachment;
	}

	public final void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	public final long nextMessageId() {
		return messageCounter.incrementAndGet();
	}
}
