/*
 * Handles a request to create a chat room inside the sender's current group, and can move the
 * creator straight into the new room. handle resolves the sender's RoomUser and disconnects
 * unauthenticated connections. It then checks permission, parses the request's fields and child
 * elements into the createRoom arguments, rejects duplicate names and allocates a fresh id. If the
 * request's action is "enter" and creation succeeded, the reply is an "Enter" packet with the
 * member list and join result. Otherwise an "AddRoom" packet reports the result code, and the
 * outcome is written to the group's info log.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.alsara.core.util.AsyncLogger;
import com.alsara.core.util.LogEntry;
import com.alsara.core.util.LoggerAdapter;

public class AddRoomHandler extends BaseHandler
{
    /**
     * Used only when recording a room key after the creator enters.
     */
    private final static Logger log;
    /**
     * Labels for the info log line, indexed by result code and filled by the static initializer.
     */
    private static String[] resultNames;
    
    
    public final void handle(ClientConnection connection, Object message) {
        Message message2 = (Message)message;
        RoomUser user1;
        // With no RoomUser for this connection there is nobody to reply to, so the request is
        // dropped silently.
        if ((user1 = getRoomUser(connection, message)) == null) {
            return;
        }
        // A user who is not logged in gets disconnected rather than a reply.
        if (!user1.isLoggedIn()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room;
        long newId;
        
        // Result codes used below: 0 for created, 1 for no permission, 4 for name taken. roomId
        // stays "" unless a room is actually created.
        int resultCode = 0;
        String roomId = "";
        int enterFlag = 0;
        
        room = user1.getRoom();
        // Only an action field equal to exactly "enter" sets the flag; an absent field or any
        // other value leads to a plain AddRoom reply.
        if (message2.getField("action") != null && message2.getField("action").getText().equals("enter")) {
            enterFlag = 1;
        }
        
        // Creation is refused only when the user lacks permission and the group also disallows
        // creation; either one alone allows it. With code 1 nothing below is parsed and chatRoom
        // stays null.
        if (!user1.hasPermission() && !room.canCreateRooms()) {
            resultCode = 1;
        }
        
        
        ChatRoom chatRoom = null;
        String password = "";
        boolean isPrivate = false;
        // Unlike the other flags, this one defaults to true when the request omits passallmessage.
        boolean passAllMessages = true;
        if (resultCode != 1) {
            List speakerAccounts = null;
            List onlyChannelList = null;
            List offlineAllowedUsers = null;
            boolean isMemberOnly = false;
            int maxUsers = 0;
            String speakers = "";
            boolean roomEnabled = true;
            int statusValue = 0;
            String welcomeMessage = "";
            ArrayList openMessages = new ArrayList();
            Message m = null;
            Message vacr = null;
            RobotMessageConfig robotConfig = null;
            boolean audioEnabled = false;
            boolean videoEnabled = false;
            boolean whiteboardEnabled = false;

            String roomName;
            String description;
            String owner;
            try {
                // name, desc and max are required. A missing field throws NullPointerException and
                // a non-numeric max throws NumberFormatException, and both end in the outer catch.
                roomName = message2.getField("name").getText();
                description = message2.getField("desc").getText();
                maxUsers = Integer.parseInt(message2.getField("max").getText());
                if (message2.getField("owner") != null) {
                    owner = message2.getField("owner").getText();
                } else {
                    // Without an owner field, the creator's own account becomes the owner.
                    owner = user1.getAccount();
                }
                if (message2.getField("pwd") != null) {
                    password = message2.getField("pwd").getText();
                }
                if (message2.getField("member") != null) {
                    // Boolean fields are read inconsistently: member and private need exactly
                    // "true", passallmessage accepts "true" in any case, and en, enable and the
                    // topic flags need "1".
                    isMemberOnly = message2.getField("member").getText().equals("true");
                }
                if (message2.getField("private") != null) {
                    isPrivate = message2.getField("private").getText().equals("true");
                }
                if (message2.getField("speaker") != null) {
                    speakers = message2.getField("speaker").getText();
                }
                if (message2.getField("passallmessage") != null) {
                    passAllMessages = message2.getField("passallmessage").getText().equalsIgnoreCase("true");
                }
                if (message2.getField("en") != null) {
                    roomEnabled = message2.getField("en").getText().equalsIgnoreCase("1");
                }
                if (message2.getField("st") != null) {
                    statusValue = Integer.parseInt(message2.getField("st").getText());
                }
                if (message2.getField("wm") != null) {
                    welcomeMessage = message2.getField("wm").getText();
                }
                // Each robot topic child must carry b, i, u, enable, c and s fields, and s must be
                // numeric; one bad topic aborts the whole request through the outer catch. The
                // topic's own text becomes the item's value.
                if (message2.getChild("rm") != null) {
                    Message rm = message2.getChild("rm");
                    boolean robotEnabled = rm.getField("enable").getText().equals("1");
                    int interval = Integer.parseInt(rm.getField("interval").getText());
                    List topics = rm.getChildren();
                    CopyOnWriteArrayList items = new CopyOnWriteArrayList();
                    for (int i = 0; i < topics.size(); ++i) {
                        Message topic = (Message)topics.get(i);
                        boolean b = topic.getField("b").getText().equals("1");
                        boolean c = topic.getField("i").getText().equals("1");
                        boolean isU = topic.getField("u").getText().equals("1");
                        boolean isEnable = topic.getField("enable").getText().equals("1");
                        String color = topic.getField("c").getText();
                        int isEffect = Integer.parseInt(topic.getField("s").getText());
                        String value = topic.getText();
                        items.add(new RobotMessageItem(b, c, isU, color, isEffect, value, isEnable));
                    }
                    robotConfig = new RobotMessageConfig(interval, items, robotEnabled);
                }
                if (message2.getChild("audio") != null) {
                    Message audio = message2.getChild("audio");
                    audioEnabled = audio.getField("enable").getText().equals("1");
                }
                if (message2.getChild("video") != null) {
                    Message video = message2.getChild("video");
                    videoEnabled = video.getField("enable").getText().equals("1");
                }
                if (message2.getChild("wb") != null) {
                    Message wb = message2.getChild("wb");
                    whiteboardEnabled = wb.getField("enable").getText().equals("1");
                }
                
                Message roomOpen = message2.getChild("roomOpen");
                // Failures here are swallowed. If validateTimeRules throws, no rules are copied,
                // openMessages stays empty and the room is still created.
                try {
                    if (roomOpen != null) {
                        ChatRoom.validateTimeRules(roomOpen);
                        for (Message m2 : (List<Message>)roomOpen.getChildren()) {
                            openMessages.add(m2);
                        }
                    }
                } catch (Exception e) {
                    // empty catch block
                }
                // The m and vacr children are passed to createRoom as raw Message elements,
                // without parsing.
                if (message2.getChild("m") != null) {
                    m = message2.getChild("m");
                }
                if (message2.getChild("vacr") != null) {
                    vacr = message2.getChild("vacr");
                }
            } catch (Exception e) {
                // A malformed request is logged to the group and ends with no reply to the client.
                room.log("error param info: " + e.getMessage());
                return;
            }
            // Names must be unique within the group; a clash gives code 4 and no id is allocated.
            if (room.getRoomByName(roomName) != null) {
                resultCode = 4;
            } else {
                // The id is drawn only after the name check passes, so rejected requests consume
                // no id.
                roomId = String.valueOf(newId = ChatRoom.nextRoomId());
                chatRoom = room.createRoom(newId, roomName, description, maxUsers, owner, password, speakers, isMemberOnly, isPrivate, openMessages, passAllMessages, m, vacr, roomEnabled, statusValue, welcomeMessage, robotConfig, audioEnabled, videoEnabled, whiteboardEnabled);
                resultCode = 0;
            }
        }
        // Code 0 at this point can only come from the creation branch, because parse errors have
        // already returned, so chatRoom is non-null here.
        if (enterFlag != 0 && resultCode == 0) {
            // The creator leaves any room they are in before joining the new one.
            ChatRoom lastRoom = user1.getChatRoom();
            if (lastRoom != null) {
                lastRoom.removeUser(user1, 3);
            }
            // The password from the request is reused, so the creator joins with the same password
            // the room was created with.
            JoinResult result = chatRoom.addUser(user1, password, false, false);
            int resultCode2 = result.getResult();
            Message fallMessage = new Message("Enter");
            fallMessage.setField("id", roomId);
            fallMessage.setField("result", String.valueOf(resultCode2));
            // The member list and the talk, isM and k fields are added only on success; a failed
            // join gets an Enter packet with just id and result.
            if (resultCode2 == 0) {
                RoomUser[] users;
                int k = (users = chatRoom.getUsers()).length;
                for (int i = 0; i < k; ++i) {
                    RoomUser u = users[i];
                    try {
                        Message data;
                        // A member whose entry is null or throws is skipped, so one bad entry does
                        // not block the reply.
                        if ((data = u.createUserMessage(user1)) == null) continue;
                        fallMessage.addChild(data);
                    } catch (Exception e) {
                        // empty catch block
                    }
                }
                if (!user1.canTalk()) {
                    fallMessage.setField("talk", "no");
                }
                fallMessage.setField("isM", chatRoom.isAdmin(user1) ? "1" : "0");
                // When the group uses room keys, the key is logged unless the license version mode
                // is 3. It is sent to the creator only after encryptKey.
                if (room.usesRoomKey()) {
                    String chatKey = chatRoom.getRoomKey();
                    if (com.alsara.jchat.ChatServer.getServerConfig().getLicense().getVersionMode() != 3) {
                        AsyncLogger.getInstance().log(new LogEntry(new LoggerAdapter(log), "room " + chatRoom.getRoomName() + " key:" + chatKey, 3));
                    }
                    fallMessage.setField("k", user1.encryptKey(chatKey));
                }
                user1.getConnection().write(fallMessage);
                room.monitorLogger.logAction(user1, 3);
            }
            Message message4 = result.getMessage();
            Message extra = result.getExtra();
            // The join notice is broadcast only when the join result supplies both a message and
            // extra data.
            if (message4 == null || extra == null) return;
            chatRoom.broadcastPacket(message4, user1.getConnection(), extra, 0);
        } else {
            // Covers every outcome that does not enter the room: plain creation, no permission
            // (1), name taken (4), and entering requests that failed permission or naming.
            Message m = new Message("AddRoom");
            m.setField("result", String.valueOf(resultCode));
            m.setField("id", roomId);
            // isPrivate is set only after a successful parse, so permission failures never carry
            // the private flag.
            if (isPrivate) {
                m.setField("private", "1");
            }
            // Room details are attached only when a room was created.
            if (chatRoom != null) {
                m.addChild(chatRoom.buildRoomInfo("room", user1.getUserType()));
            }
            user1.getConnection().write(m);
            // codes past the table (e.g. 4, name taken) are reported as the last entry
            room.logInfo(user1.getAccount() + "[ip: " + user1.getIp() + "] add room " + roomId + " -- " + resultNames[Math.min(resultCode, resultNames.length - 1)]);
        }
    }
    
    static {
        log = Logger.getLogger(AddRoomHandler.class);
        AddRoomHandler.resultNames = new String[] { "ADDROOM_SUCCESS", "ADDROOM_NOT_PERMISSION", "ADDROOM_ERROR" };
    }
}
