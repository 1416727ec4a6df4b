/*
 * Wraps Windows-specific operations: reading and writing registry values, listing installed
 * programs from the Uninstall keys, running installers, uninstallers and shell tools through
 * GoodWindowsExec, and installing printer drivers from downloaded packages. Native helpers in
 * utility.dll are reached through the JNA interface CLibrary, which loads the DLL from
 * Constant.JAR_DIR_PATH the first time INSTANCE is touched. Most command runners build a token
 * list, pass it with two StringBuffers to GoodWindowsExec.exec and return the exit code. Registry
 * locations travel between methods as comma-joined strings such as "HKLM,key" or
 * "HKLM,key,valueName", produced by getLocalAppRegistryWithPath and split by readReg, writeReg and
 * the force-install methods. Driver installs run extraction, INF discovery, pnputil install,
 * FileRepository verification, record writing and folder cleanup in that order.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.entity.UninstallRegistry;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.InstallReportSingleParamExtBean;
import com.selrelia.model.InstallTaskBean;
import com.selrelia.utils.Constant;
import com.selrelia.utils.GoodWindowsExec;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no fields of their own: WMI_WORK is static and shared by every instance, and
 * forceInstallSyncRegistry locks on the instance, so callers that need force-install changes
 * serialized must share one instance.
 */
public class WindowsService {
    private final static Logger logger = LoggerFactory.getLogger(WindowsService.class);
    /**
     * Chooses how existProcess looks for processes: true means tasklist piped to findstr, false
     * means the native GetNumByName count; every constructor call resets it to false.
     */
    private static boolean WMI_WORK = false;

    public WindowsService(){
        // Only logs the account name and warns when utility.dll is absent; it does not load the
        // library, so a missing DLL shows up later as an error on the first use of
        // CLibrary.INSTANCE.
        String username = System.getProperty("user.name");
        logger.info("username->{}",username);
        //不检查WMI 工作是否正常，默认都是检测不正常
        WMI_WORK = false;

        logger.info("username environment variables->{}", System.getProperty("user.name"));
        // Same path that CLibrary.INSTANCE passes to Native.load, so this check predicts whether
        // the native calls below can work.
        File f = new File(Constant.JAR_DIR_PATH+"\\dlls\\utility.dll");
        if (!f.exists()) {
            logger.error("dll not found");
        }
    }

    //加载代码
    public interface CLibrary extends Library {
        //DLL文件位置
        CLibrary INSTANCE =
                Native.load((Constant.JAR_DIR_PATH+"\\dlls\\utility.dll"), CLibrary.class);

        //根据进程名，查找数量
        int GetNumByName(WString processName);
        //激活指定的窗口
        int WinBringFront(WString windowTitle);

        //创建快捷方式
        int CreateShortcurt(WString out_lnkPath, WString path, WString iconLocation, WString arguments);

        //创建网络快捷方式
        int CreateInternetShortcut(WString lnkPath, WString URL, WString iconLocation);

        //从exe获取图标
        int GetIconFromExe(WString outIconPath, WString exeFilePath);

        //卸载软件
        int UninstallApp(WString displayName, WString displayVersion, WString uninstallString);

        //INF文件信息
        int GetInfFileInfo(String infFile, String filed, PointerByReference result);
        /**
         * Frees the buffer that GetInfFileInfo hands back through its PointerByReference;
         * getInfVersion and getInfClass copy the text out with getString before calling this, and
         * skip it when the pointer is null. Unlike the WString methods, GetInfFileInfo takes plain
         * String arguments, which JNA passes as narrow native strings.
         */
        int GetInfFileInfoClean(Pointer val);

        //安装软件
        String installApp(WString displayName, WString displayVersion, WString installer, WString cmdline);
    }

    /**
     * Returns true only when the ClientConnected value exists under the fixed HKLM key and equals
     * 1; a missing key, a missing value, or a non-DWORD value (the Integer cast throws) all land
     * in the catch and give false.
     */
    public boolean getClientConnected() {
        boolean res = false;
        try {
            TreeMap<String, Object> map = Advapi32Util.registryGetValues(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent"
            );
            Object object = map.get("ClientConnected");
            if (object != null) {
                Integer clientConnected = (Integer)object;
                if (clientConnected == 1) {
                    res = true;
                }
            }
        }
        catch (Exception e) {
            logger.info("getClientConnected exception: {}", e.toString());
        }
        return res;
    }

    /**
     * Case-insensitive prefix test on os.name: a value beginning "Windows" lowers to "windows..."
     * and passes; a missing property gives false.
     */
    public static boolean isWindows() {
        String os_name = System.getProperty("os.name");
        if (os_name!=null && os_name.toLowerCase().startsWith("win"))
            return true;
        return false;
    }

    /**
     * Reads the VersionCode DWORD under the fixed HKLM key, returning 0 off Windows, when the key
     * or value is missing, or when the value is not an Integer. Because 0 is also the failure
     * value, callers cannot tell a stored 0 from an absent one.
     */
    public static int getVersionCode() {
        int res = 0;
        if (isWindows()) {
            try {
                TreeMap<String, Object> map = Advapi32Util.registryGetValues(
                        WinReg.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\ecloudsoft\\Mirror\\AppSdk"
                );
                Object object = map.get("VersionCode");
                if (object != null) {
                    res = (Integer) object;
                }
            }
            catch (Exception e) {
                logger.error("error {}",e.getMessage());

            }
        }
        logger.info("VersionCode is {}",res);
        return res;
    }


