/*
 * Runs as a background thread that, once a minute, asks every room of each active chat group to
 * update its state. It loops until interrupted. An exception from any group or room is logged, the
 * rest of that pass is skipped, and the next pass starts a minute later.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.AsyncLogger;
import com.alsara.core.util.LogEntry;
import com.alsara.core.util.LoggerAdapter;

public class ChatTimeChecker extends Thread
{
    private final static Logger log;
    
    
    public ChatTimeChecker() {
        super();
        this.setName("CheckChatTime Thread");
    }
    
    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The sleep comes first, so the first update runs one minute after the thread
                // starts.
                Thread.sleep(60000L);
                ChatGroup[] rooms = ChatGroup.getAllGroups();
                for (int i = 0; i < rooms.length; ++i) {
                    if (rooms[i].isActive()) {
                        ChatRoom[] chatRooms = rooms[i].getRooms();
                        for (int j = 0; j < chatRooms.length; ++j) {
                            chatRooms[j].updateRoomState();
                        }
                    }
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Restoring the interrupt flag makes the while condition fail, so the thread
                    // exits after logging.
                    Thread.currentThread().interrupt();
                }
                AsyncLogger.getInstance().log(new LogEntry(new LoggerAdapter(ChatTimeChecker.log), "CheckChatTime error:" + e, 2));
            }
        }
    }
    
    static {
        log = Logger.getLogger(ChatTimeChecker.class);
    }
}
