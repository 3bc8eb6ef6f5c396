/*
 * Creates, deletes, restores, starts and upgrades chat groups by moving their folders on disk, and
 * keeps each group's XML settings and its record file in step. A group has a server folder under
 * ChatServer.groupsPath, a client folder under Defaults.clientRoot and a data folder under the
 * relative path "data". deleteGroup moves these into Defaults.templatesRoot, Defaults.garbageRoot
 * and Defaults.garbageDataRoot, and restoreGroup moves them back, so both must use the same
 * layout. Symlinks are made and removed by starting external processes through runShell. Most
 * public methods trim the group name and check it with isPlainName first, then return a small
 * integer code where 1 means success. The only shared state is the static skin-name list and the
 * static settings read from Defaults and ChatServer.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alsara.core.util.FileUtil2;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.PasswordUtil;
import com.alsara.core.util.RegexUtil;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Has no instance fields, so one instance behaves the same as any other; instance and static
 * methods differ only in how callers reach them.
 */
public class GroupManager
{
    /**
     * Every error in this class goes to LogHub through a LogSource that wraps this logger, always
     * with level 2, and is never rethrown, so failures show up only in the log or in a return
     * code.
     */
    private static final Logger logger = Logger.getLogger(GroupManager.class);

    /**
     * Holds the names of the built-in skins, filled once by the static block below.
     * upgradeCustomSkins tests group skin folder names against it with contains, which compares
     * strings exactly, so a folder named "Default" counts as a custom skin.
     */
    private static CopyOnWriteArrayList builtInSkinNames = new CopyOnWriteArrayList();

    /**
     * Index 0 is empty and index 1 is the success key, which lines up with the 1 that startGroup
     * returns on success; the keys after it hold the failure outcomes.
     */
    public static final String[] startGroupMessages = {
            "", "START_GROUP_SUCCESS", "START_GROUP_NOT_EXIST",
            "START_GROUP_FAILED", "START_GROUP_ALREADY_STARTED"};

    /**
     * Laid out like startGroupMessages, with an empty index 0 and the success key at index 1.
     */
    public static final String[] stopGroupMessages = {
            "", "STOP_GROUP_SUCCESS", "STOP_GROUP_NOT_EXIST",
            "STOP_GROUP_FAILED", "STOP_GROUP_ALREADY_STOPED"};

    /**
     * Index 1 is the success key, which matches the 1 that addGroup returns on success; the keys
     * after it cover a started group, an existing group, a copy left in the deleted area and a
     * general failure.
     */
    public static final String[] addGroupMessages = {
            "", "ADD_GROUP_SUCCESS", "ADD_GROUP_ALREADY_STARTED",
            "ADD_GROUP_ALREADY_EXIST", "ADD_GROUP_ALREADY_EXIST_IN_GARBAGE",
            "ADD_GROUP_FAILED"};

    /**
     * Index 1 is the success key, which matches the 1 that deleteGroup returns when the server
     * folder has been moved.
     */
    public static final String[] deleteGroupMessages = {
            "", "DEL_GROUP_SUCCESS", "DEL_GROUP_NOT_EXIST", "DEL_GROUP_NOT_STOPED",
            "DEL_GROUP_FAILED"};

    /**
     * Index 1 is the success key, which matches the 1 that restoreGroup returns when the final
     * move finishes.
     */
    public static final String[] restoreGroupMessages = {
            "", "RESTORE_GROUP_SUCCESS", "RESTORE_GROUP_NOT_EXIST",
            "RESTORE_GROUP_ALREADY_STARTED", "RESTORE_GROUP_ALREADY_RESTORED",
            "RESTORE_GROUP_FAILED"};

    /**
     * Index 1 is the success key, which matches the 1 that saveClientXml and saveServerXml return.
     */
    public static final String[] writeXmlMessages = {
            "", "WRITE_XML_SUCCESS", "WRITE_XML_NOT_EXIST",
            "WRITE_XML_INVALID_FORMAT", "WRITE_XML_FAILED"};

    /**
     * Index 1 is the success key, which matches the 1 that changeClientVersion returns.
     */
    public static final String[] changeClientVersionMessages = {
            "", "CHANGE_CLIENT_VERSION_SUCCESS",
            "CHANGE_CLIENT_VERSION_GROUP_NOT_EXIST",
            "CHANGE_CLIENT_VERSION_VERSION_NOT_EXIST",
            "CHANGE_CLIENT_VERSION_FAILED"};

    /**
     * Laid out like the arrays above, with an empty index 0 and the success key at index 1.
     */
    public static final String[] updateLicenseMessages = {
            "", "UPDATE_GROUP_LICENSE_SUCCESS",
            "UPDATE_GROUP_LICENSE_GROUP_NOT_EXIST",
            "UPDATE_GROUP_LICENSE_FAILED"};

    /**
     * Laid out like the arrays above, with an empty index 0 and the success key at index 1.
     */
    public static final String[] checkLicenseMessages = {
            "", "CHECK_GROUP_LICENSE_SUCCESS",
            "CHECK_GROUP_LICENSE_GROUP_NOT_EXIST",
            "CHECK_GROUP_LICENSE_FAILED"};

    /**
     * Runs once when the class loads, before any call to upgradeCustomSkins can read the list.
     */
    static
    {
        builtInSkinNames.add("angel");
        builtInSkinNames.add("beige");
        builtInSkinNames.add("classic");
        builtInSkinNames.add("clean");
        builtInSkinNames.add("default");
        builtInSkinNames.add("green");
        builtInSkinNames.add("hawaii");
        builtInSkinNames.add("orange");
        builtInSkinNames.add("red");
        builtInSkinNames.add("standard");
        builtInSkinNames.add("xmas");
    }

