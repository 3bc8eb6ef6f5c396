/*
 * Applies an administrator's changes to a group's image-transfer module settings. After the login,
 * admin and license checks, it parses nine params and reports success without writing when every
 * value already matches. Otherwise, holding the group's config lock, it writes the values into the
 * Modules/image-transfer element and saves the document. Only a successful save applies them to
 * the live group; a failed save restores the previous attributes. The result code goes back to the
 * admin in a cloned request and into the group log.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.core.util.XmlUtil;

public final class EditImageTransferCommand extends BaseHandler {
    
    private static final Logger LOG = Logger.getLogger(EditImageTransferCommand.class);
    
    /**
     * SUCCESS, ERROR and NOT_ACTIVE_MODULE are indexes into resultMessages, so the codes and the
     * array order must stay aligned.
     */
    private static int SUCCESS = 0;
    
    private static int ERROR = 1;

    private static int NOT_ACTIVE_MODULE = 2;
    
    private static String[] resultMessages = new String[] {
        "EDIT_IMAGE_TRANSFER_SUCCESS", "EDIT_IMAGE_TRANSFER_ERROR", "EDIT_IMAGE_TRANSFER_NOT_ACTIVE_MODULE"
    };
    
    public final void handle(ClientConnection connection, Object message) {
        int result;
        Message editImageMessage = (Message) message;
        RoomUser admin = getUser(connection, message);
        // Requests that do not resolve to a user are dropped without a reply.
        if (admin == null) return;
        if (!admin.isLoggedIn()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room = admin.getRoom();
        String nickname = admin.getNickname();
        
        // A non-admin gets no reply and no group-log entry, only a level-0 log item.
        if (!admin.isAdmin()) {
            LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG), "edit image transfer module, no permission - " + nickname, 0));
            return;
        }
        // Any exception, such as a missing param or a non-numeric size, becomes ERROR.
        try {
            if (room.getServerConfig().getLicense().hasImageTransfer()) {
                // Only "1" counts as on; any other value means off.
                boolean enableLobby = editImageMessage.getParam("el").getValue().equals("1");
                boolean enablePrivate = editImageMessage.getParam("ep").getValue().equals("1");
                String uploadURL = editImageMessage.getParam("uu").getValue().trim();
                String downloadURL = editImageMessage.getParam("du").getValue().trim();
                int maxUploadSize = Integer.parseInt(editImageMessage.getParam("mus").getValue());
                int imageHeight = Integer.parseInt(editImageMessage.getParam("ih").getValue());
                int imageWidth = Integer.parseInt(editImageMessage.getParam("iw").getValue());
                boolean allowGuest = editImageMessage.getParam("ag").getValue().equals("1");
                boolean autoLoadImage = editImageMessage.getParam("ali").getValue().equals("1");
                //确认新的值是否和原来的值相同，相同的话立刻返回成功，不用修改。
                if (room.isEnableLobby() == enableLobby && room.isEnablePrivate() == enablePrivate
                        && room.getUploadUrl().equalsIgnoreCase(uploadURL) && room.getDownloadUrl().equalsIgnoreCase(downloadURL)
                        && room.getMaxUploadSize() == maxUploadSize
                        && room.getImageHeight() == imageHeight && room.getImageWidth() == imageWidth 
                        && room.isAgu() == allowGuest && room.isAutoLoadImage() == autoLoadImage) {
                    result = SUCCESS;
                } else {
                    // Serializes edits to the shared config document, so a concurrent edit cannot
                    // interleave with the write-save-rollback sequence.
                    synchronized (room.getConfigLock()) {
                        Document doc = room.getConfigDocument();
                        // A missing Modules or image-transfer element throws here and is reported
                        // as ERROR.
                        Element config = doc.getRootElement().getChild("Modules").getChild("image-transfer");
                        config.setAttribute("enableLobby", enableLobby ? "On" : "Off");
                        config.setAttribute("enablePrivate", enablePrivate ? "On" : "Off");
                        config.setAttribute("uploadURL", uploadURL);
                        config.setAttribute("downloadURL", downloadURL);
                        // Numbers are stored as decimal strings. The attribute name keeps the
                        // spelling "maxUPLoadSize".
                        config.setAttribute("maxUPLoadSize", maxUploadSize + "");
                        config.setAttribute("imageHeight", imageHeight + "");
                        config.setAttribute("imageWidth", imageWidth + "");
                        config.setAttribute("allowGuest", allowGuest ? "On" : "Off");
                        config.setAttribute("autoLoadImage", autoLoadImage ? "On" : "Off");
                        // The live settings change only after the file is saved, so memory and
                        // disk stay in agreement.
                        if (XmlUtil.saveDocument(room.getConfigDocument(), room.getConfigPath())) {
                            room.setLobbyImageTransfer(enableLobby);
                            room.setPrivateImageTransfer(enablePrivate);
                            room.setImageUploadUrl(uploadURL);
                            room.setImageDownloadUrl(downloadURL);
                            room.setMaxImageUploadSize(maxUploadSize);
                            room.setImageHeight(imageHeight);
                            room.setImageWidth(imageWidth);
                            room.setImageAllowGuest(allowGuest);
                            room.setAutoLoadImage(autoLoadImage);
                            result = SUCCESS;
                        }
                        else {
                            // Rebuilds the attributes from the unchanged live values, so the
                            // in-memory document again matches the group.
                            config.setAttribute("enableLobby", room.isEnableLobby() ? "On" : "Off");
                            config.setAttribute("enablePrivate", room.isEnablePrivate() ? "On" : "Off");
                            config.setAttribute("uploadURL", room.getUploadUrl());
                            config.setAttribute("downloadURL", room.getDownloadUrl());
                            config.setAttribute("maxUPLoadSize", room.getMaxUploadSize() + "");
                            config.setAttribute("imageHeight", room.getImageHeight() + "");
                            config.setAttribute("imageWidth", room.getImageWidth() + "");
                            config.setAttribute("allowGuest", room.isAgu() ? "On" : "Off");
                            config.setAttribute("autoLoadImage", room.isAutoLoadImage() ? "On" : "Off");
                            result = ERROR;
                        }
                    }
                }
            } else {
                // The license lacks the image-transfer module, so nothing is parsed or changed.
                result = NOT_ACTIVE_MODULE;
            }
        }
        catch (Exception ignored) {
            result = ERROR;
        }
        
        Message response = editImageMessage.clone();
        response.put("result", result + "");
        // Sent through the admin's registered connection. The group-log line that follows is
        // written whatever the result.
        admin.getConnection().write(response);
        
        //write to user's log
        room.log(admin.getNickname() + "[ip: " + admin.getIp() + "] edit image transfer module -- " + resultMessages[result]);
    }

}
