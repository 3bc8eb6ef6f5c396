package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class BanIpHandler extends BaseHandler {

    private static final Logger log = Logger.getLogger( BanIpHandler.class );

    private static String[] banResults = { "BAN_IP_SUCCESS", "BAN_IP_ALLREADY_BAN", "BAN_IP_ERROR", "BAN_IP_NOT_IN_BANLIST" };

    public final void handle(ClientConnection conn, Object message) {
        Message banMessage = (Message) message;
        RoomUser user = resolveUser( conn, message );
        if ( user == null )
            return;
        if ( !user.isActive() ) {
            SessionUtil.disconnect( conn );
            return;
        }

        ChatGroup room = user.getRoom();
        if ( room == null ) {
            LogHub.getInstance().publish( new LogEvent( new LogSource( log ), "error user request: BanIP", 0 ) );
            return;
        }

        if ( !user.isAdmin() ) {
            LogHub.getInstance().publish( new LogEvent( new LogSource( log ), "BanIP, no permission - " + user.getUserId(), 0 ) );
            return;
        }
        int res = 0;
        int action = 0;
        String ipFrom = null;
        String ipTo = null;
        String ip = "";

        if ( banMessage.getAttribute( "ipf" ) != null && banMessage.getAttribute( "ipt" ) != null ) {
            try {
                ipFrom = banMessage.getAttribute( "ipf" ).getValue();
                ipTo = banMessage.getAttribute( "ipt" ).getValue();
                if ( !HostUtil.isValidRange( ipFrom, ipTo ) ) {
                    res = 2;
                }
                else {
                    ip = room.getBanList().toRangeKey(ipFrom, ipTo);
                }
            }
            catch (Exception e) {
                LogHub.getInstance().publish( new LogEvent( new LogSource( log ), "error record ban ip info -- " + e, 2 ) );
                return;
            }
        }
        else if ( banMessage.getAttribute( "ip" ) != null ) {
            ip = banMessage.getAttribute( "ip" ).getValue();
        }

        if ( banMessage.getAttribute( "action" ) != null ) {
            try {
                action = Integer.parseInt( banMessage.getAttribute( "action" ).getValue() );
            }
            catch (NumberFormatException e) {}
        }

        if ( res != 2 ) {
            try {
                UserKey key = new UserKey( null, ip, null );
                BanRecord br = new BanRecord();
                br.setUserIp( ip );
                br.setStartTime( System.currentTimeMillis() );
                br.setOperator( user.getUserId() );

                if ( action == 0 ) {
                    // ban ip
                    res = room.getBanList().ban( key, br );
                }
                else {
                    // remove ban ip
                    res = room.getBanList().unban( key );
                }

            }
            catch (Exception e) {
                res = 2;
            }
        }

        Message reply = banMessage.clone();
        reply.setAttribute( "result", res + "" );
        user.getConnection().send( reply );

        if ( res == 0 ) {
            // Ban ip success, kick the clients
            RoomUser[] users = room.getUserList();
            int len = users.length;
            for (int i = 0; i < len; i++) {
                final RoomUser roomUser = users[i];
                String userIp = roomUser.getIp();
                UserKey rangeKey = new UserKey( null, userIp, null );
                if ( room.getBanList().isBanned( rangeKey ) ) {
                    if ( !roomUser.isAdmin() ) {
                        roomUser.getConnection().send( SessionUtil.reply3 );
                        SessionUtil.disconnect( roomUser.getConnection() );
                    }
                }
            }
        }

        room.writeLog( user.getUserId() + "[ip: " + user.getIp() + "] " + "ban ip " + ip + " -- " + banResults[res] );
    }

}
