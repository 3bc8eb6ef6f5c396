/*
 * MINA delegate that builds per-session handlers from a SessionHandlerFactory. addListener and
 * setClients forward to that same factory, so the factory passed in is the one whose state they
 * change.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.mina.handler.multiton.SingleSessionIoHandlerDelegate;

public class SessionHandlerDelegate extends SingleSessionIoHandlerDelegate {

	public SessionHandlerDelegate(SessionHandlerFactory factory) {
		super(factory);
	}

	public final void addListener(final Listener listener) {
		((SessionHandlerFactory) getFactory()).addListener(listener);
	}

	public final void setClients(ArrayList clients) {
		((SessionHandlerFactory)getFactory()).setClients(clients);
	}
}
