/*
 * Processes a chat client's INIT request on a connection and either rejects it or admits the
 * client. The checks run in a fixed order: the connection-limiter entry, the remote IP, the group,
 * bans, connection limits, client version, site key, domain and chat mode. Each check runs only if
 * no earlier one has picked a reply, and a picked reply is written before the connection is
 * closed. An admitted client becomes a RoomUser, registered globally and in its group, and an
 * "Init" message is built for it. handle then either loads an auto-guest through group.loadGuest
 * with a GuestLoadCallback, or calls sendRoomList, which finishes the message, writes it, and can
 * queue batched user lists and room history.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.core.http.HttpConnection;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.TokenCodec;

/**
 * Stateless apart from the logger, so one instance can serve every connection; all shared state is
 * reached through static fields of ConnectionLimiter, ChatServer and RoomUser.
 */
public class ChatInitHandler
        implements ActionHandler {

    /**
     * Wrapped in a LogSource for every LogHub event this handler records.
     */
    private final Logger log =
            Logger.getLogger(ChatInitHandler.class);

    /**
     * content must be a Message, or the cast throws a ClassCastException. The connection must have
     * an entry in ConnectionLimiter.connectionsByIp; the entry is removed here, and a null result
     * closes the connection without writing any reply.
     */
    public final void handle(ClientConnection conn, Object content) {
        Message message = (Message) content;
        if (ConnectionLimiter.connectionsByIp.remove(
                conn) == null) {
            log.warn("Error connection INIT command -- " + conn.getSession());
            conn.close(0);
            return;
        }
        Message reply = null;
        String ip = "";
        // If the lookup throws or the connection is already down, ip stays empty and handle
        // returns at the next check without writing or closing anything.
        if (conn.isConnected()) {
            try {
                ip = conn.getRemoteAddress().getHostAddress();
            } catch (Exception e) {
                ip = "";
            }
        }
        if (ip.length() == 0) {
            return;
        }
        ChatGroup group = null;
        String listRoom = "";
        String initRoom = "";
        String clientVersion = "";
        String siteKey = "";
        String sessionId = "";
        // chatMode stays 0 when absent. A non-numeric value makes parseInt throw a
        // NumberFormatException out of handle.
        int chatMode = 0;
        if (message.get("chatmode") != null) {
            chatMode = Integer.parseInt(message.get("chatmode").getValue());
        }
        if (message.get("sid") != null) {
            sessionId = message.get("sid").getValue().trim();
        }
        if (message.get("g") == null) {
            reply = SessionUtil.reply2;
            LogHub.getInstance().record(new LogEvent(
                    new LogSource(this.log),
                    "Reject the connection -- no init group parameter", 0));
        } else {
            // The client's "g" value is honoured only for license level 2 or 3; any other level
            // forces "default". For example, level 1 with g=sales resolves to "default".
            String groupName = ChatServer.getServerConfig().getLicense().
                               getLevel() == 2 ||
                               ChatServer.getServerConfig().getLicense().
                               getLevel() == 3 ?
                               message.get("g").getValue() : "default";
            if (!ChatGroup.isGroupExists(groupName)) {
                reply = SessionUtil.reply2;
                LogHub.getInstance().record(new LogEvent(new LogSource(this.log),
                        "Reject the connection -- group name isn't exist -- " +
                        groupName, 0));
            } else {
                group = ChatGroup.findGroup(groupName);
                if (group != null) {
                    // Bans are not checked in ChatServer.dbTypeUrl mode. The ban key is built from
                    // the IP and the client's session id.
                    if (chatMode != ChatServer.dbTypeUrl &&
                        group.getBanList().isBanned(
                                new UserKey(null, ip, sessionId))) {
                        reply = SessionUtil.reply3;
                        group.logMessage(
                                "Reject the connection -- this ip or session is baned -- " +
                                ip + " -- " + sessionId);
                    } else if (group.getMaxConnections() > 0 &&
                               group.getConnectionCount() >=
                               group.getMaxConnections()) {
                        reply = SessionUtil.reply4;
                        group.logMessage(
                                "Reject the connection -- reach the max connections for this group -- " +
                                group.getMaxConnections());
                    } else if (group.getMaxConnectionsPerIp() > 0 &&
                               group.isIpLimitReached(ip)) {
                        reply = SessionUtil.reply4;
                        group.logMessage(
                                "Reject the connection -- reach the max connections from one IP -- " +
                                group.getMaxConnectionsPerIp() + " -- " + ip);
                    }
                }
            }
        }

        // Version rules: a missing "v" gives reply6 and "2.0" gives reply1. Any version in
        // supportedVersions passes, and a version in legacyVersions passes only when the group has
        // dwcp enabled. Every other version gives reply6.
        if (reply == null) {
            if (message.get("v") == null) {
                reply = SessionUtil.reply6;
            } else {
                clientVersion = message.get("v").getValue();
                if (clientVersion.equals("2.0")) {
                    reply = SessionUtil.reply1;
                    if (ChatServer.logLevel != 3) {
                        LogHub.getInstance().record(
                                new LogEvent(new LogSource(this.log),
                                             "no client version attribute!", 0));
                    }
                } else if (ChatServer.supportedVersions.contains(
                        clientVersion)) {
                    ;
                } else if (group.isDwcpEnabled() &&
                           ChatServer.legacyVersions.contains(
                                   clientVersion)) {
                    ;
                } else {
                    reply = SessionUtil.reply6;
                    if (ChatServer.logLevel != 3) {
                        LogHub.getInstance().record(
                                new LogEvent(new LogSource(this.log),
                                             "error client version -- " +
                                             clientVersion, 0));
                    }
                }
            }
        }

        if (reply == null &&
            group != null) {
            // a client without k passes where the group's server.xml names no site-key
            if (message.get("k") != null || !group.getSiteKey().equals(ChatGroupManager.DEFAULT_SITE_KEY)) {
                // An absent "k" is compared as an empty string, so it passes only when the group's
                // key equals that.
                siteKey = message.get("k") == null ? "" : message.get("k").getValue();
                if (!siteKey.equals(group.getSiteKey())) {
                    reply = SessionUtil.reply7;
                    LogHub.getInstance().record(new LogEvent(new LogSource(this.log),
                            "error sitekey -- " +
                            siteKey, 3));
                }
            }
        }

        // The domain check is skipped in dbTypeUrl mode and for groups that disable it. A missing
        // "d" gives reply6, and a domain the group's IP filter refuses gives reply10.
        if (reply == null &&
            chatMode != ChatServer.dbTypeUrl) {
            if (!group.isDomainCheckDisabled()) {
                if (message.get("d") == null) {
                    reply = SessionUtil.reply6;
                    if (ChatServer.logLevel != 3) {
                        LogHub.getInstance().record(
                                new LogEvent(new LogSource(this.log),
                                             "no domain attribute, error client version!", 0));
                    }
                } else {
                    String domain = message.get("d").getValue();
                    if (!group.getIpFilter().isAllowedDomain(
                            domain)) {
                        reply = SessionUtil.reply10;
                    }
                }
            }
        }

        // ODBC mode needs the group's avatar chat enabled. Otherwise the reply is reply14 when the
        // license trial has expired and reply12 when it has not.
        if (reply == null &&
            chatMode == ChatServer.dbTypeOdbc &&
            !group.getAvatarChatConfig().isEnabled()) {
            if (ChatServer.getServerConfig().getLicense().
                isTrialExpired()) {
                reply = SessionUtil.reply14;
            } else {
                reply = SessionUtil.reply12;
            }
        }

        // This runs before the rejection write below, so the session attribute is set for rejected
        // and admitted clients alike.
        if (message.get("zip") != null) {
            String ziped = message.get("zip").getValue();
            if (ziped.equals("1")) {
                conn.getSession().setAttribute("z",
                                               "z");
            }
        }
        // The single exit for every rejection chosen above: the reply goes out first, then the
        // connection is closed.
        if (reply != null) {
            conn.write(reply);
            conn.close(0);
            return;
        }

        String mailServer = "";
        // Captured once and reused as "ct" and "st" in the reply, as the base for the uptime in
        // sendRoomList, and in the auto-guest callback.
        long connectTime = System.currentTimeMillis();
        if (message.get("listroom") != null) {
            listRoom = message.get("listroom").getValue();
        }
        if (message.get("initroom") != null) {
            initRoom = message.get("initroom").getValue();
        }
        if (message.get("url") != null) {
            message.get("url");
        }
        if (message.get("domain") != null) {
            String domain = message.get("domain").getValue();
            // Separate from the "d" parameter checked above; this value only becomes the
            // connection's label.
            conn.setLabel(domain);
        }

        // The session id is kept only if it is non-empty and, when dwcp is off, splits into at
        // least five dash-separated parts, which the token code below indexes up to [4]. For
        // example, "abc-def" has two parts and is replaced by a random UUID, which always has five
        // groups.
        if (sessionId.length() == 0 ||
            (!group.isDwcpEnabled() && sessionId.split("-").length < 5)) {
            sessionId = UUID.randomUUID().toString();
        }

        // Non-HTTP connections use their session's id as the user key, while HttpConnection uses
        // the resolved sessionId. The same key is attached to the connection, registered globally
        // and used in the group's user map.
        Object userIdInConn = null;
        if (! (conn instanceof HttpConnection)) {
            userIdInConn = conn.getSession().getId();
        } else {
            userIdInConn = sessionId;
        }
        conn.setAttachment(userIdInConn);
        RoomUser roomUser = new RoomUser(userIdInConn, sessionId, group);
        roomUser.setCountryCode(ChatServer.ipCountryTable.countryOf(ip));
        roomUser.setIp(ip);
        roomUser.setConnection(conn);
        roomUser.setVersion(clientVersion);
        roomUser.setChatMode(chatMode);
        roomUser.setSessionId(sessionId);

        // The user is registered and added to the group before any reply is written, so it counts
        // toward the group from this point.
        RoomUser.register(userIdInConn, roomUser);
        group.putUser(userIdInConn, roomUser);
        group.monitorLogger.logAction(roomUser, 0);

        // Flag fields are encoded as "1" or "0". "sid" returns the session id actually in use,
        // which may be a newly generated UUID.
        Message messageSend = new Message("Init");
        messageSend.put("sid", sessionId);
        messageSend.put("ct", connectTime + "");
        messageSend.put("ti", group.getTimeInterval() + "");
        messageSend.put("uit", ChatServer.userIdleTimeout + "");
        messageSend.put("iod", group.getIodLevel() == 0 ? "0" : "1");
        messageSend.put("eur", (group.isEurEnabled() ? "1" : "0"));
        messageSend.put("mcm", (group.isMcmEnabled() ? "1" : "0"));
        messageSend.put("ucrm", (group.isUcrmEnabled() ? "1" : "0"));
        messageSend.put("iam", (group.isIamEnabled() ? "1" : "0"));

        // Extended groups add more flags and settings to the same message.
        if (group.isExtended()) {
            messageSend.put("ea", (group.isEaEnabled() ? "1" : "0"));
            messageSend.put("ev", (group.isEvEnabled() ? "1" : "0"));
            messageSend.put("nr", (group.isNrEnabled() ? "1" : "0"));
            messageSend.put("anr", (group.isAnrEnabled() ? "1" : "0"));
            messageSend.put("csoa", (group.isCsoaEnabled() ? "1" : "0"));
            messageSend.put("mnr", (group.isMnrEnabled() ? "1" : "0"));
            messageSend.put("csom", (group.isCsomEnabled() ? "1" : "0"));
            messageSend.put("avm", "1");
            messageSend.put("uri", group.getUri());
            messageSend.put("mw", group.getMw() + "");
            messageSend.put("ar", group.getAr());
            messageSend.put("ag", (group.isAgEnabled() ? "1" : "0"));
        }

        // A key is generated for each user and its public part is sent as "iem". The key is
        // recorded in the log unless ChatServer.logLevel is 3.
        if (group.isPubKeyRequired()) {
            roomUser.generateKey();
            String pubKey = roomUser.getPublicKey();
            messageSend.put("iem", pubKey);
            if (ChatServer.logLevel != 3) {
                LogHub.getInstance().record(new LogEvent(new LogSource(this.
                        log),
                                                         "user pubkey: " +
                                                         pubKey, 3));
            }
        }

        messageSend.put("dwcp", (group.isDwcpEnabled() ? "1" : "0"));
        // When dwcp is off, two encrypted values are sent: "ak" and "msqsid".
        if (!group.isDwcpEnabled()) {
            TokenCodec codec = group.getCryptoHolder().getCodec();
            long ct = System.currentTimeMillis();
            // reorder the session id parts around the current time before encrypting
            String[] sidUuid = sessionId.split("-");
            // Part order is 1, 4, 0, then the current time, then 3 and 2. For example, sid
            // "a-b-c-d-e" at time 1000 gives "bea1000dc".
            StringBuffer sb = new StringBuffer();
            sb.append(sidUuid[1]);
            sb.append(sidUuid[4]);
            sb.append(sidUuid[0]);
            sb.append(ct);
            sb.append(sidUuid[3]);
            sb.append(sidUuid[2]);

            // The encrypted token goes to the client, and only codec.encode of it is stored on the
            // user, as the hashed password.
            String ak = codec.encrypt(sb.toString());

            group.getCryptoHolder().getCodec();
            long ks = 0;
            // The remainder of nextLong by 1000000 lies between -999999 and 999999, so its
            // absolute value falls in 0..999999 and abs cannot overflow. The seed is sent
            // encrypted and kept in plain form on the user.
            ks = Math.abs(new SecureRandom().nextLong() %
                          1000000L);
            String msqsid = group.getCryptoHolder().getCodec().
                            encrypt(ks + "");

            messageSend.put("ak", ak);
            roomUser.setHashedPassword(codec.encode(ak));
            messageSend.put("msqsid", msqsid);
            roomUser.setSeed(ks);
        }
        // The word filter is a child message holding the replacement text and one "word" child per
        // word; empty words are skipped.
        Message filter = new Message("Filter");
        filter.put("replace", group.getReplaceText());
        String word;
        for (Iterator iterator = group.getWords().iterator();
             iterator.hasNext();) {
            word = (String) iterator.next();
            if (word.length() > 0) {
                Message msg = new Message("word");
                msg.put("value", word);
                filter.add(msg);
            }
        }

        messageSend.add(filter);

        // Outside dbTypeUrl mode, the room list is hidden by default when the group's room list is
        // not visible. A client "hideroom" overrides that default: "1" hides it and any other
        // value shows it. A hidden list with an initroom lists just that room and is shown. For
        // example, a non-visible group with initroom "lobby" lists "lobby". In dbTypeUrl mode
        // notPublic stays false.
        boolean notPublic = false;
        if (roomUser.getChatMode() != ChatServer.dbTypeUrl) {
            notPublic = !group.getMessageConfig().isVisibleRoomList();
            if (message.get("hideroom") != null) {
                notPublic = message.get("hideroom").getValue().equals("1");
            }

            if ( (notPublic) &&
                (initRoom.length() > 0)) {
                listRoom = initRoom;
                notPublic = false;
            }
        }

        // The auto-guest path only starts the guest load here; the callback receives the user,
        // message, connection and room selection to continue later. The direct path passes a null
        // room and enterCount -1, so sendRoomList only writes the Init message.
        if (message.get("auto_guest") != null && group.isAutoGuest() &&
            group.getAutoGuestLimit() > 0) {
            String uid = message.get("auto_guest").getValue();
            group.loadGuest(uid, new GuestLoadCallback(this, roomUser, uid, message, messageSend, chatMode, conn, connectTime, listRoom));
        } else {
            sendRoomList(roomUser, conn, connectTime, 50, messageSend, chatMode,
                         listRoom, null, group, null, notPublic, null, -1,
                         mailServer, 0, null);
        }
    }

    /**
     * Appends the remaining group, license, file-transfer, mute and ad settings to messageSend and
     * writes it to the user's connection. With a room and users it then broadcasts asb, sends ua
     * past the first sendCount entries in batches, and queues room history. Every step after the
     * write is guarded by a catch that only logs.
     */
    final void sendRoomList(RoomUser roomUser, ClientConnection conn,
                           long connectTime, int sendCount, Message messageSend,
                           int chatMode, String listRoom,
                           final Message asb,
                           final ChatGroup group,
                           final Message q, final boolean notPublic,
                           final ChatRoom room, final int enterCount,
                           final String uid, final int cnt,
                           final RoomUser[] ua) {

        // Milliseconds since server start. abs keeps it non-negative, so a connect time before the
        // recorded start still yields a positive uptime.
        long upTime = Math.abs(connectTime - ChatServer.startTime);
        String ecn = "0";

        // "ecp" is sent only when ecn is enabled, while "ecn" itself is always sent.
        if (group.isEcnEnabled()) {
            ecn = "1";
        }

        if (group.isEcnEnabled()) {
            messageSend.put("ecp", group.isEcpEnabled() ? "1" : "0");
        }

        messageSend.put("ecn", ecn);
        messageSend.put("mml",
                        group.getMessageConfig().getMaxMessageLength() + "");
        messageSend.put("mpr", group.getMessageConfig().getMaxPostRow() + "");

        String eull = group.isEullEnabled() ? "1" : "0";
        String eulp = group.isEulpEnabled() ? "1" : "0";
        messageSend.put("eull", eull);
        messageSend.put("eulp", eulp);
        // The user-list settings are sent only when eull or eulp is enabled.
        if (group.isEullEnabled() ||
            group.isEulpEnabled()) {
            messageSend.put("uu", group.getUu());
            messageSend.put("du", group.getDu());
            messageSend.put("mus", group.getMus() + "");
            messageSend.put("ih", group.getIh() + "");
            messageSend.put("iw", group.getIw() + "");
            messageSend.put("agu", group.isAgu() ? "1" : "0");
            messageSend.put("ali", group.isAli() ? "1" : "0");
        }

        messageSend.put("ew", group.isEwEnabled() ? "1" : "0");
        // The "w" settings are sent only when ew is enabled; "wuri" reuses the group URI.
        if (group.isEwEnabled()) {
            messageSend.put("wuri", group.getUri());
            messageSend.put("wudp", group.getWudp());
            messageSend.put("wump", group.getWump());
            messageSend.put("wh", group.getWh() + "");
            messageSend.put("ww", group.getWw() + "");
        }
        messageSend.put("ebl", (group.isEblEnabled() ? "1" : "0"));
        messageSend.put("tz", group.getTimeZone().getOffset() + "");

        messageSend.put("st", connectTime + "");
        messageSend.put("llurl", group.getLlUrl());
        messageSend.put("lsrc", group.getLsrc());
        messageSend.put("evp", group.isEvpEnabled() ? "1" : "0");
        messageSend.put("pmrt", group.getPmrt() + "");

        // "fms" carries the group URI whenever any of evp, ew, ea or ev is enabled.
        if (group.isEvpEnabled() || group.isEwEnabled() || group.isEaEnabled() ||
            group.isEvEnabled()) {
            messageSend.put("fms", group.getUri() + "");
        }

        // The room list is attached when it is public, and always in dbTypeUrl mode.
        if (!notPublic ||
            roomUser.getChatMode() == ChatServer.dbTypeUrl) {
            messageSend.add(group.buildRoomList(roomUser.getChatMode(), listRoom,
                                            conn));
        }
        // Avatar settings are added in both dbTypeUrl and ODBC modes.
        if (roomUser.getChatMode() == ChatServer.dbTypeUrl ||
            roomUser.getChatMode() == ChatServer.dbTypeOdbc) {
            messageSend.add(group.getAvatarChatConfig().toMessage());
        }

        messageSend.put("erc", group.isErcEnabled() ? "1" : "0");
        messageSend.put("ehw", group.isEhwEnabled() ? "1" : "0");

        messageSend.put("ut", upTime + "");
        messageSend.put("lv",
                        ChatServer.getServerConfig().getLicense().getLevel() +
                        "");
        messageSend.put("ld",
                        ChatServer.getServerConfig().getLicense().
                        getLicenseDate());
        // For a time-limited license, "lck" is signed only when the uptime exceeds
        // ChatServer.dayMillis or is negative. The server config must also be a LicenseChecker, or
        // the cast throws.
        if (ChatServer.getServerConfig().getLicense().isTimeLimited()) {
            if (upTime > ChatServer.dayMillis || upTime < 0) {
                String sign = ( (LicenseChecker) ChatServer.getServerConfig()).
                              buildSignature(connectTime);
                messageSend.put("lck", sign);
            }
        }
        messageSend.put("uuid", ChatServer.serverUuid);
        FileTransferInfo ft = group.getFileTransfer();
        Message ftm = new Message("ft");
        ftm.put("e", ft.isEnabled() ? "1" : "0");
        ftm.put("uu", ft.getUploadUrl());
        ftm.put("du", ft.getDownloadUrl());
        ftm.put("mfs", ft.getMaxFileSize() + "");
        ftm.put("p", ft.getPermission());
        ftm.put("ae", ft.getAcceptedExtensions());
        messageSend.add(ftm);

        MuteConfig mt = group.getMuteTrack();
        Message mtm = new Message("mt");
        mtm.put("e", mt.isEnabled() ? "1" : "0");
        mtm.put("amt", mt.isAutoMute() ? "1" : "0");
        mtm.put("to", String.valueOf(mt.getTimeout()));
        messageSend.add(mtm);

        messageSend.put("smus", String.valueOf(ChatServer.maxUploadSize));

        AdFlashInfo af = group.getAdFlash();
        Message afm = new Message("afl");
        afm.put("e", af.isEnabled() ? "1" : "0");
        afm.put("id", af.getId());
        afm.put("adw", af.getAdwords());
        messageSend.add(afm);

        // The Init message is written before any broadcast or queued batch, so it is the first of
        // these messages the client receives.
        roomUser.getConnection().write(messageSend);

        try {
            // The broadcast happens only when asb, room and q are all present.
            if (asb != null &&
                room != null &&
                q != null) {
                room.broadcastPacket(asb,
                                     roomUser.getConnection(),
                                     q,
                                     0);
            }

            // Common mode and any non-zero enterCount stop here, after the Init write and the
            // optional broadcast.
            if (chatMode == ChatServer.dbTypeCommon) {
                return;
            }
            if (enterCount != 0) {
                return;
            }
            long startTime = System.currentTimeMillis();
            // Entries before sendCount are skipped, and the rest of ua is split into batches of
            // sendCount. For example, cnt 120 and sendCount 50 give total = ceil(70 / 50) = 2: one
            // batch of ua[50..99], then one of ua[100..119] marked "e"=1. "s" carries the batch
            // count.
            if (cnt > sendCount) {
                int total = (int) Math.ceil( (cnt - sendCount) /
                                            (double) sendCount);
                for (int j = sendCount, i = 0; i < total; i++) {
                    Message sendUserList = new Message("EnterRoomList");
                    if (i == total - 1) {
                        sendUserList.put("e", "1");
                    }
                    sendUserList.put("id", room.getRoomId());
                    sendUserList.put("ct", connectTime + "");
                    sendUserList.put("s", total + "");
                    // j runs across batches, so each entry is visited once. Disconnected users are
                    // skipped, and a failing or null buildEntry drops only that entry.
                    for (int index = 0; index < sendCount && j < cnt; index++) {
                        RoomUser rUser = ua[j];
                        j++;
                        if (!rUser.isDisconnected()) {
                            try {
                                Message jm = rUser.buildEntry(roomUser);
                                if (jm != null) {
                                    sendUserList.add(jm);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The constructor with the trailing true is used only for the last batch, and
                    // only when the group queue count is zero; every other batch uses the shorter
                    // constructor.
                    if (i < total - 1 ||
                        group.getQueueCount() > 0) {
                        group.enqueue(
                                new QueuedWrite(roomUser,
                                              uid,
                                              group.getDispatcher(),
                                              sendUserList,
                                              startTime,
                                              roomUser.getConnection()));
                        continue;
                    }
                    group.enqueue(
                            new QueuedWrite(roomUser,
                                          uid,
                                          group.getDispatcher(),
                                          sendUserList,
                                          startTime,
                                          roomUser.getConnection(),
                                          true));
                }
            }

            // With a queue count of zero or less, nothing more is sent. Otherwise a non-empty room
            // history is queued as clones with the true flag, and an empty history marks the user
            // ready at once.
            if (group.getQueueCount() <= 0) {
                return;
            }

            Message[] messages = room.getHistory();
            int len = messages.length;
            if (len > 0) {
                Message historyMessage = new Message("QueueMessage");
                historyMessage.put("id", room.getRoomId());
                for (int i = 0; i < len; i++) {
                    historyMessage.add(messages[i].clone());
                }
                group.enqueue(
                        new QueuedWrite(roomUser,
                                      uid,
                                      group.getDispatcher(),
                                      historyMessage,
                                      startTime,
                                      roomUser.getConnection(),
                                      true));
            } else {
                roomUser.setReady(true);
            }
        } catch (Exception e) {
            // Failures after the Init write are logged at level 2 and not rethrown, so the client
            // keeps its connection.
            LogHub.getInstance().record(new LogEvent(new LogSource(this.log),
                    "get room list error -- " +
                    e,
                    2));
        }
    }
}
