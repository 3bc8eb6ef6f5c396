/*
 * Base for HTTP handlers that act on one chat room. It reads the "group" and "roomid" parameters,
 * falling back to group "default" and room "1", finds the group, checks the client address against
 * it through IpAccessChecker and hands the room to the subclass's handleRoom. An unknown group or
 * room gets a not-found reply, a refused address gets a forbidden reply, and the connection is
 * closed in every case.
 */
package unnamed;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.HttpConnection;

public abstract class RoomRequestHandler extends IpAccessChecker {

	public final void handle(ClientConnection connection, Object message) {
		HttpConnection httpConnection = (HttpConnection) connection;
		HttpRequest request = (HttpRequest)message;
		DefaultHttpResponse response = new DefaultHttpResponse();
		String groupId = "default";
		String roomId = "1";
		try{
			if(request.getParameter("group")!=null)
				groupId = request.getParameter("group").trim();
			if(request.getParameter("roomid")!=null)
				roomId = request.getParameter("roomid").trim();
			ChatGroup group = ChatGroup.findGroup(groupId);
			if(group!=null){
				if(isAddressAllowed(httpConnection ,group)){
					ChatRoom room = group.getRoom(roomId);
					if(room!=null)
						this.handleRoom(httpConnection, request, response, room);
					else
						sendNotFound(httpConnection, request, response);
				}else{
					sendForbidden(httpConnection, request, response);
				}
			}else{
				sendNotFound(httpConnection, request, response);
			}
		}finally{
			httpConnection.close();
		}
	}

	/**
	 * Called only with an existing room and an allowed address; the caller closes the connection
	 * after it returns.
	 */
	protected abstract void handleRoom(HttpConnection connection, HttpRequest request, MutableHttpResponse response, ChatRoom room);
}
