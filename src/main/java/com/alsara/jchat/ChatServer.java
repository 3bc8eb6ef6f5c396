/*
 * Holds the chat server's process-wide settings and startup steps as static state, and keeps the
 * shared list of bot sessions. Startup reads the XML config file into static fields, fills in
 * missing optional elements with the current defaults and writes the document back. It then
 * validates the server configuration object and prints a banner, sets up log4j appenders under the
 * log path, and prints a test URL. loadBots and loadAllowedIps read the object that
 * printLicenseInfo stores, so they must run after it, and initLogging only sees the configured log
 * path if loadServerConfig ran first. Bots live in a copy-on-write list, so lookups walk a
 * snapshot while adds and removes run concurrently; spare connections wait in a second list until
 * addBot hands one to a new bot.
 */
package com.alsara.jchat;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.SettingsCache;
import com.alsara.core.util.XmlFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Document;
import org.jdom.Element;

import unnamed.IpCountryTable;
import unnamed.DataStore;
import unnamed.ArchiveBuilder;
import unnamed.ArchiveTemplate;
import unnamed.ClientConnection;
import unnamed.ClientSession;
import unnamed.CrossDomainPolicy;
import unnamed.FileDataStore;
import unnamed.LicenseChecker;
import unnamed.Message;
import unnamed.Room;

public final class ChatServer 
{
  /**
   * Read by initLogging: 0 adds a console appender for DEBUG only, 1 adds a daily verbose file,
   * and any other value (such as the default 3) leaves only the access and error files.
   */
  public static int logLevel = 3;

  public final static String fileSeparator = System.getProperty("file.separator");

  private static String lineSeparator = System.getProperty("line.separator");

  public final static String javaHome = System.getProperty("java.home");

  public final static String classPath = System.getProperty("java.class.path");

  /**
   * Filled by the static initializer at the end of the class: four entries here and eighteen in
   * legacyVersions.
   */
  public final static ArrayList supportedVersions = new ArrayList();

  public final static ArrayList legacyVersions = new ArrayList();

  public final static String groupsPath = "etc" + fileSeparator + "groups";

  public final static String[] dbConfigFiles = { "CommonDB.xml", "Mysql.xml", "ODBC.xml", "Oracle.xml" };

  public final static String clientPath = ".." + fileSeparator + "client";

  /**
   * These three defaults hold only until loadServerConfig reads user-timeout,
   * user-connection-timeout and user-idle-timeout from the Global element. All three elements are
   * required there, so a missing one ends startup.
   */
  public static int userTimeout = 300;

  public static int userConnectionTimeout = 30;

  public static int userIdleTimeout = 300;

  public static int maxConnection = 10000;

  public static String primaryServerIp = "localhost";

  public static int primaryServerPort = 51127;

  public static String secondaryServerIp = "localhost";

  public static int secondaryServerPort = 51128;

  public static boolean secondaryEnabled = false;

  /**
   * "*" makes printStartupUrl look up the local host's address instead of printing this value.
   */
  public static String httpServerIp = "localhost";

  public static int httpServerPort = 35555;

  public static boolean httpEnabled = false;

  /** Where clients fetch files: the HTTP listener's address, empty when it is off. */
  public static String fileServer = "";

  /**
   * Only when true does printStartupUrl print the test URL, write the shortcut files and delete
   * the firstrun marker; describeServerSettings reports it under the key hs.
   */
  public static boolean showStartupUrl = false;

  /**
   * The two counts below are also read from the Global element, which must contain both
   * listen-workers and message-handle-workers.
   */
  public static int messageHandleWorkers = 50;

  public static int listenWorkers = 20;

  /**
   * Optional in the config; when its element is missing, loadServerConfig adds one holding this
   * default.
   */
  public static int httpListenWorkers = 20;

  public static int maxRetries = 0;

  public static String dataPath = "data";

  public static String ipCountryFile = "ip-to-country.csv";

  public static String licenseErrorFile = "etc" + fileSeparator + "license_error.txt";

  public static String serverConfigPath = "etc" + fileSeparator + "fcserver.xml";

  public static IpCountryTable ipCountryTable;

  /**
   * Keys are decimal strings "0" to "5", matching the dbType constants below, so a caller looks up
   * String.valueOf(dbTypeOracle) to get "Oracle".
   */
  public final static HashMap databaseTypes = new HashMap();

  public static String logPath = "logs";

  private static String accessLogName = "access.log";

  private static String errorLogName = "error.log";

  private static String verboseLogName = "verbose.log";

  /**
   * The parsed config document, kept after loading. loadServerConfig adds default elements to it
   * and removes cross-domain-policy before saving it back.
   */
  public static Document configDocument;

  public static SettingsCache util = new SettingsCache();

  /**
   * Points at the same SettingsCache instance as util, not at a separate object.
   */
  public static SettingsCache passwordEncoder = util;

  /**
   * Stays 0 unless the optional max-connections-per-ip element is present; unlike other optional
   * items, no default element is written when it is missing.
   */
  public static int maxConnectionsPerIp = 0;

  /**
   * Whole hours in the range -12 to 13, set together with timeZoneId (for example 8 and "GMT+8").
   */
  public static int timeZoneOffset = 0;

  public static String timeZoneId = "GMT";

  public static boolean isWindows = false;

  public static String logFieldSeparator = "u00D8:u00D4";

  public static int defaultMode = 0;

  public static int alternateMode = 1;

  public static String webFileExtension = "html";

  /**
   * These codes are the keys of databaseTypes, filled in the static initializer.
   */
  public static int dbTypeNone = 0;

  public static int dbTypeMysql = 1;

  public static int dbTypeOracle = 2;

  public static int dbTypeCommon = 3;

  public static int dbTypeUrl = 4;

  public static int dbTypeOdbc = 5;

  public static int statusOff = 0;

