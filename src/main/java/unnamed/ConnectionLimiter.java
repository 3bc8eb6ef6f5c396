package unnamed;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Check if connection is allowed
 */
public class ConnectionLimiter {

    private static final Logger logger = Logger.getLogger(ConnectionLimiter.class);

    public static ConcurrentHashMap connectionsByIp = new ConcurrentHashMap();


    /**
     * Checks if a new connection is allowed
     */
    public static boolean allowConnection(ClientConnection connection) {

        // Every check runs even after one rejects, so a single connection can log several
        // rejections.
        boolean allow = true;
        if(!connection.isConnected()){
            allow=false;
        }else{
            // A missing license manager or license ends the process after printing the license
            // error text, rather than rejecting the connection.
            if(ChatServer.getLicenseManager()==null||ChatServer.getLicenseManager().getLicense()==null){
                System.out.println(FileUtil.readText(ChatServer.licenseErrorFile));
                System.exit(1);
            }
            InetAddress ip = connection.getRemoteAddress();

            try {
                boolean reachMaxConnectionNumFromOneIp  = false;

                // A value of 0 or less disables the per-IP check. Counting stops at the limit:
                // with a limit of 3 and three existing users from one IP, the fourth is rejected.
                if(ChatServer.maxConnectionsPerIp>0){
                    //count the current connections from the same ip
                    int connectionsFromIp = 0;
                    RoomUser[] users = RoomUser.getAll();
                    for (int i = 0; i < users.length; i++) {
                        // Compares InetAddress values, so users are matched by address.
                        if (users[i].getConnection().getRemoteAddress().equals(ip)) {
                            connectionsFromIp++;
                            if (connectionsFromIp >= ChatServer.maxConnectionsPerIp) {
                                reachMaxConnectionNumFromOneIp = true;
                                break;
                            }
                        }
                    }
                }
                if (reachMaxConnectionNumFromOneIp) {
                    // Log level 3 suppresses the rejection log, but the connection is still
                    // rejected.
                    if (ChatServer.logLevel != 3) {
                        LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Reject the connection -- reach the max connections from one ip -- " + ChatServer.maxConnectionsPerIp + " -- " + ip, 3));
                    }
                    allow = false;
                }
            } catch (Exception e) {
                //ignored, the remaining checks still apply
            }


            int ccs = RoomUser.getCount();

            //limit the total connections
            if (ccs>= ChatServer.maxConnection){
                if (ChatServer.logLevel != 3) {
                    LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Reject the connection -- reach the max connections -- " + ChatServer.maxConnection + " -- " + ip.getHostAddress(), 3));
                }
                allow=false;
            }

            //licensed connection limit, 0 means no limit
            if(ChatServer.getLicenseManager().getLicense().getMaxConnections()!=0){
                // The license limit rejects without any log entry.
                if(ccs>=ChatServer.getLicenseManager().getLicense().getMaxConnections()){
                    allow=false;
                }
            }

        }


        return allow;
    }


}
