/*
 * Lets a global admin restart their own chat group from its server.xml. It shuts the group down,
 * starts it again from that file, sends the admin an "RSG" reply when the start succeeds, and
 * writes the outcome to the group's log.
 */
package unnamed;

import java.io.File;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class RestartGroupHandler extends BaseHandler {

    private static final Logger log = Logger.getLogger( RestartGroupHandler.class );

    /**
     * Indexed by result: 0 for success, 1 for error.
     */
    private static String[] restartResults = { "RESTART_GROUP_SUCESS", "RESTART_GROUP_ERROR" };

    public final void handle(ClientConnection ctx, Object param) {
        RoomUser user = resolveUser( ctx, param );
        if ( user == null )
            return;
        if ( !user.isActive() ) {
            SessionUtil.disconnect( ctx );
            return;
        }

        String account = user.getUserId();
        // Room admins who are not global admins are refused; the refusal is only logged.
        if ( !user.isAdmin() ) {
            LogHub.getInstance().publish( new LogEvent( new LogSource( log ), "restart group, no permission - " + account, 0 ) );
            return;
        }

        // The result starts as error and becomes 0 only when the file exists and the new start
        // reports success.
        int result = 1;

        ChatGroup room = user.getRoom();
        String ip = user.getIp();

        String groupName = room.getGroupName();
        // The path is groupsPath, then the group name, then server.xml, joined by the file
        // separator.
        String path = ChatServer.groupsPath + ChatServer.fileSeparator + groupName + ChatServer.fileSeparator + "server.xml";
        File config = new File( path );
        if ( config.exists() ) {
            // The group is shut down only when its config file exists, so a missing file leaves it
            // running untouched.
            room.shutdown();
            boolean success = ChatGroupManager.startGroupFromFile( config );
            if ( success )
                result = 0;

        }

        // Only success is replied to; a failed restart reaches the group log but not the client.
        if ( result != 1 ) {
            Message reply = new Message( "RSG" );
            reply.setAttribute( "r", result + "" );
            user.getConnection().send( reply );
        }

        room.writeLog( account + "[ip:" + ip + "] " + "restart group -- " + restartResults[result] );
    }

}
