package unnamed;

import java.util.ArrayList;

import org.apache.mina.common.IoSession;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;
import org.apache.mina.handler.multiton.SingleSessionIoHandlerFactory;

/**
 * The abstract {@link SingleSessionIoHandlerFactory} for Chat Server
 */
public abstract class SessionHandlerFactory implements SingleSessionIoHandlerFactory {
	/** 
	 * registered listeners
	 */
	private ArrayList listeners = new ArrayList();
	/**
	 * 連線速率限制
	 */
	private ConnectionRateLimitFilter protocolHandler;
    /** 連線資訊集合 */
	private ArrayList clients = new ArrayList();
	
	/**
	 * To create new handler
	 * @param arg0 The Session
	 * @return SingleSessionIoHandler The new handler 
	 */
	public abstract ListenerSessionHandler createHandler(final IoSession arg0);

	/**
	 * @return protocolHandler 連線速率限制
	 */
	public final ConnectionRateLimitFilter getRateLimitFilter() {
		return this.protocolHandler;
	}
	
	/**
	 * register a listener
	 * @param listener the listener
	 */
	public final void addListener(final Listener listener) {
		// No duplicate check; a listener added twice is held twice.
		this.listeners.add(listener);
	}
	
	/**
	 * @return listeners the list of listener
	 */
	public final ArrayList getListeners() {
		// Returns the live list rather than a copy, so changes made by callers affect the factory.
		return this.listeners;
	}
	
	/**
	 * @return the list of client
	 */
	public final ArrayList getClients() {
		return clients;
	}
	/**
	 * @param clients_ the list of client
	 */
	public final void setClients(final ArrayList clients_) {
		// Replaces the list reference; callers still holding the old list from getClients keep the
		// old one.
		this.clients = clients_;
	}
	
    /**
     * To create new handler
     * @param session_ {@link IoSession}
     * @return {@link SingleSessionIoHandler} 
     */
    public SingleSessionIoHandler getHandler(final IoSession session_) {
        // Each call creates a new handler through the subclass, one per session.
        return this.createHandler(session_);
    }

}
