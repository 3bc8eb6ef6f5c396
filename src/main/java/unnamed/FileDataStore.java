/*
 * Persists a chat server's bots, monitors, rooms, members, bans, room order and log setup as files
 * under ChatServer.dataPath, as a DataStore subclass. Bot definitions live in the shared config
 * document, while each bot's monitors, each room, the room order and the ban list have their own
 * XML files read and written through XmlFile; members are small binary files and banned IPs and
 * users are plain text lines. Ids for bots, monitors and rooms come from three sequence files,
 * each holding one long behind its own lock. initIdFiles and initDataDirs have to run before
 * methods that build paths from the directory fields, and applyRoomOrder keeps only ids the
 * registry already knows, so rooms must be registered before their order is applied.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.IndexedEntry;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.SortableList;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

public class FileDataStore extends DataStore {
   private static final Logger logger = Logger.getLogger(FileDataStore.class);
   /**
    * These three paths are fixed once in the static block from ChatServer.dataPath, so dataPath
    * must already be set when this class is first initialized; changing dataPath afterwards does
    * not move the sequence files.
    */
   private static final String botIdSeqPath;
   private static final String monitorIdSeqPath;
   private static String roomIdSeqPath;
   /**
    * One monitor per sequence file, so reading and bumping one counter never waits on the others.
    */
   private static final Byte botIdLock;
   private static final Byte monitorIdLock;
   private static final Byte roomIdLock;
   /**
    * The directory fields stay null until initDataDirs (or, for the two log roots, the room log
    * init methods) assigns them; a path built before that starts with the text "null".
    */
   private String memberDir;
   private String publicLogDir;
   private String privateLogDir;
   private String logDir;
   private String roomDir;
   private String dataDir;
   private String messageDir;
   private String userInfoDir;
   private int pendingBotCount;
   private int pendingMonitorCount;
   private int pendingRoomCount;
   /**
    * Serializes writes of order.xml, which addRoom, removeFromRoomOrder and applyRoomOrder all
    * trigger through saveRoomOrder.
    */
   private final Byte orderLock = new Byte((byte)0);

   /**
    * Returns true when the path exists and is both readable and writable, or when it could be
    * created; every other outcome is logged at level 2 and returns false. File.mkdir creates only
    * the last path element, so a missing parent directory makes creation fail.
    */
   public static boolean ensureDirectory(String path) {
      File dir;
      if ((dir = new File(path)).exists()) {
         boolean canRead = dir.canRead();
         boolean canWrite = dir.canWrite();
         // Both permissions missing gets its own message, checked before the single-permission
         // cases so the log names the exact problem.
         if (!canRead && !canWrite) {
            LogHub.getInstance()
                  .log(
                     new LogEvent(
                        new LogSource(logger), "Data path: " + path + " can't read and write", 2
                     )
                  );
            return false;
         }

         if (!canRead) {
            LogHub.getInstance()
                  .log(new LogEvent(new LogSource(logger), "Data path: " + path + " can't read", 2));
            return false;
         }

         if (!canWrite) {
            LogHub.getInstance()
                  .log(new LogEvent(new LogSource(logger), "Data path: " + path + " can't write", 2));
            return false;
         }
      } else if (!dir.mkdir()) {
         LogHub.getInstance()
               .log(new LogEvent(new LogSource(logger), "Data path: " + path + " can't create", 2));
         return false;
      }

      return true;
   }

   /**
    * Writes the value as an 8-byte big-endian long at offset 0 while holding roomIdLock, so it
    * cannot interleave with nextRoomId; mode "rw" creates the file when absent. Returns false and
    * logs on any I/O error.
    */
   private static boolean writeRoomIdSeq(long value) {
      synchronized (roomIdLock) {
         try {
            RandomAccessFile file;
            (file = new RandomAccessFile(roomIdSeqPath, "rw")).writeLong(value);
            file.close();
            return true;
         } catch (IOException e) {
            LogHub.getInstance()
                  .log(new LogEvent(new LogSource(logger), e, 2));
            return false;
         }
      }
   }

   /**
    * Same pattern as writeRoomIdSeq for the bot counter; besides seeding the file, loadBots calls
    * it to set the counter to the highest bot id found in the config.
    */
   private static boolean writeBotIdSeq(long value) {
      synchronized (botIdLock) {
         try {
            RandomAccessFile file;
            (file = new RandomAccessFile(botIdSeqPath, "rw")).writeLong(value);
            file.close();
            return true;
         } catch (IOException e) {
            LogHub.getInstance()
                  .log(new LogEvent(new LogSource(logger), e, 2));
            return false;
         }
      }
   }

   /**
    * Writes the monitor counter file under monitorIdLock; initIdFiles calls it only when that file
    * does not exist yet.
    */
   private static boolean writeMonitorIdSeq(long value) {
      synchronized (monitorIdLock) {
         try {
            RandomAccessFile file;
            (file = new RandomAccessFile(monitorIdSeqPath, "rw")).writeLong(0L);
            file.close();
            return true;
         } catch (IOException e) {
            LogHub.getInstance()
                  .log(new LogEvent(new LogSource(logger), e, 2));
            return false;
         }
      }
   }

   /**
    * Reads the stored long, rewinds and writes it back incremented, all inside botIdLock so two
    * callers never receive the same id. The seek is needed because readLong leaves the pointer at
    * byte 8; without it the new value would be written after the old one. Example: file holds 7,
    * the call returns 8 and the file now holds 8. A missing or shorter-than-8-byte file raises an
    * IOException and the method returns -1, which addBot checks for.
    */
   private static long nextBotId() {
      synchronized (botIdLock) {
         long id = 0L;

         try {
            RandomAccessFile file = new RandomAccessFile(botIdSeqPath, "rw");
            id = file.readLong();
            file.seek(0L);
            id++;
            file.writeLong(id);
            file.close();
         } catch (IOException e) {
            id = -1L;
         }

         return id;
      }
   }

   /**
    * Same read, rewind, increment and write cycle as nextBotId under monitorIdLock; addRoomMonitor
    * treats the -1 failure value as "no monitor can be created".
    */
   private static long nextMonitorId() {
      synchronized (monitorIdLock) {
         long id = 0L;

         try {
            RandomAccessFile file = new RandomAccessFile(monitorIdSeqPath, "rw");
            id = file.readLong();
            file.seek(0L);
            id++;
            file.writeLong(id);
            file.close();
         } catch (IOException e) {
            id = -1L;
         }

         return id;
      }
   }

   /**
    * Public counterpart of the other two counters for room ids. Since initIdFiles seeds the file
    * with 1000, the first call on a fresh data directory returns 1001.
    */
   public static long nextRoomId() {
      synchronized (roomIdLock) {
         long id = 0L;

         try {
            RandomAccessFile file = new RandomAccessFile(roomIdSeqPath, "rw");
            id = file.readLong();
            file.seek(0L);
            id++;
            file.writeLong(id);
            file.close();
         } catch (IOException e) {
            // Failures are logged at level 3 only when the server log level is not 3; the caller
            // still sees -1 either way.
            if (ChatServer.logLevel != 3) {
               LogHub.getInstance()
                     .log(new LogEvent(new LogSource(logger), e, 3));
            }

            id = -1L;
         }

         return id;
      }
   }

   /**
    * Creates the data and log directories, then seeds any missing sequence file: rooms start at
    * 1000, bots and monitors at 0. Existing files are left untouched, so ids keep counting across
    * restarts. Stops at the first failing step and returns false without attempting the rest.
    */
   public static boolean initIdFiles() {
      if (!ensureDirectory(ChatServer.dataPath)) {
         return false;
      } else if (!ensureDirectory(ChatServer.logPath)) {
         return false;
      } else if (!(new File(roomIdSeqPath)).exists() && !writeRoomIdSeq(1000L)) {
         return false;
      } else if (!(new File(botIdSeqPath)).exists() && !writeBotIdSeq(0L)) {
         return false;
      } else if (!(new File(monitorIdSeqPath)).exists() && !writeMonitorIdSeq(0L)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns null both when the file is absent and when XmlFile.read throws; only the second case
    * is logged. Callers treat null as "nothing stored" and skip their work.
    */
   private static Document loadDocument(String path) {
      Document document = null;
      File file;
      if ((file = new File(path)).exists()) {
         try {
            document = XmlFile.read(file);
         } catch (Exception e) {
            LogHub.getInstance()
                  .log(
                     new LogEvent(
                        new LogSource(logger),
                        "File transaction get document error: " + e,
                        2
                     )
                  );
         }
      }

      return document;
   }

   /**
    * Bot files sit directly under dataPath, not in the edition directory used for rooms and bans;
    * for id "8" the result is dataPath + separator + "bot8.xml".
    */
   private static String botFilePath(String botId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(ChatServer.dataPath)
         .append(ChatServer.fileSeparator)
         .append("bot")
         .append(botId)
         .append(".xml");
      return buffer.toString();
   }

   /**
    * The monitor id is the element name minus its "monitor" prefix, so "monitor12" gives "12"; a
    * flag is true only for the value "1", compared ignoring case. A missing account, actived or
    * enable attribute throws inside the try, which logs it and returns null so loadBots skips that
    * monitor.
    */
   private static Room parseMonitor(String botId, Element element) {
      Room monitor = null;

      try {
         String monitorId = element.getName().substring("monitor".length());
         String account = element.getAttribute("account").getValue();
         boolean actived = element.getAttribute("actived")
            .getValue()
            .equalsIgnoreCase("1");
         boolean enabled = element.getAttribute("enable")
            .getValue()
            .equalsIgnoreCase("1");
         monitor = new Room(monitorId, botId, account, actived, enabled);
      } catch (Exception e) {
         LogHub.getInstance()
            .log(new LogEvent(new LogSource(logger), "File transaction get monitor error: " + e, 2));
      }

      return monitor;
   }

   /**
    * Returns an empty array when the file does not exist. Each non-empty line is trimmed and
    * upper-cased, so callers compare against upper-case values. Any read error is logged and
    * rethrown to the caller of loadBannedIps or loadBannedUsers.
    */
   private static String[] readBanLines(String path) throws IOException {
      ArrayList lines = new ArrayList();

      try {
         File file;
         if ((file = new File(path)).exists()) {
            FileInputStream stream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;

            while ((line = reader.readLine()) != null) {
               if (line.length() != 0) {
                  lines.add(line.trim().toUpperCase());
               }
            }

            reader.close();
            stream.close();
         }
      } catch (Exception e) {
         LogHub.getInstance()
            .log(
               new LogEvent(
                  new LogSource(logger),
                  "File Transaction getBanInfo error: " + e,
                  2
               )
            );
         throw e;
      }

      return (String[])lines.toArray(new String[0]);
   }

   /**
    * Both paths are made canonical, which resolves ".." parts and links, and the check passes only
    * when the file's parent is exactly memberDir; a name such as "../x" or one containing a
    * separator ends up elsewhere and fails. If canonicalization throws, the path is rejected.
    */
   private boolean isMemberPath(String path) {
      try {
         File base = new File(this.memberDir).getCanonicalFile();
         File file = new File(path).getCanonicalFile();
         return base.equals(file.getParentFile());
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Gives roomDir + separator + id + ".xml", e.g. ".../rooms/12.xml"; loadRooms derives room ids
    * back from this naming.
    */
   private String roomFilePath(String roomId) {
      StringBuffer buffer;
      (buffer = new StringBuffer())
         .append(this.roomDir)
         .append(ChatServer.fileSeparator)
         .append(roomId)
         .append(".xml");
      return buffer.toString();
   }

   /**
    * Builds one ClientSession per child of msn-bot-list in the config document, attaches the
    * monitors stored in that bot's own file, and adds the session to the given list.
    */
   @Override
   public final void loadBots(CopyOnWriteArrayList bots) {
      Element botList;
      Element root;
      if ((botList = (root = ChatServer.configDocument.getRootElement())
            .getChild("msn-bot-list"))
         != null) {
         // Tracks the largest numeric bot id seen so the bot counter can be moved to it after the
         // loop.
         long maxId = 0L;
         Iterator it = botList.getChildren().iterator();

         while (it.hasNext()) {
            Element botElement = (Element)it.next();
            String botId;
            long id;
            // Element names are "bot" followed by the id; a name whose remainder is not a number
            // makes Long.parseLong throw, and nothing here catches it, so loading stops there.
            if ((id = Long.parseLong(botId = botElement
                  .getName()
                  .substring("bot".length())))
               > maxId) {
               maxId = id;
            }

            // The id, account and password come from the config element, and every bot is pointed
            // at the primary server's ip and port.
            ClientSession bot = new ClientSession(
                     botId,
                     0,
                     botElement.getAttribute("account").getValue(),
                     botElement.getAttribute("password").getValue(),
                     ChatServer.primaryServerIp,
                     ChatServer.primaryServerPort,
                     true
                  );

            Document document;
            // A bot without its own file, or with an unreadable one, is still added, just without
            // monitors; monitors that fail to parse are skipped one by one.
            if ((document = loadDocument(botFilePath(bot.getSessionId())))
               != null) {
               Iterator monitors = document.getRootElement().getChildren().iterator();

               while (monitors.hasNext()) {
                  Room monitor;
                  if ((monitor = parseMonitor(
                        bot.getSessionId(), (Element)monitors.next()
                     ))
                     != null) {
                     bot.addWatcher(monitor);
                  }
               }
            }

            bots.add(bot);
         }

         // Example: config bots bot3 and bot7 leave maxId at 7, the counter file is set to 7, and
         // the next addBot receives id 8. With no bots maxId stays 0 and the file is not touched.
         if (maxId > 0L) {
            writeBotIdSeq(maxId);
         }
      } else {
         // When the list element is missing it is created empty and the config saved, so addBot,
         // updateBotPassword and removeBot later find it.
         root.addContent(new Element("msn-bot-list"));
         XmlFile.write(
            ChatServer.configDocument, ChatServer.serverConfigPath
         );
      }
   }

   /**
    * Allocates the next bot id, adds a "bot<id>" element with account and password to the config,
    * saves the config and only then builds the session and the bot's own file. Returns null when
    * the id cannot be allocated or the config write fails. Expects msn-bot-list to exist, which
    * loadBots adds when absent.
    */
   @Override
   public final ClientSession addBot(
      String account, String password, boolean enabled
   ) {
      ClientSession bot = null;
      Element botList = ChatServer.configDocument.getRootElement()
         .getChild("msn-bot-list");
      long id;
      // -1 signals that the bot counter file could not be read or written.
      if ((id = nextBotId()) != -1L) {
         Element botElement;
         (botElement = new Element("bot" + id)).setAttribute("account", account);
         botElement.setAttribute("password", password);
         botList.addContent(botElement);
         // The session is created only after the config has been saved, so a returned bot always
         // has a stored entry.
         if (XmlFile.write(
            ChatServer.configDocument, ChatServer.serverConfigPath
         )) {
            bot = new ClientSession(String.valueOf(id), 0, account, password, ChatServer.primaryServerIp, ChatServer.primaryServerPort, enabled);
            // Starts the bot's own file with an empty "bot" root, to which addRoomMonitor later
            // adds monitor elements.
            String botPath = botFilePath(String.valueOf(id));
            Element botRoot = new Element("bot");
            Document document = new Document(botRoot);
            XmlFile.write(document, botPath);
         }
      }

      return bot;
   }

   /**
    * Changes only the password attribute of the "bot<id>" element and saves the config; returns
    * false when no such element exists or the write fails.
    */
   @Override
   public final boolean updateBotPassword(String botId, String password, boolean enabled) {
      boolean updated = false;
      Element botElement;
      if ((botElement = ChatServer.configDocument.getRootElement()
         .getChild("msn-bot-list")
         .getChild("bot" + botId)) != null) {
         botElement.setAttribute("password", password);
         updated = XmlFile.write(
            ChatServer.configDocument, ChatServer.serverConfigPath
         );
      }

      return updated;
   }

   /**
    * The config is saved only when removeChild actually removed a "bot<id>" element, and the bot's
    * own file is deleted only after that save succeeded.
    */
   @Override
   public final boolean removeBot(String botId) {
      boolean removed = false;
      if (ChatServer.configDocument.getRootElement()
            .getChild("msn-bot-list")
            .removeChild("bot" + botId)
         && XmlFile.write(
            ChatServer.configDocument, ChatServer.serverConfigPath
         )) {
         removed = true;
         String botPath = botFilePath(botId);
         File file;
         // The result of the delete does not affect the return value, which is already true at
         // this point.
         if ((file = new File(botPath)).exists()) {
            file.delete();
         }
      }

      return removed;
   }

   /**
    * Drops the "monitor<id>" element from the bot's own file and rewrites it; false when the file
    * is missing or unreadable, the element is absent, or the write fails. Only the bot's file is
    * edited here.
    */
   @Override
   public final boolean removeMonitor(String botId, String monitorId) {
      boolean removed = false;
      Document document;
      String botPath;
      if ((document = loadDocument(botPath = botFilePath(botId))) != null
         && document.getRootElement().removeChild("monitor" + monitorId)) {
         removed = XmlFile.write(document, botPath);
      }

      return removed;
   }

   /**
    * Rewrites both flags of a stored monitor as "1" or "0", the form parseMonitor reads back;
    * false when the file or element is missing or the write fails.
    */
   @Override
   public final boolean updateMonitor(
      String botId, String monitorId, boolean actived, boolean enabled
   ) {
      boolean updated = false;
      Document document;
      String botPath;
      Element monitorElement;
      if ((document = loadDocument(botPath = botFilePath(botId))) != null
         && (monitorElement = document.getRootElement().getChild("monitor" + monitorId)) != null) {
         monitorElement.setAttribute("actived", actived ? "1" : "0");
         monitorElement.setAttribute("enable", enabled ? "1" : "0");
         updated = XmlFile.write(document, botPath);
      }

      return updated;
   }

   /**
    * Reads the room's room-monitor-list, where each child is named "monitor<id>" with a botId
    * attribute, and attaches every monitor the named bot knows to the broadcaster. Does nothing
    * when the room file or the list is missing.
    */
   @Override
   public final void loadRoomMonitors(Broadcaster broadcaster) {
      Element monitorList;
      Document document;
      if ((document = loadDocument(roomFilePath(broadcaster.getRoom().getRoomId())))
            != null
         && (monitorList = document.getRootElement().getChild("room-monitor-list")) != null) {
         Iterator it = monitorList.getChildren().iterator();

         while (it.hasNext()) {
            Element monitorElement = (Element)it.next();
            String botId = monitorElement
               .getAttribute("botId")
               .getValue();
            String monitorId = monitorElement.getName()
               .substring("monitor".length());
            Room monitor;
            // The monitor is resolved through the bot's in-memory session from
            // ChatServer.findBotById, not from the bot's file; an id the bot does not know is
            // skipped.
            if ((monitor = ChatServer.findBotById(botId).findMonitor(monitorId))
               != null) {
               broadcaster.addMonitor(monitor);
            }
         }
      }
   }

   /**
    * Links a monitor to a room, creating the monitor in the bot's file first when the bot has none
    * for this account. Returns the linked monitor, or null when the room file is missing or a new
    * monitor could not be created.
    */
   @Override
   public final Room addRoomMonitor(
      String roomId, String botId, String account
   ) {
      Room monitor = null;
      String roomPath;
      Document roomDocument;
      // Without a stored room file nothing is changed and null is returned.
      if ((roomDocument = loadDocument(roomPath = roomFilePath(roomId))) != null) {
         Element root;
         Element monitorList;
         // A room without a monitor list gets one with monitoring on and private monitoring off,
         // the same attributes loadRoom reads into setMonitorFlags.
         if ((monitorList = (root = roomDocument.getRootElement()).getChild("room-monitor-list"))
            == null) {
            (monitorList = new Element("room-monitor-list")).setAttribute("enable", "On");
            monitorList.setAttribute("enablePrivate", "Off");
            root.addContent(monitorList);
         }

         // The lookup key here is the account.
         if ((monitor = ChatServer.findBotById(botId)
               .findMonitor(account))
            == null) {
            // the monitor is not known to the bot yet, so create it in the bot's file first
            Room created = null;
            String botPath;
            Document botDocument;
            // A missing or unreadable bot file is replaced by a new one with an empty "bot" root
            // before the monitor is added.
            if ((botDocument = loadDocument(botPath = botFilePath(botId))) == null) {
               Element botRoot = new Element("bot");
               XmlFile.write(botDocument = new Document(botRoot), botPath);
            }

            if (botDocument != null) {
               Element botRoot = botDocument.getRootElement();
               long id;
               // When no monitor id can be allocated, created stays null and the method returns
               // null below without writing the room file.
               if ((id = nextMonitorId()) != -1L) {
                  Element monitorElement;
                  (monitorElement = new Element("monitor" + id))
                     .setAttribute("account", account);
                  monitorElement.setAttribute("actived", "1");
                  monitorElement.setAttribute("enable", "1");
                  botRoot.addContent(monitorElement);
                  // The Room object is created only after the bot file was written, with both
                  // flags true to match the "1" attributes just stored.
                  if (XmlFile.write(botDocument, botPath)) {
                     created = new Room(String.valueOf(id), botId, account, true, true);
                  }
               }
            }

            monitor = created;
            if (monitor == null) {
               return null;
            }
         }

         // The room entry is named "monitor" plus the monitor's name and carries the bot id, the
         // shape loadRoomMonitors reads back.
         Element entry;
         (entry = new Element("monitor" + monitor.getName()))
            .setAttribute("botId", botId);
         monitorList.addContent(entry);
         // The room file is rewritten with the new entry and the monitor returned.
         XmlFile.write(roomDocument, roomPath);
      }

      return monitor;
   }

   /**
    * Removes the "monitor<id>" entry from the room's monitor list and saves the room file; false
    * when the file, the list or the entry is missing, or the write fails. The monitor itself stays
    * in the bot's file.
    */
   @Override
   public final boolean removeRoomMonitor(String roomId, String monitorId) {
      boolean removed = false;
      String roomPath;
      Document document;
      Element monitorList;
      if ((document = loadDocument(roomPath = roomFilePath(roomId)))
            != null
         && (monitorList = document.getRootElement().getChild("room-monitor-list")) != null
         && monitorList.removeChild("monitor" + monitorId)) {
         removed = XmlFile.write(document, roomPath);
      }

      return removed;
   }

   /**
    * Gives dataPath/<edition>/ban_ip.txt, the same directory initDataDirs stores in dataDir.
    */
   private String banIpFilePath() {
      String edition =
         this.getRegistry().getEditionLabel();
      StringBuffer buffer;
      (buffer = new StringBuffer())
         .append(ChatServer.dataPath)
         .append(ChatServer.fileSeparator)
         .append(edition)
         .append(ChatServer.fileSeparator)
         .append("ban_ip.txt");
      return buffer.toString();
   }

   /**
    * Gives dataPath/<edition>/ban_user.txt, read by loadBannedUsers and deleted by
    * clearBannedUsers.
    */
   private String banUserFilePath() {
      String edition =
         this.getRegistry().getEditionLabel();
      StringBuffer buffer;
      (buffer = new StringBuffer())
         .append(ChatServer.dataPath)
         .append(ChatServer.fileSeparator)
         .append(edition)
         .append(ChatServer.fileSeparator)
         .append("ban_user.txt");
      return buffer.toString();
   }

   /**
    * Returns false both when the file does not exist and when the delete fails, so callers cannot
    * tell the two apart.
    */
   private static boolean deleteFile(String path) {
      boolean deleted = false;
      File file;
      if ((file = new File(path)).exists()) {
         deleted = file.delete();
      }

      return deleted;
   }

   /**
    * An absent file yields an empty array; read errors propagate as IOException.
    */
   @Override
   public final String[] loadBannedIps() throws IOException {
      return readBanLines(this.banIpFilePath());
   }

   @Override
   public final String[] loadBannedUsers() throws IOException {
      return readBanLines(this.banUserFilePath());
   }

   /**
    * Builds the edition data directory and its members, message, logs, rooms and userinfo
    * subdirectories, and records their paths in the fields that later path builders use. The
    * individual ensureDirectory results are not checked.
    */
   @Override
   public final void initDataDirs() {
      // The edition directory is created first because ensureDirectory makes only one level, so
      // each subdirectory needs its parent to exist already.
      ensureDirectory(
         this.dataDir = ChatServer.dataPath
                  + ChatServer.fileSeparator
                  + this.getRegistry()
                     .getEditionLabel()
      );
      ensureDirectory(
         this.memberDir = this.dataDir
                  + ChatServer.fileSeparator
                  + "members"
      );
      ensureDirectory(
         this.messageDir = this.dataDir
                  + ChatServer.fileSeparator
                  + "message"
      );
      ensureDirectory(
         this.logDir = this.dataDir
                  + ChatServer.fileSeparator
                  + "logs"
      );
      ensureDirectory(
         this.roomDir = this.dataDir
                  + ChatServer.fileSeparator
                  + "rooms"
      );
      ensureDirectory(
         this.userInfoDir = this.dataDir
                  + ChatServer.fileSeparator
                  + "userinfo"
      );
      // A separate configured data directory is resolved through FileUtil from ConfigKey.DATA_DIR
      // and created as well.
      String configDir = FileUtil.resolvePath(
                  ConfigKey.DATA_DIR
               );
      ensureDirectory(configDir);
      File dir = new File(this.dataDir);
      File[] files = dir.listFiles();

      // drop leftover per-room files from earlier runs
      for(int i = 0; i < files.length; i++) {
         // lastIndexOf equal to 0 means the only occurrence of "room_" is at the very start:
         // "room_5.txt" is deleted, while "room_room_5.txt" gives 5 and "myroom_5" gives 2, so
         // both are kept.
         if (files[i].getName().lastIndexOf("room_") == 0) {
            files[i].delete();
         }
      }
   }

   /**
    * Registers every room stored in roomDir, or a single default room when the directory is empty,
    * and attaches each stored room's monitors.
    */
   @Override
   public final void loadRooms() {
      File dir = new File(roomDir);
      File[] files;
      // An empty rooms directory gets a default room with id 1 and a limit of 200 users,
      // registered under "1".
      if ((files = dir.listFiles()).length == 0) {
         ChatRoom room = this.getRegistry()
            .createRoom(
               1L,
               "Default Room",
               "Default Room For Testing",
               200,
               "admin",
               "",
               "",
               false,
               false,
               new ArrayList(),
               true,
               null,
               null,
               true,
               0,
               "Welcome to Default Room",
               null,
               false,
               false,
               false
            );
         this.getRegistry().registerRoom("1", room);
      } else {
         for(int i = 0; i < files.length; i++) {
            String name;
            int index;
            // Accepts only names ending in ".xml": for "12.xml" the index is 2, which equals 6 -
            // 4, and the id becomes "12". A name like "a.xml.bak" has its match elsewhere and is
            // ignored without logging.
            if ((index = (name = files[i].getName()).lastIndexOf(".xml")) >= 0
               && index == name.length() - 4) {
               String roomId = name.substring(0, index);

               try {
                  // Ids must parse as an int; others, such as "notes" or a number beyond int
                  // range, are logged and skipped.
                  Integer.parseInt(roomId);
               } catch (NumberFormatException e) {
                  if (ChatServer.logLevel != 3) {
                     LogHub.getInstance().log(
                        new LogEvent(
                           new LogSource(logger),
                           "error roomID, skip this room -- "
                                    + roomId,
                           3
                        )
                     );
                  }
                  continue;
               }

               ChatRoom room;
               // A file that fails to parse before the room object is built yields null and is not
               // registered.
               if ((room = this.loadRoom(roomId))
                  != null) {
                  this.getRegistry().registerRoom(roomId, room);
                  // Monitors are attached after registering, using the room's own event object as
                  // broadcaster.
                  this.loadRoomMonitors(room.getRoomEvents());
               }
            }
         }
      }
   }

   /**
    * Reads one room file into a ChatRoom; returns null when the file is missing or an error occurs
    * before construction. Any exception is logged with the path, but if it happens after
    * construction the room is returned with only the settings applied up to that point.
    */
   private ChatRoom loadRoom(String roomId) {
      ChatRoom room = null;
      String roomPath = roomFilePath(roomId);

      try {
         Document document;
         if ((document = loadDocument(roomPath)) != null) {
            Element root = document.getRootElement();
            // name, max, des, owner and password are required: a missing element throws and the
            // room is not created; max must be a whole number.
            String name = root.getChild("name").getText();
            int max = Integer.parseInt(root.getChild("max").getText());
            String description = root.getChild("des").getText();
            String owner = root.getChild("owner").getText();
            String password = root.getChild("password").getText();
            // speaker is optional and defaults to the empty string.
            String speaker = "";
            if (root.getChild("speaker") != null) {
               speaker = root.getChild("speaker").getText();
            }

            room = new ChatRoom(
               roomId,
               name,
               description,
               max,
               owner,
               password,
               speaker,
               this.getRegistry()
            );
            if (root.getChild("private-room") != null) {
               room.setHidden(
                  root.getChild("private-room")
                     .getText()
                     .toUpperCase()
                     .equals("ON")
               );
            }

            if (root.getChild("member-only") != null) {
               room.setMemberOnly(
                  root.getChild("member-only")
                     .getText()
                     .equalsIgnoreCase("on")
               );
            }

            if (root.getChild("private-room") != null) {
               room.setHidden(
                  root.getChild("private-room")
                     .getText()
                     .equalsIgnoreCase("on")
               );
            }

            if (root.getChild("talk_max") != null) {
               // talk_max must parse as an int when present; otherwise the exception leaves the
               // rest of the settings unapplied.
               room.talkLimit = Integer.parseInt(
                  root.getChild("talk_max").getText()
               );
            }

            if (root.getChild("pass-all-message")
               != null) {
               room.setPassAllMessages(
                  root.getChild("pass-all-message")
                     .getText()
                     .equalsIgnoreCase("on")
               );
            }

            Element child;
            // Each child of roomOpen is turned into a time rule by the ElementCodec decoder, in
            // document order.
            if (root.getChild("roomOpen") != null) {
               child = root.getChild("roomOpen");
               Iterator rules = child.getChildren().iterator();

               while (rules.hasNext()) {
                  room.addTimeRule(
                     ElementCodec.getInstance()
                        .getDecoder()
                        .fromElement((Element)rules.next())
                  );
               }
            }

            // The room's music settings are cleared before loading, so only what the file lists
            // remains; enable and autoPlay attributes are required once the element exists.
            if ((child = root.getChild("music")) != null) {
               MusicSettings music = room.getRoomSettings();
               music.clear();
               music.setEnabled(
                  child.getAttribute("enable")
                     .getValue()
                     .equalsIgnoreCase("on")
               );
               music.setAutoPlay(
                  child.getAttribute("autoPlay")
                     .getValue()
                     .equalsIgnoreCase("on")
               );
               music.loadRooms(child.getChildren());
            }

            if ((child = root.getChild("visual-avatar-chat-room")) != null) {
               VisualChatSettings visual = room.getVisualChatSettings();
               // Visual chat settings are applied only when the server config enables visual chat
               // and the background attribute is not blank; errors while setting them are
               // swallowed so the rest of the room still loads.
               if (visual.getRoom()
                     .getServer()
                     .getConfig()
                     .isVisualChatEnabled()
                  && (
                        child.getAttribute("background")
                           .getValue()
                           .trim()
                           .length()
                           > 0
                     )
                  ) {
                  try {
                     visual.setEnabled(
                        child.getAttribute("enable").getValue().equalsIgnoreCase("On")
                     );
                     visual.setBackground(
                        child.getAttribute("background")
                           .getValue()
                     );
                  } catch (Exception ignored) {
                  }
               }
            }

            // The "enable" element controls whether users can enter the room; "On" in any letter
            // case means true.
            if ((child = root.getChild("enable")) != null) {
               room.setCanEnter(child.getText().equalsIgnoreCase("On"));
            }

            if ((child = root.getChild("show-type")) != null) {
               // show-type holds the room status as an int.
               room.setStatus(Integer.parseInt(child.getText()));
            }

            if ((child = root.getChild("welcome-message")) != null) {
               room.setWelcomeMessage(child.getText());
            }

            if ((child = root.getChild("room-monitor-list")) != null) {
               // Both attributes are required once room-monitor-list exists; each flag is true
               // only for "on" in any letter case.
               boolean monitorEnabled = child.getAttribute("enable").getValue().equalsIgnoreCase(
                  "on"
               );
               boolean privateEnabled = child.getAttribute("enablePrivate")
                  .getValue()
                  .equalsIgnoreCase("on");
               room.getRoomEvents().setMonitorFlags(monitorEnabled, privateEnabled);
            }

            // The message list is created fresh each time and handed to the room only when
            // robot-message exists.
            Element robotElement = root.getChild("robot-message");
            CopyOnWriteArrayList messages = new CopyOnWriteArrayList();
            if (robotElement != null) {
               boolean robotEnabled = robotElement.getAttributeValue("enable").equalsIgnoreCase("on");
               int interval;
               // The interval is clamped to at least 1: a stored "0" or "-5" becomes 1.
               if ((interval = Integer.parseInt(robotElement.getAttributeValue("interval")))
                  < 1) {
                  interval = 1;
               }

               for(Iterator items = robotElement.getChildren().iterator(); items.hasNext();) {
                  Element item = (Element)items.next();
                  // Each message item needs bold, italic, underline, size, color and enable
                  // attributes; the style flags are true only for "1", and the element text is the
                  // message.
                  boolean bold = item.getAttributeValue("bold").equals("1");
                  boolean italic = item.getAttributeValue("italic").equals("1");
                  boolean underline = item.getAttributeValue("underline").equals("1");
                  int size = Integer.parseInt(item.getAttributeValue("size"));
                  String color = item.getAttributeValue("color");
                  boolean itemEnabled = item.getAttributeValue("enable").equalsIgnoreCase("on");
                  String text = item.getText();
                  messages.add(new RobotMessageItem(bold, italic, underline, color, size, text, itemEnabled));
               }

               room.setQueue(new RobotMessageConfig(interval, messages, robotEnabled));
            }

            if ((child = root.getChild("audio")) != null) {
               room.setAudioEnabled(
                  child.getAttribute("enable")
                     .getValue()
                     .equalsIgnoreCase("On")
               );
            }

            if ((child = root.getChild("video")) != null) {
               room.setVideoEnabled(
                  child.getAttribute("enable")
                     .getValue()
                     .equalsIgnoreCase("On")
               );
            }

            if ((child = root.getChild("white-board")) != null) {
               room.setWhiteboardEnabled(
                  child.getAttribute("enable")
                     .getValue()
                     .equalsIgnoreCase("On")
               );
            }
         }
      } catch (Exception e) {
         // Covers every parse error above, from missing elements to bad numbers, with the room
         // path in the message.
         LogHub.getInstance()
            .log(
               new LogEvent(
                  new LogSource(logger),
                  "Room xml file error: " + roomPath + " -- " + e,
                  2
               )
            );
      }

      return room;
   }

   /**
    * Rewrites the room's XML file from the room's current state, in the element names and
    * "On"/"Off" values loadRoom reads. Returns the XmlFile.write result, or false when building
    * the document throws.
    */
   @Override
   public final boolean saveRoomFile(ChatRoom room) {
      boolean saved;

      try {
         // Example of one toggle: a member-only room gets member-only with text "On", which
         // loadRoom matches ignoring case.
         Element roomElement = new Element("room");
         Element idElement;
         (idElement = new Element("id")).setText(room.getRoomId());
         Element nameElement;
         (nameElement = new Element("name")).setText(room.getRoomName());
         Element maxElement;
         (maxElement = new Element("max")).setText(String.valueOf(room.getMaxUsers()));
         Element descriptionElement;
         (descriptionElement = new Element("des")).setText(room.getDescription());
         Element ownerElement;
         (ownerElement = new Element("owner")).setText(room.getAdmins());
         Element speakerElement;
         (speakerElement = new Element("speaker")).setText(room.getSpeakers());
         Element passwordElement;
         (passwordElement = new Element("password")).setText(room.getPassword());
         String memberOnly = room.getMemberOnly() ? "On" : "Off";
         Element memberOnlyElement;
         (memberOnlyElement = new Element("member-only")).setText(memberOnly);
         String privateRoom = room.getHidden() ? "On" : "Off";
         Element privateRoomElement;
         (privateRoomElement = new Element("private-room")).setText(privateRoom);
         String passAll = room.getPassAllMessages() ? "On" : "Off";
         Element passAllElement;
         (passAllElement = new Element("pass-all-message")).setText(passAll);
         String canEnter = room.getCanEnter() ? "On" : "Off";
         Element enableElement;
         (enableElement = new Element("enable")).setText(canEnter);
         String showType = String.valueOf(room.getStatus());
         Element showTypeElement;
         (showTypeElement = new Element("show-type")).setText(showType);
         Element welcomeElement;
         (welcomeElement = new Element("welcome-message")).setText(room.getWelcomeMessage());
         // The opening-time rules and the robot message queue are encoded through ElementCodec,
         // the same codec loadRoom uses to decode them.
         Element openRoomElement = ElementCodec.getInstance()
            .getEncoder()
            .toElement(room.buildOpenRoomPacket());
         RobotMessageConfig queue = room.getRobotMessages();
         Element queueElement = ElementCodec.getInstance()
            .getEncoder()
            .toElement(queue.toConfigItem());
         Element audioElement;
         (audioElement = new Element("audio")).setAttribute("enable", room.getAudioEnabled() ? "On" : "Off");
         Element videoElement;
         (videoElement = new Element("video")).setAttribute("enable", room.getVideoEnabled() ? "On" : "Off");
         Element whiteboardElement;
         (whiteboardElement = new Element("white-board")).setAttribute("enable", room.getWhiteboardEnabled() ? "On" : "Off");
         // A newline text node goes before each child and after the last, so each element lands on
         // its own line in the file.
         roomElement.addContent("\n");
         roomElement.addContent(nameElement);
         roomElement.addContent("\n");
         roomElement.addContent(maxElement);
         roomElement.addContent("\n");
         roomElement.addContent(descriptionElement);
         roomElement.addContent("\n");
         roomElement.addContent(ownerElement);
         roomElement.addContent("\n");
         roomElement.addContent(speakerElement);
         roomElement.addContent("\n");
         roomElement.addContent(passwordElement);
         roomElement.addContent("\n");
         roomElement.addContent(memberOnlyElement);
         roomElement.addContent("\n");
         roomElement.addContent(privateRoomElement);
         roomElement.addContent("\n");
         roomElement.addContent(openRoomElement);
         roomElement.addContent("\n");
         roomElement.addContent(passAllElement);
         roomElement.addContent("\n");
         // Music and visual chat settings serialize themselves; the monitor list comes from the
         // room's event object via the codec.
         roomElement.addContent(room.getRoomSettings().toXml());
         roomElement.addContent("\n");
         roomElement.addContent(room.getVisualChatSettings().toElement());
         roomElement.addContent("\n");
         roomElement.addContent(
            ElementCodec.getInstance()
               .getEncoder()
               .toElement(room.getRoomEvents().toElement())
         );
         roomElement.addContent("\n");
         roomElement.addContent(enableElement);
         roomElement.addContent("\n");
         roomElement.addContent(showTypeElement);
         roomElement.addContent("\n");
         roomElement.addContent(welcomeElement);
         roomElement.addContent("\n");
         roomElement.addContent(queueElement);
         roomElement.addContent("\n");
         roomElement.addContent(audioElement);
         roomElement.addContent("\n");
         roomElement.addContent(videoElement);
         roomElement.addContent("\n");
         roomElement.addContent(whiteboardElement);
         roomElement.addContent("\n");
         // The file name comes from the room id, so an existing file for that id is replaced.
         saved = XmlFile.write(
            new Document(roomElement),
            roomFilePath(room.getRoomId())
         );
      } catch (Exception e) {
         saved = false;
      }

      return saved;
   }

   /**
    * Writes a new room's file in the same layout as saveRoomFile and, only when the write
    * succeeds, appends the room id to the room order and saves order.xml. Returns false on a write
    * failure or any exception while building.
    */
   @Override
   public final boolean addRoom(ChatRoom room) {
      boolean saved;
      try {
         Element roomElement = new Element("room");
         Element idElement;
         (idElement = new Element("id")).setText(room.getRoomId());
         Element nameElement;
         (nameElement = new Element("name")).setText(room.getRoomName());
         Element maxElement;
         (maxElement = new Element("max")).setText(String.valueOf(room.getMaxUsers()));
         Element descriptionElement;
         (descriptionElement = new Element("des")).setText(room.getDescription());
         Element ownerElement;
         (ownerElement = new Element("owner")).setText(room.getAdmins());
         Element speakerElement;
         (speakerElement = new Element("speaker")).setText(room.getSpeakers());
         Element passwordElement;
         (passwordElement = new Element("password")).setText(room.getPassword());
         String memberOnly = room.getMemberOnly() ? "On" : "Off";
         Element memberOnlyElement;
         (memberOnlyElement = new Element("member-only")).setText(memberOnly);
         String privateRoom = room.getHidden() ? "On" : "Off";
         Element privateRoomElement;
         (privateRoomElement = new Element("private-room")).setText(privateRoom);
         String passAll = room.getPassAllMessages() ? "On" : "Off";
         Element passAllElement;
         (passAllElement = new Element("pass-all-message")).setText(passAll);
         Element openRoomElement = ElementCodec.getInstance()
            .getEncoder()
            .toElement(room.buildOpenRoomPacket());
         String canEnter = room.getCanEnter() ? "On" : "Off";
         Element enableElement;
         (enableElement = new Element("enable")).setText(canEnter);
         String showType = String.valueOf(room.getStatus());
         Element showTypeElement;
         (showTypeElement = new Element("show-type")).setText(showType);
         Element welcomeElement;
         (welcomeElement = new Element("welcome-message")).setText(room.getWelcomeMessage());
         Element queueElement = ElementCodec.getInstance()
            .getEncoder()
            .toElement(room.getRobotMessages().toConfigItem());
         Element audioElement;
         (audioElement = new Element("audio")).setAttribute("enable", room.getAudioEnabled() ? "On" : "Off");
         Element videoElement;
         (videoElement = new Element("video")).setAttribute("enable", room.getVideoEnabled() ? "On" : "Off");
         Element whiteboardElement;
         (whiteboardElement = new Element("white-board")).setAttribute("enable", room.getWhiteboardEnabled() ? "On" : "Off");
         roomElement.addContent("\n");
         roomElement.addContent(nameElement);
         roomElement.addContent("\n");
         roomElement.addContent(maxElement);
         roomElement.addContent("\n");
         roomElement.addContent(descriptionElement);
         roomElement.addContent("\n");
         roomElement.addContent(ownerElement);
         roomElement.addContent("\n");
         roomElement.addContent(speakerElement);
         roomElement.addContent("\n");
         roomElement.addContent(passwordElement);
         roomElement.addContent("\n");
         roomElement.addContent(memberOnlyElement);
         roomElement.addContent("\n");
         roomElement.addContent(privateRoomElement);
         roomElement.addContent("\n");
         roomElement.addContent(openRoomElement);
         roomElement.addContent("\n");
         roomElement.addContent(passAllElement);
         roomElement.addContent("\n");
         roomElement.addContent(room.getRoomSettings().toXml());
         roomElement.addContent("\n");
         roomElement.addContent(room.getVisualChatSettings().toElement());
         roomElement.addContent("\n");
         roomElement.addContent(
            ElementCodec.getInstance()
               .getEncoder()
               .toElement(room.getRoomEvents().toElement())
         );
         roomElement.addContent("\n");
         roomElement.addContent(enableElement);
         roomElement.addContent("\n");
         roomElement.addContent(showTypeElement);
         roomElement.addContent("\n");
         roomElement.addContent(welcomeElement);
         roomElement.addContent("\n");
         roomElement.addContent(queueElement);
         roomElement.addContent("\n");
         roomElement.addContent(audioElement);
         roomElement.addContent("\n");
         roomElement.addContent(videoElement);
         roomElement.addContent("\n");
         roomElement.addContent(whiteboardElement);
         roomElement.addContent("\n");
         if (saved = XmlFile.write(
            new Document(roomElement),
            roomFilePath(room.getRoomId())
         )) {
            String roomId = room.getRoomId();
            // The registry's order list is first replaced by the result of copyRoomOrder, and the
            // id is appended to that list.
            this.getRegistry()
               .setRoomOrder(this.getRegistry().copyRoomOrder());
            this.getRegistry()
               .getRoomOrder()
               .add(roomId);
            // order.xml is written under orderLock, so concurrent order changes do not interleave
            // their writes.
            synchronized (this.orderLock) {
               this.saveRoomOrder();
            }
         }
      } catch (Exception e) {
         saved = false;
      }

      return saved;
   }

   /**
    * Deletes the room's XML file and its room_<id>.txt user list in dataDir; the result reflects
    * only the XML file, so a room with no stored file returns false.
    */
   @Override
   public final boolean removeRoom(String roomId) {
      boolean removed = false;

      try {
         File roomFile;
         if ((roomFile = new File(roomFilePath(roomId))).exists()) {
            removed = roomFile.delete();
         }

         // For room 12 this is dataDir/room_12.txt, a name initDataDirs also deletes at startup
         // through its "room_" prefix check.
         String userListPath = dataDir
               + ChatServer.fileSeparator
               + "room_"
               + roomId
               + ".txt";
         File userListFile;
         if ((userListFile = new File(userListPath)).exists()) {
            userListFile.delete();
         }
      } catch (Exception e) {
         removed = false;
      }

      // The room order and order.xml are updated only when the room file was really deleted.
      if (removed) {
         this.removeFromRoomOrder(roomId);
      }

      return removed;
   }

   /**
    * Sets up a daily rolling log4j logger named edition + "Group" writing to access.log in logDir;
    * returns false when the configuration throws. logDir is set by initDataDirs, which must run
    * first.
    */
   @Override
   public final boolean initAccessLog() {
      try {
         String edition =
            this.getRegistry().getEditionLabel();
         // With DatePattern "'.'yyyy-MM-dd" log4j's DailyRollingFileAppender starts a new file
         // each day and renames the old one with a dot and its date appended.
         Log4jConfigurator.configureLog4j(
            edition + "Group",
            edition + "GroupAppender",
            "org.apache.log4j.DailyRollingFileAppender",
            "com.alsara.core.util.AlsaraPatternLayout",
            "ConversionPattern",
            "%d{yyyy-MM-dd hh:mm:ss,SSS a z} - %m%n",
            logDir
               + ChatServer.fileSeparator
               + "access.log",
            "DatePattern",
            "'.'yyyy-MM-dd",
            "DEBUG"
         );
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Same setup as initAccessLog for a logger named edition + "Manager" writing manager.log in
    * logDir.
    */
   @Override
   public final boolean initManagerLog() {
      try {
         String edition =
            this.getRegistry().getEditionLabel();
         Log4jConfigurator.configureLog4j(
            edition + "Manager",
            edition + "ManagerAppender",
            "org.apache.log4j.DailyRollingFileAppender",
            "com.alsara.core.util.AlsaraPatternLayout",
            "ConversionPattern",
            "%d{yyyy-MM-dd hh:mm:ss,SSS a z} - %m%n",
            logDir
               + ChatServer.fileSeparator
               + "manager.log",
            "DatePattern",
            "'.'yyyy-MM-dd",
            "DEBUG"
         );
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Creates the public log root and a subdirectory per room, then sets up a daily rolling logger
    * for that room. Returns false when either directory cannot be made or the configuration
    * throws.
    */
   @Override
   public final boolean initPublicRoomLog(String roomId) {
      // The field is overwritten with the registry's current root on every call.
      this.publicLogDir = this.getRegistry()
         .getPublicLogRoot();
      if (!ensureDirectory(this.publicLogDir)) {
         return false;
      }

      String roomLogDir = this.publicLogDir
            + ChatServer.fileSeparator
            + roomId;
      if (!ensureDirectory(roomLogDir)) {
         return false;
      }

      try {
         String edition =
            this.getRegistry()
               .getEditionLabel();
         // Names are unique per room: for edition label E and room 12 the logger is
         // "EPublicRoom12" and the appender "EPublicRoomAppend12".
         String loggerName = edition
               + "PublicRoom"
               + roomId;
         String appenderName = edition
               + "PublicRoomAppend"
               + roomId;
         String appenderClass =
            "org.apache.log4j.DailyRollingFileAppender";
         String layoutClass =
            "com.alsara.core.util.AlsaraPatternLayout";
         String layoutParam =
            "ConversionPattern";
         String layoutValue =
            "%d{yyyy-MM-dd hh:mm:ss a z} - %m%n";
         String logFile = roomLogDir
               + ChatServer.fileSeparator
               + this.getRegistry().getPublicLogFileName()
               + ".log";
         String dateParam = "DatePattern";
         String datePattern = "'.'yyyy-MM-dd";
         String level = "DEBUG";
         // In the alternate log mode the pattern parameters are cleared, an HTML layout is used
         // and the file ends in ".html" instead of ".log".
         if (this.getRegistry().getLogMode()
            == ChatServer.alternateMode) {
            layoutParam = "";
            layoutValue = "";
            layoutClass = "com.alsara.core.util.AlsaraHtmlLayout";
            logFile = roomLogDir
               + ChatServer.fileSeparator
               + this.getRegistry().getPublicLogFileName()
               + ".html";
         }

         Log4jConfigurator.configureLog4j(
            loggerName,
            appenderName,
            appenderClass,
            layoutClass,
            layoutParam,
            layoutValue,
            logFile,
            dateParam,
            datePattern,
            level
         );
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Private room counterpart of initPublicRoomLog, using the private log root, the private file
    * name and "PrivateRoom" in the logger name.
    */
   @Override
   public final boolean initPrivateRoomLog(String roomId) {
      this.privateLogDir = this.getRegistry()
         .getPrivateLogRoot();
      if (!ensureDirectory(this.privateLogDir)) {
         return false;
      }

      String roomLogDir = this.privateLogDir
            + ChatServer.fileSeparator
            + roomId;
      if (!ensureDirectory(roomLogDir)) {
         return false;
      }

      try {
         String edition =
            this.getRegistry()
               .getEditionLabel();
         String loggerName = edition
               + "PrivateRoom"
               + roomId;
         String appenderName = edition
               + "PrivateRoomAppend"
               + roomId;
         String appenderClass =
            "org.apache.log4j.DailyRollingFileAppender";
         String layoutClass =
            "com.alsara.core.util.AlsaraPatternLayout";
         String layoutParam =
            "ConversionPattern";
         String layoutValue =
            "%d{yyyy-MM-dd hh:mm:ss a z} - %m%n";
         String logFile = roomLogDir
               + ChatServer.fileSeparator
               + this.getRegistry().getPrivateLogFileName()
               + ".log";
         String dateParam = "DatePattern";
         String datePattern = "'.'yyyy-MM-dd";
         String level = "DEBUG";
         if (this.getRegistry().getLogMode()
            == ChatServer.alternateMode) {
            layoutParam = "";
            layoutValue = "";
            layoutClass = "com.alsara.core.util.AlsaraHtmlLayout";
            logFile = roomLogDir
               + ChatServer.fileSeparator
               + this.getRegistry().getPrivateLogFileName()
               + ".html";
         }

         Log4jConfigurator.configureLog4j(
            loggerName,
            appenderName,
            appenderClass,
            layoutClass,
            layoutParam,
            layoutValue,
            logFile,
            dateParam,
            datePattern,
            level
         );
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Creates a member file and returns 0, or returns 4 when the member already exists. Throws
    * IOException when the name would place the file outside memberDir or the write fails.
    */
   @Override
   public final int writeMessageFile(
      String memberName, String password, String email
   ) throws IOException {
      try {
         memberName = new String(
               memberName.getBytes("UTF-8"),
               "UTF-8"
            );
      } catch (Exception ignored) {
      }

      // Existence is checked first, case-insensitively on non-Windows, so a name differing only in
      // case from an existing member also gets 4.
      if (this.memberExists(memberName)) {
         return 4;
      } else {
         String path = this.memberDir
            + ChatServer.fileSeparator
            + memberName;
         if (!this.isMemberPath(path)) {
            throw new IOException("Invalid member name: " + memberName);
         }
         // false means an existing file would be truncated, though memberExists has just ruled
         // that out.
         FileOutputStream fileStream =
            new FileOutputStream(path, false);
         BufferedOutputStream stream =
            new BufferedOutputStream(fileStream, 1024);
         byte[] nameBytes = memberName.getBytes("UTF-8");
         byte[] passwordBytes = password.getBytes("UTF-8");
         byte[] emailBytes = email.getBytes("UTF-8");
         // Lengths are byte counts of the UTF-8 encodings, not character counts, so multi-byte
         // names take more room.
         short nameLength = (short)nameBytes.length;
         short passwordLength = (short)passwordBytes.length;
         short emailLength = (short)emailBytes.length;
         // layout: marker short 2, then name, password and email, each as a short length and UTF-8 bytes
         ByteBuffer buffer = ByteBuffer.allocate(
            8 + nameLength + passwordLength + emailLength
         );
         // The 8 in the allocation is four 2-byte shorts. Example: name "ann", password "pw",
         // email "a@b" need 8 + 3 + 2 + 3 = 16 bytes, laid out as 2, 3, ann, 2, pw, 3, a@b.
         buffer.putShort((short)2);
         buffer.putShort(nameLength);
         buffer.put(nameBytes);
         buffer.putShort(passwordLength);
         buffer.put(passwordBytes);
         buffer.putShort(emailLength);
         buffer.put(emailBytes);
         // The buffer is filled exactly to capacity, so the whole backing array is the file
         // content.
         stream.write(buffer.array());
         stream.close();
         fileStream.close();
         return 0;
      }
   }

   /**
    * Returns 0 when the password matches the stored one, 1 when it does not and 4 when the member
    * file is not found. With decrypt set, the stored password is passed through
    * ChatServer.util.decrypt before comparing. Read errors propagate as IOException.
    */
   @Override
   public final int checkMessageFile(
      String memberName, String password, boolean decrypt
   ) throws IOException {
      try {
         memberName = new String(
               memberName.getBytes("UTF-8"),
               "UTF-8"
            );
         password = new String(
               password.getBytes("UTF-8"),
               "UTF-8"
            );
      } catch (Exception ignored) {
      }

      String path = this.memberDir
         + ChatServer.fileSeparator
         + memberName;
      // On non-Windows the directory listing is scanned and the real file name is used, so "Ann"
      // finds the file "ann".
      if (!ChatServer.isWindows) {
         // file names are matched case-insensitively on case-sensitive file systems
         String[] names = new File(this.memberDir).list();
         int count = names.length;
         boolean found = false;

         for(int i = 0; i < count; i++) {
            if (names[i].equalsIgnoreCase(memberName)) {
               found = true;
               path = this.memberDir
                  + ChatServer.fileSeparator
                  + names[i];
               break;
            }
         }

         if (!found) {
            return 4;
         }
      } else {
         // On Windows the path must stay inside memberDir and the file must exist.
         if (!this.isMemberPath(path) || !new File(path).exists()) {
            return 4;
         }
      }

      // Reads the layout written by writeMessageFile: skips the marker short and the name, then
      // reads the password length and bytes; email is not read.
      RandomAccessFile reader;
      (reader = new RandomAccessFile(path, "r")).readShort();
      short nameLength = reader.readShort();
      reader.read(new byte[nameLength]);
      short passwordLength = reader.readShort();
      byte[] passwordBytes = new byte[passwordLength];
      reader.read(passwordBytes);
      String stored = new String(passwordBytes, "UTF-8");
      reader.close();
      // The comparison is exact and case-sensitive, unlike the member name lookup.
      if (password.equals(
         decrypt ? ChatServer.util.decrypt(stored) : stored
      )) {
         return 0;
      } else {
         return 1;
      }
   }

   /**
    * True when a member file for the name exists: on Windows an exact path inside memberDir,
    * elsewhere any file in memberDir whose name equals it ignoring case.
    */
   @Override
   public final boolean memberExists(String memberName) {
      try {
         memberName = new String(
               memberName.getBytes("UTF-8"),
               "UTF-8"
            );
      } catch (Exception ignored) {
      }

      if (ChatServer.isWindows) {
         String path = this.memberDir
            + ChatServer.fileSeparator
            + memberName;
         return this.isMemberPath(path)
            && new File(path)
            .exists();
      } else {
         String[] names = (new File(
            this.memberDir
         ))
            .list();
         boolean found = false;

         for(int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(memberName)) {
               found = true;
               break;
            }
         }

         return found;
      }
   }

   /**
    * Writes the three counts to dataPath/<edition>/online.txt, replacing its content; write errors
    * are ignored.
    */
   @Override
   public final void saveOnlineStatus(
      int roomUsers, int connectedUsers, int loggedInUsers
   ) {
      // When all three counts are zero nothing is written, so the file keeps the last non-zero
      // status.
      if (roomUsers != 0 || connectedUsers != 0 || loggedInUsers != 0) {
         // Example: 3 room users, 10 connected and 7 logged in give "3|10|7".
         String status = roomUsers
               + "|"
               + connectedUsers
               + "|"
               + loggedInUsers;
         String path = ChatServer.dataPath
               + ChatServer.fileSeparator
               + this.getRegistry()
                  .getEditionLabel()
               + ChatServer.fileSeparator
               + "online.txt";
         try {
            OutputStream stream;
            (stream = new BufferedOutputStream(
                  new FileOutputStream(path, false)
               ))
               .write(status.getBytes());
            stream.close();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Rewrites the user list file of each of the group's rooms whose users changed.
    */
   public final void flush() {
      // kickDeadUsers runs on each room the registry returns, in turn on the calling thread.
      ChatRoom[] rooms = this.getRegistry().getRooms();
      for (int i = 0; i < rooms.length; i++) {
         rooms[i].kickDeadUsers();
      }
   }

   /**
    * Reads the comma-separated room id list from the rl attribute of dataDir/order.xml, or an
    * empty list when the file is absent, and applies it with missing rooms appended, so the saved
    * order ends up listing every registered room.
    */
   @Override
   public final void loadRoomOrder() {
      String path = dataDir
            + ChatServer.fileSeparator
            + "order.xml";
      File file = new File(path);
      String order = "";
      if (file.exists()) {
         Element root = loadDocument(path).getRootElement();
         order = root.getAttributeValue("rl");
      }

      this.applyRoomOrder(order, true);
   }

   /**
    * Marks the registry as changed and writes the current room order to order.xml as one rl
    * attribute on a RoomOrder root. Callers hold orderLock around it.
    */
   private void saveRoomOrder() {
      this.getRegistry().markChanged();
      String order = "";
      ArrayList roomIds = this.getRegistry()
         .copyRoomOrder();

      for(int i = 0; i < roomIds.size(); i++) {
         // Each id is followed by a comma, so ids 3, 1, 7 give "3,1,7,"; StringTokenizer in
         // applyRoomOrder skips the empty token after the last comma.
         order = order + (String)roomIds.get(i) + ",";
      }

      String path = this.dataDir
            + ChatServer.fileSeparator
            + "order.xml";
      Element orderElement;
      (orderElement = new Element("RoomOrder")).setAttribute("rl", order);
      XmlFile.write(new Document(orderElement), path);
   }

   /**
    * Removes every occurrence of the id from the order, installs the filtered list and saves
    * order.xml.
    */
   private void removeFromRoomOrder(String roomId) {
      this.getRegistry()
         .setRoomOrder(this.getRegistry().copyRoomOrder());
      ArrayList roomIds = this.getRegistry()
         .getRoomOrder();
      ArrayList remaining = new ArrayList();
      int size = roomIds.size();

      for(int i = 0; i < size; i++) {
         String id = (String)roomIds.get(i);
         if (!roomId.equals(id)) {
            remaining.add(id);
         }
      }

      this.getRegistry().setRoomOrder(remaining);
      synchronized (this.orderLock) {
         this.saveRoomOrder();
      }
   }

   /**
    * Turns a comma-separated id list into the registry's room order and saves it; always returns
    * true. With appendMissing, registered rooms absent from the list are added after it.
    */
   @Override
   public final boolean applyRoomOrder(
      String order, boolean appendMissing
   ) {
      ArrayList roomIds = new ArrayList();
      StringTokenizer tokenizer = new StringTokenizer(order, ",");

      while(tokenizer.hasMoreTokens()) {
         String roomId = tokenizer.nextToken();
         // Ids with no registered room are dropped, so a deleted room's id never survives a
         // reload.
         if (this.getRegistry().findRoom(roomId) != null) {
            roomIds.add(roomId);
         }
      }

      if (appendMissing) {
         // rooms missing from the stored order are appended sorted by numeric id
         SortableList missing = new SortableList();
         ChatRoom[] rooms = this.getRegistry()
            .getRooms();
         int length = rooms.length;

         for(int i = 0; i < length; i++) {
            String roomId = rooms[i].getRoomId();
            if (!roomIds.contains(roomId)) {
               // The sort key is the id as an Integer, so a non-numeric room id throws
               // NumberFormatException here.
               Integer key = new Integer(roomId);
               missing.add(new IndexedEntry(key, roomId));
            }
         }

         // Example: stored "7,2" with rooms 2, 7, 10 and 9 registered keeps 7 and 2, then appends
         // 9 before 10 because the keys compare as numbers.
         Collections.sort(missing);
         int size = missing.size();

         for(int i = 0; i < size; i++) {
            roomIds.add(
               (String)((IndexedEntry)missing.get(i))
                  .getValue()
            );
         }
      }

      this.getRegistry().setRoomOrder(roomIds);
      synchronized (this.orderLock) {
         this.saveRoomOrder();
      }
      return true;
   }

   /**
    * Gives dataPath/<edition>/banlist.xml, shared by loadBanList and saveBanList.
    */
   private String banListFilePath() {
      String edition =
         this.getRegistry().getEditionLabel();
      StringBuffer buffer;
      (buffer = new StringBuffer())
         .append(ChatServer.dataPath)
         .append(ChatServer.fileSeparator)
         .append(edition)
         .append(ChatServer.fileSeparator)
         .append("banlist.xml");
      return buffer.toString();
   }

   /**
    * Deletes ban_ip.txt; false when the file was absent or could not be deleted.
    */
   @Override
   public final boolean clearBannedIps() {
      return deleteFile(this.banIpFilePath());
   }

   /**
    * Deletes ban_user.txt with the same results as clearBannedIps.
    */
   @Override
   public final boolean clearBannedUsers() {
      return deleteFile(this.banUserFilePath());
   }

   /**
    * Decodes each child of the ban list root into a BanRecord; returns an empty array when the
    * file does not exist.
    */
   @Override
   public final BanRecord[] loadBanList() {
      ArrayList records = new ArrayList();

      try {
         File file;
         if ((file = new File(this.banListFilePath()))
            .exists()) {
            Element root = XmlFile.read(file)
               .getRootElement();

            Iterator it = root
               .getChildren()
               .iterator();

            while(it.hasNext()) {
               BanRecord record;
               // Children that BanRecord.fromRecord rejects with null are skipped individually.
               if ((
                  record = BanRecord.fromRecord(
                     ElementCodec.getInstance()
                        .getDecoder()
                        .fromElement((Element)it.next())
                  )
               )
                  != null) {
                  records.add(record);
               }
            }
         }
      } catch (Exception e) {
         LogHub.getInstance().log(
            new LogEvent(
               new LogSource(logger),
               "File transaction getBanList error: " + e,
               2
            )
         );
         // Any error discards records already read, so the result is all-or-nothing.
         records.clear();
      }

      return (BanRecord[])records.toArray(new BanRecord[0]);
   }

   // returns true only when writing the ban list failed
   @Override
   public final boolean saveBanList(BanRecord[] records) {
      boolean failed = false;

      try {
         Document document;
         File file;
         // An existing file keeps its root element, with all its content removed before the
         // records are added; a new file gets a "banlist" root. Each record is encoded under the
         // name "ban".
         if ((file = new File(this.banListFilePath()))
            .exists()) {
            Element root;
            (root = (document = XmlFile.read(file))
               .getRootElement()).removeContent();

            for(int i = 0; i < records.length; i++) {
               root.addContent(
                  ElementCodec.getInstance()
                     .getEncoder()
                     .toElement(
                        records[i].toRecord("ban")
                     )
               );
            }
         } else {
            Element root = new Element("banlist");

            for(int i = 0; i < records.length; i++) {
               root.addContent(
                  ElementCodec.getInstance()
                     .getEncoder()
                     .toElement(
                        records[i].toRecord("ban")
                     )
               );
            }

            document = new Document(root);
         }

         // An empty array still writes a file with an empty root. If reading the existing file
         // throws, nothing is written and the result is true.
         failed = !XmlFile.write(document, this.banListFilePath());
      } catch (Exception e) {
         LogHub.getInstance().log(
            new LogEvent(
               new LogSource(logger),
               "File transaction updateBanList error: "
                  + e,
               2
            )
         );
         failed = true;
      }

      return failed;
   }

   static {
      // Sequence files sit directly in dataPath, next to the bot files: botid.seq, monitorid.seq
      // and roomid.seq.
      botIdSeqPath = ChatServer.dataPath
            + ChatServer.fileSeparator
            + "botid.seq";
      monitorIdSeqPath = ChatServer.dataPath
            + ChatServer.fileSeparator
            + "monitorid.seq";
      roomIdSeqPath = ChatServer.dataPath
            + ChatServer.fileSeparator
            + "roomid.seq";
      // new Byte always makes a distinct object, whereas Byte.valueOf returns shared cached
      // instances, so these locks are not shared with any other code that synchronizes on a boxed
      // zero.
      botIdLock = new Byte((byte)0);
      monitorIdLock = new Byte((byte)0);
      roomIdLock = new Byte((byte)0);
   }

   /**
    * Checks a login against the member file: 0 when the password is right, 1 when not, 4 when
    * there is no such member, 3 when the file cannot be read.
    */
   public final int authenticate(String memberName, String password, boolean encrypted) {
      try {
         return this.checkMessageFile(memberName, password, encrypted);
      } catch (IOException e) {
         return 3;
      }
   }

   /**
    * Same result as memberExists, including the case-insensitive match outside Windows.
    */
   public final boolean userExists(String memberName) {
      return this.memberExists(memberName);
   }
}
