package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.handler.multiton.SingleSessionIoHandler;

/**
 * Handle multiple events for one session
 */
public class ListenerSessionHandler implements SingleSessionIoHandler {
    /**
     * One instance per session. Each MINA event is forwarded to every listener, in list order.
     */
    private ClientConnection session;
    private ArrayList listeners = new ArrayList();

    public ListenerSessionHandler(ClientConnection session, ArrayList listeners) {
        this.session = session;
        // The caller's list is kept as given, not copied. Changing it during an event makes the
        // iterator throw ConcurrentModificationException.
        this.listeners = listeners;
    }

    /**
     * A listener that throws stops delivery of that event to the listeners after it.
     */
    public void exceptionCaught(Throwable cause) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.exceptionCaught(this.session, cause);
        }
    }

    public void messageReceived(Object message) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.messageReceived(this.session, message);
        }
    }

    public void messageSent(Object message) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.messageSent(this.session, message);
        }
    }

    public void sessionClosed() {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.sessionClosed(this.session);
        }
    }

    public void sessionCreated() {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.sessionCreated(this.session);
        }
    }

    /**
     * The idle status is not passed on, so listeners cannot tell which kind of idleness occurred.
     */
    public void sessionIdle(IdleStatus status) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.sessionIdle(this.session);
        }
    }

    public void sessionOpened() {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            Listener l = (Listener) i.next();
            l.sessionOpened(this.session);
        }
    }
}
