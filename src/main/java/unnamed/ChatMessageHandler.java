/*
 * Handles one chat message from a connected user. It checks that the sender may speak, works out
 * the message kind (picture, sound, emotion, handwriting or plain text), and for plain text
 * decodes it, applies the group's word filter and re-encodes it. It then stamps sender and role
 * attributes and either sends the message privately to one user or broadcasts it to the chat room.
 * The incoming Message is changed in place and cloned for each send. Font attributes are also
 * saved on the sender's font. Plain text that passes moderation is logged and copied, unencrypted,
 * to the room's event broadcaster.
 */
package unnamed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class ChatMessageHandler extends BaseHandler {

    private static Logger log = Logger.getLogger( ChatMessageHandler.class );

    public final void handle(ClientConnection conn, Object message) {
        // Any parameter that is not a Message throws ClassCastException here, before any check
        // runs.
        Message mm = (Message) message;
        // A null user means no session was found, so nothing is sent.
        RoomUser user = resolveUser( conn, message );
        if ( user == null )
            return;
        if ( !user.isActive() ) {
            SessionUtil.disconnect( conn );
            return;
        }

        ChatGroup room = user.getRoom();
        // trim() makes an id or nick of only spaces count as blank, and such senders are dropped
        // silently.
        if ( user.getUserId().trim().length() == 0 || user.profile.getNick().trim().length() == 0 )
            return;
        if ( !user.canTalk() )
            return;
        // A muted sender gets a "Mute" notice carrying their own id and nick with r=0, and the
        // message goes no further.
        if ( user.isMuted() ) {
            Message toSender = new Message( "Mute" );
            toSender.setAttribute( "un", user.getUserId() );
            toSender.setAttribute( "unk", user.profile.getNick() );
            toSender.setAttribute( "op", user.profile.getNick() );
            toSender.setAttribute( "r", "0" );
            user.getConnection().send( toSender );
            return;
        }
        ChatRoom chatRoom = user.getChatRoom();
        boolean p = false;
        boolean up = false;
        boolean emotion = false;
        boolean sound = false;
        boolean hw = false;
        // The kinds exclude each other and are tested in this order, so the first present
        // attribute wins: a message with both soundId and emotionNum is treated as a sound only.
        if ( mm.getAttribute( "up" ) != null )
            up = true;
        else if ( mm.getAttribute( "soundId" ) != null )
            sound = true;
        else if ( mm.getAttribute( "emotionNum" ) != null )
            emotion = true;
        else if ( mm.getAttribute( "hw" ) != null ) {
            // Handwriting is dropped without any reply unless the group's licence allows it.
            if ( !room.getServerConfig().getLicense().hasHandWriting() )
                return;
            hw = true;
        }

        // p is true only for the exact value "1"; any other value, or no attribute, means public.
        if ( mm.getAttribute( "p" ) != null )
            p = mm.getAttribute( "p" ).getValue().equals( "1" );
        // Private messages go through the group even without a chat room, but public ones have
        // nowhere to go, so they are logged and dropped.
        if ( chatRoom == null && !p ) {
            LogHub.getInstance().publish( new LogEvent( new LogSource( log ), "logout room is null, can't talk", 0 ) );
            return;
        }

        // Unlike the other attributes, msg is not checked for presence before use.
        String msg = mm.getAttribute( "msg" ).getValue();
        String convertMsg = msg.trim();

        if ( room.isConversionEnabled() && convertMsg.length() > 0 ) {
            // Private text uses the sender's own decoder and public text the room's cipher, so the
            // two sides must be encoded with matching keys.
            convertMsg = p ? user.decodeIncoming( convertMsg ) : chatRoom.decryptText( convertMsg );
        }

        String dest = "";
        if ( mm.getAttribute( "dest_uid" ) != null )
            dest = mm.getAttribute( "dest_uid" ).getValue();
        String senderName = user.getUserId();
        String senderNick = user.profile.getNick();

        String pp = "";
        if ( mm.getAttribute( "pass" ) != null ) {
            pp = mm.getAttribute( "pass" ).getValue();
            // The pass value is removed so it is not forwarded to recipients.
            mm.removeAttribute( "pass" );
        }
        // Only an admin (global or room) who forwards a held message marked "waiting" with both
        // owner attributes keeps the original author's nick. In every other case the owner
        // attributes are overwritten with the sender's identity, so whatever owner the client sent
        // is replaced.
        boolean relayed = pp.equals( "waiting" ) && (user.isAdmin() || (chatRoom != null && chatRoom.isAdmin( user )))
                && mm.getAttribute( "owner_uid" ) != null && mm.getAttribute( "owner_nick" ) != null;
        if ( relayed ) {
            senderNick = mm.getAttribute( "owner_nick" ).getValue();
        }
        else {
            mm.setAttribute( "owner_uid", senderName );
            mm.setAttribute( "owner_nick", user.profile.getNick() );
        }

        RoomUser receiver = null;
        String receiverNick = "";
        // If the target is not in the group, a private sender gets "DestOffline" with the target
        // id, while a public directed message is dropped silently; both paths return.
        if ( dest.length() > 0 ) {
            receiver = room.findUser( dest );
            if ( receiver == null ) {
                if ( p ) {
                    receiver = user;
                    String destName = dest;

                    Message destMsg = new Message( "DestOffline" );
                    destMsg.setAttribute( "dest_uid", destName );

                    receiver.getConnection().send( destMsg );
                }

                return;
            }
            // receiverNick is filled only when the client sent no dest_nick; otherwise it stays ""
            // and the log calls below receive that empty nick.
            if ( mm.getAttribute( "dest_nick" ) == null ) {
                receiverNick = receiver.profile.getNick();
                mm.setAttribute( "dest_nick", receiverNick );
            }
        }

        int underline = 0;
        int fontSize = 0;
        int italic = 0;
        String textColor = null;
        int bold = 0;

        // Each present style attribute is parsed, falls back to 0 when not a number (fontSize
        // falls back to 12), and is stored on user.font so it persists. The attribute itself stays
        // on the message unchanged.
        if ( mm.getAttribute( "b" ) != null ) {
            try {
                bold = Integer.parseInt( mm.getAttribute( "b" ).getValue() );
            }
            catch (Exception e) {
                bold = 0;
            }

            user.font.setBold( bold );
        }
        if ( mm.getAttribute( "u" ) != null ) {
            try {
                underline = Integer.parseInt( mm.getAttribute( "u" ).getValue() );
            }
            catch (Exception e) {
                underline = 0;
            }

            user.font.setUnderline( underline );
        }
        if ( mm.getAttribute( "i" ) != null ) {
            try {
                italic = Integer.parseInt( mm.getAttribute( "i" ).getValue() );
            }
            catch (Exception e) {
                italic = 0;
            }
            user.font.setItalic( italic );
        }

        if ( mm.getAttribute( "color" ) != null ) {
            textColor = mm.getAttribute( "color" ).getValue();
            user.font.setColor( textColor );
        }
        if ( mm.getAttribute( "fontSize" ) != null ) {
            try {
                fontSize = Integer.parseInt( mm.getAttribute( "fontSize" ).getValue() );
            }
            catch (Exception e) {
                fontSize = 12;
            }
            user.font.setFontSize( fontSize );
        }
        String fontFace = null;
        if ( mm.getAttribute( "fontFace" ) != null ) {
            fontFace = mm.getAttribute( "fontFace" ).getValue();
            user.font.setFontFace( fontFace );
        }

        // Role flags are set to "1" only when the role holds, so receivers can tell guests,
        // admins, super users and room admins apart.
        if ( user.isGuest() ) {
            mm.setAttribute( "g", "1" );
        }
        if ( user.isAdmin() ) {
            mm.setAttribute( "a", "1" );
        }
        if ( user.isSuperUser() ) {
            mm.setAttribute( "s", "1" );
        }
        if ( chatRoom != null ) {
            if ( chatRoom.isAdmin( user ) ) {
                mm.setAttribute( "m", "1" );
            }
        }
        String sendMsg = convertMsg;

        // Only plain text is URL-decoded, filtered and re-encoded; picture, sound, emotion and
        // handwriting payloads pass through as received.
        if ( !up && !emotion && !sound && !hw ) {
            // decode, apply the room's word filter, then re-encode
            convertMsg = urlDecode( convertMsg, "UTF-8" );
            sendMsg = filterMessage( room, convertMsg );
        }
        // A failed decode gives "", filterMessage then encodes "" to "", and the message is
        // dropped here.
        if ( sendMsg.length() == 0 )
            return;
        if ( up ) {
            String roomPicUrl = room.getPictureUrl();
            if ( sendMsg.startsWith( "http://" ) && (roomPicUrl.length() <= 0 || !sendMsg.startsWith( roomPicUrl )) ) {
                LogHub.getInstance().publish(
                        new LogEvent( new LogSource( log ),
                                "Please update your client version greater than the version 6.9 to using the image transfer function", 2 ) );
                return;
            }
        }

        // showMsg keeps the filtered, URL-encoded text before encryption; it is the form sent to
        // the event broadcaster.
        String showMsg = sendMsg;

        if ( room.isConversionEnabled() ) {
            // A private message with a known receiver is encoded for that receiver. Anything else,
            // including a private message with no dest, uses the room's cipher.
            sendMsg = p && receiver != null ? receiver.encodeOutgoing( sendMsg ) : chatRoom.encryptText( sendMsg );
        }

        mm.setAttribute( "msg", sendMsg );

        // isPermitted stays true for private messages and is only narrowed for room broadcasts.
        boolean isPermitted = true;
        String logMsg = senderNick + " says";
        if ( dest.length() > 0 ) {
            if ( p ) {
                logMsg = logMsg + " to " + dest;
                logMsg = logMsg + "(private)";
                // The room delivers a private clone by target id; the sender's own copy of mm is
                // kept for logging below.
                room.sendPrivate( mm.clone(), dest );
            }
            else if ( chatRoom != null ) {
                // A directed public message is still broadcast to the room, with isPermitted
                // telling broadcastMessage whether the sender is a speaker or admin.
                isPermitted = chatRoom.isSpeaker( user ) || chatRoom.isAdmin( user ) || user.isAdmin();

                if ( (user.isAdmin() || chatRoom.isAdmin( user )) && pp.equals( "waiting" ) && mm.getAttribute( "owner_uid" ) != null ) {
                    isPermitted = true;
                }

                Message clone = mm.clone();
                // The target is added to the log line when the message carried any p attribute,
                // whatever its value.
                if ( dest.length() > 0 && mm.getAttribute( "p" ) != null ) {
                    logMsg = logMsg + " to " + dest;
                }
                chatRoom.broadcastMessage( clone, null, isPermitted, up, emotion, sound, hw );
            }
        }
        else if ( chatRoom != null ) {
            // A message with no target is broadcast room-wide, with the same permission rule as a
            // directed public message.
            isPermitted = chatRoom.isSpeaker( user ) || chatRoom.isAdmin( user ) || user.isAdmin();

            if ( user.isAdmin() || chatRoom.isAdmin( user ) ) {
                if ( pp.equals( "waiting" ) && mm.getAttribute( "owner_uid" ) != null ) {
                    isPermitted = true;
                }
            }

            Message clone = mm.clone();
            if ( dest.length() > 0 && mm.getAttribute( "p" ) != null ) {
                logMsg = logMsg + " to " + dest;
            }
            chatRoom.broadcastMessage( clone, null, isPermitted, up, emotion, sound, hw );
        }
        // The sender's activity is touched after any send, private or public.
        user.touch();
        if ( chatRoom != null ) {
            // convertMsg is the decoded text before the word filter, so the log keeps what the
            // user typed, e.g. "Bob says to alice(private): hello". senderNick is the original
            // author's nick when the message was relayed.
            String logMessage = logMsg + ": " + convertMsg;
            if ( mm.getAttribute( "smi" ) != null ) {
                String smiStr = mm.getAttribute( "smi" ).getValue();
                // A smi value is appended in braces, e.g. "Bob says: hi {3}".
                logMessage = logMessage + " {" + smiStr + "}";
            }
            // Only plain text is logged and sent to the event broadcaster. In a moderated room
            // this happens only if the room passes all messages or the sender is permitted.
            if ( !up && !emotion && !sound && !hw && (!room.isModerated() || chatRoom.getPassAllMessages() || isPermitted) ) {
                if ( p ) {
                    chatRoom.logPrivateMessage( senderNick, receiverNick, logMessage );
                }
                else {
                    chatRoom.logPublicMessage( senderNick, receiverNick, logMessage );
                }
                // The copy sent to the event broadcaster carries the unencrypted showMsg and the
                // group name in gpn, leaving mm itself untouched.
                Message msgToGrandViewer = mm.clone();
                msgToGrandViewer.setAttribute( "msg", showMsg );
                msgToGrandViewer.setAttribute( "gpn", room.getGroupName() );
                final Broadcaster broadcaster = chatRoom.getRoomEvents();
                // Private messages reach the event broadcaster only when it is set to include
                // private messages.
                if ( !p || broadcaster.includesPrivate() ) {
					broadcaster.send(msgToGrandViewer, null);
				} 
            }
        }

    }

    /**
     * The text after the group's word filter, URL-encoded as chat messages travel.
     */
    static String filterMessage(ChatGroup room, String convertMsg) {
        // The pattern is read and compiled afresh on every call, so a change to the group's filter
        // applies to the next message.
        String filterPattern = room.getFilterPattern().toString();
        String replacement = room.getFilterReplacement();
        String filtered;
        // With an empty pattern no regex runs and the text is only URL-encoded.
        if ( filterPattern.length() == 0 ) {
            filtered = convertMsg;
        }
        else {
            // The match ignores case. Because replaceAll is used, $ and \ in the replacement act
            // as group references. With pattern "bad|worse" and replacement "***", "Bad day"
            // becomes "*** day" and is encoded as "***%20day". An invalid pattern throws
            // PatternSyntaxException to the caller.
            filtered = Pattern.compile( filterPattern, Pattern.CASE_INSENSITIVE ).matcher( convertMsg ).replaceAll( replacement );
        }
        return urlEncode( filtered, "UTF-8" );
    }

    private static String urlDecode(String str, String enc) {
        String decode;
        try {
            // Decoding turns + into a space. A malformed escape such as "100%" throws, and the
            // catch turns that into "".
            decode = URLDecoder.decode( str, enc );
        }
        catch (Exception ex) {
            decode = "";
        }
        return decode;
    }

    private static String urlEncode(String str, String enc) {
        String encode;
        try {
            // URLEncoder writes spaces as + and a literal plus as %2B. Replacing + with %20
            // therefore changes only spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
            encode = URLEncoder.encode( str, enc ).replaceAll( "\\+", "%20" );
        }
        catch (Exception ex) {
            encode = "";
        }
        return encode;
    }

}