  public static int statusOn = 1;

  public static int statusPending = 2;

  /**
   * loadServerConfig turns every separator into the platform one, drops one trailing separator and
   * resets a blank value to this default.
   */
  public static String documentRoot = ".." + fileSeparator + "client";

  /**
   * Read from the http-server attribute spelled maxUPLoadSize; any other spelling is not found and
   * the default is written instead.
   */
  public static int maxUploadSize = 200;

  public static int httpMessageHandleWorkers = 10;

  /**
   * Set by printLicenseInfo or setServerConfig; getServerConfig and getLicenseManager both return
   * this same object.
   */
  private static ArchiveBuilder serverConfig = null;

  // Encoded console texts, decoded with FileUtil.decodeBytes
  private final static byte[] bannerSeparator = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      46, 89, 114, 57, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 51, -45, -77, -44, 51, 83, -48, 72, 42,
      -51, -52, 73, 81, 48, 50, 48, -80, 48, 52,
      52, -76, -48, 4, 0, 80, 75, 7, 8, -63,
      -30, -42, -42, 24, 0, 0, 0, 22, 0, 0,
      0 };

  /**
   * Printed before exiting when writeArchive returns -1 or when the configuration checks in
   * printLicenseInfo fail.
   */
  public static final byte[] errorMessage = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      61, -116, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, -13, -52, 43, 75, -52, -55, 76, 81, -56,
      -55, 76, 78, -51, 43, 78, 85, -56, 78, -83,
      -44, 81, 72, 75, -52, -52, 73, 77, 81, 40,
      -55, 87, 40, 46, 73, 44, 42, 1, 0, 80,
      75, 7, 8, 34, 106, -115, 53, 38, 0, 0,
      0, 36, 0, 0, 0 };

  /**
   * Printed before exiting when writeArchive returns -2.
   */
  private static byte[] startupFailureMessage = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      -99, -115, 39, 56, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, -13, -51, 44, 46, -50, -52, 75, 87, -56,
      -55, 76, 78, -51, 43, 78, 85, 72, -53, -52,
      73, -43, 81, 40, -56, 73, 77, 4, 114, -110,
      -13, -13, 74, 18, -109, 75, 96, -110, 14, -122,
      70, -58, 105, 57, -119, -59, 25, -55, 25, -119,
      37, 122, -55, -7, -71, -118, 0, 80, 75, 7,
      8, 98, 37, -4, -90, 56, 0, 0, 0, 62,
      0, 0, 0 };

  private static final byte[] bannerHeader = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      -3, -123, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, -29, -46, 5, 2, 91, 91, 5, 93, 59,
      8, 84, 40, 47, 47, -41, 51, 52, 50, 78,
      -53, 73, 44, -50, 72, -50, 72, 44, -47, 75,
      -50, -49, 85, -80, -47, 5, 67, 5, 91, 91,
      -112, 114, 93, 5, 0, 80, 75, 7, 8, -108,
      28, -31, -48, 44, 0, 0, 0, 54, 0, 0,
      0 };

  private static final byte[] bannerLine = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      60, -122, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, -45, -43, -43, -43, -75, -75, 85, -48, -75,
      -125, 64, -123, -14, -14, 114, 61, 67, 35, -29,
      -76, -100, -60, -30, -116, -28, -116, -60, 18, -67,
      -28, -4, 92, 5, 27, 93, 48, 84, -80, -75,
      -43, 5, 1, 5, 46, 46, 0, 80, 75, 7,
      8, -59, 14, -66, 79, 46, 0, 0, 0, 55,
      0, 0, 0 };

  private static final byte[] bannerLabelPrefix = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      28, -112, 34, 57, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 8, -55, -56, 44, 86, 0, -94, -76,
      -94, -44, 84, -123, -78, -44, -94, -30, -52, -4,
      60, -123, -4, 52, 5, 67, 35, 99, 5, -73,
      -100, -60, -30, 12, 5, -25, -116, -60, 18, -123,
      -32, -44, 34, -96, -92, 2, 0, 80, 75, 7,
      8, 58, -43, -115, 68, 46, 0, 0, 0, 47,
      0, 0, 0 };

  private static final byte[] bannerFooter = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      78, -118, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 112, 79, 45, 81, 40, -55, 72, 85,
      72, 43, -51, -55, 81, 40, 75, 45, 42, -50,
      -52, -49, -77, 82, -56, 40, 41, 41, -80, -46,
      -41, 47, 47, 47, -41, 51, 52, 50, 78, -53,
      73, 44, -50, 72, -50, 72, 44, -47, 75, -50,
      -49, -43, 79, 42, -83, -44, -53, 40, -55, -51,
      81, 0, 0, 80, 75, 7, 8, 96, 66, -93,
      95, 62, 0, 0, 0, 60, 0, 0, 0 };

  private final static byte[] alternateBannerLine = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      -22, -120, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 8, 79, -51, 73, -50, -49, 77, 85,
      40, -55, 87, 40, 45, 78, 85, 48, 52, 50,
      86, 112, -53, 73, 44, -50, 80, 112, -50, 72,
      44, 81, 8, 78, 45, 42, 75, 45, 82, 0,
      0, 80, 75, 7, 8, 103, 46, 119, -22, 40,
      0, 0, 0, 38, 0, 0, 0 };

  private static final byte[] alternateLabelPrefix = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      5, -119, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 8, -55, -56, 44, 86, 0, -94, 68,
      -123, -76, -46, -100, 28, -123, -78, -44, -94, -30,
      -52, -4, 60, -123, -4, 52, 5, 67, 35, 99,
      5, -73, -100, -60, -30, 12, 5, -25, -116, -60,
      18, -123, -32, -44, 34, -96, -92, 2, 0, 80,
      75, 7, 8, 54, -43, 46, 26, 48, 0, 0,
      0, 49, 0, 0, 0 };

  private static final byte[] bannerMiddle = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      37, -119, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 72, -53, 47, 82, 0, 0, 80, 75,
      7, 8, 103, -57, 66, 124, 7, 0, 0, 0,
      5, 0, 0, 0 };

  private static final byte[] bannerSuffix = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      67, -119, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 83, 40, 45, 78, 45, 42, 86, -56, -55,
      76, 78, -51, 43, 78, 5, 0, 80, 75, 7,
      8, 114, 68, -77, -63, 16, 0, 0, 0, 14,
      0, 0, 0 };

  // Shown for license levels 2 and 3
  private final static byte[] midLevelLabel = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      93, -119, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 43, -51, -53, -55, -52, -51, 44, 81, 40,
      40, -54, 7, 0, 80, 75, 7, 8, -43, 39,
      32, -93, 13, 0, 0, 0, 11, 0, 0, 0 };

  // Shown for all other license levels
  private final static byte[] otherLevelLabel = {
      80, 75, 3, 4, 20, 0, 8, 0, 8, 0,
      120, -119, 15, 55, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
      48, 43, -51, -53, -55, -52, -51, 44, 1, 0,
      80, 75, 7, 8, -91, 81, 118, -88, 9, 0,
      0, 0, 7, 0, 0, 0 };

  public static boolean allowAllHosts = false;

  /**
   * Rebuilt by loadAllowedIps; getIpFilter hands out this same instance rather than a copy.
   */
  private static CrossDomainPolicy ipFilter = new CrossDomainPolicy();

  /**
   * Bot ClientSession objects. Readers take an array snapshot through getBots, so iteration never
   * sees a concurrent add or remove.
   */
  private static CopyOnWriteArrayList bots = new CopyOnWriteArrayList();

  /**
   * ClientConnection objects added by releaseConnection and taken from the head by pollConnection,
   * so the oldest released connection is reused first.
   */
  private static CopyOnWriteArrayList freeConnections = new CopyOnWriteArrayList();

  /**
   * Captured once, when the class is initialized.
   */
  public static final long startTime = System.currentTimeMillis();

  /**
   * 24 * 60 * 60 * 1000 = 86400000 milliseconds in one day.
   */
  public static long dayMillis = 86400000;

  /**
   * The media-server fields below are overwritten from the config's red5-media-server element when
   * it exists; otherwise these defaults are written into a new element.
   */
  public static String rtmpApplication = "123flashchat";

  public static boolean rtmpEnabled = true;

  public static String rtmpServerIp = "*";

  public static int rtmpPort = 1935;

  public static boolean debugMode = false;

  public static String bindAddress = "*";

  public static int secondaryHttpPort = 8088;

  public static int rtmpListenWorkers = 5;

  public static int rtmpMessageWorkers = 10;

  public static int minThreads = 5;

  public static int maxThreads = 10;

  public static int rtmpMinMemory = 8;

  public static int rtmpMaxMemory = 8;

  public static String allowedIps = "*";

  public static long totalBytesIn = 0;

  public static long totalBytesOut = 0;
  
  private static String uuidFilePath = "etc" + fileSeparator + "uuid";
  
  /**
   * The length of UUID.toString output: 32 hex digits plus 4 hyphens is 36.
   */
  private static int uuidLength = 36;

  public static String serverUuid;
  
  /**
   * Reads the persisted server UUID, or makes and saves a new one. The file holds writeUTF output
   * (a two-byte length followed by modified UTF-8), so it must be read back with readUTF, as done
   * here.
   */
  public static void loadServerUuid() {
    File uuidFile = new File(uuidFilePath);
    try {
      // When the file is absent on a first call, serverUuid is still null, so the length check
      // throws a NullPointerException. That lands in the same catch as a read error or a
      // wrong-length value, and all three lead to a fresh UUID.
      if (uuidFile.exists()) {
        RandomAccessFile file = new RandomAccessFile(uuidFilePath, "r");
        serverUuid = file.readUTF();
        file.close();
      }
      if (serverUuid.length() != uuidLength)
        throw new Exception();
    } catch (Exception ex) {
      // A random version 4 UUID, which always has the required 36 characters.
      serverUuid = UUID.randomUUID().toString();
      try {
        // If this write fails, the new UUID is still used for this run, but the next start will
        // find no file and generate a different one.
        RandomAccessFile file = new RandomAccessFile(uuidFilePath, "rw");
        file.writeUTF(serverUuid);
        file.close();
      } catch (Exception ex2) {
      }
    }
  }
  
  /**
   * Validates the server configuration and prints the startup banner. Every failure path ends the
   * JVM with status 1, so loadBots and loadAllowedIps may assume serverConfig is set once
   * this returns.
   */
  public static void printLicenseInfo() 
  {
    int code;
    serverConfig = new ArchiveTemplate();
    // The result code selects the path: -2 prints startupFailureMessage, -1 reports the error and
    // prints errorMessage, and both exit with status 1. Any other code continues to the banner
    // checks.
    code = serverConfig.writeArchive();
    if (code == -2) {
      System.out.println(FileUtil.decodeBytes(startupFailureMessage));
      System.exit(1);
    } 
    else if (code == -1) {
      serverConfig.reportError();
      System.out.println(FileUtil.decodeBytes(errorMessage));
      System.exit(1);
    } 
    // The default label is the numeric edition code as text; the LicenseChecker branch replaces it
    // with a word label when the code is 0.
    String edition = String.valueOf(serverConfig.getLicenseSettings().getEditionCode());
    if (serverConfig instanceof ArchiveTemplate) 
    {
      // Only license level 5 combined with edition code 10 prints the banner; any other pair
      // prints errorMessage and stops the JVM.
      if (serverConfig.getLicenseSettings().getLicenseLevel() == 5 && serverConfig.getLicenseSettings().getEditionCode() == 10) 
      {
        System.out.println(FileUtil.decodeBytes(bannerHeader));
        // The label line is put together as prefix, separator, middle text, edition number and
        // suffix, in that order.
        System.out.println(String.valueOf(FileUtil.decodeBytes(bannerLabelPrefix)) + FileUtil.decodeBytes(bannerSeparator) + FileUtil.decodeBytes(bannerMiddle) + edition + FileUtil.decodeBytes(bannerSuffix));
        System.out.println(FileUtil.decodeBytes(bannerFooter));
        System.out.println(FileUtil.decodeBytes(bannerLine));
      } 
      else 
      {
        System.out.println(FileUtil.decodeBytes(errorMessage));
        System.exit(1);
      }     
    } 
    else if (serverConfig instanceof LicenseChecker) 
    {
      // With edition code 0, levels 2 and 3 get midLevelLabel and every other level gets
      // otherLevelLabel.
      if (serverConfig.getLicenseSettings().getEditionCode() == 0) {
        if (serverConfig.getLicenseSettings().getLicenseLevel() == 2 || serverConfig.getLicenseSettings().getLicenseLevel() == 3) {
          edition = FileUtil.decodeBytes(midLevelLabel);
        } else {
          edition = FileUtil.decodeBytes(otherLevelLabel);
        } 
      }
      System.out.println(FileUtil.decodeBytes(bannerHeader));
      System.out.println(String.valueOf(FileUtil.decodeBytes(alternateBannerLine)) + FileUtil.decodeBytes(bannerSeparator));
      System.out.println(String.valueOf(FileUtil.decodeBytes(alternateLabelPrefix)) + FileUtil.decodeBytes(bannerSeparator) + FileUtil.decodeBytes(bannerMiddle) + edition + FileUtil.decodeBytes(bannerSuffix));
      System.out.println(FileUtil.decodeBytes(bannerLine));
      // The license message is printed as its own line only when it is non-empty.
      if (serverConfig.getLicenseSettings().getLicenseMessage().length() > 0) {
        System.out.println(serverConfig.getLicenseSettings().getLicenseMessage());
      }
    } 
    else 
    {
      serverConfig.reportError();
      System.out.println(FileUtil.decodeBytes(errorMessage));
      System.exit(1);
    } 
  }

  /**
   * Loads etc/fcserver.xml into the static fields, adds any missing optional items and saves the
   * file back. Any exception, such as a required element missing (getChild returns null) or a
   * number that fails to parse, prints the error and exits with status 1, so a half-loaded
   * configuration never keeps running.
   */
  public static void loadServerConfig() 
  {
    Element element;
    String os = System.getProperty("os.name");
    // Compares the first three letters of os.name, so "Windows 10" gives "Win" and sets isWindows
    // to true.
    isWindows = os.substring(0, 3).equalsIgnoreCase("win");
    try {
      File file = new File(serverConfigPath);
      configDocument = XmlFile.readDocument(file);
      // The Connection element must contain primary-server, secondary-server and http-server, each
      // with the attributes read below.
      element = configDocument.getRootElement().getChild("Connection");
      primaryServerIp = element.getChild("primary-server").getAttribute("ip").getValue();
      primaryServerPort = Integer.parseInt(element.getChild("primary-server").getAttribute("port").getValue());
      secondaryServerIp = element.getChild("secondary-server").getAttribute("ip").getValue();
      secondaryServerPort = Integer.parseInt(element.getChild("secondary-server").getAttribute("port").getValue());
      // The enable value is upper-cased before comparing, so "on", "On" and "ON" all count as
      // enabled and anything else as disabled.
      secondaryEnabled = element.getChild("secondary-server").getAttribute("enable").getValue().toUpperCase().equals("ON");
      httpServerIp = element.getChild("http-server").getAttribute("ip").getValue();
      httpServerPort = Integer.parseInt(element.getChild("http-server").getAttribute("port").getValue());
      httpEnabled = element.getChild("http-server").getAttribute("enable").getValue().toUpperCase().equals("ON");
      fileServer = httpEnabled ? "http://" + httpServerIp + ":" + httpServerPort : "";
      if (element.getChild("http-server").getAttribute("documentRoot") != null) {
        documentRoot = element.getChild("http-server").getAttribute("documentRoot").getValue();
        if (documentRoot.trim().length() > 0) {
          // Example on a Unix host: "web\client\" becomes "web/client/", and the trailing check
          // then trims it to "web/client". Only one trailing separator is removed.
          if (fileSeparator.equals("\\")) {
            documentRoot = documentRoot.replaceAll("/", "\\\\");
          } else {
            documentRoot = documentRoot.replaceAll("\\\\", "/");
          } 
          if (documentRoot.substring(documentRoot.length() - 1).equals(fileSeparator)) {
            documentRoot = documentRoot.substring(0, documentRoot.length() - 1);
          } 
        } else {
          documentRoot = ".." + fileSeparator + "client";
        } 
        // The normalized path is written back, so the saved file keeps the cleaned form.
        element.getChild("http-server").getAttribute("documentRoot").setValue(documentRoot);
      } else {
        // A missing attribute is added with the current default, so the next start finds it.
        element.getChild("http-server").setAttribute("documentRoot", documentRoot);
      } 
      if (element.getChild("http-server").getAttribute("maxUPLoadSize") != null) {
        maxUploadSize = Integer.parseInt(element.getChild("http-server").getAttribute("maxUPLoadSize").getValue());
      } else {
        element.getChild("http-server").setAttribute("maxUPLoadSize", String.valueOf(maxUploadSize));
      } 
      // Any cross-domain-policy element is dropped from Connection, so the file saved at the end
      // no longer contains one.
      Element crossDomainPolicy = element.getChild("cross-domain-policy");
      if (crossDomainPolicy != null) {
        element.removeContent(crossDomainPolicy);
      }
      // Besides the worker counts, the Global element must contain max-connection, the three
      // timeouts, data-path and admin-logs-path.
      element = configDocument.getRootElement().getChild("Global");
      messageHandleWorkers = Integer.parseInt(element.getChild("message-handle-workers").getText());
      listenWorkers = Integer.parseInt(element.getChild("listen-workers").getText());
      if (element.getChild("http-listen-workers") != null) {
        httpListenWorkers = Integer.parseInt(element.getChild("http-listen-workers").getText());
      } else {
        Element workers = new Element("http-listen-workers");
        workers.setText(String.valueOf(httpListenWorkers));
        element.addContent(workers);
      } 
      if (element.getChild("http-message-handle-workers") != null) {
        httpMessageHandleWorkers = Integer.parseInt(element.getChild("http-message-handle-workers").getText());
      } else {
        Element workers = new Element("http-message-handle-workers");
        workers.setText(String.valueOf(httpMessageHandleWorkers));
        element.addContent(workers);
      } 
      maxConnection = Integer.parseInt(element.getChild("max-connection").getText());
      userTimeout = Integer.parseInt(element.getChild("user-timeout").getText());
      userConnectionTimeout = Integer.parseInt(element.getChild("user-connection-timeout").getText());
      userIdleTimeout = Integer.parseInt(element.getChild("user-idle-timeout").getText());
      dataPath = element.getChild("data-path").getText();
      logPath = element.getChild("admin-logs-path").getText();
      if (element.getChild("max-connections-per-ip") != null) {
        maxConnectionsPerIp = Integer.parseInt(element.getChild("max-connections-per-ip").getText());
      }
      String zoneId = "GMT";
      int offset = 0;
      if (element.getChild("time-zone") != null) {
        // A file named firstrun in the working directory marks a first start. printStartupUrl
        // deletes it, so it must run after this method.
        File firstRun = new File("firstrun");
        if (firstRun.exists()) {
          TimeZone tz = TimeZone.getDefault();
          // The raw offset ignores daylight saving and is cut to whole hours by integer division:
          // a zone at -3.5 hours gives -12600000 / 3600000 = -3.
          offset = tz.getRawOffset() / 3600000;
        } else {
          offset = Integer.parseInt(element.getChild("time-zone").getText());
        } 
        // Clamped to -12..13 before building the ID, so a configured 20 becomes 13 and gives
        // "GMT+13".
        if (offset < -12) {
          offset = -12;
        } else if (offset > 13) {
          offset = 13;
        } 
        // The negative number already carries its minus sign, so -5 gives "GMT-5", while 8 needs
        // the explicit plus to give "GMT+8"; 0 leaves plain "GMT".
        if (offset < 0) {
          zoneId = zoneId + offset;
        } else if (offset > 0) {
          zoneId = zoneId + "+" + offset;
        } 
        // On a first start the offset taken from the JVM is saved into the config, so later starts
        // reuse it from the file.
        if (firstRun.exists()) {
          element.getChild("time-zone").setText(String.valueOf(offset));
        }
      } 
      TimeZone tz = TimeZone.getTimeZone(zoneId);
      // This changes the JVM-wide default zone, which affects all later date handling in the
      // process, including log timestamps.
      TimeZone.setDefault(tz);
      System.out.println("Set System Timezone " + zoneId);
      timeZoneId = zoneId;
      timeZoneOffset = offset;
      // When this element is present, every attribute and child read below is required; when it is
      // absent, one is built from the current defaults.
      Element red5Server = configDocument.getRootElement().getChild("red5-media-server");
      if (red5Server != null) {
        rtmpApplication = red5Server.getAttribute("application").getValue();
        rtmpMinMemory = Integer.parseInt(red5Server.getAttribute("minmemory").getValue());
        rtmpMaxMemory = Integer.parseInt(red5Server.getAttribute("maxmemory").getValue());
        Element rtmpServer = red5Server.getChild("rtmp-server");
        rtmpServerIp = rtmpServer.getAttribute("ip").getValue();
        rtmpPort = Integer.parseInt(rtmpServer.getAttribute("port").getValue());
        rtmpEnabled = rtmpServer.getAttribute("enable").getValue().equalsIgnoreCase("on");
        rtmpListenWorkers = Integer.parseInt(red5Server.getChild("rtmp-listen-workers").getText());
        rtmpMessageWorkers = Integer.parseInt(red5Server.getChild("rtmp-message-handle-workers").getText());
      } else {
        red5Server = new Element("red5-media-server");
        red5Server.setAttribute("application", rtmpApplication);
        red5Server.setAttribute("minmemory", String.valueOf(rtmpMinMemory));
        red5Server.setAttribute("maxmemory", String.valueOf(rtmpMaxMemory));
        Element rtmpServer = new Element("rtmp-server");
        rtmpServer.setAttribute("ip", rtmpServerIp);
        rtmpServer.setAttribute("port", String.valueOf(rtmpPort));
        rtmpServer.setAttribute("enable", rtmpEnabled ? "On" : "Off");
        Element rtmpListen = new Element("rtmp-listen-workers");
        rtmpListen.setText(String.valueOf(rtmpListenWorkers));
        Element rtmpMessage = new Element("rtmp-message-handle-workers");
        rtmpMessage.setText(String.valueOf(rtmpMessageWorkers));
        // Children are added in the order rtmp-server, message workers, listen workers; reading
        // looks them up by name, so the order does not matter on load.
        red5Server.addContent(rtmpServer);
        red5Server.addContent(rtmpMessage);
        red5Server.addContent(rtmpListen);
        configDocument.getRootElement().addContent(red5Server);
      } 
      // Every successful start rewrites the file, including the defaults added and the element
      // removed above.
      XmlFile.writeDocument(configDocument, serverConfigPath);
    } catch (Exception e) {
      System.out.println("Load Server Configure File " + serverConfigPath + " Error: " + e);
      System.out.println("Server Started failed");
      System.exit(1);
    } 
  }

  /**
   * An unlicensed configuration leaves the bot list empty. Otherwise FileDataStore fills the
   * shared list, and any failure, including serverConfig not yet set, ends startup with status 1.
   */
  public static void loadBots() 
  {
    try 
    {
      if (!serverConfig.getLicenseSettings().isLicensed()) 
      {
        return;
      }
      FileDataStore dataStore = new FileDataStore();
      dataStore.loadBots(bots);
    } 
    catch (Exception e) 
    {
      System.out.println("Load Server Configure File " + serverConfigPath + " Error: " + e);
      System.out.println("Server Started failed");
      System.exit(1);
    } 
  }

  /**
   * Rebuilds the host filter from scratch: localhost first, then each comma-separated entry of the
   * licensed host list. build runs only after all entries are added, and allowedIps keeps the raw
   * text.
   */
  public static void loadAllowedIps() 
  {
    ipFilter.clearAllowedDomains();
    ipFilter.addAllowedDomain("localhost");
    String[] ips = serverConfig.getLicenseSettings().getAllowedHosts().split(",");
    // Entries go in exactly as split leaves them, without trimming, so the host list must not put
    // spaces after its commas.
    for (int i = 0; i < ips.length; i++) {
      ipFilter.addAllowedDomain(ips[i]);
    } 
    ipFilter.build();
    allowedIps = serverConfig.getLicenseSettings().getAllowedHosts();
  }

  public static void initLogging() 
  {
    // mkdir creates only the last directory level, so the parent of logPath must already exist; an
    // existing directory must be writable. Either failure stops the JVM.
    File dir = new File(logPath);
    if (dir.exists()) {
      boolean canWrite = dir.canWrite();
      if (!canWrite) {
        System.out.println("Fatal Error: Log path: " + logPath + " can't write");
        System.exit(1);
      } 
    } else {
      boolean flag = dir.mkdir();
      if (!flag) {
        System.out.println("Fatal Error: Data path: " + logPath + " can't create");
        System.exit(1);
      } 
    } 
    String accessLog = logPath + fileSeparator + accessLogName;
    String errorLog = logPath + fileSeparator + errorLogName;
    String verboseLog = logPath + fileSeparator + verboseLogName;
    try 
    {
      // Backslashes become forward slashes, so the file parameters in the generated XML hold only
      // forward-slash paths, which Java file APIs also accept on Windows.
      String verboseLog2 = verboseLog.replace('\\', '/');
      String accessLog2 = accessLog.replace('\\', '/');
      String errorLog2 = errorLog.replace('\\', '/');
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      StringBuffer sb = new StringBuffer();
      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      sb.append("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">");
      // Root priority is ALL, and each appender's range filter picks one level. Console gets only
      // DEBUG, AInfo only INFO and AError only ERROR. The unfiltered verbose file gets every
      // level, so WARN and FATAL are written only when logLevel is 1.
      if (logLevel == 0) {
        sb.append("<appender name=\"stdout\" class=\"org.apache.log4j.ConsoleAppender\">");
        sb.append("<layout class=\"org.apache.log4j.PatternLayout\">");
        sb.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
        sb.append("</layout>");
        sb.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
        sb.append("<param name=\"LevelMin\" value=\"DEBUG\"/>");
        sb.append("<param name=\"LevelMax\" value=\"DEBUG\"/>");
        sb.append("</filter>");
        sb.append("</appender>");
      } 
      if (logLevel == 1) {
        sb.append("<appender name=\"Verbose\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
        sb.append("<layout class=\"org.apache.log4j.PatternLayout\">");
        sb.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
        sb.append("</layout>");
        sb.append("<param name=\"File\" value=\"" + verboseLog2 + "\"/>");
        // Files roll daily, and the rolled name takes the date with an unpadded day of the month.
        sb.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
        sb.append("</appender>");
      } 
      sb.append("<appender name=\"AInfo\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
      sb.append("<layout class=\"org.apache.log4j.PatternLayout\">");
      sb.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
      sb.append("</layout>");
      sb.append("<param name=\"File\" value=\"" + accessLog2 + "\"/>");
      sb.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
      sb.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
      sb.append("<param name=\"LevelMin\" value=\"INFO\"/>");
      sb.append("<param name=\"LevelMax\" value=\"INFO\"/>");
      sb.append("</filter>");
      sb.append("</appender>");
      sb.append("<appender name=\"AError\" class=\"org.apache.log4j.DailyRollingFileAppender\">");
      sb.append("<layout class=\"org.apache.log4j.PatternLayout\">");
      sb.append("<param name=\"ConversionPattern\" value=\"%d{yyyy-MM-dd hh:mm:ss,SSS a z} %-5p - %m%n\"/>");
      sb.append("</layout>");
      sb.append("<param name=\"File\" value=\"" + errorLog2 + "\"/>");
      sb.append("<param name=\"DatePattern\" value=\"'.'yyyy-MM-d\"/>");
      sb.append("<filter class=\"org.apache.log4j.varia.LevelRangeFilter\">");
      sb.append("<param name=\"LevelMin\" value=\"ERROR\"/>");
      sb.append("<param name=\"LevelMax\" value=\"ERROR\"/>");
      sb.append("</filter>");
      sb.append("</appender>");
      sb.append("<root>");
      sb.append("<priority value=\"ALL\"/>");
      if (logLevel == 0) {
        sb.append("<appender-ref ref=\"stdout\"/>");
      }
      if (logLevel == 1) {
        sb.append("<appender-ref ref=\"Verbose\"/>");
      }
      sb.append("<appender-ref ref=\"AInfo\"/>");
      sb.append("<appender-ref ref=\"AError\"/>");
      sb.append("</root>");
      sb.append("</log4j:configuration>");
      // Any failure while building, parsing or applying this XML is swallowed, leaving log4j in
      // its prior state.
      org.w3c.dom.Document doc = docBuilder.parse(new ByteArrayInputStream(sb.toString().getBytes()));
      org.w3c.dom.Element root = doc.getDocumentElement();
      DOMConfigurator.configure(root);
    } catch (Exception e) 
    {}
  }

  /**
   * Always prints the started line; everything else happens only when showStartupUrl is true.
   */
  public static void printStartupUrl() 
  {
    System.out.println("123 Flash Chat Server has been Started!");
    if (showStartupUrl) 
    {
      String thisAddress = "localhost";
      // "*" resolves to the local host's address, falling back to "localhost" if the lookup fails;
      // any other value is used as written.
      if (httpServerIp.equals("*")) {
        try {
          InetAddress addr = InetAddress.getLocalHost();
          thisAddress = addr.getHostAddress();
        } catch (UnknownHostException ex) {}
      } else {
        thisAddress = httpServerIp;
      } 
      if (!httpServerIp.equals("*")) {
        thisAddress = httpServerIp;
      }
      // Only Windows gets a concrete address; other systems print a placeholder plus a hint to
      // replace it. Port 80 is left out of the URL, and other ports are appended, such as
      // ":35555".
      String startupUrl = isWindows ? ("http://" + thisAddress) : "http://<your_server_ip_address>";
      if (httpServerPort != 80) {
        startupUrl = startupUrl + ":" + httpServerPort;
      }
      if (isWindows) 
      {
        File firstRun = new File("firstrun");
        // On a Windows first start, two Internet shortcut files go into the parent directory, the
        // second pointing at the admin panel page. Write errors are ignored.
        if (firstRun.exists() && firstRun.canWrite()) 
        {
          try 
          {
            String content = "[InternetShortcut]" + lineSeparator;
            content = content + "URL=" + startupUrl;
            PrintWriter writer = new PrintWriter(new FileOutputStream(".." + fileSeparator + "standard.url", false));
            writer.println(content);
            writer.flush();
            writer.close();
            writer = new PrintWriter(new FileOutputStream(".." + fileSeparator + "admin_panel.url", false));
            writer.println(content + "/admin-panel.html");
            writer.flush();
            writer.close();
          } catch (Exception e) {}
        }
      }
      // Deleting the marker here ends first-start handling: after this, loadServerConfig reads the
      // time zone from the file instead of the JVM.
      File firstRun = new File("firstrun");
      if (firstRun.exists() && firstRun.canWrite()) 
      {
        firstRun.delete();
      }
      System.out.println("You can open this url to test: " + startupUrl);
      if (!isWindows) {
        System.out.println("Replace <your_server_ip_address> with the real one");
      }
    }
  }

  public static CrossDomainPolicy getIpFilter() 
  {
    return ipFilter;
  }

  /**
   * Returns a snapshot array; bots added or removed later do not change an array already returned.
   */
  public static ClientSession[] getBots() 
  {
    return (ClientSession[]) bots.toArray(new ClientSession[0]);
  }
  
  /**
   * Returns the first bot whose type matches and whose nick equals account ignoring case, or null
   * when none does.
   */
  public static ClientSession findBot(int type, String account) 
  {
    ClientSession session = null;
    ClientSession[] list = getBots();
    for (int i = 0; i < list.length; i++) {
      ClientSession bot = list[i];
      if (bot.getType() == type && bot.getNick().equalsIgnoreCase(account)) {
        session = bot;
        break;
      } 
    } 
    return session;
  }
  
  /**
   * The ID match is exact and case-sensitive, unlike the nick match in findBot.
   */
  public static ClientSession findBotById(String botId) 
  {
    ClientSession session = null;
    ClientSession[] list = getBots();
    for (int i = 0; i < list.length; i++) {
      ClientSession bot = list[i];
      if (bot.getSessionId().equals(botId)) {
        session = bot;
        break;
      } 
    } 
    return session;
  }
  
  /**
   * Gives conn to the first bot without a connection and returns that bot, or null when every bot
   * already has one.
   */
  public static ClientSession assignConnection(ClientConnection conn) 
  {
    ClientSession session = null;
    ClientSession[] list = getBots();
    for (int i = 0; i < list.length; i++) {
      ClientSession bot = list[i];
      if (bot.getConnection() == null) {
        bot.setConnection(conn);
        session = bot;
        break;
      } 
    } 
    return session;
  }
  
  /**
   * remove(0) on an empty list throws, and the catch turns that into null, so callers see null
   * when no spare connection exists.
   */
  private static ClientConnection pollConnection() 
  {
    ClientConnection conn = null;
    try {
      conn = (ClientConnection) freeConnections.remove(0);
    } catch (Exception ex) {
      conn = null;
    }
    return conn;
  }
  
  /**
   * Duplicates are not checked, so releasing the same connection twice puts it in the list twice.
   */
  public static void releaseConnection(ClientConnection conn) 
  {
    freeConnections.add(conn);
  }
  
  /**
   * Removes one occurrence and reports whether the connection was in the list.
   */
  public static boolean discardConnection(ClientConnection conn) 
  {
    return freeConnections.remove(conn);
  }
  
  /**
   * Status 2 means a session with that nick already exists, 0 means it was created, and 1
   * (the initial value) means the store returned no session.
   */
  public static AddBotResult addBot(String account, String password, boolean enabled, DataStore dataStore) 
  {
    AddBotResult result = new AddBotResult(1, null);
    ClientSession session;
    // Only bots of type 0 are checked for a nick clash; the store is called only when no such bot
    // exists.
    if ((session = findBot(0, account)) != null) {
      result.setStatus(2);
    } else if ((session = dataStore.addBot(account, password, enabled)) != null) {
      result.setStatus(0);
      result.setBot(session);
      ClientConnection conn;
      // A polled connection that is not connected is neither attached nor put back, so it leaves
      // the pool.
      if ((conn = pollConnection()) != null && conn.isConnected()) 
      {
        session.setConnection(conn);
      }
      bots.add(session);
    }
    return result;
  }
  
  /**
   * Returns 2 for an unknown ID, 1 when the store refuses the update and 0 on success. The
   * session's password and enabled flag change only after the store succeeds, so on 1 the bot
   * keeps its old values.
   */
  public static int updateBot(String botId, String password, boolean enabled, DataStore dataStore) 
  {
    int status = 0;
    ClientSession session;
    if ((session = findBotById(botId)) == null) {
      status = 2;
    } else if ((status = dataStore.updateBotPassword(botId, password, enabled) ? 0 : 1) == 0) {
      session.setPassword(password);
      session.setEnabled(enabled);
    } 
    return status;
  }
  
  /**
   * Returns 2 for an unknown ID. Otherwise the bot is logged out and removed from every room it
   * monitors before the store is asked; on failure (status 1) it stays in the list, already logged
   * out and without monitors.
   */
  public static int removeBot(String botId, DataStore dataStore) 
  {
    int status = 0;
    ClientSession session;
    if ((session = findBotById(botId)) != null) {
      session.logout(true);
      Room[] rooms = session.getMonitors();
      for (int i = 0; i < rooms.length; i++) {
        session.removeMonitor(rooms[i], dataStore);
      } 
      if (dataStore.removeBot(botId)) {
        status = 0;
        bots.remove(session);
      } else {
        status = 1;
      } 
    } else {
      status = 2;
    } 
    return status;
  }
  
  /**
   * Adds one child "b" per bot to the given message: id, nick as a, password as p, closed flag as
   * l and enabled flag as e, each flag as "1" or "0". It returns the same message it was given.
   */
  public static Message describeBots(Message message) 
  {
    ClientSession[] list = getBots();
    for (int i = 0; i < list.length; i++) 
    {
      ClientSession bot = list[i];
      Message item;
      (item = new Message("b")).put("id", bot.getSessionId());
      item.put("a", bot.getNick());
      item.put("p", bot.getPassword());
      item.put("l", bot.isClosed() ? "1" : "0");
      item.put("e", bot.isEnabled() ? "1" : "0");
      message.addChild(item);
    } 
    return message;
  }

  public static ArchiveBuilder getServerConfig() 
  {
    return serverConfig;
  }

  public static void setServerConfig(ArchiveBuilder config) 
  {
    serverConfig = config;
  }

  /**
   * Returns the same object as getServerConfig.
   */
  public static ArchiveBuilder getLicenseManager() 
  {
    return serverConfig;
  }

  /**
   * Plain string equality against the remote numeric address, so a host name such as the default
   * "localhost" never matches. An address lookup failure becomes the empty string and counts as
   * not primary.
   */
  public static boolean isPrimaryHost(ClientConnection conn) 
  {
    boolean flag = false;
    String remoteIp = null;
    try {
      remoteIp = conn.getRemoteAddress().getHostAddress();
    } catch (Exception ex) {
      remoteIp = "";
    } 
    String ip = primaryServerIp.equals("*") ? "127.0.0.1" : primaryServerIp;
    flag = remoteIp.equals(ip);
    return flag;
  }
  
  /**
   * Packs the listener settings under two-letter keys, with flags as "1" or "0" and ports as
   * decimal text.
   */
  public static Message describeServerSettings() 
  {
    Message settings;
    (settings = new Message("si")).put("pa",  primaryServerIp);
    settings.put("pp",  String.valueOf(primaryServerPort));
    settings.put("se", secondaryEnabled ? "1" : "0");
    settings.put("sa", secondaryServerIp);
    settings.put("sp", String.valueOf(secondaryServerPort));
    settings.put("he", httpEnabled ? "1" : "0");
    settings.put("hs", showStartupUrl ? "1" : "0");
    settings.put("ha", httpServerIp);
    settings.put("hp", String.valueOf(httpServerPort));
    return settings;
  }
  
  /**
   * Runs once when the class loads, before any method here, so the version lists and databaseTypes
   * are filled before first use.
   */
  static 
  {
    supportedVersions.add("6.9.6-1027");
    supportedVersions.add("6.9.5-0807");
    supportedVersions.add("6.9.4-0620");
    supportedVersions.add("6.9.3-0425");
    legacyVersions.add("4.0-1202");
    legacyVersions.add("4.5-0312");
    legacyVersions.add("4.6-0621");
    legacyVersions.add("5.0-0906");
    legacyVersions.add("5.1-1215");
    legacyVersions.add("6.0-0520");
    legacyVersions.add("6.1-0818");
    legacyVersions.add("6.1-0919");
    legacyVersions.add("6.2-1024");
    legacyVersions.add("6.3-1215");
    legacyVersions.add("6.4-0118");
    legacyVersions.add("6.5-0320");
    legacyVersions.add("6.6-0425");
    legacyVersions.add("6.7-0702");
    legacyVersions.add("6.8-0808");
    legacyVersions.add("6.9-0108");
    legacyVersions.add("6.9.1-0304");
    legacyVersions.add("6.9.2-0410");
    databaseTypes.put(String.valueOf(0), "None");
    databaseTypes.put(String.valueOf(1), "Mysql");
    databaseTypes.put(String.valueOf(2), "Oracle");
    databaseTypes.put(String.valueOf(3), "Common");
    databaseTypes.put(String.valueOf(4), "URL");
    databaseTypes.put(String.valueOf(5), "ODBC");
  }
}
