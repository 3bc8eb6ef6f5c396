package unnamed;

import com.alsara.core.http.InMemorySessionStore;
import com.alsara.core.http.SessionStore;
import com.alsara.core.http.StandardResponseFormatter;

/**
 * Every subclass instance owns its own formatter and in-memory session store.
 */
public abstract class BaseHttpService extends SessionHandlerFactory {

	private int timeoutSeconds = 300;

	private StandardResponseFormatter responseFormatter = new StandardResponseFormatter();

	/**
	 * Field initialisers run in textual order, so timeoutSeconds is already 300 (five minutes)
	 * here. Moving this line above it would pass 0.
	 */
	private SessionStore sessionStore = new InMemorySessionStore(timeoutSeconds);
	
	 /** Gets the response formatter for this {@link BaseHttpService}.
     * 
     * @return the response formatter.
     */
	public final StandardResponseFormatter getResponseFormatter() {
		return this.responseFormatter;
	}
	
	/**
     * Gets the {@link SessionStore} of this service.
     * 
     * @return The {@link SessionStore} of this service.
     */
    public final SessionStore getSessionStore() {
        return this.sessionStore;
    }
}