    /**
     * Links the group's client folder manager/data to the group's data folder under a fixed server
     * root using "ln -s". runShell only starts the process, so the link may not exist yet when
     * this returns, and a failing ln (for example because the link already exists) is not seen
     * here. Only an exception raised while building the command or starting it is logged.
     */
    private void makeManagerLink(String group)
    {
        String managerDir = null;
        String managerDataDir = null;
        String[] command = null;
        try
        {
            group = group.trim();
            String managerRoot = Defaults.clientRoot;
            // The data root is a fixed absolute prefix followed by "data" and the group, so it
            // does not depend on the relative "data" path that deleteGroup and restoreGroup move
            // around.
            String dataRoot = "/home/chatuser/newhost/server" + ChatServer.fileSeparator + "data";
            dataRoot += ChatServer.fileSeparator + group;

            managerDir = managerRoot + ChatServer.fileSeparator + group + ChatServer.fileSeparator + "manager";
            managerDataDir = managerDir + ChatServer.fileSeparator + "data";

            // The link is placed at <clientRoot>/<group>/manager/data, which is the same path
            // deleteGroup removes with "rm -fr".
            command = new String[] {"ln", "-s", dataRoot, managerDataDir};
            runShell(command);
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "make manager link file error:" + ex, 2 ) );
        }
    }

    /**
     * Makes sure the group's client folder exists, then adds one symlink in it for each entry of
     * Defaults.demoPath. deleteGroup calls this after a successful delete, so a deleted group's
     * client path is refilled with these links.
     */
    private void makeDemoLinks(String group)
    {
        String[] command = null;
        try
        {
            group = group.trim();
            String clientRoot = Defaults.clientRoot;
            String groupRoot = clientRoot + ChatServer.fileSeparator + group;
            File f = new File(groupRoot);
            if (!f.exists())
            {
                // mkdir creates only the last level and returns false instead of throwing, so if
                // clientRoot itself is missing the links below fail one by one and are logged.
                f.mkdir();
            }
            File demoDir = new File(Defaults.demoPath);
            // listFiles returns null when demoPath is not a readable folder; the loop then throws
            // a NullPointerException, which the outer catch logs.
            File[] demos = demoDir.listFiles();
            for (int i = 0; i < demos.length; i++)
            {
                // "-f" replaces an existing entry of the same name, so calling this again
                // refreshes the links instead of failing on them.
                command = new String[] {"ln", "-fs", demos[i].getAbsolutePath(),
                        groupRoot + ChatServer.fileSeparator + demos[i].getName()};
                try
                {
                    // Each link has its own try so that one failed start does not stop the
                    // remaining demo links.
                    runShell(command);
                }
                catch (Exception ex)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "make demo link file error:" + ex, 2 ) );
                }
            }

        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "make demo link file error:" + ex, 2 ) );
        }
    }

    /**
     * Replaces the group's .swf files with symlinks to the .swf files of the chosen skin. It first
     * deletes every regular file in the client folder whose name ends in ".swf" in any letter
     * case, then links each .swf from the skin folder. Nothing happens when the group's client
     * folder does not exist. For example, a skin name missing from Defaults.skinPaths links the
     * .swf files of Defaults.defaultSkin instead.
     */
    private void makeSwfLinks(String skin, String group)
    {
        String[] command = null;
        try
        {
            group = group.trim();
            String clientRoot = Defaults.clientRoot;
            String groupRoot = clientRoot + ChatServer.fileSeparator + group;
            File f = new File(groupRoot);
            // The early return keeps this from creating links in a folder that was never set up.
            if (f.exists())
            {
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    // isFile follows symlinks, so .swf links left by an earlier call are deleted
                    // here too, as are plain copies.
                    if (files[i].isFile())
                    {
                        String name = files[i].getName().toLowerCase();
                        if (name.endsWith(".swf"))
                        {
                            FileUtil2.deleteFile(files[i].getAbsolutePath());
                        }
                    }
                }
            }
            else
            {
                return;
            }
            // An unknown or null skin name falls back to the default skin's path; if that is
            // missing too, new File(null) throws and the outer catch logs it.
            String skinRoot = (String) Defaults.skinPaths.get(skin);
            if (skinRoot == null)
            {
                skinRoot = (String) Defaults.skinPaths.get(Defaults.defaultSkin);
            }
            File skinDir = new File(skinRoot);
            File[] skins = skinDir.listFiles();
            // Only names ending in ".swf" are linked; the other files in the skin folder are
            // handled by upgradeClientFiles and addGroup.
            for (int i = 0; i < skins.length; i++)
            {
                String name = skins[i].getName().toLowerCase();
                if (name.endsWith(".swf"))
                {
                    command = new String[] {"ln", "-fs", skins[i].getAbsolutePath(),
                            groupRoot + ChatServer.fileSeparator + skins[i].getName()};
                    try
                    {
                        runShell(command);
                    }
                    catch (Exception ex)
                    {
                        LogHub.getInstance().log( new LogEvent( new LogSource(logger), "make swf link file error:" + ex, 2 ) );
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "make swf link file error:" + ex, 2 ) );
        }
    }

    /**
     * Each file in <skinRoot>/skin/default that a custom
     * skin directory lacks is copied into that directory. Existing files are never overwritten.
     * Built-in skin directories and plain files are skipped.
     */
    private static void upgradeCustomSkins(String skinRoot, String group)
    {
        String defaultDir = skinRoot + ChatServer.fileSeparator + "skin" + ChatServer.fileSeparator + "default";
        File dir = new File(defaultDir);
        // Null when the default skin folder is missing. The inner loop below then throws, and this
        // method has no catch of its own.
        File[] defaultSkins = dir.listFiles();

        // Custom skins live in the skin subfolder of the group's client folder; a missing folder
        // ends the method before the default-skin list is used.
        String groupSkinPath = Defaults.clientRoot + ChatServer.fileSeparator + group + ChatServer.fileSeparator + "skin";
        File grpDir = new File(groupSkinPath);
        if (!grpDir.exists() || !grpDir.isDirectory())
        {
            return;
        }
        File[] customSkins = grpDir.listFiles();
        for (int i = 0; i < customSkins.length; i++)
        {
            File cs = customSkins[i];
            String skinName = cs.getName();
            // Only folders are treated as skins, and built-in names are skipped so that only
            // custom skins get the missing files.
            if (cs.isDirectory() && !builtInSkinNames.contains(skinName))
            {

                String path = cs.getAbsolutePath();
                for (int j = 0; j < defaultSkins.length; j++)
                {
                    String name = defaultSkins[j].getName();
                    String newFilePath = path + ChatServer.fileSeparator + name;
                    File newFile = new File(newFilePath);
                    if (!newFile.exists())
                    {
                        try
                        {
                            // Each copy has its own try, so one failed file is logged and the loop
                            // moves on to the next file and skin.
                            FileUtil2.copyFile(defaultSkins[j].getAbsolutePath(), newFilePath);
                        }
                        catch (Exception ex2)
                        {
                            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "upgrade customize skin error: " + ex2, 2 ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors one entry under defaultRoot into the group's client folder without replacing
     * anything that is already there. A missing folder is copied whole, an existing folder is
     * walked entry by entry, a missing file is copied, and an existing ".xml" file is merged with
     * upgradeXmlFile. Existing files of any other type are left alone. All errors are logged.
     */
    private void upgradeFile(String defaultRoot, File file, String group)
    {
        try
        {
            group = group.trim();
            if (!file.exists())
            {
                return;
            }
            String targetRoot = Defaults.clientRoot + ChatServer.fileSeparator + group;

            String filePath = file.getAbsolutePath();
            // The file must lie under defaultRoot, because the relative part is taken from just
            // past defaultRoot and its separator. For example, defaultRoot "/skins/red" and file
            // "/skins/red/img/a.png" give ending "img/a.png", so the target is
            // <clientRoot>/<group>/img/a.png.
            int index = filePath.indexOf(defaultRoot);
            String ending = filePath.substring(index + defaultRoot.length() + 1);

            String target = targetRoot + ChatServer.fileSeparator + ending;

            File targetFile = new File(target);

            if (file.isDirectory())
            {
                if (targetFile.exists())
                {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++)
                    {
                        // Recursion passes the same defaultRoot down, so every nested path is
                        // measured from the skin root and not from the current folder.
                        upgradeFile(defaultRoot, files[i], group);
                    }
                }
                else
                {
                    try
                    {
                        FileUtil2.copyDirectory(filePath, target);
                    }
                    catch (Exception ex)
                    {
                        LogHub.getInstance().log( new LogEvent( new LogSource(logger), "UpgradeFile copy directory error: " + ex, 2 ) );
                    }
                }
            }
            else if (file.isFile())
            {
                if (!targetFile.exists())
                {
                    try
                    {
                        FileUtil2.copyFile(filePath, target);
                    }
                    catch (Exception ex1)
                    {
                        LogHub.getInstance().log( new LogEvent( new LogSource(logger), "UpgradeFile copy file error: " + ex1, 2 ) );
                    }
                }
                else if (target.endsWith(".xml"))
                {
                    // Only XML targets are merged; the match is on the end of the target name and
                    // is case-sensitive, so ".XML" files are skipped.
                    upgradeXmlFile(file, targetFile);
                }
            }
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "UpgradeFile error: " + ex, 2 ) );
        }
    }

    /**
     * Adds to targetFile each top-level element of orgFile whose name has no element in the target
     * root, and writes the target back. Matching is by element name only, and existing target
     * elements are never changed. For example, if the source root has two <item> children and the
     * target has none, the first is cloned in, and the second is then skipped because getChild now
     * finds the clone. When the target file is missing, the whole source document is written in
     * its place.
     */
    private static void upgradeXmlFile(File orgFile, File targetFile)
    {
        try
        {
            if (!orgFile.exists())
            {
                return;
            }
            Document doc = XmlFile.read(orgFile);
            if (targetFile.exists())
            {
                Element sourceRoot = doc.getRootElement();
                Document targetDoc = XmlFile.read(targetFile);
                Element targetRoot = targetDoc.getRootElement();
                List children = sourceRoot.getChildren();
                for (Iterator it = children.iterator(); it.hasNext(); )
                {
                    Element e = (Element) it.next();
                    String name = e.getName();
                    Element child = targetRoot.getChild(name);
                    if (child == null)
                    {
                        // The element is cloned because a JDOM element that still has a parent
                        // cannot be added to another one.
                        targetRoot.addContent((Element) e.clone());
                    }
                }
                // The target is rewritten even when nothing was added.
                XmlFile.write(targetDoc, targetFile.getAbsolutePath());
            }
            else
            {
                XmlFile.write(doc, targetFile.getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "upgradeXmlFile file error: " + ex, 2 ) );
        }
    }

    /**
     * Keeps a group name to a single path segment by rejecting "." and "..", and any name that
     * contains a forward slash or backslash. An empty name passes, so callers check the length
     * themselves; a null name throws a NullPointerException.
     */
    private static boolean isPlainName(String name)
    {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * True when a folder named after the group exists under Defaults.templatesRoot, which is where
     * deleteGroup moves the server folder. Like the three helpers after it, this only trims and
     * rejects an empty name; checking the name as a path segment is left to the caller.
     */
    private static boolean hasTemplateDir(String group)
    {
        group = group.trim();
        if (group.length() == 0)
        {
            return false;
        }
        String tempDirPath = Defaults.templatesRoot + ChatServer.fileSeparator + group;
        File tempDir = new File(tempDirPath);
        return tempDir.exists();
    }

    /**
     * True when <templatesRoot>/<group>.xml exists; restoreGroup prefers this form over the
     * folder.
     */
    private static boolean hasTemplateXml(String group)
    {
        group = group.trim();
        if (group.length() == 0)
        {
            return false;
        }
        String tempXmlPath = Defaults.templatesRoot + ChatServer.fileSeparator + group + ".xml";
        File tempXml = new File(tempXmlPath);
        return tempXml.exists();
    }

    /**
     * Checks the server-side group folder, not the client folder.
     */
    private static boolean groupDirExists(String group)
    {
        group = group.trim();
        if (group.length() == 0)
        {
            return false;
        }
        String dirPath = ChatServer.groupsPath + ChatServer.fileSeparator + group;
        File dir = new File(dirPath);
        return dir.exists();
    }

    /**
     * A group counts as present when its server.xml exists; addGroup, restoreGroup, getGroupInfo
     * and updateGroup all use this as their existence test.
     */
    private static boolean hasServerXml(String group)
    {
        group = group.trim();
        if (group.length() == 0)
        {
            return false;
        }
        String serverXmlFile = ChatServer.groupsPath + ChatServer.fileSeparator +
                group + ChatServer.fileSeparator + "server.xml";
        File f = new File(serverXmlFile);
        return f.exists();
    }

    /**
     * Reads client.xml from the server-side group folder. It returns null for an empty name, a
     * name that is not a single path segment, or any read error, so callers must check for null.
     */
    public static Document loadClientXml(String group)
    {
        Document doc = null;
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return doc;
        }
        String path = ChatServer.groupsPath + ChatServer.fileSeparator + group +
                ChatServer.fileSeparator + "client.xml";
        try
        {
            doc = XmlFile.read(new File(path));
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "get client xml error: " + ex, 2 ) );
            doc = null;
        }
        return doc;
    }

    /**
     * Same as loadClientXml but for server.xml; null means the name was rejected or the file could
     * not be read or parsed.
     */
    public static Document loadServerXml(String group)
    {
        Document doc = null;
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return doc;
        }
        String path = ChatServer.groupsPath + ChatServer.fileSeparator + group +
                ChatServer.fileSeparator + "server.xml";
        try
        {
            doc = XmlFile.read(new File(path));
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "get server xml error: " + ex, 2 ) );
            doc = null;
        }
        return doc;
    }

    /**
     * Overwrites the server-side client.xml and then copies it to the group's client folder so
     * that both copies match. It returns 2 for a bad name or when client.xml does not already
     * exist, so this never creates the file. It returns 4 when the write reports false or any step
     * throws, and 1 when both the write and the copy finish.
     */
    public final int saveClientXml(String group, Document doc)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        String fileName = ChatServer.groupsPath + ChatServer.fileSeparator + group +
                ChatServer.fileSeparator + "client.xml";
        boolean hasClientXml = false;

        // group is already trimmed and non-empty at this point, so only the existence check in the
        // else branch decides the result.
        group = group.trim();
        if (group.length() == 0)
        {
            hasClientXml = false;
        }
        else
        {
            String path = ChatServer.groupsPath + ChatServer.fileSeparator + group +
                    ChatServer.fileSeparator + "client.xml";
            File f = new File(path);
            hasClientXml = f.exists();
        }

        if (hasClientXml)
        {
            try
            {
                boolean result = XmlFile.write(doc, fileName);
                // The copy to the client folder runs only after a successful write, so the client
                // never gets a half-written file from this call.
                if (result)
                {
                    String target = Defaults.clientRoot + ChatServer.fileSeparator + group
                            + ChatServer.fileSeparator + "client.xml";
                    FileUtil2.copyFile(fileName, target);
                    return 1;
                }

                return 4;
            }
            catch (Exception ex)
            {
                LogHub.getInstance().log( new LogEvent( new LogSource(logger), "write client xml error: " + ex, 2 ) );

                return 4;
            }
        }
        else
        {
            return 2;
        }
    }

    /**
     * Overwrites server.xml only when it already exists. It returns 1 on a successful write, 4
     * when the write reports false or throws, and 2 for a bad name or a missing file.
     */
    public final int saveServerXml(String group, Document doc)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        String fileName = ChatServer.groupsPath + ChatServer.fileSeparator + group +
                ChatServer.fileSeparator + "server.xml";
        boolean hasServerXmlFile = hasServerXml(group);
        if (hasServerXmlFile)
        {
            try
            {
                boolean result = XmlFile.write(doc, fileName);
                return result ? 1 : 4;
            }
            catch (Exception ex)
            {
                LogHub.getInstance().log( new LogEvent( new LogSource(logger), "write server xml error: " + ex, 2 ) );

                return 4;
            }
        }
        else
        {
            return 2;
        }
    }

    /**
     * Fills and stamps the caller's settings object in place, then writes it as the group's
     * record. An empty email, port or token is taken from the server's default user; when the
     * email is empty, the default user's email is stored through setIp. Version code, nickname and
     * level are always copied from the default user. The account is formatted last so that it
     * includes every value set above. Returns whatever writeRecord returns.
     */
    private static boolean saveGroupSettings(String group, UserInfo settings)
    {

        UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
        // One timestamp is used for both setters, so the two always hold the same value.
        long ts = System.currentTimeMillis();

        if (settings.getEmail().length() == 0)
        {
            settings.setIp(dui.getEmail());
        }
        if (settings.getPort().length() == 0)
        {
            settings.setPort(dui.getPort());
        }
        if (settings.getcurrentToken().length() == 0)
        {
            settings.setToken(dui.getcurrentToken());
        }
        settings.setVersionCode(dui.getVersionCode());
        settings.setNickName(dui.getNickName());
        settings.setLevel(dui.getLevel());
        settings.setTimestamp(ts);
        settings.setOwnerTimestamp(ts);

        // The record location comes from the default user's version code, nickname and level plus
        // the group, the same key that updateLogConfig, getGroupInfo and updateGroup use to find
        // the record.
        RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), group);
        settings.setAccount(RecordFile.formatRecord(settings));
        return rf.writeRecord(settings);
    }

    /**
     * Moves a deleted group back from the deleted areas. It returns 2 for a bad name or when
     * nothing is there to restore, 3 for a reserved name, and 4 when server.xml already exists.
     * Otherwise it returns 1 or 5, depending only on the final move of the server part; the
     * earlier steps are logged but never change the result. When both a template XML file and a
     * template folder exist, the XML file is used.
     */
    public final int restoreGroup(String skin, String group, boolean updateSwf)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        if (ChatGroup.isReservedName(group))
        {
            return 3;
        }

        if (hasServerXml(group))
        {
            return 4;
        }

        if (hasTemplateXml(group) || hasTemplateDir(group))
        {

            // These are read again after the test above, and the if/else below uses them to pick
            // one of the two restore forms.
            boolean hasTemplateXmlFile = hasTemplateXml(group);
            boolean hasTemplateDirFile = hasTemplateDir(group);

            String fromXmlFileName = Defaults.templatesRoot + ChatServer.fileSeparator +
                    group + ".xml";
            String fromDirName = Defaults.templatesRoot + ChatServer.fileSeparator + group;
            String clientGarbageDirName = Defaults.garbageRoot + ChatServer.fileSeparator + group;
            // The XML form is restored as <groupsPath>/<group>.xml beside the group folders, not
            // into a group folder.
            String toXmlFileName = ChatServer.groupsPath + ChatServer.fileSeparator + group + ".xml";
            String toDirName = ChatServer.groupsPath + ChatServer.fileSeparator + group;
            // This relative path is resolved against the process working directory, as in
            // deleteGroup.
            String localDirName = "data" + ChatServer.fileSeparator + group;
            String clientDataGarbageDirName = Defaults.garbageDataRoot + ChatServer.fileSeparator + group;
            String clientDirName = Defaults.clientRoot + ChatServer.fileSeparator + group;

            if (hasTemplateXmlFile)
            {

                try
                {
                    // The current client folder is removed first, so the copy from garbage does
                    // not mix with anything left there, such as the demo links from deleteGroup.
                    FileUtil2.deleteDirectory(clientDirName);
                }
                catch (Exception ex21)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- del client dict error: " + ex21, 2 ) );
                }

                try
                {
                    // An empty Defaults.garbageDataRoot turns off moving data, matching
                    // deleteGroup, which then does not move the data out either.
                    if (Defaults.garbageDataRoot.trim().length() != 0)
                    {
                        // Each move is a copy followed by a delete, so a failed copy throws before
                        // the delete and the source stays in the deleted area.
                        FileUtil2.copyDirectory(clientDataGarbageDirName, localDirName);
                        FileUtil2.deleteDirectory(clientDataGarbageDirName);
                    }
                }
                catch (Exception ex2)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy data dict or del dict in garbage error: " + ex2, 2 ) );
                }

                try
                {
                    FileUtil2.copyDirectory(clientGarbageDirName, clientDirName);
                    FileUtil2.deleteDirectory(clientGarbageDirName);

                    if (updateSwf)
                    {
                        // The .swf links and the manager link are made only after the client
                        // folder is back, because both write into it; if the copy throws, they are
                        // skipped.
                        makeSwfLinks(skin, group);
                    }
                    makeManagerLink(group);
                }
                catch (Exception ex21)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy client or del client folder in garbage or make swf link file or make manager data link file error: " + ex21, 2 ) );
                }

                try
                {
                    // Only this last move decides the result: 1 when the file is copied and the
                    // template removed, 5 when either step throws.
                    FileUtil2.copyFile(fromXmlFileName, toXmlFileName);
                    FileUtil2.deleteFile(fromXmlFileName);
                    return 1;
                }
                catch (Exception ex3)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy server xml file or del server xml file in garbage error: " + ex3, 2 ) );
                    return 5;
                }
            }
            else if (hasTemplateDirFile)
            {

                // Same steps as the XML branch, except that a whole server folder is moved back at
                // the end.
                try
                {
                    FileUtil2.deleteDirectory(clientDirName);
                }
                catch (Exception ex21)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- del client dict error: " + ex21, 2 ) );
                }

                try
                {
                    if (Defaults.garbageDataRoot.trim().length() != 0)
                    {
                        FileUtil2.copyDirectory(clientDataGarbageDirName, localDirName);
                        FileUtil2.deleteDirectory(clientDataGarbageDirName);
                    }
                }
                catch (Exception ex2)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy data dict or del dict in garbage error: " + ex2, 2 ) );
                }

                try
                {
                    FileUtil2.copyDirectory(clientGarbageDirName, clientDirName);
                    FileUtil2.deleteDirectory(clientGarbageDirName);

                    if (updateSwf)
                    {
                        makeSwfLinks(skin, group);
                    }
                    makeManagerLink(group);
                }
                catch (Exception ex21)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy client or del client folder in garbage or make swf link file or make manager data link file error: " + ex21, 2 ) );
                }

                try
                {
                    // The server folder goes back to its place under ChatServer.groupsPath, so
                    // hasServerXml is true again once this succeeds.
                    FileUtil2.copyDirectory(fromDirName, toDirName);
                    FileUtil2.deleteDirectory(fromDirName);
                    return 1;
                }
                catch (Exception ex3)
                {
                    LogHub.getInstance().log( new LogEvent( new LogSource(logger), "restore group -- copy server group dict file or del server group dict in garbage error: " + ex3, 2 ) );
                    return 5;
                }
            }
        }
        return 2;
    }

    /**
     * Moves a group out of service. It returns 2 for a bad name or a missing server folder, 3 for
     * a reserved name, and 4 when moving the server folder fails. The manager data link, data
     * folder and client folder are each handled best-effort, and only the server folder move sets
     * the result. On success, makeDemoLinks refills the client path. restoreGroup reverses these
     * moves.
     */
    public final int deleteGroup(String group)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        if (ChatGroup.isReservedName(group))
        {
            return 3;
        }

        if (!groupDirExists(group))
        {
            return 2;
        }
        String fromDirName = ChatServer.groupsPath + ChatServer.fileSeparator + group;
        // Resolved against the process working directory; restoreGroup copies back into the same
        // relative path.
        String localDirName = "data" + ChatServer.fileSeparator + group;
        String clientDirName = Defaults.clientRoot + ChatServer.fileSeparator + group;
        String toDirName = Defaults.templatesRoot + ChatServer.fileSeparator + group;
        String clientGarbage = Defaults.garbageRoot + ChatServer.fileSeparator + group;
        // Starts at 1 and is set again by the server-folder move below, which alone decides the
        // returned code.
        int result = 1;

        try
        {
            // remove the manager data link
            String managerDataDir = Defaults.clientRoot + ChatServer.fileSeparator + group +
                    ChatServer.fileSeparator + "manager" + ChatServer.fileSeparator + "data";
            // rm is given the link path with no trailing separator, so it removes the link and not
            // the data folder the link points to. runShell does not wait, so the rm may still be
            // running when the steps below start.
            runShell(new String[] {"rm", "-fr", managerDataDir});
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "delete manager data link file error:" + ex, 2 ) );
        }

        try
        {
            // The data folder is moved only when a garbage data root is set; otherwise it stays in
            // place.
            if (Defaults.garbageDataRoot.trim().length() != 0)
            {
                FileUtil2.copyDirectory(localDirName, Defaults.garbageDataRoot + ChatServer.fileSeparator + group);
                FileUtil2.deleteDirectory(localDirName);
            }
        }
        catch (Exception ex2)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "del group -- copy data dict to garbage or del data dict error: " + ex2, 2 ) );
        }

        try
        {
            // The client folder goes to garbageRoot, and restoreGroup copies it back from there.
            FileUtil2.copyDirectory(clientDirName, clientGarbage);
            FileUtil2.deleteDirectory(clientDirName);
        }
        catch (Exception ex2)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "del group -- copy client dict to garbage or del client dict error: " + ex2, 2 ) );
        }

        try
        {
            // The server folder goes to templatesRoot, where hasTemplateDir finds it; from then on
            // addGroup refuses the name with 4 and restoreGroup can bring it back.
            FileUtil2.copyDirectory(fromDirName, toDirName);
            FileUtil2.deleteDirectory(fromDirName);
            result = 1;
        }
        catch (Exception ex3)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "del group -- copy server group dict to garbage or del server group dict error: " + ex3, 2 ) );
            result = 4;
        }

        // Demo links are added only after a successful move, so a failed delete does not get a new
        // client folder on top of the old one.
        if (result == 1)
        {
            try
            {
                makeDemoLinks(group);
            }
            catch (Exception ex4)
            {
                LogHub.getInstance().log( new LogEvent( new LogSource(logger), "del group -- make demo link file error: " + ex4, 2 ) );
            }
        }

        return result;
    }

    /**
     * Creates a new group. It returns 5 for a bad name or any failure, 2 for a reserved name, 3
     * when server.xml already exists, and 4 when a deleted copy is still in the templates area.
     * The skin is copied into the client folder and the default settings into the server folder,
     * then client.xml and the HTML pages are given this server's hosts, ports and group. After
     * that the .swf links, manager login files and manager link are made, client.xml is copied to
     * the server folder, and the settings record is written. Any exception undoes the work by
     * deleting the new folders.
     */
    public final int addGroup(String skin, String group, String key, UserInfo settings)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 5;
        }
        if (ChatGroup.isReservedName(group))
        {
            return 2;
        }

        if (hasServerXml(group))
        {
            return 3;
        }

        if (hasTemplateXml(group) || hasTemplateDir(group))
        {
            return 4;
        }

        // The server folder starts as a copy of the "default" folder under Defaults.skinsRoot,
        // whatever skin was chosen.
        String defaultSkin = Defaults.skinsRoot + ChatServer.fileSeparator + "default";
        String skinRoot = (String) Defaults.skinPaths.get(skin);
        if (skinRoot == null)
        {
            skinRoot = (String) Defaults.skinPaths.get(Defaults.defaultSkin);
        }

        String toDirName = ChatServer.groupsPath + ChatServer.fileSeparator + group;
        // Starts at 3 but is always set again: to 1 at the end of the try, or to 5 in the catch.
        int result = 3;
        String clientRoot = Defaults.clientRoot + ChatServer.fileSeparator + group;
        try
        {
            String clientXmlFile = clientRoot + ChatServer.fileSeparator + "client.xml";

            // Both copies must come first, because client.xml is then read from the new client
            // folder.
            FileUtil2.copyDirectory(skinRoot, clientRoot);
            FileUtil2.copyDirectory(defaultSkin, toDirName);
            // The skin must provide client.xml with Connection, primaryServer, secondaryServer,
            // httpServer and group elements that carry host, port and value attributes. A missing
            // one throws a NullPointerException, which leads to the rollback and a result of 5.
            Document clientDoc = XmlFile.read(new File(clientXmlFile));
            Element e = clientDoc.getRootElement();

            Element cn = e.getChild("Connection");

            Element parent = cn.getChild("primaryServer");
            parent.getAttribute("host").setValue(Defaults.primaryHost);
            // Ports are written as decimal strings; for example, port 51127 becomes "51127".
            parent.getAttribute("port").setValue(ChatServer.primaryServerPort + "");
            parent = cn.getChild("secondaryServer");
            parent.getAttribute("host").setValue(Defaults.secondaryHost);
            parent.getAttribute("port").setValue(ChatServer.secondaryServerPort + "");
            parent = cn.getChild("httpServer");
            parent.getAttribute("host").setValue(Defaults.httpHost);
            parent.getAttribute("port").setValue(ChatServer.httpServerPort + "");

            e = e.getChild("group");
            e.getAttribute("value").setValue(group);

            XmlFile.write(clientDoc, clientXmlFile);

            // Rewrites the movie URL in each of the three pages to hold this server's hosts and
            // ports. replaceHtmlParams catches its own errors, so a missing page is only logged.
            replaceHtmlParams(group, "index.html", '"', '"', "123flashchat.swf");
            replaceHtmlParams(group, "admin_123flashchat.html", '"', '"', "admin_123flashchat.swf");
            replaceHtmlParams(group, "avatar_chat.html", '"', '"', "avatarchat.swf");
            makeSwfLinks(skin, group);

            // The password file holds one line, "admin:" followed by the encrypted key, and the
            // .htaccess file below points to it.
            String encryKey = PasswordUtil.encrypt(key);
            String account = "admin";
            // The manager protection steps have their own catch, so a failure here is logged and
            // addGroup still goes on and can return 1.
            try
            {
                String managerDirName = Defaults.clientRoot + ChatServer.fileSeparator +
                        group + ChatServer.fileSeparator + "manager";
                File managerDir = new File(managerDirName);
                if (!managerDir.exists())
                {
                    managerDir.mkdir();
                }
                // The password file is named after the group and kept in a fixed folder outside
                // the client folder.
                String managerPswdFile = "/home/chatuser/newhost/passwd/." + group + ".pwd";
                File f = new File(managerPswdFile);
                if (!f.exists())
                {
                    f.createNewFile();
                }

                FileUtil2.writeText(f, account + ":" + encryKey);
                String htaccess = managerDirName + "/.htaccess";
                File h = new File(htaccess);
                if (!h.exists())
                {
                    h.createNewFile();
                }
                // The lines are joined with CRLF, and the placeholder "passwordfile" is replaced
                // with the password file path.
                String htaccessStr =
                        "AuthName \"Examplesoft - 123 Flash Chat Server Host\"\r\n" +
                        "AuthType Basic\r\n" +
                        "AuthUserFile \"passwordfile\"\r\n" +
                        "Require valid-user";
                htaccessStr = htaccessStr.replaceAll("passwordfile", managerPswdFile);
                FileUtil2.writeText(h, htaccessStr);
            }
            catch (Exception ex1)
            {
                LogHub.getInstance().log( new LogEvent( new LogSource(logger), "create protect manager folder error:" + ex1, 2 ) );
            }
            makeManagerLink(group);

            // Puts a copy of client.xml in the server folder, which saveClientXml needs before it
            // will save, and which loadClientXml reads.
            FileUtil2.copyFile(clientXmlFile, toDirName + ChatServer.fileSeparator + "client.xml");

            boolean rr = saveGroupSettings(group, settings);
            if (!rr)
            {
                // A false result from saveGroupSettings is turned into an exception so that it
                // reaches the same rollback as every other failure.
                throw new Exception();
            }
            result = 1;
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "addGroup error :" + ex, 2 ) );
            result = 5;
            try
            {
                // Rollback removes the server folder, the client folder and the folder that holds
                // the record file; exceptions during rollback are ignored.
                FileUtil2.deleteDirectory(toDirName);
                FileUtil2.deleteDirectory(clientRoot);

                UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
                RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), group);
                FileUtil2.deleteDirectory(new File(rf.getFilePath()).getParent());
            }
            catch (Exception ex2)
            {

            }
        }

        return result;
    }

    /**
     * Rebuilds the group's folders and then starts the group from its server.xml. It returns 2 for
     * a bad name or a missing server.xml, 4 for a reserved name, 1 when startGroupFromFile reports
     * success, and 3 otherwise. The rebuild runs before the server.xml check, so it also runs for
     * groups that then return 2.
     */
    public static int checkGroup(String group)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        if (ChatGroup.isReservedName(group))
        {
            return 4;
        }
        String clientDirName = Defaults.clientRoot + ChatServer.fileSeparator + group;
        String serverGroupDir = ChatServer.groupsPath + ChatServer.fileSeparator + group;

        ChatGroupManager.rebuildGroupFolder(group, ChatServer.groupsPath, clientDirName);

        String fileName = serverGroupDir + ChatServer.fileSeparator + "server.xml";

        File f = new File(fileName);
        if (!f.exists())
        {
            return 2;
        }
        boolean result = ChatGroupManager.startGroupFromFile(f);
        return result ? 1 : 3;
    }

    /**
     * Starts a group that is already loaded. It returns 1 when start returns normally and 3 when
     * it throws. When no group is loaded under the name, it returns 4 if the server folder exists
     * and 2 if it does not. The name is trimmed and checked for emptiness only.
     */
    public final int startGroup(String group)
    {
        group = group.trim();
        if (group.length() == 0)
        {
            return 2;
        }

        ChatGroup room = ChatGroup.findGroup(group);
        if (room != null)
        {
            try
            {
                room.start();
                return 1;
            }
            catch (Exception ex)
            {
                return 3;
            }
        }
        else
        {
            if (groupDirExists(group))
            {
                return 4;
            }
            else
            {
                return 2;
            }
        }
    }

    /**
     * Adds one "item" child to msg for each group and returns the same msg. For example, a group
     * "lobby" with a limit of 50, 3 connections and 2 rooms adds an item with name "lobby", max
     * "50", connections "3" and rooms "2".
     */
    public static Message appendGroupItems(Message msg)
    {
        ChatGroup[] rooms = ChatGroup.allGroups();
        for (int i = 0, len = rooms.length; i < len; i++)
        {
            ChatGroup room = rooms[i];
            int max = room.getMaxConnection();
            int sum = room.getConnectionCount();
            int rn = room.getRoomCount();
            String name = room.getGroupName();
            Message item = new Message("item");
            item.addAttribute("name", name);
            item.addAttribute("max", max + "");
            item.addAttribute("connections", sum + "");
            item.addAttribute("rooms", rn + "");

            msg.addChild(item);
        }
        return msg;
    }

    /**
     * Finds the first swfName in the group's HTML page and takes the double-quoted value that
     * contains it. Every copy of that value in the file is then replaced with a URL of the form
     * <rootUrl>/<group>/<swfName>?init_host=...&init_root=<rootUrl>/<group>/. For example, in
     * src="x/a.swf?v=1" with swfName "a.swf", the target is x/a.swf?v=1. The new URL still
     * contains swfName, so calling this again swaps in the current hosts and ports.
     */
    public static void replaceHtmlParams(String group, String htmlName, char startQuote, char endQuote,
                                         String swfName)
    {

        group = group.trim();
        swfName = swfName.trim();
        // A name with a separator or a dot segment is refused here, so the page path stays inside
        // the client root.
        if (!isPlainName(group))
        {
            return;
        }
        String clientRoot = Defaults.clientRoot + ChatServer.fileSeparator + group;
        try
        {
            String filePath = clientRoot + ChatServer.fileSeparator + htmlName;
            File file = new File(filePath);
            String htmlText = FileUtil2.readText(file, true);
            int index = htmlText.indexOf(swfName);
            int start = -1;
            if (index > -1)
            {
                String t = htmlText.substring(0, index);
                // Scans backwards from the match to the nearest double quote, so start points just
                // after the opening quote of the value that holds swfName.
                for (int i = t.length() - 1; i >= 0; i--)
                {
                    char c = t.charAt(i);
                    if (c == '"')
                    {
                        start = i + 1;
                        break;
                    }
                }
            }

            if (start > -1)
            {
                index = htmlText.indexOf('"', start);
            }

            // The value must be non-empty; if swfName is missing or has no surrounding quotes, the
            // file is not rewritten.
            if (start > -1 && index > -1 && start < index)
            {
                String host = Defaults.primaryHost;
                int port = ChatServer.primaryServerPort;
                String host2 = Defaults.secondaryHost;
                int port2 = ChatServer.secondaryServerPort;
                String host3 = Defaults.httpHost;
                int port3 = ChatServer.httpServerPort;
                StringBuffer sbuffer = new StringBuffer();
                String target = htmlText.substring(start, index).trim();

                sbuffer.append(Defaults.rootUrl);
                sbuffer.append("/");
                sbuffer.append(group);
                sbuffer.append("/");
                sbuffer.append(swfName);
                sbuffer.append("?init_host=");
                sbuffer.append(host);
                sbuffer.append("&init_port=");
                sbuffer.append(port);
                sbuffer.append("&init_host_s=");
                sbuffer.append(host2);
                sbuffer.append("&init_port_s=");
                sbuffer.append(port2);
                sbuffer.append("&init_host_h=");
                sbuffer.append(host3);
                sbuffer.append("&init_port_h=");
                sbuffer.append(port3);
                sbuffer.append("&init_group=");
                sbuffer.append(group);
                sbuffer.append("&init_root=");
                sbuffer.append(Defaults.rootUrl);
                sbuffer.append("/");
                sbuffer.append(group);
                sbuffer.append("/");

                // The old value is escaped before being used as the replaceAll pattern, so
                // characters such as '?' and '.' in the old URL match literally.
                target = RegexUtil.escape(target);
                String result = htmlText.replaceAll(target, sbuffer.toString());
                FileUtil2.writeText(file, result);
            }
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "replace html code error: " + ex, 2 ) );
        }
    }

    /**
     * Brings the Logs/message-logs settings of the group's XML document and the log fields of the
     * room into step, then makes sure the group has a record file. The changes are made only in
     * memory; it returns true when the document was modified and does not save it. Missing
     * required elements or attributes throw out of this method, because it has no catch.
     */
    public final boolean updateLogConfig(ChatGroup room)
    {
        boolean changed = false;

        Document doc = room.getXmlDocument();
        Element self = doc.getRootElement();

        String logsType = ChatServer.webFileExtension;
        // Start from the Defaults values; they are written into the XML when message-logs is
        // missing or Defaults.writeLogConfig is true.
        String path为PublicMessage = Defaults.publicLogPrefix +
                room.getGroupName() +
                ChatServer.fileSeparator +
                Defaults.logFileName;
        boolean enablePublicMessage = Defaults.defaultPublicEnabled;
        String rootUrl为PublicMessage = Defaults.rootUrl + "/" + room.getGroupName() + "/" + Defaults.logFileName;
        String logFileName为PublicMessage = Defaults.defaultPublicFileName;
        boolean showButton为PublicMessage = Defaults.defaultPublicButton;

        String path为PrivateMessage = Defaults.privateLogPrefix +
                room.getGroupName() +
                ChatServer.fileSeparator +
                Defaults.privateLogFile;
        boolean enablePrivateMessage = Defaults.defaultPrivateEnabled;
        String logFileName为PrivateMessage = Defaults.defaultPrivateFileName;

        Element logs = self.getChild("Logs");
        Element s = logs.getChild("message-logs");

        if (s != null)
        {
            // Without writeLogConfig, the XML values are kept and copied into the room, after
            // their separators and trailing separators are tidied.
            if (!Defaults.writeLogConfig)
            {
                if (s.getChild("logs-type") != null)
                {
                    logsType = s.getChild("logs-type").getText();
                }
                else
                {
                    Element lt = new Element("logs-type");
                    lt.setText(logsType);
                    s.addContent(lt);
                    changed = true;
                }

                path为PublicMessage = s.getChild("public-message-path").getText();
                if (path为PublicMessage.length() != 0)
                {
                    // Separators are changed to match the platform. For example, with "/" as the
                    // separator, "C:\logs\grp\" becomes "C:/logs/grp/", and the trailing "/" is
                    // then dropped, giving "C:/logs/grp".
                    if (ChatServer.fileSeparator.equals("\\"))
                    {
                        path为PublicMessage = path为PublicMessage.replaceAll("/", "\\\\");
                    }
                    else
                    {
                        path为PublicMessage = path为PublicMessage.replaceAll("\\\\", "/");
                    }
                    // The length check above makes length() - 1 a valid index; changed becomes
                    // true whenever the path is non-empty, even when tidying leaves it the same.
                    String lastChar = path为PublicMessage.substring(path为PublicMessage.length() - 1);
                    if (lastChar.equals(ChatServer.fileSeparator))
                    {
                        path为PublicMessage = path为PublicMessage.substring(0, path为PublicMessage.length() - 1);
                    }
                    s.getChild("public-message-path").setText(path为PublicMessage);
                    changed = true;
                }
                // The enable attribute must be present; only "On" in any letter case turns public
                // logging on.
                enablePublicMessage = s.getChild("public-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On");


                rootUrl为PublicMessage = s.getChild("public-message-root-url").getText();
                if (rootUrl为PublicMessage.length() != 0)
                {
                    // Only a trailing "/" is dropped from the root URL, and changed is set only
                    // when that happens.
                    String lastChar = rootUrl为PublicMessage.substring(rootUrl为PublicMessage.length() - 1);
                    if (lastChar.equals("/"))
                    {
                        rootUrl为PublicMessage = rootUrl为PublicMessage.substring(0, rootUrl为PublicMessage.length() - 1);
                        s.getChild("public-message-root-url").setText(rootUrl为PublicMessage);
                        changed = true;
                    }
                }

                logFileName为PublicMessage = s.getChild("public-message-file-name").getText();
                // The button setting is read when present; when it is missing, an element set to
                // "Off" is added to the XML.
                if (s.getChild("public-message-button") != null)
                {

                    showButton为PublicMessage = s.getChild("public-message-button").getText().equalsIgnoreCase("on");
                }
                else
                {
                    Element slb = new Element("public-message-button");
                    slb.setText("Off");
                    s.addContent(slb);
                    changed = true;
                }


                path为PrivateMessage = s.getChild("private-message-path").getText();
                if (path为PrivateMessage.length() != 0)
                {
                    if (ChatServer.fileSeparator.equals("\\"))
                    {
                        path为PrivateMessage = path为PrivateMessage.replaceAll("/", "\\\\");
                    }
                    else
                    {
                        path为PrivateMessage = path为PrivateMessage.replaceAll("\\\\", "/");
                    }
                    String lastChar = path为PrivateMessage.substring(path为PrivateMessage.length() - 1);
                    if (lastChar.equals(ChatServer.fileSeparator))
                    {
                        path为PrivateMessage = path为PrivateMessage.substring(0, path为PrivateMessage.length() - 1);
                    }
                    s.getChild("private-message-path").setText(path为PrivateMessage);
                    changed = true;
                }
                enablePrivateMessage = s.getChild("private-message-path").getAttribute("enable").getValue().equalsIgnoreCase("On");
                logFileName为PrivateMessage = s.getChild("private-message-file-name").getText();
            }
            else
            {
                // With writeLogConfig set, every message-logs value is overwritten with the
                // Defaults-based values from the top of the method, and changed is always set.
                if (s.getChild("logs-type") != null)
                {
                    s.getChild("logs-type").setText(logsType);
                }
                else
                {
                    Element lt = new Element("logs-type");
                    lt.setText(logsType);
                    s.addContent(lt);
                }

                s.getChild("public-message-path").getAttribute("enable").setValue(
                        enablePublicMessage ? "On" : "Off");
                s.getChild("public-message-path").setText(path为PublicMessage);
                s.getChild("public-message-root-url").setText(rootUrl为PublicMessage);
                s.getChild("public-message-file-name").setText(logFileName为PublicMessage);

                if (s.getChild("public-message-button") != null)
                {
                    s.getChild("public-message-button").setText(showButton为PublicMessage ? "On" : "Off");
                } else {
                    Element slb = new Element("public-message-button");
                    slb.setText(showButton为PublicMessage ? "On" : "Off");
                    s.addContent(slb);
                }

                s.getChild("private-message-path").getAttribute("enable").setValue(
                        enablePrivateMessage ? "On" : "Off");
                s.getChild("private-message-path").setText(path为PrivateMessage);
                s.getChild("private-message-file-name").setText(logFileName为PrivateMessage);
                changed = true;
            }
        }
        else
        {
            // Builds a complete message-logs section in a fixed child order, appends it to Logs,
            // and drops any "message-log" element.
            Element t = new Element("logs-type");
            t.setText(logsType);

            Element messageLogs = new Element("message-logs");

            Element slp = new Element("public-message-path");
            slp.setAttribute("enable", enablePublicMessage ? "On" : "Off");
            slp.setText(path为PublicMessage);

            Element srup = new Element("public-message-root-url");
            srup.setText(rootUrl为PublicMessage);

            Element slf = new Element("public-message-file-name");
            slf.setText(logFileName为PublicMessage);

            Element slb = new Element("public-message-button");
            slb.setText(showButton为PublicMessage ? "On" : "Off");

            Element slr = new Element("private-message-path");
            slr.setAttribute("enable", enablePrivateMessage ? "On" : "Off");
            slr.setText(path为PrivateMessage);

            Element smf = new Element("private-message-file-name");
            smf.setText(logFileName为PrivateMessage);

            messageLogs.addContent(t);
            messageLogs.addContent(slp);
            messageLogs.addContent(srup);
            messageLogs.addContent(slf);
            messageLogs.addContent(slb);
            messageLogs.addContent(slr);
            messageLogs.addContent(smf);
            logs.addContent(messageLogs);

            if (logs.getChild("message-log") != null)
            {
                logs.removeChild("message-log");
            }
            changed = true;
        }


        room.setLogsType(logsType);
        // Logging counts as enabled when either the public or the private log is on.
        room.setLogEnabled(enablePublicMessage || enablePrivateMessage);

        room.setPublicPath(path为PublicMessage);
        room.setPublicEnabled(enablePublicMessage);
        room.setPublicRootUrl(rootUrl为PublicMessage);
        room.setPublicFileName(logFileName为PublicMessage);
        room.setPublicButton(showButton为PublicMessage);

        room.setPrivatePath(path为PrivateMessage);
        room.setPrivateEnabled(enablePrivateMessage);
        room.setPrivateFileName(logFileName为PrivateMessage);

        UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
        RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), room.getGroupName());

        // A new record is built only when none exists. It is filled from the Modules section and
        // max-connection, and then passed to saveGroupSettings, which fills in the defaults and
        // writes it.
        if (!rf.recordExists())
        {
            int maxGuests = 0;
            boolean enableAudioVideo = false;
            boolean enableImageTransfer = false;
            boolean enableWhiteBoard = false;
            boolean enableAvatarChat = false;
            boolean enableRemoteController = false;
            boolean enableHandWritingMSN = false;
            boolean enableFileTransferMSN = false;
            boolean enableBuddyList = false;


            Element moduleElement = self.getChild("Modules");

            // These five module elements and their enable attributes are required; a missing one
            // throws a NullPointerException.
            boolean enableModeratedChatEdition = moduleElement.getChild("moderated-chat").getAttribute("enable").getValue().equalsIgnoreCase("ON");
            boolean enableChangeNickEdition = moduleElement.getChild("change-nick").getAttribute("enable").getValue().equalsIgnoreCase("ON");

            boolean enableInvisibleAdminEdition = moduleElement.getChild("invisible-admin").getAttribute("enable").getValue().equalsIgnoreCase("ON");

            Element e = new Element("encrypt-message");
            boolean enableEncryptMessageEdition = moduleElement.getChild("encrypt-message").getAttribute("enable").getValue().equalsIgnoreCase("ON");

            e = new Element("event-chat");
            boolean enableEventChatEdition = moduleElement.getChild("event-chat").getAttribute("enable").getValue().equalsIgnoreCase("ON");

            Element child = null;
            // flashcom-audio-video is used when present, otherwise audio-video. An enable
            // attribute overrides audio and video: for example, audio="on" video="off"
            // enable="off" gives false.
            if (moduleElement.getChild("flashcom-audio-video") != null)
            {
                child = moduleElement.getChild("flashcom-audio-video");
            }
            else
            {
                child = moduleElement.getChild("audio-video");
            }
            if (child != null)
            {
                boolean au = false;
                boolean vi = false;
                if (child.getAttribute("audio") != null)
                {
                    au = child.getAttribute("audio").getValue().equalsIgnoreCase("on");
                }
                if (child.getAttribute("video") != null)
                {
                    vi = child.getAttribute("video").getValue().equalsIgnoreCase("on");
                }
                if (child.getAttribute("enable") != null)
                {
                    au = vi = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
                }
                enableAudioVideo = au | vi;
            }

            child = moduleElement.getChild("image-transfer");
            if (child != null)
            {
                // Once image-transfer is present, both enableLobby and enablePrivate must exist;
                // either one set to "ON" turns the feature on.
                enableImageTransfer = child.getAttribute("enableLobby").getValue().equalsIgnoreCase("ON") |
                        child.getAttribute("enablePrivate").getValue().equalsIgnoreCase("ON");
            }
            child = moduleElement.getChild("white-board");
            if (child != null)
            {
                enableWhiteBoard = child.getAttribute("enable").getValue().equalsIgnoreCase("ON");
            }
            child = moduleElement.getChild("buddy-list");
            if (child != null)
            {
                enableBuddyList = child.getAttribute("enable").getValue().equalsIgnoreCase("ON");
            }
            child = moduleElement.getChild("visual-avatar-chat");
            if (child != null)
            {
                enableAvatarChat = child.getAttribute("enable").getValue().equalsIgnoreCase("ON");
            }
            child = moduleElement.getChild("chat-room-remote-controller-msn-edition");
            if (child != null)
            {
                enableRemoteController = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
            }
            child = moduleElement.getChild("hand-writing");
            if (child != null)
            {
                enableHandWritingMSN = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
            }
            child = moduleElement.getChild("file-transfer");
            if (child != null)
            {
                enableFileTransferMSN = child.getAttribute("enable").getValue().equalsIgnoreCase("on");
            }

            // parseInt throws on text that is not a number. A value of 0 or above 1000 is stored
            // as 0; for example, 500 stays 500 and 2000 becomes 0.
            int max = Integer.parseInt(self.getChild("max-connection").getText());
            if (max > 1000 || max == 0)
            {
                maxGuests = 0;
            }
            else
            {
                maxGuests = max;
            }

            UserInfo newUi = new UserInfo();
            newUi.setMaxConnections(maxGuests);
            newUi.setType(1);
            newUi.setBuddyListEnabled(enableBuddyList);
            newUi.setChangeNickEnabled(enableChangeNickEdition);
            newUi.setEncryptMessageEnabled(enableEncryptMessageEdition);
            newUi.setEventChatEnabled(enableEventChatEdition);
            newUi.setAudioVideoEnabled(enableAudioVideo);
            newUi.setInvisibleAdminEnabled(enableInvisibleAdminEdition);
            newUi.setModeratedChatEnabled(enableModeratedChatEdition);
            newUi.setImageTransferEnabled(enableImageTransfer);
            newUi.setWhiteBoardEnabled(enableWhiteBoard);
            newUi.setAvatarChatEnabled(enableAvatarChat);
            newUi.setRemoteControllerEnabled(enableRemoteController);
            newUi.setHandWritingEnabled(enableHandWritingMSN);
            newUi.setFileTransferEnabled(enableFileTransferMSN);
            newUi.setAccount(RecordFile.formatRecord(newUi));
            saveGroupSettings(room.getGroupName(), newUi);
        }
        // Runs whether or not the record was just created; the room then keeps this RecordFile,
        // which getGroupInfo reads for groups that are loaded.
        rf.checkStatus();
        room.setRecordFile(rf);

        return changed;
    }

    /**
     * Starts the command with each array element as a separate argument, without a shell, and
     * returns as soon as the process starts. It neither waits for the process nor reads its exit
     * code or output; IOException means the process could not be started.
     */
    private static void runShell(String[] cmd) throws IOException
    {
        Runtime.getRuntime().exec(cmd);
    }

    /**
     * Copies what the group's client folder lacks from every top-level entry of the skin folder
     * except "default", merges existing XML files, and then fills the custom skins from the
     * default skin. An unknown skin name falls back to Defaults.defaultSkin. Errors are logged,
     * including any thrown from upgradeCustomSkins, which has no catch of its own.
     */
    public final void upgradeClientFiles(String skin, String group)
    {
        try
        {
            if (!isPlainName(group.trim()))
            {
                return;
            }
            String skinRoot = (String) Defaults.skinPaths.get(skin);
            if (skinRoot == null)
            {
                skinRoot = (String) Defaults.skinPaths.get(Defaults.defaultSkin);
            }
            File dir = new File(skinRoot);
            if (dir.exists() && dir.isDirectory())
            {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    String name = files[i].getName();
                    // "default" is skipped here because upgradeCustomSkins reads it as the source
                    // for custom skins rather than copying it into the client folder.
                    if (name.equals("default"))
                    {
                        continue;
                    }
                    else
                    {
                        upgradeFile(skinRoot, files[i], group);
                    }
                }
            }
            upgradeCustomSkins(skinRoot, group);

        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "Upgrade client files error: " + ex, 2 ) );
        }
    }

    /**
     * Switches a group's client files to another skin by relinking the .swf files and copying what
     * the client folder lacks. It returns 2 for a bad name, a missing client folder, or when a
     * folder of that name exists under garbageRoot. It returns 3 for an unknown skin, since there
     * is no fallback here, and 1 after both steps. Both helpers log their own errors, so those
     * errors still lead to 1.
     */
    public final int changeClientVersion(String skin, String group)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 2;
        }
        boolean hasClientDir = false;
        group = group.trim();
        if (group.length() == 0)
        {
            hasClientDir = false;
        }
        else
        {
            String path = Defaults.clientRoot + ChatServer.fileSeparator + group;
            File f = new File(path);
            hasClientDir = f.exists();
        }
        if (!hasClientDir)
        {
            return 2;
        }

        boolean isUpgrading = false;
        group = group.trim();
        if (group.length() == 0)
        {
            isUpgrading = false;
        }
        else
        {
            String path = Defaults.garbageRoot + ChatServer.fileSeparator + group;
            File f = new File(path);
            isUpgrading = f.exists();
        }
        if (isUpgrading)
        {
            return 2;
        }

        String skinRoot = (String) Defaults.skinPaths.get(skin);
        if (skinRoot == null)
        {
            return 3;
        }
        try
        {
            // .swf links are replaced before the other files are copied; upgradeFile then skips
            // the .swf names already present in the client folder.
            makeSwfLinks(skin, group);
            upgradeClientFiles(skin, group);
            return 1;
        }
        catch (Exception ex)
        {
            LogHub.getInstance().log( new LogEvent( new LogSource(logger), "change client version error: " + ex, 2 ) );
            return 4;
        }
    }

    /**
     * Returns a two-element array made of the result code as a string and the group's record
     * Message or null. The code is "3" for a bad name or any exception, "2" when server.xml is
     * missing, and "1" when a record was loaded. A loaded group uses the RecordFile set on it by
     * updateLogConfig; otherwise a RecordFile is built and read only when checkStatus returns 3.
     */
    public final Object[] getGroupInfo(String group)
    {
        group = group.trim();
        int resultCode = 3;
        Message info = null;
        try
        {
            if (group.length() == 0 || !isPlainName(group))
            {
                return new Object[]{String.valueOf(resultCode), info};
            }
            if (!hasServerXml(group))
            {
                return new Object[]{String.valueOf(2), info};
            }

            ChatGroup room = ChatGroup.findGroup(group);
            if (room != null)
            {
                info = room.getRecordFile().loadRecord(room.getRecordFile().getRecordKey());
            }
            else
            {
                UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
                RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), group);
                int status = rf.checkStatus();
                if (status == 3)
                {
                    info = rf.loadRecord(rf.getRecordKey());
                }
            }
            if (info != null)
            {
                resultCode = 1;
            }
        }
        catch (Exception ex)
        {
            resultCode = 3;
        }
        return new Object[]{String.valueOf(resultCode), info};
    }

    /**
     * Replaces a group's record: the old record file is removed, then saveGroupSettings fills the
     * given settings with defaults and writes them. It returns 1 on success, 2 when server.xml is
     * missing, and 3 for a bad name or any failure. On failure the record path is removed again,
     * and errors during that cleanup are ignored.
     */
    public final int updateGroup(String group, UserInfo ui)
    {
        group = group.trim();
        if (group.length() == 0 || !isPlainName(group))
        {
            return 3;
        }

        if (!hasServerXml(group))
        {
            return 2;
        }

        int result = 3;

        try
        {
            UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
            RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), group);
            // The old record is removed before the new one is written, so a failed write leaves
            // the group with no record rather than the old one.
            FileUtil2.removeFile(rf.getFilePath());
            boolean r = saveGroupSettings(group, ui);
            if (!r)
            {
                throw new Exception();
            }
            result = 1;
        }
        catch (Exception ex)
        {
            try
            {
                UserInfo dui = ChatServer.getServerConfig().getDefaultUser();
                RecordFile rf = new RecordFile(dui.getVersionCode(), dui.getNickName(), dui.getLevel(), group);
                FileUtil2.removeFolder(rf.getFilePath());
            }
            catch (Exception ex1)
            {
            }
            result = 3;
        }

        return result;
    }
}
