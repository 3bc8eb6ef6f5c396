package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class ColorXmlHandler extends BaseHandler {
    private static final Logger log = Logger.getLogger( ColorXmlHandler.class );
    
	@Override
	public final void handle(ClientConnection connection, Object req) {
        Message msg = (Message) req;
        
        RoomUser roomUser = getRoomUser(connection, req);
        if (roomUser == null) return;
        
        if (!roomUser.isAdmin()) {
            LogEvent le = new LogEvent(new LogSource(log), "Init color xml, no permission - " + roomUser.getUserName(), 0);
            LogHub.getInstance().log(le);
            
            return;
        }
        
        ChatGroup group = roomUser.getServer();
        String skinName = msg.getAttribute("n").getValue();
        Message reply = msg.clone();
        
        Message xml = group.getColorStore().loadColor(skinName, true);
        if (xml != null) {
        	reply.addChild( xml.clone() );
        }
        
        roomUser.getOutput().send( reply );
	}
}
