package unnamed;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

//user editing audio video module
public class AudioVideoModuleHandler extends BaseHandler{

    private static final Logger logger = Logger.getLogger(AudioVideoModuleHandler.class);

    /**
     * These codes index RESULT_MESSAGES, so the two must stay in the same order.
     */
    private static int SUCCESS = 0;
    private static int ERROR = 1;
    private static int NOT_ACTIVE_MODULE = 2;

    private static String[] RESULT_MESSAGES = new String[]{
        "EDIT_AUDIO_VIDEO_SUCCESS",
        "EDIT_AUDIO_VIDEO_ERROR",
    	"EDIT_AUDIO_VIDEO_NOT_ACTIVE_MODULE"
    };

    public final void handle(ClientConnection connection, Object obj){


        Message message = (Message) obj;

        RoomUser user = getUser(connection, obj);
        if(user == null) {
            return;
        }
        if (!user.isAuthenticated()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room = user.getRoom();
        String nick = user.getNick();
        // A request that changes nothing stays SUCCESS and writes neither the file nor the rooms.
        int errorCode = SUCCESS;
        if (user.isAdmin()) {
            try {
                if(room.getServerConfig().getLicense().hasAudioVideo()){
                    //get the new setting that user send
                    boolean audio = message.getAttribute("a").getValue().equals("1")?true:false;
                    // Attributes a, v, nr, anr, csoa, mnr, csom, mw and ag are required. A missing
                    // one, or a non-numeric mw, throws and is reported as ERROR. Only "1" counts
                    // as true.
                    boolean video = message.getAttribute("v").getValue().equals("1")?true:false;
                    boolean needRequest = message.getAttribute("nr").getValue().equals("1")?true:false;
                    boolean adminNeedRequest = message.getAttribute("anr").getValue().equals("1")?true:false;
                    boolean canShutOffAdmin = message.getAttribute("csoa").getValue().equals("1")?true:false;
                    boolean moderatorNeedRequest = message.getAttribute("mnr").getValue().equals("1")?true:false;
                    boolean canShutOffModerator = message.getAttribute("csom").getValue().equals("1")?true:false;
                    int maxWindow = Integer.parseInt(message.getAttribute("mw").getValue());
                    // "ar" is optional. Empty or absent leaves the room list alone and never
                    // counts as a change. A non-empty value counts as a change when it differs
                    // from the stored list, ignoring case.
                    String applyToRooms = "";
                    if(message.getAttribute("ar")!=null){
                        applyToRooms = message.getAttribute("ar").getValue().trim();
                    }
                    boolean allowGuest = message.getAttribute("ag").getValue().equals("1")?true:false;

                    //when there's no changes, we don't change

                    //the string for rooms is diff && the rooms to apply changes to is not the same
                    if((room.isAudioEnabled()!=audio) ||
                       (room.isVideoEnabled()!=video) ||
                       (room.isNeedRequest()!=needRequest) ||
                       (room.isAdminNeedRequest()!=adminNeedRequest) ||
                       (room.isCanShutOffAdmin()!=canShutOffAdmin) ||
                       (room.isModeratorNeedRequest()!=moderatorNeedRequest) ||
                       (room.isCanShutOffModerator()!=canShutOffModerator) ||
                       room.getMaxWindow()!=maxWindow||
                       (applyToRooms.length()>0&&!room.getAudioVideoRooms().equalsIgnoreCase(applyToRooms)) ||
                       room.isAgEnabled()!=allowGuest) {
                        //change the record in the config file
                        synchronized (room.getConfigLock()) {
                            // A missing Modules/audio-video element throws and is reported as
                            // ERROR. The room list is not written to the config file; only the
                            // flags and maxWindow are.
                            Element eElement = room.getConfigDocument().getRootElement().getChild("Modules").getChild("audio-video");
                            eElement.setAttribute("audio",(audio?"On":"Off"));
                            eElement.setAttribute("video",(video?"On":"Off"));
                            eElement.setAttribute("needRequest",(needRequest?"On":"Off"));
                            eElement.setAttribute("adminNeedRequest",(adminNeedRequest?"On":"Off"));
                            eElement.setAttribute("canShutOffAdmin",(canShutOffAdmin?"On":"Off"));
                            eElement.setAttribute("moderatorNeedRequest",(moderatorNeedRequest?"On":"Off"));
                            eElement.setAttribute("canShutOffModerator",(canShutOffModerator?"On":"Off"));
                            eElement.setAttribute("maxWindow",String.valueOf(maxWindow));
                            eElement.setAttribute("allowGuest",(allowGuest?"On":"Off"));

                            // Room fields change only after the file is saved, so memory and file
                            // agree.
                            boolean result = XmlFile.save(room.getConfigDocument(),room.getConfigFile());
                            if (result) {
                                // The combined flag is on when either audio or video is on. For
                                // example, audio 1 and video 0 leave it enabled.
                                room.setAudioVideoEnabled(audio||video);
                                room.setAudioEnabled(audio);
                                room.setVideoEnabled(video);
                                room.setNeedRequest(needRequest);
                                room.setAdminNeedRequest(adminNeedRequest);
                                room.setCanShutOffAdmin(canShutOffAdmin);
                                room.setModeratorNeedRequest(moderatorNeedRequest);
                                room.setCanShutOffModerator(canShutOffModerator);
                                room.setMaxVideoWindow(maxWindow);
                                room.setAudioVideoAllowGuest(allowGuest);
                            } else {
                                //revert the file settings
                                eElement.setAttribute("audio",(room.isAudioEnabled()?"On":"Off"));
                                eElement.setAttribute("video",(room.isVideoEnabled()?"On":"Off"));
                                eElement.setAttribute("needRequest",(room.isNeedRequest()?"On":"Off"));
                                eElement.setAttribute("adminNeedRequest",(room.isAdminNeedRequest()?"On":"Off"));
                                eElement.setAttribute("canShutOffAdmin",(room.isCanShutOffAdmin()?"On":"Off"));
                                eElement.setAttribute("moderatorNeedRequest",(room.isModeratorNeedRequest()?"On":"Off"));
                                eElement.setAttribute("canShutOffModerator",(room.isCanShutOffModerator()?"On":"Off"));
                                eElement.setAttribute("maxWindow",String.valueOf(room.getMaxWindow()));
                                eElement.setAttribute("allowGuest",(room.isAgEnabled()?"On":"Off"));
                                errorCode = ERROR;
                            }
                        }

                        //apply the room list only when the settings were saved
                        if(errorCode==SUCCESS && applyToRooms.length()>0){
                            // "*" turns both audio and video on in every room missing either, and
                            // turns none off.
                            if(applyToRooms.equals("*")){
                                //get all rooms
                                for(ChatRoom cRoom : room.getRooms()){
                                    if(!cRoom.getAudioEnabled()||!cRoom.getVideoEnabled()){
                                        cRoom.setAudioEnabled(true);
                                        cRoom.setVideoEnabled(true);
                                        room.getLogManager().saveRoomFile(cRoom);
                                    }
                                }
                            }else{
                                // Ids are matched exactly without trimming. For example, "3, 7"
                                // yields " 7", which matches no room, so that room is switched
                                // off.
                                String[] rids = applyToRooms.split(",");
                                ArrayList<String> aRooms = new ArrayList();
                                for(int i=0;i<rids.length;i++){
                                    aRooms.add(rids[i]);
                                }
                                for(ChatRoom cRoom: room.getRooms()){
                                    if(aRooms.contains(cRoom.getRoomId())){
                                        // A room that already has both on is not saved again.
                                        if(cRoom.getAudioEnabled()&&cRoom.getVideoEnabled()){
                                            //pass
                                        }else{
                                            cRoom.setAudioEnabled(true);
                                            cRoom.setVideoEnabled(true);
                                            room.getLogManager().saveRoomFile(cRoom);
                                        }
                                    }else{
                                        // An unlisted room is switched off only if both are on; a
                                        // room with just one of them on keeps it.
                                        if(!cRoom.getAudioEnabled()||!cRoom.getVideoEnabled()){
                                            //pass
                                        }else{
                                            cRoom.setAudioEnabled(false);
                                            cRoom.setVideoEnabled(false);
                                            room.getLogManager().saveRoomFile(cRoom);
                                        }
                                    }
                                }
                            }
                            //update the applyToRooms
                            room.setAudioVideoRooms(applyToRooms);

                        }
                    }
                }else{
                	errorCode = NOT_ACTIVE_MODULE;
                }
            } catch (Exception e) {
                errorCode = ERROR;
            }


            //return to the admin client setting result
            Message result = message.clone();
            // The reply echoes the request with result 0, 1 or 2.
            result.setAttribute("result",String.valueOf(errorCode));
            user.getConnection().write(result);
            room.log(user.getNick()+ "[ip: " + user.getIp() + "] edit audio video module -- " + RESULT_MESSAGES[errorCode]);
        } else {
            LogHub.getInstance().log(new LogEvent(new LogSource(logger), "edit audio video module, no permission - " + nick, 0));
        }

    }

}