    /**
     * Same lookup as getVersionCode for any value name under the HKLM key that getClientConnected
     * reads; a blank name skips the registry entirely and returns 0.
     */
    public static int getClinkAgentRegValue(String regName) {
        int res = 0;
        if (StringUtils.isNotBlank(regName) && isWindows()) {
            try {
                TreeMap<String, Object> map = Advapi32Util.registryGetValues(
                        WinReg.HKEY_LOCAL_MACHINE,
                        "SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent"
                );
                Object object = map.get(regName);
                if (object != null) {
                    res = (Integer) object;
                }
            }
            catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }
        }
        logger.info("{} is {}", regName, res);
        return res;
    }

    /**
     * Builds the installed-program list by visiting both Uninstall paths (native and WOW6432Node),
     * each under HKLM and then HKCU, four roots in all. Each subkey becomes an UninstallRegistry
     * through initByRegistry; rejected entries, KB updates and subkeys that fail to read are
     * dropped, a blank InstallDate is filled from the key's last write time, and a null
     * DisplayVersion becomes "". The same program listed under several roots appears once per
     * root. The result is sorted by DisplayName.
     */
    public List<UninstallRegistry> getLocalAppRegistry() {
        List<UninstallRegistry> list = new ArrayList<>();
        String[] regList = {
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"};

        WinReg.HKEY[] userList = {WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER};

        try {

            for (String reg : regList) {
                for (WinReg.HKEY hkey : userList) {

                    // Roots that lack the path are skipped instead of raising, so a system without
                    // the WOW6432Node path still lists its native entries.
                    if(Advapi32Util.registryKeyExists(hkey, reg)) {
                        // registryGetKeys returns only direct subkey names, one per entry; the
                        // full path is rebuilt as reg + "\\" + s for each read.
                        String[] arr = Advapi32Util.registryGetKeys(hkey, reg);
                        for (String s : arr) {
                            // The per-subkey try keeps one unreadable or malformed entry from
                            // stopping the scan of its siblings.
                            try {
                                TreeMap<String, Object> regValues = Advapi32Util.registryGetValues(hkey, reg + "\\" + s);

                                UninstallRegistry ur = new UninstallRegistry();
                                int res = initByRegistry(ur, regValues);
                                // Only a 0 from initByRegistry keeps the entry; -1 (filtered) and
                                // 1 (reflection failure) both drop it without a log line.
                                if (res == 0) {

                                    // The name can still be null when the DisplayName value had a
                                    // type the field rejects. Next, names containing "(KB" plus
                                    // exactly seven digits and ")" are treated as updates and
                                    // skipped: "Update (KB1234567)" matches, "Update (KB123456)"
                                    // does not.
                                    if (ur.getDisplayName() == null) {
                                        logger.info("skip empty DisplayName");
                                    }
                                    else if (ur.getDisplayName()!=null && ur.getDisplayName().matches("(.*)\\(KB[0-9]{7}\\)(.*)")) {
                                        logger.info("skip KB");
                                    }
                                    else {
                                        //没有InstallDate时，用注册表项的最后写入时间代替
                                        if (StringUtils.isBlank(ur.getInstallDate())) {
                                            // The subkey is opened only to query its last write
                                            // time; the handle is closed in the finally block
                                            // below.
                                            WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();

                                            // A failed open leaves InstallDate blank and the entry
                                            // is still listed.
                                            int rc = Advapi32.INSTANCE.RegOpenKeyEx(hkey, reg + "\\" + s, 0, WinNT.KEY_READ, phkKey);
                                            if (rc == W32Errors.ERROR_SUCCESS) {
                                                try {
                                                    Advapi32Util.InfoKey infoKey = Advapi32Util.registryQueryInfoKey(phkKey.getValue(), 0);
                                                    WinBase.FILETIME lpftLastWriteTime = infoKey.lpftLastWriteTime;
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                                    // FILETIME.toDate gives a java.util.Date, formatted
                                                    // as four-digit year, two-digit month and two-digit
                                                    // day separated by slashes in the JVM's default time
                                                    // zone.
                                                    String installDate = sdf.format(lpftLastWriteTime.toDate());
                                                    ur.setInstallDate(installDate);
                                                }
                                                catch (Win32Exception e) {
                                                    logger.error("Advapi32Util.registryQueryInfoKey error {}", e.getMessage());
                                                }
                                                finally {
                                                    // Closing runs even when the query throws; if the
                                                    // close itself fails, the Win32Exception leaves
                                                    // before list.add, so the per-subkey catch drops
                                                    // this entry.
                                                    rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
                                                    if (rc != W32Errors.ERROR_SUCCESS) {
                                                        throw new Win32Exception(rc);
                                                    }
                                                }
                                            }
                                        }

                                        // Normalising null to "" lets isInstalled call equals on
                                        // the version without a null check.
                                        if (ur.getDisplayVersion() == null)
                                            ur.setDisplayVersion("");

                                        list.add(ur);
                                    }


                                }

                            }
                            catch (Exception e) {
                                logger.info("registryGetValues exception: {}: {}, {}", e.getMessage(), hkey, reg+"\\"+s);
                            }
                        }

                    }

                }
            }

        }
        catch (Exception e) {
            // An error outside the per-subkey catch, such as while listing subkeys, ends the whole
            // scan, but entries gathered so far are still sorted and returned.
            logger.info("getLocalAppRegistry exception: {}", e.getMessage());
        }

        // compareTo never sees a null name because entries reach the list only after the null
        // DisplayName check; String.compareTo is case-sensitive, so "Zip" sorts before "app".
        Collections.sort(list, new Comparator<UninstallRegistry>() {
            @Override
            public int compare(UninstallRegistry o1, UninstallRegistry o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        logger.info("size of LocalAppRegistry is {}", list.size());
        return list;
    }


    /**
     * Variant of getLocalAppRegistry that maps each accepted entry to its registry location,
     * written as "HKLM," or "HKCU," plus the Uninstall path and subkey name, the comma form later
     * split by readReg, writeReg and the force-install methods. It does not fill InstallDate,
     * keeps entries whose DisplayName field stayed null, and returns the map unsorted.
     */
    public Map<UninstallRegistry, String> getLocalAppRegistryWithPath() {
        Map<UninstallRegistry, String> map = new HashMap<>();

        String[] regList = {
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
                "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall"};

        WinReg.HKEY[] userList = {WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER};

        try {

            for (String reg : regList) {
                for (WinReg.HKEY hkey : userList) {

                    if(Advapi32Util.registryKeyExists(hkey, reg)) {
                        String[] arr = Advapi32Util.registryGetKeys(hkey, reg);
                        for (String s : arr) {
                            try {
                                TreeMap<String, Object> regValues = Advapi32Util.registryGetValues(hkey, reg + "\\" + s);

                                UninstallRegistry ur = new UninstallRegistry();
                                int res = initByRegistry(ur, regValues);

                                // Keeps entries that passed initByRegistry and are not KB updates,
                                // using the same seven-digit pattern as getLocalAppRegistry.
                                if (res == 0
                                        && (ur.getDisplayName() == null || !ur.getDisplayName().matches("(.*)\\(KB[0-9]{7}\\)(.*)"))
                                ) {
                                    String regRoot = null;

                                    if (hkey.equals(WinReg.HKEY_LOCAL_MACHINE))
                                        regRoot = "HKLM,";
                                    else if (hkey.equals(WinReg.HKEY_CURRENT_USER))
                                        regRoot = "HKCU,";
                                    // For subkey "Foo" under HKLM and the native path this yields
                                    // "HKLM,SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Foo":
                                    // the hive, one comma, then the key path.
                                    String regFullPath = regRoot + reg + "\\" + s;

                                    if (ur.getDisplayVersion() == null)
                                        ur.setDisplayVersion("");

                                    map.put(ur, regFullPath);
                                }

                            }
                            catch (Exception e) {
                                logger.info("registryGetValues exception: {}: {}, {}", e.getMessage(), hkey, reg+"\\"+s);
                            }
                        }

                    }

                }
            }

        }
        catch (Exception e) {
            logger.info("getLocalAppRegistryWithPath exception: {}", e.toString());
        }

        return map;
    }

    /**
     * Rescans the registry through getLocalAppRegistry on every call and returns true at the first
     * entry whose DisplayName and DisplayVersion both equal the arguments exactly, case included.
     * Entries with the same name and another non-blank version are only logged. A null
     * displayVersion never matches, since every listed version is at least "".
     */
    public boolean isInstalled(String displayName, String displayVersion) {
        logger.info("displayName: {}, displayVersion: {}", displayName, displayVersion);

        List<UninstallRegistry> list = getLocalAppRegistry();
        for (UninstallRegistry reg : list) {
            if (reg.getDisplayName().equals(displayName) && reg.getDisplayVersion().equals(displayVersion)) {
                logger.info("return true");
                return true;
            }
            else if (reg.getDisplayName().equals(displayName) && StringUtils.isNotBlank(reg.getDisplayVersion())) {
                logger.info("find other version: {}", reg.getDisplayVersion());
            }
        }
        logger.info("return false");
        return false;
    }

    /**
     * Copies registry values into ur by reflection, matching each declared field name to a value
     * name of the same spelling, so a value named DisplayName fills a field named DisplayName.
     * Returns -1 to hide the entry (no DisplayName, a ParentKeyName, or neither UninstallString
     * nor ModifyPath), 1 when an unexpected exception occurs, otherwise 0.
     */
    public int initByRegistry(UninstallRegistry ur, TreeMap<String, Object> regValues){
        for (Field field : ur.getClass().getDeclaredFields()) {
            // Lets the fields be written directly instead of through setters, whatever their
            // access modifier.
            field.setAccessible(true);

            try {

                // These filters do not depend on the current field, so they decide on the first
                // loop pass; a class with no declared fields would return 0 without ever checking
                // them.
                if(regValues.get("DisplayName") == null)
                    return -1;

                //hide ParentKeyName or ParentKeyName row
                if (regValues.get("ParentKeyName") != null || regValues.get("ParentKeyName") != null) {
                    return -1;
                }

                //No UninstallString field: hide by default on 'Installed Apps' list of 'Uninstall or change a program'
                if (regValues.get("UninstallString") == null && (regValues.get("ModifyPath") == null)) {
                    return -1;
                }

                if (regValues.get("SystemComponent") != null) {
                    Integer systemComponent = (Integer) regValues.get("systemComponent");
                    if (systemComponent == 1) {
                        return -1;
                    }
                }

                // A value whose Java type does not fit the field, for example an Integer from a
                // DWORD going into a String field, makes field.set throw IllegalArgumentException;
                // that is swallowed below, the field keeps its default and the loop continues.
                Object obj = regValues.get(field.getName());
                if (obj != null) {
                    field.set(ur, obj);
                }

            }
            catch (IllegalArgumentException ex1) {
            }
            catch (Exception ex) {
                logger.error("{}", ex);
                return 1;
            }

        }//end for

        return 0;
    }

    //应用安装
    public int install(String file, boolean isSilent) {
        // Runs an installer through the cmd wrapper from getInstallCmd with an empty parameter, so
        // only the silent switch for .exe or .msi can be added. Returns 0 without running anything
        // when the path cannot be URL-decoded, otherwise GoodWindowsExec's exit code; the path is
        // not quoted here, unlike in install(InstallTaskBean).
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = getInstallCmd(file, isSilent, "");
        if (cmdList == null)
            return 0;

        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }


    /**
     * Installs through the native installApp instead of GoodWindowsExec: the token list from
     * getInstallCmd is joined into one command string and passed to the DLL with the display name,
     * version and file path. The DLL's reply, a comma-separated pair, becomes the returned code
     * and the custom code stored in the bean's ext.
     */
    public int install(InstallTaskBean installTaskBean) {
        logger.info("install starts, build exec cmd");
        String filePath = installTaskBean.getFile();
        boolean isSilent = false;

        // A null SilentInstall counts as silent; only an explicit 0 asks for the interactive
        // installer.
        if (installTaskBean.getSilentInstall() == null) {
            isSilent = true;
        }
        else if (installTaskBean.getSilentInstall() != 0) {
            isSilent = true;
        }
        List<String> cmdList = getInstallCmd(filePath, isSilent, installTaskBean.getCmd());

        // null comes only from a decode failure in getInstallCmd; the method then returns 0
        // without calling the DLL.
        if (cmdList == null)
            return 0;

        //安装文件路径加引号，路径中可能含有空格
        cmdList.set(5, "\"" + cmdList.get(5) + "\"");

        // The slot quoted above is index 5, the installer path, after cmd.exe, /c, start, /wait
        // and the empty title. Tokens are joined with a space after each, e.g. cmd.exe /c start
        // /wait "" "C:\a b\x.exe" /S & exit %^errorLevel% plus a trailing space.
        String cmdStr = "";
        for (String s : cmdList) {
            cmdStr += s + " ";
        }

        logger.info("exec cmd is [{}]", cmdStr);

        // filePath is the path as it came in the bean, while cmdStr holds the path as
        // getInstallCmd resolved it, so the two differ when the bean's path was URL-encoded.
        String ret = CLibrary.INSTANCE.installApp(
                        new WString(installTaskBean.getDisplayName()),
                        new WString(installTaskBean.getDisplayVersion()),
                        new WString(filePath),
                        new WString(cmdStr));

        logger.info("install ends return {}", ret);
        int code = -1;
        int customCode = -1;

        try {
            // A reply such as "0,5" gives code 0 and customCode 5; a null reply, a missing second
            // part or non-numeric text leaves the unparsed codes at -1, and code keeps its value
            // if only the second part fails.
            code = Integer.parseInt(ret.split(",")[0]);
            customCode = Integer.parseInt(ret.split(",")[1]);
        }
        catch (Exception e) {
            logger.info("WindowsService install parse int exception: {}", e.toString());
        }

        installTaskBean.setExt(new InstallReportSingleParamExtBean(customCode));
        return code;
    }

    /**
     * Starts the installer directly without cmd.exe, adding /S when silent, and blocks until it
     * exits. Returns the process exit code, or -1 when the process cannot be started or the wait
     * is interrupted.
     */
    public int installExe(String exePath, boolean isSilent) {
        // Define the path to the executable

        int exitCode = -1;

        logger.info("exePath: {}, isSilent: {}", exePath, isSilent);

        // Define the command to execute
        ProcessBuilder processBuilder = null;
        if(isSilent)
            processBuilder = new ProcessBuilder(exePath, "/S");
        else
            processBuilder = new ProcessBuilder(exePath);

        if (processBuilder != null) {
            // Start the process

            try {
                Process process = processBuilder.start();
                // Wait for the process to finish and get the exit code
                exitCode = process.waitFor();
                // Print the exit code
                logger.info("Exit Code: " + exitCode);
            }
            catch (Exception e) {
                e.printStackTrace();
                logger.error("{}", e.getMessage());
            }
        }
        return exitCode;
    }

    /**
     * Builds the token list cmd.exe /c start /wait "" <path> [params] & exit %^errorLevel%. The
     * empty "" is start's window title, so a quoted path in the next slot is not taken as the
     * title. A non-empty param replaces the silent switches entirely; otherwise silent adds /S for
     * paths ending in .exe or /qb /norestart for .msi, compared case-sensitively, and other
     * endings get none. Returns null only when URL decoding fails.
     */
    public List<String> getInstallCmd(String execFilePath, boolean isSilent, String param) {

        List<String> list = new ArrayList<>();

        try {
            // Decodes only when the path is already in encoded form: it is decoded, re-encoded and
            // compared. "my+app.exe" decodes to "my app.exe", re-encodes to "my+app.exe", matches,
            // and the decoded form is used; "C:\x.exe" re-encodes to "C%3A%5Cx.exe", differs, and
            // stays as given. A malformed escape such as "%zz" makes decode throw and the method
            // return null.
            String execFilePathDecoded = URLDecoder.decode(execFilePath, "UTF-8");

            //有encode字符不再encode
            String execFilePathEncoded = URLEncoder.encode(execFilePathDecoded, "UTF-8");
            if (execFilePath.equals(execFilePathEncoded)) {
                execFilePath = execFilePathDecoded;
            }

        }
        catch (Exception ex) {
            logger.error("{}", ex);
            return null;
        }

        File file = new File(execFilePath);
        if (file != null) {
            list.add("cmd.exe");
            list.add("/c");
            list.add("start");
            list.add("/wait");
            list.add("\"\"");
            // The path goes in unquoted at index 5; install(InstallTaskBean) relies on that
            // position to add quotes.
            list.add(execFilePath);

            if (param!=null && !param.isEmpty()) {
                logger.info("use cmd field as param: {}", param);
                list.add(param);
            }
            else {
                logger.info("use silentInstall field as param： {}", isSilent);
                if (isSilent) {

                    if (execFilePath.endsWith(".exe")) {
                        list.add("/S");
                    }
                    else if (execFilePath.endsWith(".msi")) {
                        list.add("/qb");
                        list.add("/norestart");
                    }

                }
            }
            //返回执行状态码
            list.add("&");
            // These three tokens always come last, after any parameters, chaining an exit that
            // reads the error level once start /wait returns.
            list.add("exit");
            list.add("%^errorLevel%");
        }

        return list;
    }

    /**
     * Calls the native UninstallApp only when both the name and the command are non-blank,
     * otherwise returns 1 without calling it. A null version becomes "" so the WString conversion
     * always receives a string.
     */
    public int uninstall(String displayName, String displayVersion, String cmd) {

        logger.info("displayName:{}, displayVersion:{}, cmd:{}", displayName, displayVersion, cmd);

        int code = 1;

        if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(cmd)) {

            if (displayVersion == null)
                displayVersion = "";

            code = UninstallApp(displayName, displayVersion, cmd);
        }

        return code;
    }

    /**
     * Same start /wait wrapper as getInstallCmd, with the whole command as one unquoted token and
     * no silent switches.
     */
    public List<String> getUninstallCmd(String cmdStr) {

        List<String> list = new ArrayList<>();

        list.add("cmd.exe");
        list.add("/c");
        list.add("start");
        list.add("/wait");
        list.add("\"\"");
        list.add(cmdStr);
        list.add("&");
        list.add("exit");
        list.add("%^errorLevel%");

        return list;
    }



    /** 用pnputil安装INF驱动
     * @param infFilePath ： 驱动文件绝对路径
     * @return 成功安装返回0，失败返回其它数字
     */
    public int installDriver(String infFilePath){
        // Runs pnputil -a on the INF with a limit of 2*60*1000 = 120000 ms through
        // runGoodWindowsExecTimeout, returning pnputil's exit code, or -1 on timeout or failure;
        // installPrinterDriver maps 1, 2 and 5 to specific result codes. A null path becomes the
        // text "null" through String.valueOf.
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("pnputil.exe");
        cmdList.add("-a");
        cmdList.add(String.valueOf(infFilePath));
        int code = runGoodWindowsExecTimeout(2*60*1000,cmdList, outputBuffer, errorBuffer);
        logger.info("[driver] install:[{}], code:[{}]", infFilePath, code);
        return code;
    }

    /** 开启线程去执行GoodWindowsExec.exec()方法，防止其方法的阻塞导致方法一直运行不结束，并可以自行设置超时时间。
     * @param timeout：超时时间，单位毫秒
     * @param cmdList：命令行列表
     * @param outputBuffer：正常输出结果
     * @param errorBuffer：异常输出结果
     */
    public int runGoodWindowsExecTimeout(long timeout, List<String> cmdList,
                                         StringBuffer outputBuffer, StringBuffer errorBuffer){

        // A new single-thread executor per call runs the command so the caller can stop waiting
        // after timeout milliseconds. Returns the command's code, or -1 on timeout, interruption
        // or an exception inside the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();           //创建线程池
        FutureTask<Integer> future = new FutureTask<>(new Callable<Integer>(){   //创建任务
            @Override
            public Integer call() throws Exception {                             //创建Callable对象任务
                return runGoodWindowsExec(cmdList, outputBuffer, errorBuffer);   //执行任务
            }
        });

        // 将任务提交给ExecutorService并返回Future对象
        executor.execute(future);

        int resultCode = -1;
        try{
            resultCode = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex){
            logger.info("[driver] runGoodWindowsExec()执行时间超时. {}", cmdList);
            ex.printStackTrace();
        } catch (Exception e){
            logger.info("[driver] runGoodWindowsExec()方法执行出错. {}", cmdList);
        }

        // shutdownNow interrupts the worker if it is still running and lets the executor's thread
        // end; the returned code stays -1 in that case.
        executor.shutdownNow();                                              //关闭线程池
        return resultCode;
    }

    /** 执行命令行
     * @param cmdList：命令行列表
     * @param outputBuffer：正常输出结果
     * @param errorBuffer：异常输出结果
     */
    public static int runGoodWindowsExec(List<String> cmdList, StringBuffer outputBuffer, StringBuffer errorBuffer){
        // Turns any exception from GoodWindowsExec.exec into -1, the same value
        // runGoodWindowsExecTimeout reports for a timeout.
        int resultCode = -1;
        try{
            resultCode = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        } catch (Exception e){
            e.printStackTrace();
        }
        return resultCode;
    }

    /**
     * @param msiFilePath msi文件绝对地址
     * @param targetPath  解压地址
     * @return 命令退出码，0：成功
     */
    public static int decompressMsi(String msiFilePath, String targetPath) {

        // Runs msiexec /a, an administrative install, with /qn for no UI, unpacking the package's
        // files into TARGETDIR; returns msiexec's exit code, 0 on success.
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("msiexec");
        cmdList.add("/a");
        cmdList.add(msiFilePath);
        cmdList.add("/qn");
        cmdList.add("TARGETDIR=" + targetPath);

        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }

    /**
     * Extracts with the bundled 7z.exe under Constant.JAR_DIR_PATH: x keeps the folder structure,
     * -y answers yes to prompts such as overwriting, and the output folder follows -o with no
     * space, e.g. "-oD:\dl\drv". Returns 7z's exit code.
     */
    public static int decompress(String filePath, String targetPath) {
        String sevenZExePath = Constant.JAR_DIR_PATH+"\\7z\\7z.exe";

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add(sevenZExePath);
        cmdList.add("x");
        cmdList.add(filePath);
        cmdList.add("-y");
        cmdList.add("-o" + targetPath);

        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }

    /** 判断传递的参数，是否为已安装的驱动
     * @param originalInfFileName：压缩包中inf文件的原始名字
     * @param originalInfFileVersion：压缩包中inf文件的原始版本
     * @return true：已安装
     */
    public boolean isInstallDriver(String originalInfFileName, String originalInfFileVersion){
        // Looks for an INF of this file name under the fixed FileRepository folder whose version,
        // read through getInfVersion, equals the given text exactly. Returns false when the scan
        // finds no INF at all, when the name is absent, or when no copy carries that version;
        // names are compared with the case they have on disk.
        String driverFilePath = "C:\\Windows\\System32\\DriverStore\\FileRepository";
        Map<String,List<String>> driverName2VersionMap = getDriverName2VersionMap(driverFilePath);
        if(driverName2VersionMap.size()==0){
            logger.info("can not get [{}] drivers",driverFilePath);
            return false;
        }

        if(driverName2VersionMap.containsKey(originalInfFileName)){

            List<String> localDriverVerionList = driverName2VersionMap.get(originalInfFileName);
            for(String localDriverVerion : localDriverVerionList){
                if(localDriverVerion.equals(originalInfFileVersion)){
                    logger.info("infName:[{}]  version:[{}] is installed", originalInfFileName,localDriverVerion);
                    return true;
                }
            }
            logger.info("infName:[{}]  version:[{}] is not found in FileRepository of Windows System", originalInfFileName,originalInfFileVersion);
            return false;
        } else {
            logger.info("infName:[{}]  is not found in FileRepository of Windows System", originalInfFileName);
            return false;
        }
    }

    /** 卸载最原始的INF文件，及所发布的INF文件
     * @param originalInfFileName ：原始压缩包中存在的INF驱动文件名
     * @param infFileVersion ：INF文件的版本
     * @return true：卸载成功
    */
    public boolean deleteInstalledDriver(String originalInfFileName, String infFileVersion){
        // Removes a published driver package: lists lower-case .inf files under C:\Windows\INF,
        // maps original INF names to published names from dism, and for the first published file
        // present there whose version equals infFileVersion runs pnputil -d. Returns true only
        // when pnputil exits 0 and isInstallDriver no longer finds that name and version; returns
        // false when nothing matches.
        String driverINFPath = "C:\\Windows\\INF";
        List<File> infFilePathList = new ArrayList<>();
        List<String> infFileNameList = new ArrayList<>();
        File file = new File(driverINFPath);
        String fileType = "inf";
        getFiles(driverINFPath,file,fileType,infFilePathList,infFileNameList);

        // 得到<发布的inf名，发布的inf文件路径>的map。
        Map<String, String> infFileName2PathMap = new HashMap<>();
        // getFiles fills both lists in step, so index i names the file whose path sits at index i;
        // a name found in two places keeps the last path.
        for(int i=0;i<infFileNameList.size();i++){
            infFileName2PathMap.put(infFileNameList.get(i),infFilePathList.get(i).toString());
        }


        Map<String, Vector<String>> driverFileNameMap = getOriginal2PublishedInfNameMap();
        // The original name is lowered before the lookup, so it matches only when dism's text gave
        // the original name in lower case.
        if(driverFileNameMap.containsKey(originalInfFileName.toLowerCase())){
            Vector<String> publishedInfFileNameList = driverFileNameMap.get(originalInfFileName.toLowerCase());
            for(String publishedInfFileName : publishedInfFileNameList){
                if(infFileName2PathMap.containsKey(publishedInfFileName)) {
                    String publishedInfFilePath = infFileName2PathMap.get(publishedInfFileName);
                    String driverVersion = getInfVersion(publishedInfFilePath);
                    if(driverVersion.equals(infFileVersion)) {
                        StringBuffer outputBuffer = new StringBuffer();
                        StringBuffer errorBuffer = new StringBuffer();
                        List<String> cmdList = new ArrayList<>();
                        cmdList.add("cmd.exe");
                        cmdList.add("/c");
                        // pnputil.exe -d and the published name travel as two tokens after /c,
                        // e.g. "pnputil.exe -d " followed by "oem12.inf".
                        cmdList.add("pnputil.exe -d ");
                        cmdList.add(publishedInfFileName);
                        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
                        logger.info("delete: originalInfFileName:{}  publishedInfFileName:{}  version:{}  code:{}",originalInfFileName, publishedInfFileName, driverVersion,code);
                        // Returns after the first version match whatever the outcome, so further
                        // published copies of the same original are not tried.
                        return (code == 0)&&!isInstallDriver(originalInfFileName, driverVersion);
                    }
                }
            }
        } else {
            logger.info("no find [{}] in driver list",originalInfFileName);
        }
        return false;
    }

    /**
     * @param filePath ：路径
     * @param file
     * @param fileType ：文件类型
     * @param fileList ：完整文件路径列表
     * @param fileName ：文件名列表
     */
    public void getFiles(String filePath, File file, String fileType,List<File> fileList, List<String> fileName) {
        // Recursively collects files whose text after the last dot equals fileType exactly,
        // skipping those whose part before the dot is "lasernull". "oem12.inf" gives suffix "inf"
        // and prefix "oem12", matching fileType "inf" but not "INF"; a name with no dot has suffix
        // "" and never matches. fileList and fileName are appended together so their indexes stay
        // aligned; filePath is only passed down.
        if (!file.exists()) {
            return;
        }
        // listFiles gives null for a non-folder or an unreadable folder; nothing is added then.
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File m : files) {
            if (m.isDirectory()) {
                getFiles(m.getAbsolutePath(), m.getAbsoluteFile(), fileType, fileList,fileName);
            }
            if (m.isFile()) {
                String name = m.getName();

                String suffixName = name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf(".")+1);
                String prefixName = name.lastIndexOf(".") == -1 ? "" : name.substring(0,name.lastIndexOf("."));
                if (fileType.equals(suffixName) && !prefixName.equals("lasernull")) {
                    fileList.add(m.getAbsoluteFile());
                    fileName.add(name);
                }
            }
        }
    }

    /**
     * @param unzipFolderPath：解压目录
     * @return key：inf文件名称，value：inf文件File对象
     */
    public Map<String, File> getInfFile(String unzipFolderPath){
        // Maps each INF file name to its File under the extraction folder, searching only the
        // Driver subfolder when one exists. Upper-case .INF files are collected before lower-case
        // .inf, and when two files share a name in different subfolders the one found last
        // replaces the earlier entry.
        Map<String, File> infName2PathMap = new HashMap<>();

        File folder = new File(unzipFolderPath + "\\Driver");
        if (folder.exists() && folder.isDirectory()) {
            unzipFolderPath = unzipFolderPath + "\\Driver";
        }

        List<File> infFilePath = new ArrayList<>();
        List<String> infFileName = new ArrayList<>();
        File file = new File(unzipFolderPath);
        String fileType = "INF";
        getFiles(unzipFolderPath,file,fileType,infFilePath,infFileName);
        fileType = "inf";
        getFiles(unzipFolderPath,file,fileType,infFilePath,infFileName);

        for(int i=0;i<infFileName.size();i++){
            infName2PathMap.put(infFileName.get(i),infFilePath.get(i));
        }
        return infName2PathMap;
    }


    /**
     * @return key：最原始的inf文件名，value：该原始文件发布的文件名列表
     */
    public Map<String, Vector<String>> getOriginal2PublishedInfNameMap(){
        // 得到<原始文件名，发布的文件名list>的map
        Map<String, Vector<String>> original2PublishedInfNameMap = new HashMap<>();

        // Runs dism /online /get-drivers /format:list and parses its text into original INF name
        // to the list of published names. An exit code other than 0 gives an empty map.
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");
        cmdList.add("dism /online /get-drivers /format:list");
        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        if(code!=0){
            logger.info("cmd rum [dism /online /get-drivers /format:list] error! code:{}",code);
            return original2PublishedInfNameMap;
        }

        String outputString = outputBuffer.toString();
        // Parsing relies on the localized labels for the published name and the original file
        // name; output without those labels leaves the map empty.
        while(outputString.contains("已发布的名称")){
            // 得到已发布的oeminf文件名。
            int oemFileStart = outputString.indexOf("已发布的名称");
            int oemFileEnd = outputString.indexOf(".inf");
            // The published-name label is six characters, so start+9 skips it and three more
            // characters; the original-name label is five, so start+8 does the same. For a label
            // followed by " : oem3.inf" this yields "oem3.inf", ending four characters past the
            // first ".inf".
            String oemFileName = outputString.substring(oemFileStart+9,oemFileEnd+4);
            // Cutting the text after each name makes the next indexOf calls find the following
            // entry; the original name is the first ".inf" after the published one.
            outputString = outputString.substring(oemFileEnd+4);
            // 得到最原始的文件名，代表于解压文件夹中inf文件以及id标识配对 。
            int originalFileStart = outputString.indexOf("原始文件名");
            int originalFileEnd = outputString.indexOf(".inf");
            String originalFileName = outputString.substring(originalFileStart+8,originalFileEnd+4);

            // Several published packages can share one original name, so names are appended to a
            // list instead of replacing each other.
            if(original2PublishedInfNameMap.containsKey(originalFileName)){
                Vector<String> publishedFileNameList = original2PublishedInfNameMap.get(originalFileName);
                publishedFileNameList.add(oemFileName);
                original2PublishedInfNameMap.put(originalFileName,publishedFileNameList);
            } else {
                Vector<String> publishedFileNameList = new Vector<>();
                publishedFileNameList.add(oemFileName);
                original2PublishedInfNameMap.put(originalFileName,publishedFileNameList);
            }

            outputString = outputString.substring(originalFileEnd+4);
        }
        return original2PublishedInfNameMap;
    }

    /**
     * @param driverType： 驱动类型
     * @return key：inf名称，value：版本
     */
    public Map<String,List<String> > getDriverName2VersionMap(String driverFilePath, String driverType){
        // Like the one-argument overload but keeps only INFs whose Class entry equals driverType
        // exactly; it always scans the fixed FileRepository folder, whatever path is passed.
        driverFilePath= "C:\\Windows\\System32\\DriverStore\\FileRepository";
        File file= new File(driverFilePath);
        List<File> infFilePath = new ArrayList<>();
        List<String> infFileName = new ArrayList<>();

        String fileType = "inf";
        getFiles(driverFilePath,file,fileType,infFilePath,infFileName);
        fileType = "INF";
        getFiles(driverFilePath, file, fileType, infFilePath, infFileName);

        Map<String,List<String> > driverInfName2VersionMap = new HashMap<>();
        // Each INF is read through the native helper twice, class first and then version, and
        // versions of same-named INFs from different subfolders gather in one list.
        for(int i=0; i<infFilePath.size(); i++){
            String tempDriverType = getInfClass(infFilePath.get(i).toString());
            if(tempDriverType.equals(driverType)){
                String driverVersion = getInfVersion(infFilePath.get(i).toString());
                if(driverInfName2VersionMap.containsKey(infFileName.get(i))){
                    List<String> driverVerionList = driverInfName2VersionMap.get(infFileName.get(i));
                    driverVerionList.add(driverVersion);
                    driverInfName2VersionMap.put(infFileName.get(i),driverVerionList);
                }else{
                    List<String> driverVerionList = new ArrayList<>();
                    driverVerionList.add(driverVersion);
                    driverInfName2VersionMap.put(infFileName.get(i),driverVerionList);
                }
            }
        }
        return driverInfName2VersionMap;
    }
    /**
     * @return key：inf名称，value：版本
     */
    public Map<String,List<String> > getDriverName2VersionMap(String driverFilePath){
        // Maps every .inf and .INF file name under the fixed FileRepository folder, whatever path
        // is passed, to the versions of all copies found; the same name in two subfolders gives
        // that key two entries, one per copy.
        driverFilePath= "C:\\Windows\\System32\\DriverStore\\FileRepository";
        File file= new File(driverFilePath);
        List<File> infFilePath = new ArrayList<>();
        List<String> infFileName = new ArrayList<>();

        String fileType = "inf";
        getFiles(driverFilePath,file,fileType,infFilePath,infFileName);
        fileType = "INF";
        getFiles(driverFilePath, file, fileType, infFilePath, infFileName);

        Map<String,List<String> > driverInfName2VersionMap = new HashMap<>();
        for(int i=0; i<infFilePath.size(); i++){
            String driverVersion = getInfVersion(infFilePath.get(i).toString());
            if(driverInfName2VersionMap.containsKey(infFileName.get(i))){
                List<String> driverVerionList = driverInfName2VersionMap.get(infFileName.get(i));
                driverVerionList.add(driverVersion);
                driverInfName2VersionMap.put(infFileName.get(i),driverVerionList);
            }else{
                List<String> driverVerionList = new ArrayList<>();
                driverVerionList.add(driverVersion);
                driverInfName2VersionMap.put(infFileName.get(i),driverVerionList);
            }
        }
        return driverInfName2VersionMap;
    }

    /**
     * @param infFilePath  : inf文件路径
     * @return  ：  inf文件的版本
     */
    String getInfVersion(String infFilePath){
        // Reads the DriverVer entry through the native helper, which returns a buffer the caller
        // must release. The text is copied with getString before GetInfFileInfoClean frees it;
        // reversing the two would read freed memory. A null pointer gives "" and nothing is freed.
        PointerByReference ptrRef = new PointerByReference();
        CLibrary.INSTANCE.GetInfFileInfo(infFilePath,"DriverVer", ptrRef);
        Pointer p = ptrRef.getValue();

        if (p == null)
            return "";

        String val = p.getString(0);
        CLibrary.INSTANCE.GetInfFileInfoClean(p);
        return val;
    }
    /**
     * @param infFilePath  : inf文件路径
     * @return  ：  inf文件的类型
     */
    String getInfClass(String infFilePath){
        // Same read, copy and free sequence as getInfVersion for the Class entry;
        // installPrinterDriver compares the result with "Printer".
        PointerByReference ptrRef = new PointerByReference();
        CLibrary.INSTANCE.GetInfFileInfo(infFilePath,"Class", ptrRef);
        Pointer p = ptrRef.getValue();

        if (p == null)
            return "";

        String val = p.getString(0);
        CLibrary.INSTANCE.GetInfFileInfoClean(p);
        return val;
    }

    /**
     * @param path: 需要删除的文件夹路径
     * @return true: 删除成功
     */
    public static boolean deleteFolder(String path){
        // Deletes a file or a whole folder tree with FileUtils.forceDelete; null or empty paths
        // and any IOException give false.
        if((path == null) || path.isEmpty()){
            return false;
        }
        try {
            File file = new File(path);
            FileUtils.forceDelete(file);
            return true;
        }catch (IOException e){
            return false;
        }
    }

    /**
     * @param zipPath     ：压缩包路径
     * @param targetPath  ：解压缩目录
     * @return ：解压命令的退出码；解压后递归解压其中的压缩包和msi
     */
    public static int unZipRecursion(String zipPath, String targetPath) {
        // Extracts with decompress and, when targetPath is a folder, walks it with
        // scanFilesWithRecursion to unpack nested archives and MSI packages. Only the top-level 7z
        // exit code is returned; nested failures are just logged.
        long start = System.currentTimeMillis();
        int code = WindowsService.decompress(zipPath,targetPath);
        String unzipFolderPath = targetPath;

        if (unzipFolderPath != null && new File(unzipFolderPath).isDirectory()) {
            //递归读取文件并解压至指定路径，否则解压不完整
            WindowsService.scanFilesWithRecursion(unzipFolderPath);
        }

        long end = System.currentTimeMillis();
        logger.info("[driver] decompress cost time: {}ms", (end - start));
        return code;
    }

    /**
     * @param folderPath :解压缩包路径
     */
    public static void scanFilesWithRecursion  (String folderPath){
        // Unpacks each .zip, .rar or .7z into a sibling folder named after the file without its
        // extension, e.g. pkg\drv.zip into pkg\drv, then scans that folder in turn. .msi files are
        // unpacked with decompressMsi the same way, and plain subfolders are recursed. Extensions
        // are compared case-sensitively and archives stay in place.
        File directory = new File(folderPath);
        if (directory.isDirectory()) {
            File[] filelist = directory.listFiles();
            // The listing is taken once, so folders created inside the loop are not revisited by
            // it; they are reached only through the explicit recursive calls. requireNonNull turns
            // an unreadable folder into a NullPointerException.
            for (int i = 0; i < Objects.requireNonNull(filelist).length; i++) {
                // 取文件后缀
                String suffix = filelist[i].getAbsolutePath().substring((filelist[i].getAbsolutePath().lastIndexOf(".")+1));
                // The suffix is the text after the last dot of the absolute path; a path with no
                // dot yields the whole path, which matches none of these types.
                if("zip".equals(suffix) || "rar".equals(suffix) || "7z".equals(suffix)){
                    String zipFolderName = filelist[i].getName().substring(0, filelist[i].getName().lastIndexOf(".") );
                    //旧文件路径去掉文件后缀
                    String nowUnZipPath = directory.getPath() + File.separator + zipFolderName;
                    File nowUnZipPathFile = new File(nowUnZipPath);
                    //创建一个路径名为新文件路径的目录
                    nowUnZipPathFile.mkdirs();
                    int resultCode = decompress(filelist[i].getAbsolutePath(), nowUnZipPath);
                    File []list= nowUnZipPathFile.listFiles();
                    int fileCount = 0;
                    int folderCount = 0;
                    for( File file :list){
                        if(file.isFile()){
                            fileCount ++;
                        }else{
                            folderCount++;
                        }
                    }
                    // An empty target folder counts as failure even when 7z exited 0; either case
                    // is only logged and scanning continues.
                    if(resultCode!=0 || (fileCount==0&&folderCount==0)){
                        logger.info("[driver] decompress error. file path:{}" , filelist[i].getAbsolutePath());
                    }
                    scanFilesWithRecursion(nowUnZipPathFile .getPath());
                } else if ("msi".equals(suffix)) {
                    String zipFolderName = filelist[i].getName().substring(0, filelist[i].getName().lastIndexOf(".") );
                    //旧文件路径去掉文件后缀
                    String nowUnZipPath = directory.getPath() + File.separator + zipFolderName;
                    File nowUnZipPathFile = new File(nowUnZipPath);
                    //创建一个路径名为新文件路径的目录
                    nowUnZipPathFile.mkdirs();
                    int cmdExecResult = decompressMsi(filelist[i].getAbsolutePath(),nowUnZipPath);
                    // On success the original MSI and the file of the same name inside the target
                    // folder are deleted, so the scan that follows finds no .msi there to unpack
                    // again.
                    if(cmdExecResult==0){
                        boolean deleteFlag = filelist[i].delete();
                        String newMsiFilePath = nowUnZipPath+ File.separator
                                +filelist[i].getPath().substring(filelist[i].getPath().lastIndexOf(File.separator)+1);
                        deleteFlag =  new File(newMsiFilePath).delete();
                    }
                    scanFilesWithRecursion(nowUnZipPathFile .getPath());
                } else {
                    if(new File(filelist[i].getPath()).isDirectory()) {
                        scanFilesWithRecursion(filelist[i].getPath());
                    }
                }
            }
        }
    }

    /**
     * @param path ：快捷方式路径
     * @param param ：附加参数
     * @return //返回执行状态码
     */
    public int execShortcut(String path, String param) {
        // Launches a shortcut or file with start and an empty title but no /wait, so the exit code
        // is cmd's and comes back once start has launched the target. A non-empty param is added
        // as one extra token.
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");
        cmdList.add("start");
        cmdList.add("\"\"");
        cmdList.add(path);
        if (param!=null && param.length()>0)
            cmdList.add(param);
        //返回执行状态码
        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }

    /**
     * Resolves a .lnk file to its target with WindowsShortcut; any exception, such as a missing or
     * unparsable file, gives null.
     */
    public String getLocationByLnk(String lnk) {
        try {
            return new WindowsShortcut(new File(lnk)).getRealFilename();
        }
        catch (Exception ex) {
            logger.error("{}", ex);
            return null;
        }
    }

    public int unzip(String jarDirPath, String filePath, String dir) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add(jarDirPath+"\\unzip\\bin\\unzip.exe");
        cmdList.add(filePath);
        cmdList.add("-d");
        cmdList.add(dir);

        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }

    //不依赖dll，用powershell查询端口所属进程名
    public String getPortProcessName(int port) {
        // Asks PowerShell for the owner of a local TCP port: Get-NetTCPConnection finds the
        // connection and its OwningProcess id feeds Get-Process. Returns the captured stdout,
        // possibly empty or ending in a line break.
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("powershell.exe");
        cmdList.add("-Command");

        String cm = String.format("(Get-Process -Id (Get-NetTCPConnection -LocalPort %d).OwningProcess).ProcessName", port);
        cmdList.add(cm);

        GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        String outputStr = outputBuffer.toString();

        if (outputStr != null) {
            return outputStr;
        }

        return null;
    }

    /**
     * With WMI_WORK false, as the constructor leaves it, the native GetNumByName count decides and
     * any count above 0 means found. With WMI_WORK true, tasklist output goes through findstr /I,
     * which matches the name case-insensitively anywhere in a line and exits 0 on a match.
     */
    public boolean existProcess(String processName) {
        if (WMI_WORK) {
            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<>();
            cmdList.add("cmd.exe");
            cmdList.add("/c");

            //用findstr模糊匹配进程名
            String param = String.format("tasklist.exe | findstr /I \"%s\"", processName);
            cmdList.add(param);

            int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
            if (code == 0)
                return true;

            return false;
        }

        //用dll按进程名统计数量
        int num = CLibrary.INSTANCE.GetNumByName(new WString(processName));
        logger.info("process->{} num is {}", processName, num);

        if (num > 0)
            return true;

        return false;
    }

    /**
     * taskkill /F /IM force-ends every process with that image name; true only when taskkill exits
     * 0.
     */
    public static boolean killProcess(String processName) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        //按进程名强杀所有同名进程
        String param = String.format("taskkill.exe /F /IM \"%s\"", processName);
        cmdList.add(param);

        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        if (code == 0)
            return true;

        return false;
    }

    /**
     * Uses WMIC to find processes with this image name whose command line contains cmd, then kills
     * each by PID. Each %% in the format becomes a literal % wildcard: java.exe and agent.jar give
     * name='java.exe' and commandline like '%agent.jar%'. The result reflects only whether the
     * WMIC query exited 0, not whether the kills succeeded.
     */
    public static boolean killProcessWithCmd(String processName, String cmd) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        //查询进程名相同且命令行包含cmd的进程id
        String param = String.format("wmic process where \"name='%s' and commandline like '%%%s%%'\" get processid /format:list",
                processName, cmd);
        cmdList.add(param);

        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);

        String lineSep = System.getProperty("line.separator");
        // Output is split on the platform line separator; with /format:list each match is a line
        // such as ProcessId=1234.
        String[] arr = outputBuffer.toString().split(lineSep);
        String lineStarter = "ProcessId=";

        for (String line: arr) {

            // Lines no longer than the prefix are skipped; longer lines lose their first ten
            // characters whatever they hold, and text that then fails to parse leaves pid at -1
            // and is skipped.
            if (line==null || line.length() <= lineStarter.length())
                continue;

            line = line.substring(lineStarter.length());

            int pid = -1;

            try {
                pid = Integer.parseInt(line);
            }
            catch (Exception e) {
                logger.info("Integer.parseInt exception: {}", e.toString());
            }

            if (pid == -1)
                continue;

            // cmdList and the buffers are reused for each taskkill; more output appended to
            // outputBuffer no longer matters because the lines were split before the loop.
            cmdList.clear();
            cmdList.add("cmd.exe");
            cmdList.add("/c");
            param = String.format("taskkill.exe /F /PID %s", pid);
            cmdList.add(param);

            GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);

        }

        if (code == 0)
            return true;

        return false;
    }

    /**
     * Probes whether tasklist output can be filtered by looking for svchost.exe with findstr; exit
     * code 0 means at least one line matched, and the outcome is logged.
     */
    private boolean detectWmiWork() {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        cmdList.add("tasklist.exe | findstr /I svchost.exe");

        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        if (code == 0) {
            logger.info("wmi works");
            return true;
        }

        logger.info("wmi does not work");
        return false;
    }

    /**
     * Pipes netstat -ano through findstr with the port number and returns true when findstr exits
     * 0, meaning some line contains those digits; the connection state column is not examined.
     */
    public boolean portListening(int port) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        String param = String.format("netstat -ano | findstr %d", port);
        cmdList.add(param);

        int code = GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        if (code == 0) {
            logger.info("port->{} is listening", port);
            return true;
        }

        logger.info("port->{} is not listening", port);
        return false;
    }

    /**
     * Reads the machine's OEM strings through WMIC, dropping the OEMStringArray header line with
     * findstr /v, and expects the first remaining line to be JSON with uuid, a base64 name and
     * patch_host. Returns a filled DesktopUuid, or null when that line is blank or not a JSON
     * object.
     */
    public static DesktopUuid getDesktopUuidByWmic() {
        logger.info("start");

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        cmdList.add("wmic computersystem get oemstringarray|findstr /v OEMStringArray");

        GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);

        String lineSep = System.getProperty("line.separator");
        String[] arr = outputBuffer.toString().split(lineSep);

        //第一行是json：uuid、name(base64)、patch_host
        String jsonStr = arr[0].trim();
        // split always returns at least one element, so arr[0] exists even for empty output; blank
        // or whitespace-only output trims to "" and the method returns null.
        if (!StringUtils.isEmpty(jsonStr)) {
            logger.info("wmic return: {}", jsonStr);

            JSONObject jsonObject = null;
            try {
                jsonObject = JSON.parseObject(jsonStr);
            }
            catch (Exception e) {
                logger.error(e.getMessage());
            }
            if (jsonObject != null) {
                DesktopUuid desktopUuid = new DesktopUuid();

                String uuid = jsonObject.getString("uuid");

                String name = "";
                String name_base64 = jsonObject.getString("name");
                //name是base64编码，为空则不解码
                if (name_base64 != null && !name_base64.isEmpty()) {

                    // The name is decoded from base64 into UTF-8 text; invalid base64 throws
                    // IllegalArgumentException, is logged, and leaves name as "".
                    Base64.Decoder decoder = Base64.getDecoder();
                    try {
                        name = new String(decoder.decode(name_base64), "UTF-8");
                    }
                    catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        logger.error(e.getMessage());
                    }

                }

                String patch_host = jsonObject.getString("patch_host");

                // uuid and patch_host are stored as read and are null when their keys are missing;
                // only name falls back to "".
                desktopUuid.setUuid(uuid);
                desktopUuid.setName(name);
                desktopUuid.setPatchHost(patch_host);

                logger.info("wmic ok: {}, {}, {}", uuid, name, patch_host);

                return desktopUuid;
            }
        }

        return null;
    }

    /**
     * Hands exePath to cmd /c as one token and returns cmd's exit code.
     */
    public int exec(String exePath) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");
        cmdList.add(exePath);

        return GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
    }

    /**
     * Always returns 0; the native WinBringFront result is not passed back.
     */
    public int WinBringFront(String windowTitle) {
        logger.info("bring to front->{}", windowTitle);
        CLibrary.INSTANCE.WinBringFront(new WString(windowTitle));
        return 0;
    }

    /**
     * Converts each argument to WString for the native call and returns its code unchanged; the
     * output .lnk path comes first in the native signature.
     */
    public int CreateShortcurt(String out_lnkPath, String path, String iconLocation, String arguments) {
        logger.info("CreateShortcurt {} by {} {} {}", out_lnkPath, path, iconLocation, arguments);

        int code = CLibrary.INSTANCE.CreateShortcurt(
                            new WString(out_lnkPath),
                            new WString(path),
                            new WString(iconLocation),
                            new WString(arguments));

        logger.info("return {}", code);
        return code;
    }

    /**
     * Same pattern for an internet shortcut: link path, URL and icon location go as WString and
     * the native code is returned.
     */
    public int CreateInternetShortcut(String lnkPath, String url, String iconLocation) {

        logger.info("CreateInternetShortcut {} by {} {}", lnkPath, url, iconLocation);

        int code = CLibrary.INSTANCE.CreateInternetShortcut(
                        new WString(lnkPath),
                        new WString(url),
                        new WString(iconLocation));

        logger.info("return {}", code);
        return code;
    }

    /**
     * A missing exe is only logged as a warning; the native call still runs and its code is
     * returned.
     */
    public int GetIconFromExe(String outIconPath, String exePath) {
        logger.info("GetIconFromExe {} by {}", outIconPath, exePath);

        File file = new File(exePath);
        if (file.exists())
            logger.info("fine, {} exists", exePath);
        else {
            logger.warn("error, {} not exists", exePath);
        }

        int code = CLibrary.INSTANCE.GetIconFromExe(
                new WString(outIconPath),
                new WString(exePath));

        logger.info("return {}", code);
        return code;
    }
    /**
     * Makes a PNG of an executable's icon: the native GetIconFromExe writes a temporary .ico at
     * pngFilePath plus ".ico" (app.png gives app.png.ico), ICODecoder reads its images and the
     * first is written as PNG. Returns true only when ImageIO reports success and the PNG exists.
     * The temporary .ico is deleted at the end on every path, including when the exe is missing.
     */
    public boolean convertToPng(String exeFilePath, String pngFilePath) {
        boolean res = false;

        String icoFilePath = pngFilePath+".ico";

        if (!new File(exeFilePath).exists()) {
            logger.warn("DisplayIcon exe not exists");
        }
        else {

            try {
                // Old outputs are removed first so the existence check after writing cannot pass
                // on a stale PNG, and the native helper writes a fresh .ico.
                Files.deleteIfExists(Paths.get(pngFilePath));
                Files.deleteIfExists(Paths.get(icoFilePath));

                int iGetIconFromExe = GetIconFromExe(icoFilePath, exeFilePath);
                if (iGetIconFromExe != 0) {
                    logger.warn("GetIconFromExe failed");
                }
                else {
                    // 需要解码的ico图片文件
                    List<BufferedImage> list;
                    try (InputStream in = new FileInputStream(new File(icoFilePath))) {
                        list = ICODecoder.read(in);
                    }

                    // Only the first decoded image is used; which size that is follows the order
                    // of entries inside the .ico.
                    if (list.size() > 0) {
                        boolean pngRes = ImageIO.write(list.get(0), "PNG", new File(pngFilePath));

                        if (pngRes && new File(pngFilePath).exists()) {
                            logger.info("ImageIO.write png succ");
                            res = true;

                        }
                        else {
                            logger.warn("ImageIO.write png failed");
                        }
                    }
                    else {
                        logger.warn("ICODecoder read failed");
                    }

                }
            } catch (IOException e) {
                //不抛出异常，非必要的增加稳定性
                e.printStackTrace();
                logger.warn("{}", e.getMessage());
            }
        }

        FileUtils.deleteQuietly(new File(icoFilePath));
        return res;
    }

    /**
     * Direct native call with no blank checks; uninstall performs those checks before calling
     * this.
     */
    public int UninstallApp(String displayName, String displayVersion, String cmd) {
        logger.info("UninstallApp [{}-{}] by [{}]", displayName, displayVersion, cmd);
        int code = CLibrary.INSTANCE.UninstallApp(
                new WString(displayName),
                new WString(displayVersion),
                new WString(cmd));

        logger.info("return {}", code);
        return code;
    }

    public int getPortNum(int port) {
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        cmdList.add("/c");

        //只统计监听该端口的个数
        String param = String.format("netstat -ano | findstr \"127.0.0.1:%d\" | find /c \"LISTENING\"", port);
        cmdList.add(param);

        GoodWindowsExec.exec(cmdList, outputBuffer, errorBuffer);
        String s = outputBuffer.toString();

        int len = s.length();
        if (len >= 1) {
            int i = Integer.valueOf(s.substring(0,1));
            return i;
        }

        return 0;
    }

    /**
     * Returns the DWORD value, or Integer.MIN_VALUE when it is absent or reading fails, so callers
     * must treat MIN_VALUE as "no value".
     */
    public int getRegIntValue(WinReg.HKEY root, String key, String value) {
        int ret = Integer.MIN_VALUE;

        try {
            if (Advapi32Util.registryValueExists(root, key, value)){
                ret = Advapi32Util.registryGetIntValue(root, key, value);
            }
        }
        catch (Exception e) {
            logger.info("getRegIntValue exception: {}", e.toString());
        }

        return ret;
    }

    //regFullPath形式："HKLM,键路径,值名称"
    public int writeReg(String regFullPath, String regDataType, String value) {
        // Writes one value addressed as "HKLM,key,valueName" or "HKCU,key,valueName":
        // "HKCU,Software\X,Mode" with REG_DWORD and "3" stores 3 as Mode. Only REG_DWORD, parsed
        // with Integer.parseInt, and REG_SZ are written; any other type name writes nothing yet
        // returns 0. Returns 1 for fewer than three parts or when the write throws; parts after
        // the third are ignored.
        logger.info("write regFullPath->{} to->{}:{}", regFullPath, regDataType, value);

        String[] strArr = regFullPath.split(",");
        //只支持简单键值
        if (strArr.length >= 3) {

            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")){
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            try {

                if (regDataType.equals("REG_DWORD")){
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], strArr[2], Integer.parseInt(value));
                }
                else if (regDataType.equals("REG_SZ")){
                    Advapi32Util.registrySetStringValue(hkey, strArr[1], strArr[2], value);
                }

            }
            catch (Exception e) {
                logger.info("registrySet exception: {}", e.toString());
                return 1;
            }

            return 0;
        }
        return 1;
    }

    /**
     * Reads one value addressed the same way and returns its toString text, so a DWORD 3 gives
     * "3"; a missing key or value, or a read error, gives "".
     */
    public String readReg(String regFullPath) {
        logger.info("read regFullPath->{}", regFullPath);

        String[] strArr = regFullPath.split(",");
        String value = "";

        if (strArr.length >= 3) {

            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            try {
                if (Advapi32Util.registryKeyExists(hkey, strArr[1])) {
                    TreeMap<String, Object> regValues = Advapi32Util.registryGetValues(hkey, strArr[1]);
                    if (null != regValues.get(strArr[2])) {
                        value = regValues.get(strArr[2]).toString();
                    }
                }
            }
            catch (Exception e) {
                logger.info("registryGetValues {}: {}, {}", e.getMessage(), hkey, strArr[1]);
            }

        }

        return value;

    }

    /**
     * Builds a diagnostic string of the three No* values, their three backups and the
     * force-install flag, with "null" for each absent value. The first group runs Remove, Repair,
     * Modify while the backup group runs Remove, Modify, Repair; with only NoRemove=1 set the
     * result is "1,null,null|null,null,null|null". If a read throws, values read before it are
     * kept and the rest stay "null".
     */
    public static String getCtyunRegValue(WinReg.HKEY root, String key) {
        String noRemove = "null";
        String noRepair = "null";
        String noModify = "null";

        String backupNoRemove = "null";
        String backupNoModify = "null";
        String backupNoRepair = "null";

        String forceInstallFlag = "null";

        try {
            noRemove = Advapi32Util.registryValueExists(root, key, "NoRemove") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "NoRemove")) : "null";
            noRepair = Advapi32Util.registryValueExists(root, key, "NoRepair") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "NoRepair")) : "null";
            noModify = Advapi32Util.registryValueExists(root, key, "NoModify") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "NoModify")) : "null";

            backupNoRemove = Advapi32Util.registryValueExists(root, key, "WithCtyunBackupNoRemove") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "WithCtyunBackupNoRemove")) : "null";
            backupNoModify = Advapi32Util.registryValueExists(root, key, "WithCtyunBackupNoModify") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "WithCtyunBackupNoModify")) : "null";
            backupNoRepair = Advapi32Util.registryValueExists(root, key, "WithCtyunBackupNoRepair") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "WithCtyunBackupNoRepair")) : "null";

            forceInstallFlag = Advapi32Util.registryValueExists(root, key, "WithCtyunForceInstallFlag") ? String.valueOf(Advapi32Util.registryGetIntValue(root, key, "WithCtyunForceInstallFlag")) : "null";
        }
        catch (Exception e) {
            logger.info("getCtyunRegValue exception: {}", e.toString());
        }

        return noRemove+","+noRepair+","+noModify+"|"+backupNoRemove+","+backupNoModify+","+backupNoRepair+"|"+forceInstallFlag;
    }

    /**
     * True when the force-install flag value exists under the key in the second comma part; the
     * flag's content is not read. Fewer than two parts or an unknown hive give false.
     */
    public static boolean forceInstallHasFlag(String regFullPath) {
        boolean res  = false;

        logger.info("regFullPath: {}", regFullPath);

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            try {
                if (hkey != null && Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                    res = true;
                }
            }
            catch (Exception e) {
                logger.info("registryValueExists exception: {}", e.toString());
            }

        }

        return res;
    }

    /**
     * Undoes a force-install: requires the flag, puts NoRemove, NoModify and NoRepair back from
     * their backups, then deletes the backups and the flag. A backup of Integer.MAX_VALUE marks a
     * value that did not exist before, so that value is deleted instead of set.
     */
    public void forceInstallRestoreNoAndDelFlag(String regFullPath) {
        logger.info("start, regFullPath: {}", regFullPath);

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            if (hkey != null){
                try {

                    logger.info("before: {}", getCtyunRegValue(hkey, strArr[1]));

                    if (! Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        logger.error("flag warn, false, return!");
                        return;
                    }

                    // All three backups are read before any write; if one is missing the read
                    // throws and nothing has changed yet.
                    int iNoRemoveBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoRemove");
                    int iNoModifyBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoModify");
                    int iNoRepairBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoRepair");

                    //备份值为MAX_VALUE表示原来没有该键值，删除之，否则恢复备份值
                    if (iNoRemoveBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRemove")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoRemove");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRemove", iNoRemoveBackup);
                    }

                    if (iNoModifyBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoModify")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoModify");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoModify", iNoModifyBackup);
                    }

                    if (iNoRepairBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRepair")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoRepair");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRepair", iNoRepairBackup);
                    }

                    // Backups and the flag are removed only after the No* values are restored, so
                    // a failure during restoring leaves the backups in place for another attempt.
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunBackupNoRemove")) {
                        Advapi32Util.registryDeleteValue(hkey, strArr[1], "WithCtyunBackupNoRemove");
                    }
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunBackupNoModify")) {
                        Advapi32Util.registryDeleteValue(hkey, strArr[1], "WithCtyunBackupNoModify");
                    }
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunBackupNoRepair")) {
                        Advapi32Util.registryDeleteValue(hkey, strArr[1], "WithCtyunBackupNoRepair");
                    }

                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        Advapi32Util.registryDeleteValue(hkey, strArr[1], "WithCtyunForceInstallFlag");
                    }

                    logger.info("after:  {}", getCtyunRegValue(hkey, strArr[1]));
                }
                catch (Exception e) {
                    logger.error("forceInstallRestoreNoAndDelFlag exception: {}", e.getMessage());
                }

            }

        }

        logger.info("end");
    }

    /**
     * Dispatches while holding this instance's lock. With installFlag true, uninstallable 1
     * restores the No* values from backup and any other value sets them to 1, both keeping flag
     * and backups. With installFlag false, the flag and backups are created, then the No* values
     * are left as they are (1) or set to 1 (any other value). Only calls through this method on
     * the same instance are serialized.
     */
    public void forceInstallSyncRegistry(String regFullPath, boolean installFlag, int uninstallable) {
        synchronized (this) {
            logger.info("installFlag: {}, uninstallable: {}, {}", installFlag, uninstallable, regFullPath);

            if (installFlag) {

                if (uninstallable == 1) {
                    logger.info("check, uninstallable=1, forceInstallRestoreNoAndKeepFlag");
                    forceInstallRestoreNoAndKeepFlag(regFullPath);
                }
                else {
                    logger.info("check, uninstallable=0, forceInstallEnableNoAndKeepFlag");
                    forceInstallEnableNoAndKeepFlag(regFullPath);
                }

            }
            else {
                if (uninstallable == 1) {
                    logger.info("add, uninstallable=1, forceInstallAddFlagAndHoldNo");
                    forceInstallAddFlagAndHoldNo(regFullPath);
                }
                else {
                    logger.info("add, uninstallable=0, forceInstallAddFlagAndEnableNo");
                    forceInstallAddFlagAndEnableNo(regFullPath);
                }
            }

        }


    }

    /**
     * Same restore as forceInstallRestoreNoAndDelFlag without deleting the backups or the flag, so
     * it can be repeated and later followed by forceInstallEnableNoAndKeepFlag or the full
     * restore.
     */
    private void forceInstallRestoreNoAndKeepFlag(String regFullPath) {
        logger.info("start");

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            if (hkey != null){
                try {

                    logger.info("before: {}", getCtyunRegValue(hkey, strArr[1]));

                    if (! Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        logger.error("flag warn, false, return!");
                        return;
                    }

                    int iNoRemoveBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoRemove");
                    int iNoModifyBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoModify");
                    int iNoRepairBackup = Advapi32Util.registryGetIntValue(hkey, strArr[1], "WithCtyunBackupNoRepair");

                    if (iNoRemoveBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRemove")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoRemove");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRemove", iNoRemoveBackup);
                    }

                    if (iNoModifyBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoModify")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoModify");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoModify", iNoModifyBackup);
                    }

                    if (iNoRepairBackup == Integer.MAX_VALUE) {
                        if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRepair")) {
                            Advapi32Util.registryDeleteValue(hkey, strArr[1], "NoRepair");
                        }
                    }
                    else {
                        Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRepair", iNoRepairBackup);
                    }

                    logger.info("after:  {}", getCtyunRegValue(hkey, strArr[1]));
                }
                catch (Exception e) {
                    logger.error("forceInstallRestoreNoAndKeepFlag exception: {}", e.getMessage());
                }

            }

        }

        logger.info("end");
    }

    /**
     * Requires the flag, then sets NoRemove, NoModify and NoRepair to 1; the backups written when
     * the flag was added stay untouched, so a later restore still brings back the original values.
     */
    private void forceInstallEnableNoAndKeepFlag(String regFullPath) {
        logger.info("start");

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            if (hkey != null){
                try {

                    logger.info("before: {}", getCtyunRegValue(hkey, strArr[1]));

                    if (! Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        logger.error("flag warn, false, return!");
                        return;
                    }

                    int iNoRemove = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRemove")) {
                        iNoRemove = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRemove");
                    }

                    int iNoModify = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoModify")) {
                        iNoModify = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoModify");
                    }

                    int iNoRepair = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRepair")) {
                        iNoRepair = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRepair");
                    }

                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRemove", 1);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoModify", 1);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRepair", 1);

                    logger.info("after:  {}", getCtyunRegValue(hkey, strArr[1]));
                }
                catch (Exception e) {
                    logger.error("forceInstallEnableNoAndKeepFlag exception: {}", e.getMessage());
                }

            }

        }

        logger.info("end");
    }

    /**
     * Saves the current No* values as backups, storing Integer.MAX_VALUE for any that is absent,
     * then writes the flag as 1, leaving the No* values themselves unchanged. It returns early
     * when the flag already exists, so backups are never overwritten with values that may already
     * have been forced.
     */
    private void forceInstallAddFlagAndHoldNo(String regFullPath) {
        logger.info("start");

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            if (hkey != null){
                try {

                    logger.info("before: {}", getCtyunRegValue(hkey, strArr[1]));

                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        logger.error("flag warn, true, return!");
                        return;
                    }

                    int iNoRemove = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRemove")) {
                        iNoRemove = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRemove");
                    }

                    int iNoModify = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoModify")) {
                        iNoModify = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoModify");
                    }

                    int iNoRepair = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRepair")) {
                        iNoRepair = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRepair");
                    }

                    // Backups are written before the flag, so a present flag means the backup
                    // writes already ran.
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoRemove", iNoRemove);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoModify", iNoModify);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoRepair", iNoRepair);

                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunForceInstallFlag", 1);

                    logger.info("after:  {}", getCtyunRegValue(hkey, strArr[1]));
                }
                catch (Exception e) {
                    logger.info("forceInstallAddFlagAndHoldNo exception: {}", e.toString());
                }

            }

        }

        logger.info("end");
    }

    //add, uninstallable=0
    private void forceInstallAddFlagAndEnableNo(String regFullPath) {
        // Same as forceInstallAddFlagAndHoldNo, then sets the three No* values to 1 after the
        // flag, so the values they replace are already saved as backups.
        logger.info("start");

        String[] strArr = regFullPath.split(",");
        if (strArr.length >= 2) {
            WinReg.HKEY hkey = null;

            if (strArr[0].equals("HKLM")) {
                hkey = WinReg.HKEY_LOCAL_MACHINE;
            }
            else if (strArr[0].equals("HKCU")) {
                hkey = WinReg.HKEY_CURRENT_USER;
            }

            if (hkey != null){
                try {

                    logger.info("before: {}", getCtyunRegValue(hkey, strArr[1]));

                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "WithCtyunForceInstallFlag")) {
                        logger.error("flag warn, true, return!");
                        return;
                    }

                    int iNoRemove = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRemove")) {
                        iNoRemove = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRemove");
                    }

                    int iNoModify = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoModify")) {
                        iNoModify = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoModify");
                    }

                    int iNoRepair = Integer.MAX_VALUE;
                    if (Advapi32Util.registryValueExists(hkey, strArr[1], "NoRepair")) {
                        iNoRepair = Advapi32Util.registryGetIntValue(hkey, strArr[1], "NoRepair");
                    }

                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoRemove", iNoRemove);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoModify", iNoModify);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunBackupNoRepair", iNoRepair);

                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "WithCtyunForceInstallFlag", 1);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRemove", 1);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoModify", 1);
                    Advapi32Util.registrySetIntValue(hkey, strArr[1], "NoRepair", 1);

                    logger.info("after:  {}", getCtyunRegValue(hkey, strArr[1]));
                }
                catch (Exception e) {
                    logger.error("forceInstallAddFlagAndEnableNo exception: {}", e.getMessage());
                }

            }

        }

        logger.info("end");
    }
    /** 安装打印机驱动
     * @param installTaskBean ： 驱动安装项
     * @return 返回状态，返回状态码{0（成功）；其他数字(失败)}
     */
    public int installPrinterDriver(InstallTaskBean installTaskBean) {
        // Installs printer drivers from a downloaded package: extract to a folder named like the
        // package without its extension, record the archive, install each Printer-class INF with
        // pnputil and verify it in FileRepository, write an install record, then delete the
        // folder. Result codes on the bean describe the outcome; the returned code is the last
        // pnputil exit code, or 1 when none ran.
        int code = 1;
        /*
         * 一、安装包解压缩
         */
        boolean isDecompressSucc = true;
        String unzipFolderPath = "";
        String zipPath = installTaskBean.getFile();
        logger.info("[driver] 1/4 extract file {}", zipPath);

        if (!new File(zipPath).exists()) {
            logger.info("[driver] file not exist");
            isDecompressSucc = false;
        } else {
            logger.info("[driver] file exists");
            //0. 旧文件路径去掉文件后缀作为解压文件地址
            unzipFolderPath = zipPath.lastIndexOf(".")==-1?"":zipPath.substring(0,zipPath.lastIndexOf("."));
            logger.info("[driver] 解压目录：{}",unzipFolderPath);
            // The folder is the package path minus its extension, so D:\dl\drv.zip gives
            // D:\dl\drv; an old folder there is deleted first so leftover files are not counted as
            // extracted.
            if (new File(unzipFolderPath).exists()) {
                logger.info("[driver] delete folder {}", unzipFolderPath);
                boolean deleted = deleteFolder(unzipFolderPath);
                if (!deleted) {
                    logger.warn("[driver] delete folder fail");
                }
            }

            if (!new File(unzipFolderPath).exists()) {
                // Only exe, zip, rar and 7z, compared after lowering, are extracted; any other
                // type leaves no folder, which the check below reports as an extraction failure.
                String suffixName = zipPath.lastIndexOf(".")==-1?"":zipPath.substring(zipPath.lastIndexOf(".")+1).toLowerCase();
                if (!suffixName.equals("exe") && !suffixName.equals("zip") && !suffixName.equals("rar") && !suffixName.equals("7z")) {
                    logger.warn("[driver] {} file is not supported!", suffixName);
                }else{
                    File targetPathFile = new File(unzipFolderPath);
                    targetPathFile.mkdirs();
                    WindowsService.unZipRecursion(zipPath,unzipFolderPath);
                }
            }

            File[] tempFileList = new File(unzipFolderPath).listFiles();
            int fileCount = 0;
            int folderCount = 0;
            if(tempFileList != null) {
                for (File tempFile : tempFileList) {
                    if (tempFile.isFile()) {
                        fileCount++;
                    } else {
                        folderCount++;
                    }
                }
            }

            logger.info("fileCount: {}, folderCount: {}", fileCount, folderCount);
            // Extraction counts as successful only when the folder exists and has at least one
            // entry at its top level.
            if (!new File(unzipFolderPath).isDirectory() || (fileCount<=0 && folderCount<=0)) {
                logger.info("[driver] decompress [{}] fail", zipPath);
                isDecompressSucc = false;
            }else{
                logger.info("[driver] decompress to [{}] succ, insert",unzipFolderPath );
                // unzipFolderPath is set on the bean before it is passed on for the archive
                // record.
                installTaskBean.setUnzipFolderPath(unzipFolderPath);
                /*
                 * 二、解压缩成功，将解压缩目录和压缩包信息写入数据库
                 */
                AppSdkService.insertArchiveBean(installTaskBean);
            }
        }

        if (!isDecompressSucc) {
            logger.warn("[driver] eXtract files fail");
            //解压通知安装失败 10430100
            installTaskBean.setResultCode(Constant.EXTRACT_FAIL_CODE);
            installTaskBean.setResultDesc(Constant.EXTRACT_FAIL_DESC);
        }else{
            logger.info("[driver] 2/4 install driver");
            /*
             * 三、INF驱动安装
             */

            boolean installStatusFlag = false;

            int printerInfCount = 0;

            // INFs are counted by Class first, so a package without any Printer INF gets the
            // no-INF result without running pnputil; the same result is used when no INF exists at
            // all.
            Map<String, File> infName2PathMap = getInfFile(unzipFolderPath);
            for(String infName: infName2PathMap.keySet()){
                String infClass = getInfClass(infName2PathMap.get(infName).toString());
                if(Objects.equals(infClass, "Printer")){
                    printerInfCount ++;
                }
            }

            logger.info("infName2PathMap: {}, infCount {}", infName2PathMap.size(), printerInfCount);
            if(infName2PathMap.size()==0){
                logger.info("[driver] can not find inf file in [{}]",unzipFolderPath );
                //指定路径未找到INF文件
                installTaskBean.setResultCode(Constant.NO_FIND_INF_CODE);
                installTaskBean.setResultDesc(Constant.NO_FIND_INF_DESC);
            }else if(printerInfCount==0){
                logger.info("[driver] can not find printer inf file in [{}]", unzipFolderPath);
                installTaskBean.setResultCode(Constant.NO_FIND_INF_CODE);
                installTaskBean.setResultDesc(Constant.NO_FIND_INF_DESC);
            } else{
                // HashMap order decides which Printer INF goes first; the loop stops at the first
                // INF that fails to install or verify, leaving earlier ones installed.
                for(String infName: infName2PathMap.keySet()){
                    String infClass = getInfClass(infName2PathMap.get(infName).toString());
                    if(!Objects.equals(infClass, "Printer")){
                        logger.info("[driver] infClass: {}, continue", infClass);
                        continue;
                    }
                    /*
                     * 1.安装INF驱动
                     */
                    code = installDriver(infName2PathMap.get(infName).toString());
                    /*
                     * 2.是否安装成功
                     */
                    String driverVersion = getInfVersion(infName2PathMap.get(infName).toString());
                    boolean isInstalled = isInstallDriver(infName,driverVersion);
                    logger.info("[driver] install:[{}], version:[{}], code:[{}], isInstalled:[{}]", infName2PathMap.get(infName).toString(), driverVersion, code, isInstalled);
                    logger.info("[driver] code: {}, isInstalled: {}", code, isInstalled);
                    // A pnputil exit of 0 still fails unless isInstallDriver finds the same name
                    // and version; exit codes 1, 2 and 5 get their own result codes, any other
                    // non-zero code a generic one.
                    if (!(code == 0 && isInstalled) ) {
                        if(code != 0) {
                            switch (code) {
                                case 1:
                                    installTaskBean.setResultCode(Constant.CMD_COMMAND_INVALID_CODE);
                                    installTaskBean.setResultDesc(Constant.CMD_COMMAND_INVALID_DESC);
                                    break;
                                case 2:
                                    installTaskBean.setResultCode(Constant.INF_FILE_INVALID_CODE);
                                    installTaskBean.setResultDesc(Constant.INF_FILE_INVALID_DESC);
                                    break;
                                case 5:
                                    installTaskBean.setResultCode(Constant.ACCESS_DENIED_CODE);
                                    installTaskBean.setResultDesc(Constant.ACCESS_DENIED_DESC);
                                    break;
                                default:
                                    installTaskBean.setResultCode(Constant.RUN_CMD_FAIL_OTHER_CODE);
                                    installTaskBean.setResultDesc(Constant.RUN_CMD_FAIL_OTHER_DESC);
                                    break;
                            }
                        }else{
                            installTaskBean.setResultCode(Constant.VERIFY_FAIL_CODE);
                            installTaskBean.setResultDesc(Constant.VERIFY_FAIL_DESC);
                        }
                        installStatusFlag = false;
                        break;
                    } else {
                        logger.info("[driver] install succ");
                        // The success code is set per INF, so it stands after several successes
                        // and is replaced if a later INF fails.
                        installStatusFlag = true;
                        //安装成功
                        installTaskBean.setResultCode(Constant.DRIVER_INSTALL_SUCC_CODE);
                        installTaskBean.setResultDesc(Constant.DRIVER_INSTALL_SUCC_DESC);
                    }
                }
            }
            if (installStatusFlag) {
                logger.info("[driver] install success, DisplayName:[{}] DisplayVersion:[{}] SoftwareId:[{}] SoftwareVersionId:[{}]",
                        installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion(), installTaskBean.getSoftwareId(), installTaskBean.getSoftwareVersionId());
            } else {
                logger.warn("[driver] install failed, DisplayName:[{}] DisplayVersion:[{}] SoftwareId:[{}] SoftwareVersionId:[{}]",
                        installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion(), installTaskBean.getSoftwareId(), installTaskBean.getSoftwareVersionId());
            }
        }

        /*
         * 四、将安装记录写入文件
         */
        logger.info("[driver] 3/4 record to file");
        // The record gets the current time both as yyyy-MM-dd HH:mm:ss text in the default time
        // zone and as milliseconds.
        long updateTime = System.currentTimeMillis();
        String installDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(updateTime));
        logger.info("[driver] installDate is {}, {}L", installDate, updateTime);
        installTaskBean.setInstallDate(installDate);
        installTaskBean.setUpdateTime(updateTime);
        File driverInstallPackageFile = new File(zipPath);
        // The package size is stored as the file length in bytes cast to int.
        if (driverInstallPackageFile.exists() || driverInstallPackageFile.isFile()) {
            long length = driverInstallPackageFile.length();
            installTaskBean.setEstimatedSize((int)length);
        }

        // The record is written even when extraction or installation failed, carrying the last
        // code.
        installTaskBean.setExt(new InstallReportSingleParamExtBean(code));
        LocalAppService.insertDriverItem(installTaskBean);

        logger.info("[driver] 4/4 delete unzip folder");
        /*
         * 五、删除解压文件夹。
         */
        if(StringUtils.isNotBlank(unzipFolderPath)){
            // Cleanup runs whenever a folder path was derived, even if extraction failed.
            if(deleteFolder(unzipFolderPath)){
                logger.info("[driver] delete unzipFolderPath：{} succ", unzipFolderPath);
            } else {
                logger.info("[driver] delete unzipFolderPath：{} failed",unzipFolderPath);
            }
        }

        return  code;
    }

    /**
     * Exact, case-sensitive match; callers lower the extension first.
     */
    public static boolean validPrintDriver(String suffixName){
        return suffixName.equals("exe") || suffixName.equals("zip") || suffixName.equals("rar") || suffixName.equals("7z");
    }
    /**
     * Does not call pnputil: extracts the package as installPrinterDriver does, then runs
     * DPInst64.exe or DPInst32.exe from the extracted root if present, otherwise opens a folder
     * with start. Returns 1 when the package file is missing, else the exit code of the command
     * run. The extraction folder is deleted at the end if it still exists.
     */
    public static int installDriverManual(InstallTaskBean installTaskBean) {
        int code = 1;
        boolean isDecompressSucc = false;
        /*
         * 一、安装包解压缩
         */
        String zipPath = installTaskBean.getFile();

        if (!new File(zipPath).exists()) {
            logger.info("[driver] file not exist");
            return code;
        }
        logger.info("[driver] 1/4 check unzipFolderPath");
        //0. 旧文件路径去掉文件后缀作为解压文件地址
        String unzipFolderPath = zipPath.lastIndexOf(".")==-1?"":zipPath.substring(0,zipPath.lastIndexOf("."));
        logger.info("[driver] 解压目录：{}",unzipFolderPath);
        // An existing folder is removed with deleteQuietly, which returns false instead of
        // throwing.
        if (new File(unzipFolderPath).exists()) {
            logger.info("[driver] delete folder {}", unzipFolderPath);
            boolean deleted = FileUtils.deleteQuietly(new File(unzipFolderPath));
            if (!deleted) {
                logger.warn("[driver] delete folder fail");
            }
        }

        logger.info("[driver] 2/4 unzip file {}", zipPath);
        if (!new File(unzipFolderPath).exists()) {
            String suffixName = zipPath.lastIndexOf(".")==-1?"":zipPath.substring(zipPath.lastIndexOf(".")+1).toLowerCase();
            if (!WindowsService.validPrintDriver(suffixName)) {
                logger.warn("[driver] {} file is not supported!", suffixName);
            }else{
                //父路径不存在继续创建目录
                File targetPathFile = new File(unzipFolderPath);
                targetPathFile.mkdirs();
                WindowsService.unZipRecursion(zipPath,unzipFolderPath);
                File[] tempFileList = new File(unzipFolderPath).listFiles();
                int fileCount = 0;
                int folderCount = 0;
                if(tempFileList != null) {
                    for (File tempFile : tempFileList) {
                        if (tempFile.isFile()) {
                            fileCount++;
                        } else {
                            folderCount++;
                        }
                    }
                }
                logger.info("[driver] fileCount: {}, folderCount: {}", fileCount, folderCount);
                if (new File(unzipFolderPath).isDirectory() && (fileCount > 0 || folderCount > 0)) {
                    logger.info("[driver] decompress [{}] succ", zipPath);
                    isDecompressSucc = true;
                }else{
                    logger.info("[driver] decompress [{}] fail", zipPath);
                    isDecompressSucc = false;
                }
            }
        }

        boolean hasDPInst = false;
        logger.info("[driver] 3/4 install driver");
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        List<String> cmdList = new ArrayList<>();
        cmdList.add("cmd.exe");
        String dpInstPath = unzipFolderPath + File.separator;
        // An os.arch containing "64", such as "amd64", selects DPInst64.exe; "x86" selects
        // DPInst32.exe.
        String arch = System.getProperty("os.arch");
        if (arch.contains("64")) {
            dpInstPath += "DPInst64.exe";
        } else {
            dpInstPath += "DPInst32.exe";
        }
        if (new File(dpInstPath).exists()) {
            logger.info("case: DPInst exists, run it");
            logger.info("found {}", dpInstPath);
            cmdList.add("cmd.exe");
            cmdList.add("/d");
            cmdList.add("/s");
            cmdList.add("/c");
            // The DPInst path is wrapped in quotes so spaces in the extraction folder stay part of
            // one path.
            cmdList.add("\"" + dpInstPath + "\"");
            code = runGoodWindowsExec(cmdList, outputBuffer, errorBuffer);
        }else {
            // 打开下载目录或解压目录
            File file = new File(zipPath);
            String downloadPath = file.getParent();
            String targetDir = downloadPath;

            // The folder opened is the extraction folder only when extraction succeeded and the
            // package is not an .exe; otherwise the extraction folder is removed and the package's
            // own folder is opened.
            if (isDecompressSucc) {
                String suffix = zipPath.lastIndexOf(".")==-1?"":zipPath.substring(zipPath.lastIndexOf(".")+1);
                if ("exe".equals(suffix)) {
                    boolean deleted = FileUtils.deleteQuietly(new File(unzipFolderPath));
                    logger.info("case: suffix is exe, delete dir return {}, open download dir", deleted);
                }else {
                    targetDir = unzipFolderPath;
                    logger.info("case: DPInst not exists, open unzip dir");
                }
            } else {
                boolean deleted = FileUtils.deleteQuietly(new File(unzipFolderPath));
                logger.info("case: unzip fail, delete dir return {}, open download dir", deleted);
            }
            cmdList.add("/c");
            cmdList.add("start");
            cmdList.add(" ");
            // The folder path handed to start gets a trailing separator.
            cmdList.add(targetDir+File.separator);
            code = runGoodWindowsExec(cmdList, outputBuffer, errorBuffer);
        }
        if (new File(unzipFolderPath).exists()) {
            boolean deleted = FileUtils.deleteQuietly(new File(unzipFolderPath));
            logger.info("[driver] 4/4 delete unzip folder return {}", deleted);
        }
        return code;
    }



}
