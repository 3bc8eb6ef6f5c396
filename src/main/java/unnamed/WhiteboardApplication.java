/*
 * A Red5 application for a shared whiteboard. appConnect admits a client only when allowedPageUrls
 * is "*" or the client's pageUrl contains one of the comma-separated fragments, sets a bandwidth
 * configuration on stream-capable connections and closes any rejected connection. newShape numbers
 * each shape from a "lastId" counter kept in the scope's shared object, whose name is built from
 * the value set through setName.
 */
package unnamed;

import java.util.HashMap;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public final class WhiteboardApplication extends ApplicationAdapter {

   private String name = "";
   /** Comma separated page URL fragments allowed to connect; "*" allows all. */
   private String allowedPageUrls = "*";

   public WhiteboardApplication(String allowedPageUrls) {
      // The value is trimmed once here but not split until each connect.
      this.allowedPageUrls = allowedPageUrls.trim();
   }

   @Override
   public final boolean appConnect(IConnection conn, Object[] params) {
      boolean valid = false;
      if(this.allowedPageUrls.equals("*"))
         valid = true;
      else if(conn.getConnectParams().get("pageUrl") != null)
      {
         String pageUrl = (String)conn.getConnectParams().get("pageUrl");
         // Fragments are compared as is, without trimming. Example: allowedPageUrls "chat,board"
         // admits pageUrl ".../board/x" because it contains "board".
         String [] patterns = this.allowedPageUrls.split(",");
         for(int i = 0; i < patterns.length; i++)
         {
            if(pageUrl.indexOf(patterns[i]) != -1)
            {
               valid = true;
               break;
            }
         }
      }
      else
         valid = false;
      if(valid)
      {
         measureBandwidth(conn);
         if(conn instanceof IStreamCapableConnection) {
            IStreamCapableConnection streamConn = (IStreamCapableConnection) conn;
            SimpleBandwidthConfigure bwc = new SimpleBandwidthConfigure();
            bwc.setMaxBurst(8388608);
            bwc.setBurst(8388608);
            bwc.setOverallBandwidth(2097152);
            streamConn.setBandwidthConfigure(bwc);
         }
         // The parent's result can still reject the client after the fragment check has passed,
         // and that rejection also closes the connection below.
         valid = super.appConnect(conn, params);
      }
      if(!valid)
         conn.close();
      return valid;
   }

   public final void connect(Object oConn) {
   }

   public final void close(Object oConn) {
   }

   /**
    * Synchronized so two concurrent shapes can't read the same lastId and get the same id.
    */
   public final synchronized void newShape(HashMap shape) {
      IConnection iC = Red5.getConnectionLocal();
      // If the shared object is absent the shape is dropped without any error.
      ISharedObject iSObj = getSharedObject(iC.getScope(), getSharedObjectName());
      if(iSObj != null)
      {
         // beginUpdate and endUpdate group the counter and shape writes into one shared-object
         // update.
         iSObj.beginUpdate();
         // Counting starts at 0 when there is no "lastId" yet. Example: the first shape gets newId
         // 1, clip "s1_mc", depth "1" and is stored under "s1", and lastId becomes 1.
         int lastId = 0;
         if(iSObj.getAttribute("lastId")!=null)
            lastId = ((Integer)iSObj.getAttribute("lastId")).intValue();
         int newId = lastId+1;
         shape.put("clip", "s"+newId+"_mc");
         shape.put("depth", newId+"");
         iSObj.setAttribute("lastId", newId);
         iSObj.setAttribute("s"+newId, shape);
         iSObj.endUpdate();
      }
   }

   public final String getSharedObjectName() {
      return "FCWhiteBoard."+this.name+".whiteboard";
   }

   public final void setName(String name) {
      this.name = name;
   }

}
