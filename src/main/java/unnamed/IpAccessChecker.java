package unnamed;

import java.net.InetAddress;

import com.alsara.core.http.HttpConnection;

/**
 * Base DataAPI request handler
 */
public abstract class IpAccessChecker extends DataApiHandler {
    /**
     * "*" allows every source. Other entries are resolved on each call, and entries that fail to
     * resolve are skipped. An empty list denies everything.
     */
    protected static boolean isAddressAllowed(HttpConnection session, ChatGroup group) {
        return isAddressAllowed(session, group.getAllowedDataApiHosts());
    }

    protected static boolean isAddressAllowed(HttpConnection session, String[] addrs) {
        boolean allow = false;
        InetAddress sourceAddress = session.getRemoteAddress();
        
        for (int i = 0; i < addrs.length; ++i) {
            String addr = addrs[i];
            
            if (addr.equals("*")) {
                allow = true;
                break;
            }
            
            try {
                InetAddress host = InetAddress.getByName(addr);
                
                if (sourceAddress.equals(host)) {
                    allow = true;
                    break;
                }
            } catch (Exception ex) {
            }
        }
        
        return allow;
    }
}
