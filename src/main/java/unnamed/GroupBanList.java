package unnamed;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Keeps the ban store and the server's ban config in step: every change writes the full record
 * list back through setBanRecords.
 */
public class GroupBanList extends BanStore {
    private ChatGroup chatServer;

    static {
        Logger.getLogger(GroupBanList.class);
    }

    public GroupBanList(ChatGroup chatServer) {
        this.chatServer = chatServer;
    }

    @Override
    public final void loadBans() throws IOException {
        String[] bannedIps;
        BanRecord br;
        int i;
        UserKey l;
        String tmp;
        
        bannedIps = this.chatServer.getLogManager().loadBannedIps();
        String[] userNameBans = this.chatServer.getLogManager().loadBannedUsers();
        
        if (bannedIps.length > 0 || userNameBans.length > 0) {
            // containsKey keeps the first record for a repeated key, so a ban listed twice becomes
            // one record.
            Map<UserKey, BanRecord> bl = new TreeMap<UserKey, BanRecord>();
            
            // IP bans accepted by isIpAddress go first, the remaining entries after them
            for (i = 0; i < bannedIps.length; ++i) {
                tmp = bannedIps[i];
                
                if (HostUtil.isIpAddress(tmp)) {
                    br = new BanRecord();
                    br.setUserIp(bannedIps[i]);
                    
                    l = new UserKey(null, br.getUserIp(), null);
                    
                    if (!bl.containsKey(l)) {
                        bl.put(l, br);
                    }
                }
            }
            
            for (i = 0; i < bannedIps.length; ++i) {
                tmp = bannedIps[i];
                
                if (!HostUtil.isIpAddress(tmp)) {
                    br = new BanRecord();
                    br.setUserIp(bannedIps[i]);
                    
                    l = new UserKey(null, br.getUserIp(), null);
                    
                    if (!bl.containsKey(l)) {
                        bl.put(l, br);
                    }
                }
            }
            
            for (i = 0; i < userNameBans.length; ++i) {
                br = new BanRecord();
                br.setUsername(userNameBans[i]);
                
                l = new UserKey(br.getUsername(), null, null);
                
                if (!bl.containsKey(l)) {
                    bl.put(l, br);
                }
            }
            
            chatServer.getLogManager().saveBanList(bl.values().toArray(new BanRecord[0]));
            
            // Clearing both legacy lists means the conversion block is skipped on the next sync.
            chatServer.getLogManager().clearBannedIps();
            chatServer.getLogManager().clearBannedUsers();
        }
        
        BanRecord[] banRecords = this.chatServer.getLogManager().loadBanList();
        for (i = 0; i < banRecords.length; ++i) {
            br = banRecords[i];
            
            // Empty strings become null, so these keys match the ones built above with null
            // fields.
            String un = (br.getUsername().length() > 0) ? br.getUsername() : null;
            String userIp = (br.getUserIp().length() > 0) ? br.getUserIp() : null;
            String sid = (br.getSessionId().length() > 0) ? br.getSessionId() : null;
            
            l = new UserKey(un, userIp, sid);
            addEntry(l, br);
        }
    }

    @Override
    public final int addBanRecord(UserKey key, BanRecord value) {
        int r = 0;
        if (addEntry(key, value)) {
            chatServer.getLogManager().saveBanList(getBanRecords());
        } else {
            r = 1;
        }
        
        return r;
    }

    @Override
    public final int removeBanRecord(UserKey key) {
        int r = 0;
        BanRecord br = removeEntry(key);
     
        if (br != null) {
            chatServer.getLogManager().saveBanList(getBanRecords());
        } else {
            r = 3;
        }
        
        return r;
    }

    @Override
    public final int removeAllBans() {
        flush();
        chatServer.getLogManager().saveBanList(getBanRecords());
        
        return 0;
    }

    @Override
    public final void pollTimeouts() {
        // The config is rewritten only when at least one entry actually expired.
        if (expiryQueue.removeExpired(System.currentTimeMillis()).size() > 0) {
            chatServer.getLogManager().saveBanList(getBanRecords());
        }
    }
}
