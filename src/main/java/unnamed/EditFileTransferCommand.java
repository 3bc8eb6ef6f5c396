/*
 * Handles a moderator's request to change a group's file-transfer settings. Offline users are
 * disconnected and non-moderators are only logged. For the rest, the license is checked, the
 * submitted fields are parsed and, if any differ from the current settings, the file-transfer
 * element of the shared config document is replaced and saved under the group's config lock. The
 * request is echoed back with a result code: to the whole group on success, otherwise to the
 * requester. The outcome is then logged.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

public class EditFileTransferCommand extends BaseHandler {

    private static final Logger logger = Logger.getLogger(EditFileTransferCommand.class);
    /**
     * These codes double as indices into resultMessages for the log line, so their values and that
     * array's order must stay in step.
     */
    private static int SUCCESS = 0;
    private static int ERROR = 1;
    private static int NOT_ACTIVE_MODULE = 2;
    private static String[] resultMessages = {
    	"EDIT_FILE_TRANSFER_SUCCESS",
    	"EDIT_FILE_TRANSFER_ERROR",
    	"EDIT_FILE_TRANSFER_NOT_ACTIVE_MODULE"};

    public final void handle(ClientConnection connection, Object data) {
        Message mess= (Message)data;
        RoomUser user = getRoomUser(connection, data);
        if (user == null) {
            return;
        }
        if (!user.isOnline()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup group = user.getRoom();
        String name = user.getName();
        
        if (!user.canModerate()) {
        	LogHub.getInstance().log(new LogEvent(new LogSource(logger), "edit file transfer module, no permission - " + name, 0));
        	return;
        }
        // This starts as SUCCESS, so a request equal to the current settings skips the save but is
        // still reported and broadcast as success.
        int result = 0;
        try {
        	if (!group.getServerConfig().getLicense().hasFileTransfer()) {
        		result = NOT_ACTIVE_MODULE;
			} else {
				boolean enabled = mess.getField("e").asString().equals("1");
	            String uploadUrl = mess.getField("uu").asString().trim();
	            String downloadUrl = mess.getField("du").asString().trim();
	            // A non-numeric mfs throws NumberFormatException, which the catch below turns into
	            // ERROR.
	            int maxFileSize = Integer.parseInt(mess.getField("mfs").asString());
	            String permission = mess.getField("p").asString();
	            String acceptedExtensions = mess.getField("ae").asString().trim();
	            
	            // The document is rewritten and saved only when at least one submitted field
	            // differs from the live settings.
	            if (group.getFileTransferInfo().isEnabled() != enabled || 
	            		     !group.getFileTransferInfo().getUploadUrl().equals(uploadUrl) || 
	            		     !group.getFileTransferInfo().getDownloadUrl().equals(downloadUrl) ||
	            		     group.getFileTransferInfo().getMaxFileSize() != maxFileSize ||
	            		     !group.getFileTransferInfo().getPermission().equals(permission) || 
	            		     !group.getFileTransferInfo().getAcceptedExtensions().equals(acceptedExtensions)) {   
	            	// The config lock serialises edits to the shared config document, whose
	            	// Modules child is changed in place.
	            	synchronized (group.getConfigLock()) {
	            		FileTransferInfo info = new FileTransferInfo(enabled, uploadUrl, downloadUrl, maxFileSize, permission, acceptedExtensions);
		                group.getConfigDocument().getRootElement().getChild(
		                        "Modules").removeChild("file-transfer");
		                group.getConfigDocument().getRootElement().getChild(
		                        "Modules").addContent(
		                        AppContext.getInstance().getXmlConverter().toElement(info.getXmlData()));
		                // The new settings become live only after the file is saved, so the
		                // in-memory settings never run ahead of the disk.
		                if (XmlFile.save(group.getConfigDocument(), group.getConfigPath())) {
		                    group.setFileTransferInfo(info);
		                    result = SUCCESS;
		                } else {
		                    // On a failed save, the current settings' element is put back, so the
		                    // document does not keep an unsaved change.
		                    group.getConfigDocument().getRootElement().getChild(
		                            "Modules").removeChild("file-transfer");
		                    group.getConfigDocument().getRootElement().getChild(
		                            "Modules").addContent(
		                            AppContext.getInstance().getXmlConverter().toElement(
		                                    group.getFileTransferInfo().getXmlData()));
		                    result = ERROR;
		                }
					}
	            }
			}
            
        } catch (Exception ex) {
        	result = ERROR;
        }
        // The reply is a clone of the request plus the field r, so receivers get the submitted
        // values together with the code.
        Message msg = mess.clone();
        msg.set("r", new Integer(result).toString());
        if (result == SUCCESS) {
            // On success the reply goes to every user of the group instead of only to the
            // requester.
            group.broadcaster.broadcast(msg);
        } else {
            user.getConnection().write(msg);
        }
        group.logAction(new StringBuilder(String.valueOf(user.getName()))
                .append("[ip: ").append(user.getIp())
                .append("] edit file transfer module -- ")
                .append(resultMessages[result]).toString());
    }
}
