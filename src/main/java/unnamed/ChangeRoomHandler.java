package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class ChangeRoomHandler extends BaseHandler {
    private static Logger log = Logger.getLogger(ChangeRoomHandler.class);

    /**
     * Moves an active user from the current room into the named room and replies with CRoom. For
     * non-common DB types it also queues the member list in chunks of 50 and the room history.
     */
    public final void handle(ClientConnection userConn, Object req) {
        Message msg = (Message) req;
        
        RoomUser user = getRoomUser(userConn, req);
        if (user == null) return;
        
        if (!user.isActive()) {
        	SessionUtil.disconnect(userConn);
        	return;
        }
        
        ChatGroup room = user.getServer();
        
        JoinResult jr = null;
        String roomName = null;
        String pwd = "";
        boolean invisible = false;
        
        // A request without a "room" attribute is logged and dropped, with no reply.
        try {
            roomName = msg.getAttribute("room").getValue();
        } catch (Exception ex) {
            LogSource ls = new LogSource(log);
            LogEvent le = new LogEvent(ls, "error room info: " + ex, 2);
            LogHub.getInstance().log(le);
            
            return;
        }
        
        if (msg.getAttribute("pwd") != null) {
            pwd = msg.getAttribute("pwd").getValue();
        }
        
        // The invisible flag counts only for admins and only with the value "1".
        if (user.isAdmin()) {
            if (msg.getAttribute("invisible") != null && msg.getAttribute("invisible").getValue().equals("1")) {
                invisible = true;
            }
        }
        
        if (msg.getAttribute("ps") != null) {
            user.setPersonalStatus(msg.getAttribute("ps").getValue());
        }
        
        ChatRoom cr = room.getChatRoom(roomName);
        if (cr == null) {
            LogSource ls = new LogSource(log);
            LogEvent le = new LogEvent(ls, "not exist the roomname!", 0);
            LogHub.getInstance().log(le);
            
            return;
        }
        
        // The user must already be in a room; otherwise no reply is sent.
        ChatRoom oldRoom = user.getCurrentRoom();
        if (oldRoom == null) {
            LogSource ls = new LogSource(log);
            LogEvent le = new LogEvent(ls, "user haven't loggin any room, change room error", 0);
            LogHub.getInstance().log(le);
            
            return;
        }
        
        // The old room is left before addUser runs, so a failed join leaves the user in neither
        // room.
        user.leaveCurrentRoom();
        
        int code = 0;
        Message userMsg;
        Message wToAll;
        
        jr = cr.addUser(user, pwd, invisible, true);
        code = jr.getCode();
        userMsg = jr.getUserMessage();
        wToAll = jr.getBroadcastMessage();
        
        // The same ct goes on the reply and on every EnterRoomList packet.
        long ct = System.currentTimeMillis();
        
        Message result = new Message("CRoom");
        result.setAttribute("id", roomName);
        result.setAttribute("ct", "" + ct);
        result.setAttribute("result", "" + code);

        RoomUser[] us = null;
        int count = 0;
        
        if (code == 0) {
            int rc = cr.countActiveUsers();
            result.setAttribute("count", rc + "");
            result.setAttribute("passMessage", cr.getPassAllMessages() ? "true" : "false");
            result.setAttribute("name", cr.getRoomName());
            result.setAttribute("em", cr.getRoomSettings().isEnabled() ? "1" : "0");
            
            if (room.isEncryptionEnabled()) {
                String key = cr.getRoomKey();
                
                if (ChatServer.logLevel != 3) {
                    LogSource ls = new LogSource(log);
                    LogEvent le;
                    StringBuffer sb = new StringBuffer();
                    sb.append("room ").append(cr.getRoomName()).append(" key:").append("****");
                    le = new LogEvent(ls, sb.toString(), 3);
                    LogHub.getInstance().log(le);
                }
                // The room key is sent only in the form user.encrypt gives it. The log line above
                // masks it.
                result.setAttribute("k", user.encrypt(key));
            }
            
            if (user.getDbType() != ChatServer.dbTypeCommon) {
                int r = 0;
                us = cr.getUsers();
                count = us.length;
                
                // at most 50 users go with the reply, the rest follow in EnterRoomList packets
                if (count > 50) {
                    r = 50;
                    user.setReady(false);
                } else {
                    // With no history, the sync is complete once this reply is sent. Otherwise the
                    // history packet completes it.
                    user.setReady(room.getHistorySize() > 0 ? false : true);
                    r = count;
                    
                    result.setAttribute("e", "1");
                }
                
                // Hidden users and users whose info message fails are skipped, so the reply can
                // carry fewer than r children.
                for (int i = 0; i < r; ++i) {
                    RoomUser u = us[i];
                    
                    if (u.isHidden()) {
                        continue;
                    }
                    
                    try {
                        Message tmp = u.createInfoMessage(user);
                        if (tmp != null) {
                            result.addChild(tmp);
                        }
                    } catch (Exception ex) {
                    }
                }
                
                if (!user.canTalk()) {
                    result.setAttribute("talk", "no");
                }
            } else {
                user.setReady(true);
            }
            
            room.monitorLogger.logAction(user, 5);
        }
        
        user.getOutput().send(result);
        
        try {
            // Nothing is broadcast unless addUser produced both the user message and the broadcast
            // message.
            if (userMsg != null && wToAll != null) {
                cr.broadcastPacket(userMsg, user.getOutput(), wToAll, 0);
            }
            
            if (user.getDbType() != ChatServer.dbTypeCommon) {
                if (code == 0) {
                    long now = System.currentTimeMillis();
                    
                    if (count > 50) {
                        // For example, 120 users leave 70 after the first 50, and ceil(70 / 50) =
                        // 2 packets carry users 50-99 and 100-119. Every packet has "s" set to 2,
                        // and only the last has "e".
                        int packet = count - 50;
                        packet = (int) Math.ceil(packet / (double) 50);
                        
                        int index = 50;
                        
                        for (int q = 0; q < packet; ++q) {
                            Message tr = new Message("EnterRoomList");
                            
                            if (q == packet - 1) {
                                tr.setAttribute("e", "1");
                            }
                            
                            tr.setAttribute("id", cr.getRoomId());
                            tr.setAttribute("ct", ct + "");
                            tr.setAttribute("s", packet + "");
                            
                            for (int i = 0; i < 50; ++i) {
                                if (index < count) {
                                    RoomUser roomUser = us[index];
                                    index++;
                                    
                                    if (roomUser.isHidden()) {
                                        continue;
                                    }
                                    
                                    try {
                                        Message tmp = roomUser.createInfoMessage(user);
                                        
                                        if (tmp != null) {
                                            tr.addChild(tmp);
                                        }
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    break;
                                }
                            }
                            
                            QueuedWrite queuedWrite;
                            // The last member packet gets the final flag only when no history
                            // packet follows it; otherwise the history QueuedWrite carries the flag.
                            if (q >= packet - 1 && room.getHistorySize() <= 0) {
                                queuedWrite = new QueuedWrite(user, roomName, room.getScheduler(), tr, now, user.getOutput(), true);
                            } else {
                                queuedWrite = new QueuedWrite(user, roomName, room.getScheduler(), tr, now, user.getOutput());
                            }
                            
                            room.schedule(queuedWrite);
                        }
                    }
                    
                    if (room.getHistorySize() > 0) {
                        Message[] messages = cr.getHistory();
                        count = messages.length;

                        if (count > 0) {
                            Message queueMessage = new Message("QueueMessage");
                            queueMessage.setAttribute("id", cr.getRoomId());
                            
                            for (int i = 0; i < count; ++i) {
                                Message tMsg = messages[i].clone();
                                queueMessage.addChild(tMsg);
                            }
                            
                            QueuedWrite queuedWrite = new QueuedWrite(user, roomName, room.getScheduler(), queueMessage, now, user.getOutput(), true);
                            room.schedule(queuedWrite);
                        } else {
                            user.setReady(true);
                        }
                    } // end room data first sync
                } // end change room success
            }
        } catch (Exception ex) {
        }
    }
}
