package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

/**
 * Whether a super-admin API request comes from an address the API allows: one of the
 * allow-access-from list of the super admins' file, as a group's server-api lists them, "*" for
 * any.
 */
public final class AuthChecker {
	private static final Logger logger = Logger.getLogger(AuthChecker.class);

	private static final CopyOnWriteArrayList<String> hosts = new CopyOnWriteArrayList<String>();

	public AuthChecker() {
		hosts.clear();
		try {
			Element list = XmlFile.read(new File(Defaults.superAdminPath)).getRootElement().getChild("allow-access-from");
			for (Object ip : list.getChildren()) {
				hosts.add(((Element) ip).getText().trim());
			}
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(logger), "load " + Defaults.superAdminPath + " error: " + e, 2));
		}
	}

	public static boolean check(ClientConnection conn) {
		for (String host : hosts) {
			try {
				if (host.equals("*") || InetAddress.getByName(host).equals(conn.getRemoteAddress())) {
					return true;
				}
			} catch (Exception e) {
				// an unknown host name allows no one
			}
		}
		return false;
	}

	public static boolean isAuthenticated(ClientConnection conn) {
		return check(conn);
	}

	public static boolean isAuthorized(ClientConnection conn) {
		return check(conn);
	}

	public static boolean isAllowed(ClientConnection conn) {
		return check(conn);
	}
}
