/*
 * Detects the Linux release, architecture, word size and version through bash commands, and
 * manages desktop packages: it queries, installs and purges them with the detected package tool,
 * and keeps a one-line JSON record for each app in that app's own directory. Almost every step
 * runs a /bin/bash -c list through LinuxExec and treats exit code 0, usually with non-empty
 * output, as success. OS facts sit in static fields that the constructor fills, so an instance
 * must exist before the static getters or the release checks give useful values. The install-list
 * builders join the records with dpkg output and drop duplicates by software ID and display name.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.entity.InstallRecord;
import com.selrelia.model.AppSdkRegBean;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.LocalInstalledBean;
import com.selrelia.model.WsRequestBean;
import com.selrelia.model.WsResponseBean;
import com.selrelia.utils.Constant;
import com.selrelia.utils.LinuxExec;
import com.selrelia.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is static, so all instances share one set of OS facts and one current desktop.
 * Constructing another instance runs detection again and overwrites them. Package commands put
 * m_pkginstallType in front as the executable name, so that field must always hold a runnable
 * tool.
 */
public class LinuxService {

    private static final Logger logger = LoggerFactory.getLogger(LinuxService.class);
    /**
     * Release IDs are matched against the ID value from os-release, ignoring case. The entry that
     * contains a space selects rpm and every other entry selects dpkg. Order matters only for
     * logging, because the first match returns.
     */
    private static String[] m_release_version = {"uos", "Kylin", "Ubuntu", "Centos Linux", "nfsdesktop"};
    /**
     * Raw OEM string text captured by createConsoleData and later parsed as JSON by
     * getConsoleData. It stays null until the former succeeds in this JVM.
     */
    private static String m_console_meta_data;
    /**
     * Set together with m_releaseVersion, either in getReleaseVersion or in the constructor's
     * fallback. It is inserted verbatim as the command name in the install, status and purge
     * commands.
     */
    private static String m_pkginstallType; // dpkg or rpm
    private static String m_releaseVersion; // linux version
    /**
     * Numeric type from Constant.OsType for m_releaseVersion, narrowed to a byte. It is recomputed
     * whenever the release is set.
     */
    private static byte m_osType;
    /**
     * Filled from VERSION_ID in os-release, or from the os.version system property when that
     * command fails.
     */
    private static String m_osVersionID;    // 系统ID
    /**
     * Comes from the same VERSION_ID command as m_osVersionID but has no fallback, so it stays
     * null when the command fails.
     */
    private static String m_osVersionNum;   // 系统显示版本号
    /**
     * Word size from getconf LONG_BIT, or 64 when the command fails.
     */
    private static byte m_osBit;
    /**
     * Output of arch, or aarch64 when the command fails.
     */
    private static String m_osArch;

    // desktop environment, such as KDE, GNOME, LXDE, Deepin, UKUI
    private static String m_current_desktop;

    /**
     * Directory that holds the last reported install list. The constructor creates it, and the
     * report reader and writer join it with LINUX_APPSDK_REPORT_FILE.
     */
    public static final String LINUX_APPSDK_REPORT_PATH = "/usr/local/ctyun/clink/AppSdk/.report";
    public static final String LINUX_APPSDK_REPORT_FILE = "lastreport.txt";
    /**
     * This file lives in the apps root, not in the report directory. It holds the JSON array of
     * apps flagged as not removable.
     */
    public static final String LINUX_APPSDK_NOREMOVE_APPS_FILE = "apps_no_remove.json";
    public static final String LINUX_ICONS_PATH = "/usr/share";

    /**
     * Records store the ordinal: a noRemove value of 1 (ENUM_FORBID_REMOVE) is the only value that
     * makes updateAppNoremoveFlagByPkgName touch the no-remove list.
     */
    public enum AppRemoveFlag {
        ENUM_ALLOW_REMOVE,    // 允许删除
        ENUM_FORBID_REMOVE    // 禁止删除
    }
    /**
     * Ordinals put forbid at 0 and allow at 1, the reverse of AppRemoveFlag, so the two enums'
     * ordinals can't be compared with each other.
     */
    public enum MgruninstallFlag {
        ENUM_FORBID_UNINSTALL,    // 禁止卸载
        ENUM_ALLOW_UNINSTALL    // 允许卸载
    }

    /**
     * Callers pass the ordinal as the opt argument of updateAppNoremoveFlagByPkgName. There only
     * ENUM_REMOVE (1) changes the list.
     */
    public enum  UpdateAppRemove{
        ENUM_ADD,
        ENUM_REMOVE,
        ENUM_UPDATE
    }

    /**
     * Runs detection in a fixed order. The release comes first, because m_osType and the package
     * tool depend on it; then come architecture, word size, version ID and version number. An
     * unrecognized release falls back to dpkg and the first table entry. Afterwards the apps,
     * market, archive and report directories are created if missing. A failed mkdirs is only
     * logged, so later writes into those directories can fail.
     */
    public LinuxService()
    {
        if (!getReleaseVersion()) {
            m_pkginstallType = "dpkg";
            m_releaseVersion = "uos";
            // Recomputed here because getReleaseVersion leaves m_osType untouched when it finds no
            // match.
            m_osType = (byte) Constant.OsType.getValueByOs(m_releaseVersion);

            logger.warn("use default release version->{}, pkginstallType->{}.", m_releaseVersion, m_pkginstallType);
        }

        getLinuxOsArch();
        getLinuxOsBit();
        getLinuxOsVersionID();

        getReleaseVersionNum();

        logger.warn("use m_pkginstallType->{}, m_releaseVersion->{}.", m_pkginstallType, m_releaseVersion);
        logger.warn("use m_osType->{}, m_osVersionID->{}.", m_osType, m_osVersionID);
        logger.warn("use m_osVersionNum->{}, m_osBit->{}, m_osArch->{}.", m_osVersionNum, m_osBit, m_osArch);
        // Only logs the value; getVersionCode reads the registry file again every time it is
        // called.
        logger.warn("linux versionCode->{}.", getVersionCode());

        // Parent of every appinfo.json record directory and of the no-remove list file.
        File dir = new File("/usr/local/ctyun/clink/AppSdk/apps/");
        if (!dir.exists()) {
            if(dir.mkdirs()) {
                logger.info("dir->{} mkdirs succeed.", dir.getName());
            } else {
                logger.info("dir->{} mkdirs failed.", dir.getName());
            }
        }

        dir = new File("/usr/local/ctyun/clink/AppMarket/");
        if (!dir.exists()) {
            if(dir.mkdirs()) {
                logger.info("dir->{} mkdirs succeed.", "/usr/local/ctyun/clink/AppMarket/");
            } else {
                logger.info("dir->{} mkdirs failed.", "/usr/local/ctyun/clink/AppMarket/");
            }
        }

        // Nothing else in this class refers to this directory after it is created.
        dir = new File("/usr/local/ctyun/clink/AppSdk/apt/archives");
        if (!dir.exists()) {
            if(dir.mkdirs()) {
                logger.info("dir->{} mkdirs succeed.", dir.getName());
            } else {
                logger.info("dir->{} mkdirs failed.", dir.getName());
            }
        }

        // setAppInstallRecordLastReportList writes here and also creates the directory on demand,
        // so this step only prepares it early.
        dir = new File(LINUX_APPSDK_REPORT_PATH);
        if (!dir.exists()) {
            if(dir.mkdirs()) {
                logger.info("dir->{} mkdirs succeed.", dir.getName());
            } else {
                logger.info("dir->{} mkdirs failed.", dir.getName());
            }
        }
    }

    /**
     * Reads the ID value from /etc/os-release with cat, grep and awk, then looks it up in
     * m_release_version ignoring case. On a match it sets m_releaseVersion, m_pkginstallType and
     * m_osType and returns true. When nothing matches or the command fails, it changes nothing and
     * returns false. The value is taken verbatim after the equals sign and only trimmed, so any
     * quotes around it stay in the compared string.
     */
    public static boolean getReleaseVersion(){
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        String param = "cat /etc/os-release | grep -a \"^ID=\" | awk -F '=' '{print $2}'";

        cmdList.add(param);
        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        // Exit code 0 alone isn't enough. Without pipefail the pipeline's status is awk's, which
        // is 0 even when grep found no ID line, so the length test catches empty output.
        if (0 == code && outputBuffer.length() > 0) {
            String os = (outputBuffer.toString()).trim();

            logger.info("get release version->{} length->{}, m_release_version.length->{}.", os,
                    os.length(), m_release_version.length);

            for (int i = 0; i < m_release_version.length; i++) {
                logger.info("compare cfg version->{}.", m_release_version[i]);

                // Matching ignores case, but the table's own spelling is stored. A lower-case
                // value equal to the index-2 entry stores that entry exactly as written, and the
                // literal comparisons in isExistPackage expect that spelling.
                if (os.equalsIgnoreCase(m_release_version[i])) {
                    // This branch stores a lower-case name that isn't in the table and isn't among
                    // the four names isExistPackage accepts, so package checks on that release
                    // return false.
                    if (os.equalsIgnoreCase("Centos Linux")){
                        m_pkginstallType = "rpm";
                        m_releaseVersion = "centos";
                    } else {
                        m_releaseVersion = m_release_version[i];
                        m_pkginstallType = "dpkg";
                    }
                    m_osType = (byte) Constant.OsType.getValueByOs(m_releaseVersion);

                    logger.info("find cfg version->{} m_pkginstallType->{}.", m_releaseVersion, m_pkginstallType);

                    return true;
                }
            }

            logger.warn("not find release version->{} m_pkginstallType->{}.", m_releaseVersion, m_pkginstallType);
        } else {
            logger.warn("get release version failed code->{}, cmd->{}.", code, param);
        }

        return false;
    }

    /**
     * Tests the os.name system property for a linux prefix, ignoring case. The file-reading
     * helpers below return their defaults without touching disk when this is false.
     */
    public static boolean islinux(){
        String os_name = System.getProperty("os.name");
        if( os_name != null && os_name.toLowerCase().startsWith("linux") ) {
            return true;
        }

        return false;
    }

    /**
     * Returns the integer after the first '=' on the first line of the registry file. It returns 0
     * when not on Linux, when the file is absent or empty, or when the value doesn't parse. For a
     * first line a=42 the split gives [a, 42] and the result is 42; for a=4=2 only 4 is taken.
     */
    public static int getVersionCode(){
        int res = 0;
        if (islinux()) {
            try {
                String filename = "/usr/local/ctyun/clink/Mirror/Registry/AppSdk";//路径设置
                File file = new File(filename);

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("[archive] 2 file content: {}", line);
                        try {

                            String[] strArr = line.split("=");
                            if (strArr.length>=2) {
                                res = Integer.parseInt(strArr[1]);
                            }
                        }catch(Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    } else {
                        logger.error("[archive] line is null");
                    }

                    br.close();
                    fr.close();

                }else{
                    logger.error("filename: {} is no exist",filename);
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }
        }

        logger.info("AppSdk VersionCode is {}",res);

        return res;
    }

    /**
     * Parses the same way as getVersionCode but keeps the text after the first '=', and returns an
     * empty string on any failure. writeAppSdkMetaReg passes this string to Integer.valueOf, so an
     * empty or non-numeric result makes that conversion throw there.
     */
    public static String getAgentVersionCode(){
        String res = "";
        if (islinux()) {
            try {
                String filename = "/usr/local/ctyun/clink/Mirror/Registry/ClinkAgent";
                File file = new File(filename);

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("[archive] 2 file content: {}", line);
                        try {

                            String[] strArr = line.split("=");
                            if (strArr.length>=2) {
                                res = strArr[1];
                            }
                        }catch(Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    } else {
                        logger.error("[archive] line is null");
                    }

                    br.close();
                    fr.close();

                }else{
                    logger.error("filename: {} is no exist",filename);
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }
        }

        logger.info("ClinkAgent VersionCode is {}",res);

        return res;
    }

    // regDataType: "InstallDate", "InstallStatus", "ServerPort", "VersionCode"
    public int writeAppSdkMetaReg(String regDataType, String value){

        // Only regDataType ServerPort changes any field. With an existing parseable file it stamps
        // the install date with the current millis, sets the port, takes the version from
        // getVersionCode and rewrites the file; any other type rewrites the stored bean unchanged.
        // An unparseable file is deleted and recreated. A missing file is created with install
        // status 0 and the version parsed from getAgentVersionCode. Returns 0 on every path,
        // including I/O failures, which are only logged.
        logger.info("write to->{}:{}", regDataType, value);

        boolean deleteFile = false;
        AppSdkRegBean dataBean = new AppSdkRegBean();
        // Taken once, so the update path and the recreate path stamp the same moment.
        long timestamp = System.currentTimeMillis();

        String filename = "/usr/local/ctyun/clink/AppMarket/appSdk_meta_data.json";
        File file = new File(filename);

        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                // Only the first line is read. That is enough because every write in this class
                // serializes the bean as single-line JSON.
                String line = br.readLine();
                if (line != null) {
                    logger.info("[archive] 2 file content: {}", line);

                    try {
                        dataBean = JSONObject.parseObject(line, AppSdkRegBean.class);

                        if ("ServerPort".equals(regDataType)) {
                            dataBean.setInstallDate(Long.toString(timestamp));
                            // Integer.valueOf throws on a non-numeric port. That lands in the
                            // parse catch and deletes the file; the recreate path below then
                            // throws again, leaving an empty file behind.
                            dataBean.setServerPort(Integer.valueOf(value));
                            dataBean.setVersionCode(getVersionCode());
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        deleteFile = true;
                    }
                } else {
                    logger.info("[archive] line is null");
                }

                br.close();
                fr.close();

                // The success path returns here. The code below runs only after a parse failure,
                // or when the file was missing.
                if (!deleteFile) {
                    FileWriter writer = new FileWriter(file);
                    writer.write(JSON.toJSONString(dataBean));
                    writer.close();

                    return 0;
                }

                logger.info("[archive] parse json failed, delete file: {}", filename);
                file.delete();
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        // createNewFile does nothing when the file still exists, which happens if the delete above
        // failed. FileWriter then truncates it anyway.
        try {
            file.createNewFile();
            if ("ServerPort".equals(regDataType)) {
                dataBean.setInstallDate(Long.toString(timestamp));
                dataBean.setInstallStatus("0");
                dataBean.setServerPort(Integer.valueOf(value));
                // This path uses the agent's version string, while the update path uses
                // getVersionCode. An empty or non-numeric string throws here, and the file just
                // created stays empty.
                dataBean.setVersionCode(Integer.valueOf(getAgentVersionCode()));
            }
            FileWriter writer = new FileWriter(file);
            writer.write(JSON.toJSONString(dataBean));
            writer.close();
        }catch (Exception ex) {
            logger.error("{}", ex.getMessage());
        }

        return 0;
    }

    /**
     * Returns one field of the stored bean as text: InstallDate, InstallStatus, ServerPort or
     * VersionCode. It returns an empty string for any other key, for a missing or empty file, and
     * for a parse failure. A file that fails to parse is deleted, so the next writeAppSdkMetaReg
     * recreates it. A null ServerPort or VersionCode makes toString throw, which is handled like a
     * parse failure and also deletes the file.
     */
    public String readAppSdkMetaReg(String regDataType){

        logger.info("write to->{}:{}", regDataType);

        String value = "";
        boolean deleteFile = false;
        AppSdkRegBean dataBean = new AppSdkRegBean();

        String filename = "/usr/local/ctyun/clink/AppMarket/appSdk_meta_data.json";
        File file = new File(filename);

        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();

                if (line != null) {
                    logger.info("[archive] file content: {}", line);

                    try {
                        dataBean = JSONObject.parseObject(line, AppSdkRegBean.class);

                        if ("InstallDate".equals(regDataType)) {
                            value = dataBean.getInstallDate();
                        } else if ("InstallStatus".equals(regDataType)) {
                            value = dataBean.getInstallStatus();
                        } else if ("ServerPort".equals(regDataType)) {
                            value = dataBean.getServerPort().toString();
                        } else if ("VersionCode".equals(regDataType)) {
                            value = dataBean.getVersionCode().toString();
                        }

                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        deleteFile = true;
                    }
                } else {
                    logger.info("[archive] line is null");
                }

                br.close();
                fr.close();

                if (deleteFile) {
                    logger.info("[archive] parse json failed, delete file: {}", filename);
                    file.delete();
                }
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        return value;
    }

    /**
     * Scans the config file line by line for key=value and returns the first value whose key
     * equals configDataType exactly, or an empty string. A line must split into exactly two parts:
     * k=v matches, but k=a=b and k= are skipped. For k= the split drops the trailing empty part
     * and leaves a single element.
     */
    public String readAppManagerConfig(String configDataType){

        if (configDataType == null) return "";

        logger.info("read AppManager config dataType: {}", configDataType);

        String value = "";

        String filename = "/var/log/mirror/ecloudAppManager/config";
        File file = new File(filename);

        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line;

                while ((line = br.readLine()) != null) {
                    String[] arr = line.split("=");
                    if (arr.length == 2 && configDataType.equals(arr[0])) {
                        value = arr[1];
                        break;
                    }
                }

                br.close();
                fr.close();

            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        return value;
    }

    /**
     * Copies the registry CloudUpdate file into the market directory with cp -fr, overwriting any
     * earlier copy. Returns 0 when cp exits with 0. Returns -1 when not on Linux, when the source
     * is missing, or when cp fails.
     */
    public int createCloudUpdate(){

        if (islinux()) {
            try {
                String sourcefile = "/usr/local/ctyun/clink/Mirror/Registry/CloudUpdate";//路径设置
                String destfile = "/usr/local/ctyun/clink/AppMarket/CloudUpdate";//路径设置

                File file = new File(sourcefile);
                if (!file.exists()) {
                    logger.error("filename: {} is no exist", sourcefile);

                    return -1;
                }

                StringBuffer outputBuffer = new StringBuffer();
                StringBuffer errorBuffer = new StringBuffer();

                List<String> cmdList = new ArrayList<String>();
                cmdList.add("/bin/bash");
                cmdList.add("-c");

                // Both paths are fixed literals without spaces, so they go into the command
                // unquoted.
                String param = String.format("cp -fr %s %s",
                        sourcefile, destfile);

                cmdList.add(param);
                int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
                if (0 != code) {
                    logger.error("create CloudUpdate failed code->{}.", code);
                    return -1;
                }

                logger.info("pkgName->{} is been writed succeed.", destfile);

                return 0;

            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
                return -1;
            }
        }

        return -1;
    }

    /**
     * Runs dmidecode for OEM string 1, caches the raw output in m_console_meta_data and writes the
     * same text to the market JSON file. getConsoleData parses that cache, so this method must run
     * first in the process. It returns -1 on every path; success shows only in the cache and the
     * file.
     */
    public static int createConsoleData(){
        if (islinux()) {
            try {
                String destfile = "/usr/local/ctyun/clink/AppMarket/console_meta_data.json";//路径设置
                StringBuffer outputBuffer = new StringBuffer();
                StringBuffer errorBuffer = new StringBuffer();

                List<String> cmdList = new ArrayList<String>();
                cmdList.add("/bin/bash");
                cmdList.add("-c");

                String param = "dmidecode --oem-string 1";
                cmdList.add(param);
                int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
                // A non-zero exit leaves both the cache and the file untouched and logs nothing.
                if (0 == code) {
                    if (outputBuffer.length() > 0) {
                        m_console_meta_data = outputBuffer.toString();
                        FileWriter writer = new FileWriter(destfile);
                        writer.write(m_console_meta_data);
                        writer.close();
                    } else {
                        logger.error("get oem string failed.");
                    }
                }

            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }
        }

        return -1;
    }

    /**
     * Parses the cached OEM text as a JSON object and builds a DesktopUuid from its uuid, name and
     * patch_host fields. The name is stored as base64, and the decoded bytes are read as UTF-8.
     * Returns null when nothing is cached or parseObject yields null; text that isn't JSON makes
     * parseObject throw out of this method.
     */
    public static DesktopUuid getConsoleData(){
        if (!StringUtils.isEmpty(m_console_meta_data)) {
            JSONObject jsonObject = JSONObject.parseObject(m_console_meta_data);
            if (null != jsonObject) {
                DesktopUuid desktopUuid = new DesktopUuid();
                String uuid = jsonObject.getString("uuid");
                logger.info("console meta data uuid: {}", uuid);
                String name = "";
                String name_base64 = jsonObject.getString("name");
                // An empty name skips decoding and leaves the decoded name as an empty string.
                if (!name_base64.isEmpty()) {
                    Base64.Decoder decoder = Base64.getDecoder();
                    try {
                        name = new String(decoder.decode(name_base64), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error(e.getMessage());
                    }
                }
                logger.info("console meta data name: {}, name_base64: {}", name, name_base64);
                String patch_host = jsonObject.getString("patch_host");
                logger.info("console meta data patch_host: {}", patch_host);

                desktopUuid.setUuid(uuid);
                desktopUuid.setName(name);
                desktopUuid.setPatchHost(patch_host);

                logger.info("console meta ok: {}, {}, {}", uuid, name, patch_host);

                return desktopUuid;
            }
        }

        return null;
    }

    /**
     * Asks the package tool for the package status with -s and greps for the whole word install or
     * installed, so a dpkg status line reading install ok installed passes. Returns true only for
     * exit 0 with output. A release other than the four literals listed below returns false
     * without running any command, and so does an empty name.
     */
    public boolean isExistPackage(String pkgName){
        if (pkgName.length() > 0){

            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            String param = "";
            if ("uos" != m_releaseVersion
                    && "Kylin" != m_releaseVersion
                    && "nfsdesktop" != m_releaseVersion
                    && "Ubuntu" != m_releaseVersion) {
                logger.warn("pkgName->{} os release type->{} not fixed.", pkgName, m_releaseVersion);
                return false;
            }

            // shellQuote keeps the name a single shell word: a name like it's becomes 'it'\''s'.
            param = String.format("%s -s %s | grep -awE \"install|installed\"", m_pkginstallType, shellQuote(pkgName));

            cmdList.add(param);
            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code && outputBuffer.length() > 0) {
                logger.info("pkgName->{} is been exist, status->{}.", pkgName, outputBuffer.toString());
                return true;
            } else {
                logger.warn("pkgName->{} is not exist, code->{}.", pkgName, code);
            }
        } else {
            logger.warn("pkgName->{} is invalid.", pkgName);
        }

        return false;
    }

    /**
     * Runs the same status check as the single-argument overload; pkgVersion appears only in the
     * log messages.
     */
    public boolean isExistPackage(String pkgName, String pkgVersion){
        if (pkgName.length() > 0) {

            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            String param = "";
            if ("uos" != m_releaseVersion
                    && "Kylin" != m_releaseVersion
                    && "nfsdesktop" != m_releaseVersion
                    && "Ubuntu" != m_releaseVersion) {
                logger.warn("pkgName->{} os release type->{} not fixed.", pkgName, m_releaseVersion);
                return false;
            }

            param = String.format("%s -s %s | grep -awE \"install|installed\"", m_pkginstallType, shellQuote(pkgName));

            cmdList.add(param);
            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code && outputBuffer.length() > 0) {
                logger.info("pkgName->{} newVersion->{} recover install.", pkgName, pkgVersion);
                return true;
            } else {
                logger.warn("pkgName->{} or pkgVersion->{} is not exist, will install version->{}, code->{}.",
                        pkgName, pkgVersion, outputBuffer.toString(), code);
            }
        } else {
            logger.warn("pkgName->{} or pkgVersion->{} is invalid.", pkgName, pkgVersion);
        }

        return false;
    }

    // pkgName 包含路径的 deb 文件名，如 /xxx/包名_版本_架构.deb
    public boolean isExistPackageWithPath(String pkgName){
        // Derives the package name from a deb path and checks it with isExistPackage. The path
        // must end in .deb, contain a '/', and have an underscore in its last segment. For
        // example, /tmp/foo_1.2_amd64.deb gives the last segment foo_1.2_amd64.deb and the name
        // foo. A bare file name such as foo_1.2.deb fails the '/' test and returns false.
        String[] strArr = pkgName.split("\\.");

        if (strArr.length > 1 && strArr[strArr.length - 1].equals("deb")) {
            strArr = pkgName.split("/");
            if (strArr.length > 1) {
                strArr = strArr[strArr.length - 1].split("_");
                if (strArr.length > 1) {
                    boolean exists = isExistPackage(strArr[0]);
                    logger.info("fileName->{} exist status->{}.", strArr[0], exists);
                    return exists;
                } else {
                    logger.warn("pkgName->{} is invalid deb file", pkgName);
                }
            } else {
                logger.warn("pkgName->{} is not path", pkgName);
            }
        } else {
            logger.warn("pkgName->{} is not deb file", pkgName);
        }

        return false;
    }

    /**
     * Requires both strings to be non-empty, then delegates to the two-argument isExistPackage.
     */
    public boolean isExistPackageByNameAndVersion(String pkgName, String displayVersion){
        if (pkgName.length() > 0 && displayVersion.length() > 0) {
            boolean exists = isExistPackage(pkgName, displayVersion);
            logger.info("fileName->{} version->{} exist status->{}.", pkgName, displayVersion, exists);
            return exists;
        }

        logger.warn("pkgName->{} or displayVersion->{} is invalid ", pkgName, displayVersion);

        return false;
    }

    // fileName   包含路径的文件名
    // packageName 安装包名
    public int installPackageWithPath(String fileName, String packageName){
        // Installs a local .deb with the package tool's -i option, then confirms the install by
        // querying packageName, because a zero exit alone isn't taken as success. On success it
        // copies the package's visible desktop entries to users' desktops and returns 0; any other
        // outcome returns 1. The extension test looks only at the text after the last dot.
        String[] strArr = fileName.split("\\.");

        if (strArr.length > 1 && strArr[strArr.length - 1].equals("deb")) {
            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            String param = String.format("%s -i %s", m_pkginstallType, shellQuote(fileName));
            cmdList.add(param);
            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code && isExistPackage(packageName)) {
                logger.info("fileName->{} packageName->{} is install succeed.", fileName, packageName);
                // Runs after the install check, so the package's dpkg file list already exists for
                // getNormalDesktopFiles to read.
                CopyToDesktop(packageName);
                return 0;
            }

            logger.info("fileName->{}  packageName->{} is install failed.", fileName, packageName);
        } else {
            logger.warn("fileName->{} is not deb file", fileName);
        }

        return 1;
    }

    /**
     * Writes the record as single-line JSON to appinfo.json, in a directory named after the
     * record's display name. It creates the directory and file as needed and replaces any earlier
     * content. Returns 0 when written, 1 otherwise. Readers find the record by that same display
     * name, since it becomes the directory name.
     */
    public int createInstallRecord(InstallRecord st){
        int rc = 1;

        String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + st.getDisplayName() + File.separator + "appinfo.json";//路径设置
        File file = new File(fileName);

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        if(file.exists()) {
            try {
                FileWriter writer = new FileWriter(file);
                writer.write(JSON.toJSONString(st));
                writer.close();

                rc = 0;
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        logger.info("create InstallRecord->{}.", (0 == rc) ? "succeed" : "failed");

        return rc;
    }

    /**
     * Reads the single-line JSON record for pkgName. It returns a fresh empty InstallRecord, never
     * null, when the name is empty, the directory or file is missing, the file is empty, or the
     * JSON doesn't parse. Callers must therefore check the record's fields rather than test for
     * null.
     */
    public InstallRecord getInstallRecord(String pkgName) {
        InstallRecord stApp = new InstallRecord();

        if (pkgName.length() == 0) {
            logger.error("pkgName is empty, can't get meta data.");
            return stApp;
        }

        String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + pkgName + File.separator + "appinfo.json";//路径设置
        File file = new File(fileName);

        int rc = 1;

        if (!file.getParentFile().exists()) {
            logger.error(" {} dir is not exist.", "/usr/local/ctyun/clink/AppSdk/apps/" + pkgName);
            return stApp;
        }
        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();

                if (line != null) {
                    logger.info("[localapp] file msg content: {}", line);
                    try {
                        stApp = JSONObject.parseObject(line, InstallRecord.class);
                        rc = 0;
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                    }
                } else {
                    logger.info("[localapp]->{} line is null", fileName);
                }

                br.close();
                fr.close();
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
        } else {
            logger.warn("fileName->{} is not exist", fileName);
        }

        logger.info("get InstallRecord->{}.", (0 == rc) ? "succeed" : "failed");

        return stApp;
    }

    /**
     * Purges the package with -P. The package counts as removed only if the exit code is 0 and
     * isExistPackage now reports it absent, and only then are the no-remove entry and the record
     * directory dropped. Returns 0 when both the purge and the record removal succeed. Returns 1
     * otherwise, including for an empty name.
     */
    public int unInstallPackage(String pkgName){
        if (pkgName.length() > 0) {
            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            String param = String.format("%s -P %s", m_pkginstallType, shellQuote(pkgName));
            cmdList.add(param);
            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code && !isExistPackage(pkgName)) {
                // The no-remove update must come before the record removal, because it reads the
                // app's appinfo.json to find the flag.
                logger.info("pkgName->{} is unInstall succeed.", pkgName);

                // 更新禁止删除列表
                updateAppNoremoveFlagByPkgName(pkgName, UpdateAppRemove.ENUM_REMOVE.ordinal());

                // 删除记录文件
                code = removeInstallRecord(pkgName);

                logger.info("pkgName->{} is meta remove {} .", pkgName, (0 == code) ? "succeed" : "failed");

                if (0 == code) {
                    return code;
                }
            }
            logger.info("pkgName->{} is uninstall failed.", pkgName);
        } else {
            logger.error("pkgName->{} is invalid package", pkgName);
        }

        return 1;
    }

    /**
     * Deletes the app's record directory with rm -fr, trying up to three times. Returns 0 when the
     * directory is already gone or a removal succeeds, 1 after three failures, and -1 for an empty
     * name. The buffers are cleared between attempts so each try starts with empty output.
     */
    public int removeInstallRecord(String pkgName){
        if (pkgName.length() > 0) {
            int itry = 0;

            String dirName = "/usr/local/ctyun/clink/AppSdk/apps/" + pkgName;//路径设置
            File file = new File(dirName);
            if (!file.exists()) {
                return 0;
            }

            StringBuffer outputBuffer = new StringBuffer();
            StringBuffer errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            String param = String.format("rm -fr %s", shellQuote(dirName));
            while (itry < 3) {
                cmdList.add(param);

                int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
                if (0 == code) {
                    logger.info("pkgName->{} softwaredir remove succeed.", pkgName);

                    cmdList.clear();

                    return 0;
                }

                itry++;

                outputBuffer.setLength(0);
                errorBuffer.setLength(0);
            }

            cmdList.clear();
            logger.error("pkgName->{} softwaredir remove failed.", dirName);
        } else {
            logger.error("pkgName is empty can't remove.");
            return -1;
        }

        return 1;
    }

    /**
     * Looks for listening TCP sockets on Constant.AGENT_WS_PORT owned by the agent daemon, trying
     * up to three times. Success is decided by the pipeline's exit status, which is that of the
     * final wc -l; the printed count is never read.
     */
    public boolean existAgentProcess(){
        int itry = 0;

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");
        String param = String.format("netstat -apntl | grep -w %d | grep -w clink-agentd | wc -l",
                Constant.AGENT_WS_PORT);

        while (itry < 3) {
            cmdList.add(param);

            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code) {
                logger.info("linux clink-agentd is exist.");

                cmdList.clear();
                return true;
            }

            itry++;

            outputBuffer.setLength(0);
            errorBuffer.setLength(0);
        }

        cmdList.clear();
        logger.error("linux clink-agentd is not exist.");

        return false;
    }


    /**
     * Only appsdk_store_query_installed is routed here, which matches the one request name that
     * doLinuxLogic answers.
     */
    public static boolean isLinuxEntrance(String protocolNum){
        if (protocolNum.equals("appsdk_store_query_installed")) return true;

        return false;
    }

    /**
     * Answers the installed-apps request with a JSON object that holds installedList. Any other
     * request name gets a response carrying only the id and, for promise requests, the success
     * type. Each dpkg app from queryInstalledPackages is filled in from its appinfo.json when that
     * exists; otherwise the app is reported only if it has a display name. Entries are
     * deduplicated by software ID or display name, and the first occurrence wins.
     */
    public WsResponseBean doLinuxLogic(WsRequestBean wsRequestBean)
    {

        String reqName = wsRequestBean.getName();
        String reqId = wsRequestBean.getId();

        logger.info("exec start: {} \"id\":\"{}\"", reqName, reqId);

        WsResponseBean wsResponseBean = new WsResponseBean();
        wsResponseBean.setId(reqId);

        // Only promise requests get a type; other requests keep the bean's default type.
        if (wsRequestBean.getType() == Constant.WS_REQUEST_PROMISE) {
            wsResponseBean.setType(Constant.WS_RESPONSE_PROMISE_SUCCESS);
        }

        if (reqName.equals("appsdk_store_query_installed")) {
            JSONObject jsonObject = new JSONObject();
            JSONArray installedList = new JSONArray();
            LocalInstalledBean localInstalledBean;

            // The first map links software ID to version ID, the second display name to software
            // ID. Both serve only as seen-sets for deduplication.
            Map<Integer, Integer> recordMap = new HashMap<Integer, Integer>();
            Map<String, Integer> recordMapName = new HashMap<String, Integer>();

            List<LocalInstalledBean> retain = queryInstalledPackages();
            for (LocalInstalledBean app : retain) {
                boolean deleteFile = false;
                String name = app.getDisplayName();
                localInstalledBean = new LocalInstalledBean();

                String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + name + File.separator + "appinfo.json";//路径设置
                File file = new File(fileName);

                if (file.exists()) {
                    try{
                        FileReader fr = new FileReader(file);
                        BufferedReader br = new BufferedReader(fr);
                        String line = br.readLine();

                        if (line != null) {
                            logger.info("[localapp] appinfo.json content: {}", line);
                            try {
                                InstallRecord recordBean = JSONObject.parseObject(line, InstallRecord.class);
                                // A record whose software ID or display name was already emitted
                                // is skipped, so two dpkg entries that resolve to the same record
                                // produce one list entry.
                                if (recordMap.containsKey(recordBean.getSoftwareId()) || recordMapName.containsKey(recordBean.getDisplayName())) {
                                    logger.info("[SoftwareId]->{} [name]->{} has in map load continue", recordBean.getSoftwareId(), recordBean.getDisplayName());

                                    br.close();
                                    fr.close();
                                    continue;
                                } else {
                                    localInstalledBean.setSoftwareId(recordBean.getSoftwareId());
                                    localInstalledBean.setSoftwareVersionId(recordBean.getSoftwareVersionId());
                                    localInstalledBean.setDisplayName(name);

                                    String installDate = recordBean.getCreateDate().toString();

                                    // While the recorded version still matches the installed one,
                                    // the install date comes from the record's createDate. When
                                    // they differ, the reported version is the installed one and
                                    // the date comes from the app's modify path.
                                    if (recordBean.getDisplayVersion().equals(app.getDisplayVersion())) {
                                        localInstalledBean.setDisplayVersion(recordBean.getDisplayVersion());
                                        installDate = Utility.getInstallDate(recordBean.getCreateDate());
                                    } else {
                                        localInstalledBean.setDisplayVersion(app.getDisplayVersion());
                                        installDate = Utility.getDirCreationTime(app.getModifyPath());
                                    }

                                    logger.info("softwareId->{} createDate->{}, installDate->{} line", recordBean.getSoftwareId(), recordBean.getCreateDate(), installDate);

                                    localInstalledBean.setInstallDate(installDate);
                                    localInstalledBean.setUninstallString(name);
                                    localInstalledBean.setAppPackageZnName(recordBean.getAppPackageZnName());
                                    localInstalledBean.setNoRemove(recordBean.getNoRemove());
                                }
                            } catch (Exception ex) {
                                logger.error(ex.getMessage());
                                deleteFile = true;
                            }
                        } else {
                            logger.info("[localapp]->{} line is null", fileName);
                            deleteFile = true;
                        }

                        br.close();
                        fr.close();

                        // A bad or empty record drops that app from the list; the file itself
                        // stays on disk.
                        if (deleteFile) {
                            logger.info("[localapp]->{} parse json failed, delete file", fileName);
                        } else {
                            recordMap.put(localInstalledBean.getSoftwareId(), localInstalledBean.getSoftwareVersionId());
                            recordMapName.put(localInstalledBean.getDisplayName(), localInstalledBean.getSoftwareId());
                            JSONObject appJson = (JSONObject) JSON.toJSON(localInstalledBean);
                            installedList.add(appJson);
                        }
                    }catch (Exception ex) {
                        logger.error(ex.getMessage());
                    }
                } else {
                    logger.debug("soft->{} file->{} is not exist", name, "appinfo.json");

                    //只上报带zh_CN字段包
                    localInstalledBean.setDisplayName(name);
                    localInstalledBean.setDisplayVersion(app.getDisplayVersion());
                    String installDate = app.getInstallDate();
                    String znName = app.getAppPackageZnName();

                    logger.info("DisplayVersion->{} installDate->{} ZnName->{}", app.getDisplayVersion(), installDate,znName);

                    // queryInstalledPackages fills this value from Name[zh_CN] or Name, so it is
                    // empty only when that key's value was empty.
                    if (znName.length() <= 0) {
                        logger.info("[name]->{} has not ZnName", name);
                        continue;
                    } else {
                        localInstalledBean.setInstallDate(installDate);
                        localInstalledBean.setUninstallString(app.getUninstallString());
                        localInstalledBean.setAppPackageZnName(znName);
                        localInstalledBean.setNoRemove(0);
                    }

                    // Record-less apps go only into the name set, so a later record with the same
                    // display name is skipped.
                    recordMapName.put(localInstalledBean.getDisplayName(), localInstalledBean.getSoftwareId());
                    JSONObject appJson = (JSONObject) JSON.toJSON(localInstalledBean);
                    installedList.add(appJson);
                }
            }

            jsonObject.put("installedList", installedList);
            logger.info("rsp->{}", jsonObject.toJSONString());
            wsResponseBean.setData(jsonObject);
        }

        return wsResponseBean;
    }

    /**
     * Parses key=value lines of a .desktop file, but only inside the [Desktop Entry] group; the
     * flag switches at every group header. It collects Name, Name[zh_CN], Icon and Categories.
     * NoDisplay is set to true for NoDisplay=true, for Hidden=true, for an OnlyShowIn list that
     * misses the current desktop, and for a NotShowIn list that names it. A missing file gives an
     * empty map; read errors are printed and the partial map is returned. getCurrentDesktop must
     * have set m_current_desktop before this runs.
     */
    public Map<String, String> ParseDesktopFile(String path) {
        Map<String, String> desktop_entry = new HashMap<String, String>();
        try {
            File desktop_file = new File(path);
            if (desktop_file.exists() && desktop_file.isFile()) {
                boolean is_desktop_entry = false;
                FileReader fr = new FileReader(desktop_file);
                BufferedReader br = new BufferedReader(fr);
                String line = "";
                while((line=br.readLine()) != null) {
                    if (line.startsWith("[")) {
                        is_desktop_entry = line.contains("[Desktop Entry]");
                    }
                    if (!is_desktop_entry) continue;

                    // Uses contains, not startsWith, so these strings anywhere in a line of the
                    // group hide the entry.
                    if (line.contains("NoDisplay=true") || line.contains("Hidden=true")) {
                        desktop_entry.put("NoDisplay", "true");
                    } else if (line.startsWith("OnlyShowIn=") && line.length() > "OnlyShowIn=".length()) {
                        String[] only_show_in_desktop_envs = line.substring("OnlyShowIn=".length()).split(";");
                        boolean is_show = false;
                        for (String env : only_show_in_desktop_envs) {
                            if (env.isEmpty()) continue;
                            // This is a substring test against the whole desktop string. With a
                            // current desktop of X:Y, an OnlyShowIn entry Y matches, and so does
                            // any shorter entry that appears inside either name.
                            if (m_current_desktop.contains(env)) {
                                is_show = true;
                                break;
                            }
                        }
                        if (!is_show) {
                            desktop_entry.put("NoDisplay", "true");
                        }
                    } else if (line.startsWith("NotShowIn=") && line.length() > "NotShowIn=".length()) {
                        String[] not_show_in_desktop_envs = line.substring("NotShowIn=".length()).split(";");
                        for (String env : not_show_in_desktop_envs) {
                            if (env.isEmpty()) continue;
                            if (m_current_desktop.contains(env)) {
                                desktop_entry.put("NoDisplay", "true");
                            }
                        }
                    } else if (line.startsWith("Name=")) {
                        // A later Name line overwrites an earlier one within the group.
                        // Name[zh_CN]= doesn't start with Name=, so such lines reach the next
                        // branch.
                        String name = line.substring("Name=".length());
                        desktop_entry.put("Name", name);
                    } else if (line.startsWith("Name[zh_CN]=")) {
                        String name_zh_CN = line.substring("Name[zh_CN]=".length());
                        desktop_entry.put("Name[zh_CN]", name_zh_CN);
                    } else if (line.startsWith("Icon=")) {
                        String icon = line.substring("Icon=".length());
                        desktop_entry.put("Icon", icon);
                    } else if (line.startsWith("Categories=")) {
                        String categories = line.substring("Categories=".length());
                        desktop_entry.put("Categories", categories);
                    }
                }
                br.close();
                fr.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return desktop_entry;
    }

    /**
     * Finds the agent's process id with ps, reads that process's /proc environment with NUL
     * separators turned into newlines, and keeps the first XDG_CURRENT_DESKTOP line. If that
     * fails, the desktop is guessed from two marker files, each mapping to a fixed name. If
     * neither file exists, the previous value stays, and it can still be null.
     */
    public static void getCurrentDesktop() {
        String cmd = "ps -ef | grep /usr/bin/clink-agent | grep -v grep | awk '{print $2}' | xargs -i sed 's:\\x0:\\n:g' /proc/{}/environ | grep XDG_CURRENT_DESKTOP | head -n 1";

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");
        cmdList.add(cmd);

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);

        // The line must start with the variable name, so unrelated output is not used. The prefix
        // and the '=' are then cut off, leaving only the value.
        if (0 == code && outputBuffer.length() > 0 && outputBuffer.toString().startsWith("XDG_CURRENT_DESKTOP")) {
            m_current_desktop = outputBuffer.toString().substring("XDG_CURRENT_DESKTOP=".length());
        } else {
            File file = new File("/usr/bin/uos-reporter");
            if (file.exists()) {
                m_current_desktop = "Deepin";
            } else {
                file = new File("/etc/kylin-build");
                if (file.exists()) {
                    m_current_desktop = "UKUI";
                }
            }
        }

        logger.info("code: {}, output: {}, current desktop: {}", code, outputBuffer.toString(), m_current_desktop);
    }

    /**
     * Lists packages whose dpkg -l state is ii, reads each one's file list under
     * /var/lib/dpkg/info, and turns every visible application .desktop entry into a
     * LocalInstalledBean. One package can yield several beans, one per distinct display name.
     * Entries with System or Settings in their categories are dropped. The current desktop is
     * refreshed first, because visibility depends on it.
     */
    public List<LocalInstalledBean> queryInstalledPackages(){
        // get current desktop
        getCurrentDesktop();

        List<LocalInstalledBean> packages = new ArrayList<LocalInstalledBean>();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        //过滤版本信息中大写为ii的【，类似如下内容】
        /*
        Desired=Unknown/Install/Remove/Purge/Hold
        | Status=Not/Inst/Cfg-files/Unpacked/Failed-cfg/Half-inst/trig-aWait/Trig-pend
        |/ Err?=(none)/Reinst-required (Status,Err: uppercase=bad)
        ||/ Name                      Version                  Architecture Description
        +++-=========================-======================-============-================
        ii  7zip                      17.01-1                  arm64        7-Zip file archiver wi
        ii  GUCEFCore                 0.8.68-1+b1              arm64        The Galaxy Unlimited Co
        */
        cmdList.add("dpkg -l | grep ^ii");
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {
            String lineSep = System.getProperty("line.separator");
            // Each output line is split on whitespace; fields 1 and 2 are the name and the
            // version. A line ii  foo  1.0-1  arm64 ... gives foo and 1.0-1.
            String[] arr = outputBuffer.toString().split(lineSep);
            for (String record : arr) {

                String[] appinfo = record.split("\\s+");
                String dpkg_name = appinfo[1];
                String dpkg_version = appinfo[2];

                String installed_list_path = "/var/lib/dpkg/info/" + dpkg_name + ".list";
                try {
                    File installed_list_file = new File(installed_list_path);
                    // A package without a .list file contributes no beans.
                    if (installed_list_file.exists()){
                        FileReader fr = new FileReader(installed_list_file);
                        BufferedReader br = new BufferedReader(fr);
                        String line = "";

                        // Avoid duplicate Names
                        Set<String> display_names = new HashSet<String>();

                        while((line=br.readLine()) != null) {
                            // Accepts entries under /usr/share/applications/ and under any
                            // /opt/apps path that contains an entries/applications/ directory.
                            if ((line.startsWith("/usr/share/applications/") ||
                                    (line.contains("/opt/apps") && line.contains("/entries/applications/")))
                                    && line.endsWith(".desktop")) {
                                Map<String, String> desktop_entry = ParseDesktopFile(line);
                                // Name[zh_CN] is preferred; otherwise Name is used, and the
                                // condition below requires Name to exist.
                                String name_zh_cn = desktop_entry.containsKey("Name[zh_CN]") ? desktop_entry.get("Name[zh_CN]") : desktop_entry.get("Name");
                                String display_icon = desktop_entry.containsKey("Icon") ? desktop_entry.get("Icon") : "";
                                String categories = desktop_entry.containsKey("Categories") ? desktop_entry.get("Categories") : "";

                                // The display-name set is created for each package, so two
                                // different packages with the same name both appear.
                                if (desktop_entry.containsKey("Name") && !desktop_entry.containsKey("NoDisplay") && !display_names.contains(name_zh_cn)) {
                                    if (categories.contains("System") || categories.contains("Settings"))
                                        continue;

                                    LocalInstalledBean localapp = new LocalInstalledBean();
                                    localapp.setDisplayName(dpkg_name);
                                    localapp.setDisplayVersion(dpkg_version);
                                    localapp.setDisplayIcon(display_icon);
                                    localapp.setAppPackageZnName(name_zh_cn);
                                    // The install date is the creation time of the package's .list
                                    // file, not of the .desktop file.
                                    localapp.setInstallDate(Utility.getDirCreationTime(installed_list_path));
                                    localapp.setUninstallString(dpkg_name);

                                    logger.info("localapp: name->{}, version->{}, icon->{}, installDate->{}, uninstallString->{}, appPackageZnName->{}",
                                            localapp.getDisplayName(), localapp.getDisplayVersion(), localapp.getDisplayIcon(),
                                            localapp.getInstallDate(), localapp.getUninstallString(), localapp.getAppPackageZnName());

                                    packages.add(localapp);
                                    display_names.add(name_zh_cn);
                                }
                            }
                        }
                        br.close();
                        fr.close();
                    }
                } catch(Exception e) {
                    continue;
                }
            }

        }

        return packages;
    }

    /**
     * Returns only the immediate subdirectories of path. A missing path or a plain file gives an
     * empty list.
     */
    public List<File> queryInstallListPath(String path){
        File dir = new File(path);//路径设置
        List<File> subDirs = new ArrayList<File>();

        if (dir.isDirectory()) {
            File[] subs = dir.listFiles();

            for (File sub : subs) {
                if (sub.isDirectory()) {
                    subDirs.add(sub);
                }
            }
        }

        return subDirs;
    }

    /**
     * Builds the installed list from records alone. It collects subdirectory names from /opt/apps,
     * /opt and the apps root, and for each name reads the record in the apps root, not in the
     * scanned directory. Names without a record are logged and skipped, and the package database
     * is never consulted. A name found under several roots is emitted once, because later
     * sightings repeat a software ID already seen.
     */
    public JSONArray getAppInstallList() {
        // One bean is reused for every directory. It is turned into a new JSONObject before the
        // next directory changes it, so entries already in the list keep their values.
        LocalInstalledBean localInstalledBean = new LocalInstalledBean();

        Map<Integer, Integer> recordMap = new HashMap<Integer, Integer>();
        Map<String, Integer> recordMapName = new HashMap<String, Integer>();

        JSONArray installedList = new JSONArray();

        // 扫描当前目录
        List<File> subDirs = queryInstallListPath("/opt/apps");//路径设置

        // 同时扫描 /opt 目录
        subDirs.addAll(queryInstallListPath("/opt"));

        subDirs.addAll(queryInstallListPath("/usr/local/ctyun/clink/AppSdk/apps/"));

        for (File dir : subDirs) {
            boolean deleteFile = false;
            String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + dir.getName() + "/" + "appinfo.json";

            File file = new File(fileName);

            if (file.exists()) {
                try {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("[localapp] file msg content: {}", line);

                        try {
                            InstallRecord recordBean = JSONObject.parseObject(line, InstallRecord.class);

                            if (recordMap.containsKey(recordBean.getSoftwareId()) || recordMapName.containsKey(recordBean.getDisplayName())) {
                                logger.info("[SoftwareId]->{} [name]->{} has in map load continue", recordBean.getSoftwareId(), recordBean.getDisplayName());

                                br.close();
                                fr.close();

                                continue;
                            } else {
                                localInstalledBean.setSoftwareId(recordBean.getSoftwareId());
                                localInstalledBean.setSoftwareVersionId(recordBean.getSoftwareVersionId());
                                localInstalledBean.setDisplayName(dir.getName());

                                localInstalledBean.setDisplayVersion(recordBean.getDisplayVersion());

                                //获取包的安装时间
                                String installDate = recordBean.getCreateDate().toString();

                                installDate = Utility.getInstallDate(recordBean.getCreateDate());

                                logger.info("softwareId->{} createDate->{}, installDate->{} line", recordBean.getSoftwareId(), recordBean.getCreateDate(), installDate);

                                localInstalledBean.setInstallDate(installDate);

                                localInstalledBean.setUninstallString(dir.getName());
                                localInstalledBean.setAppPackageZnName(recordBean.getAppPackageZnName());
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                            deleteFile = true;
                        }
                    } else {
                        logger.info("[localapp]->{} line is null", fileName);
                        deleteFile = true;
                    }

                    br.close();
                    fr.close();

                    if (deleteFile) {
                        logger.info("[localapp]->{} parse json failed, delete file", fileName);
                        continue;
                    } else {
                        recordMap.put(localInstalledBean.getSoftwareId(), localInstalledBean.getSoftwareVersionId());
                        recordMapName.put(localInstalledBean.getDisplayName(), localInstalledBean.getSoftwareId());
                        JSONObject appJson = (JSONObject) JSON.toJSON(localInstalledBean);
                        installedList.add(appJson);
                    }
                }catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
            } else {
                logger.warn("fileName->{} is not exist", fileName);
            }
        }

        return installedList;
    }

    /**
     * Returns the application .desktop paths in the package's file list that ParseDesktopFile
     * doesn't mark hidden. It uses the same path filter as queryInstalledPackages but skips the
     * category and name checks. A missing list file gives an empty list.
     */
    private List<String> getNormalDesktopFiles(String dpkg_name){
        List<String> desktop_files = new ArrayList<String>();
        String installed_list_path = "/var/lib/dpkg/info/" + dpkg_name + ".list";
        try {
            File installed_list_file = new File(installed_list_path);
            if (installed_list_file.exists()){
                FileReader fr = new FileReader(installed_list_file);
                BufferedReader br = new BufferedReader(fr);
                String line = "";

                while((line=br.readLine()) != null) {
                    if ((line.startsWith("/usr/share/applications/") ||
                            (line.contains("/opt/apps") && line.contains("/entries/applications/")))
                            && line.endsWith(".desktop")) {
                        Map<String, String> desktop_entry = ParseDesktopFile(line);
                        if (desktop_entry.containsKey("NoDisplay")){
                            continue;
                        }
                        desktop_files.add(line);
                    }
                }

                br.close();
                fr.close();
            } else {
                logger.warn("installed_list_file->{} is not exist", installed_list_path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return desktop_files;
    }

    /**
     * Appends the path text to the package's dpkg file list. The caller supplies the trailing
     * newline so each path sits on its own line.
     */
    private void appendPath2DpkgList(String dpkg_name, String path){
        String installed_list_path = "/var/lib/dpkg/info/" + dpkg_name + ".list";
        Utility.Append2File(installed_list_path, path);
    }

    /**
     * Grants read, write and execute to owner, group and others, which is mode 0777.
     */
    private void SetFilePermission(Path path){
        PosixFileAttributeView posixView = Files.getFileAttributeView(
                path,
                PosixFileAttributeView.class
        );

        try {
            Set<PosixFilePermission> permissions = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_WRITE,
                    PosixFilePermission.OTHERS_EXECUTE
            );
            posixView.setPermissions(permissions);

            logger.info("CopyToDesktop: {} permissions and owner set successfully.", path.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void SetFileOwner(String path){
    }

    /**
     * Copies each visible desktop entry of the package into every user's Desktop or 桌面 folder
     * under /home, skipping folders that don't exist. An existing copy is kept, but ownership, the
     * trusted metadata flag and mode 0755 are applied again. The path is also appended to the
     * package's dpkg file list, so the package database lists the copy, and each repeated call
     * appends it once more. The home directory name serves as both user and group for chown.
     */
    public void CopyToDesktop(String dpkg_name){
        List<String> desktop_dir_names = Arrays.asList("Desktop", "桌面");
        List<String> desktop_files = getNormalDesktopFiles(dpkg_name);
        File home_dir = new File("/home");
        if (home_dir.exists() && home_dir.isDirectory()) {
            File[] user_dirs = home_dir.listFiles();
            for (File user_dir : user_dirs) {
                for (String desktop_dir_name : desktop_dir_names) {
                    String desktop_dir_path = user_dir.getAbsolutePath() + "/" + desktop_dir_name;
                    File desktop_dir = new File(desktop_dir_path);
                    if (desktop_dir.exists() && desktop_dir.isDirectory()) {
                        for (String src_path : desktop_files) {
                            try {
                                String[] arr = src_path.split("/");
                                String dst_path = desktop_dir_path + "/" + arr[arr.length -1];
                                File src_file = new File(src_path);
                                File dst_file = new File(dst_path);
                                if (!dst_file.exists()) {
                                    Files.copy(src_file.toPath(), dst_file.toPath());
                                    logger.info("CopyToDesktop: src_path->{} dst_path->{} : succeed", src_path, dst_path);
                                } else {
                                    logger.info("CopyToDesktop: src_path->{} dst_path->{} : dst_file is already exist", src_path, dst_path);
                                }
                                // The chown, gio and chmod commands each go through execCmd, which
                                // tries up to three times and only logs a failure, so the path
                                // below is recorded even if they fail.
                                String user_name = user_dir.getName();
                                execCmd(String.format("chown %s:%s %s", shellQuote(user_name), shellQuote(user_name), shellQuote(dst_path)));
                                // Here sudo is necessary!!! Do not remove '-u', and '$(id -u xxx)' can get the uid of current active user
                                execCmd(String.format("uid=$(id -u %s) && sudo -u %s DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/$uid/bus gio set %s metadata::trusted true", shellQuote(user_name), shellQuote(user_name), shellQuote(dst_path)));
                                execCmd(String.format("chmod 0755 %s", shellQuote(dst_path)));

                                // The newline puts each appended path on its own line in the list
                                // file.
                                appendPath2DpkgList(dpkg_name, dst_path + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.warn("CopyToDesktop: src_path->{}, dst_path->{} failed: {}", src_path, desktop_dir_path, e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the mode integer from the JSON on the first line of the console status file. The
     * result stays the ENUM_CONTROL_NONE_MODE ordinal when not on Linux, when the file is missing
     * or empty, or when the line isn't JSON. A missing mode key makes unboxing throw; that is
     * caught, and the default is kept.
     */
    public int getControlStatus(){
        int res = Constant.ControlStatus.ENUM_CONTROL_NONE_MODE.ordinal();
        if (islinux()) {
            try {
                String filename = "/usr/local/ctyun/clink/AppControl/.service/console_status.conf";//路径设置
                File file = new File(filename);

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("[archive] 2 file content: {}", line);
                        JSONObject jsonObject = JSON.parseObject(line);
                        if (null != jsonObject) {
                            res = jsonObject.getInteger("mode");
                            logger.info("file Control Status is {}",res);
                        }
                    } else {
                        logger.error("[archive] line is null");
                    }

                    br.close();
                    fr.close();

                }else{
                    logger.error("filename: {} is no exist",filename);
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }
        }

        logger.info("Control Status is {}", res);

        return res;
    }

    /**
     * These static getters return what the last constructor call detected. Before any LinuxService
     * exists they return 0 or null.
     */
    public static byte getOsType() {
        return m_osType;
    }

    public static String getOsVersion() {
        return m_osVersionID;
    }

    public static byte getOsBit() {
        return m_osBit;
    }

    public static String getOsArch() {
        return m_osArch;
    }

    public static String getOsVersionNum() {
        return m_osVersionNum;
    }

    /**
     * Stores the text between the first pair of double quotes on the VERSION_ID line, so
     * VERSION_ID="20.04" gives 20.04. It returns false on every path; its only result is the
     * field.
     */
    public static boolean getReleaseVersionNum(){
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        String param = "cat /etc/os-release | grep -a \"^VERSION_ID=\" | awk -F '\\\"' '{print $2}'";

        cmdList.add(param);
        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {
            m_osVersionNum = (outputBuffer.toString()).trim();

            logger.info("get release version num->{}.", m_osVersionNum);
        } else {
            logger.warn("get release version failed code->{}, cmd->{}.", code, param);
        }

        return false;
    }

    /**
     * Sets aarch64 before running arch, so a failed command leaves that default rather than an
     * earlier value. It returns false on every path.
     */
    public static boolean getLinuxOsArch(){
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        String param = "arch";

        cmdList.add(param);
        m_osArch = "aarch64";

        logger.info("default m_osArch->{}.", m_osArch);

        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {
            m_osArch = (outputBuffer.toString()).trim();

            logger.info("get release m_osArch->{}.", m_osArch);
        } else {
            logger.warn("get release version failed code->{}, cmd->{}.", code, param);
        }

        return false;
    }

    /**
     * Sets 64 first, then parses getconf LONG_BIT; a byte holds 32 and 64 unchanged. Non-numeric
     * output makes parseInt throw NumberFormatException out of this method, and so out of the
     * constructor.
     */
    public static boolean getLinuxOsBit(){
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        String param = "getconf LONG_BIT";

        cmdList.add(param);
        m_osBit = 64;

        logger.info("default m_osBit->{}.", m_osBit);

        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {
            m_osBit = (byte)Integer.parseInt((outputBuffer.toString()).trim());

            logger.info("get release m_osBit->{}.", m_osBit);
        } else {
            logger.warn("get release version failed code->{}, cmd->{}.", code, param);
        }

        return false;
    }

    /**
     * Starts from the os.version system property, which on Linux is the kernel release, then
     * replaces it with the quoted VERSION_ID value when the command succeeds.
     */
    public static boolean getLinuxOsVersionID(){
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");

        // 读取 /etc/os-release 中 VERSION_ID 的值
        String param = "cat /etc/os-release | grep -a \"^VERSION_ID=\" | awk -F '\\\"' '{print $2}'";

        cmdList.add(param);
        m_osVersionID = System.getProperty("os.version");

        logger.info("default m_osVersion->{}.", m_osVersionID);

        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {
            m_osVersionID = (outputBuffer.toString()).trim();

            logger.info("get release m_osBit->{}.", m_osVersionID);
        } else {
            logger.warn("get release version failed code->{}, cmd->{}.", code, param);
        }

        return false;
    }

    /**
     * dpkg -l  | awk '{print $2,$3}' | tail -n +6
     * kmod                     29.1-1ubuntu1~20.04.1
     * ktouch                   15.10.2+18.04.20180108-0ubuntu1
     * kubuntu-settings-desktop 5.18.5
     * kubuntu-wallpapers       14.10.1
     * language-selector-common 0.188
     * python3-language-pack    1:18.4-0ubuntu1
     * @param type dpkg或者snap
     */
    public List<LocalInstalledBean> getDpkgSnapInstallRecordList(String type) {
        // Returns an empty list for any type other than the two accepted, and when the command
        // fails or prints nothing.
        List<LocalInstalledBean> list = new ArrayList<>();
        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();

        cmdList.add("/bin/bash");
        cmdList.add("-c");

        String cmdStr = "";
        if ("dpkg".equals(type)){
            // tail -n +6 drops the five header lines of dpkg -l, and awk keeps the name and
            // version columns. Rows in any package state are kept, not only installed ones.
            cmdStr = "dpkg -l  | awk '{print $2,$3}' | tail -n +6";
        } else if ("snap".equals(type)){
            // The other listing has a single header line, which tail -n +2 drops.
            cmdStr = "snap list  | awk '{print $1,$2}' | tail -n +2";
        } else {
            logger.warn("type value error: {}", type);
            return list;
        }
        cmdList.add(cmdStr);
        logger.info("dpkg or snap cmd: {}", cmdList.toString());
        int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
        if (0 == code && outputBuffer.length() > 0) {

            String[] outputArray = outputBuffer.toString().split("\n");
            for (String line: outputArray){
                String[] lineArray = line.split(" ");
                // Only lines that split into exactly two parts on single spaces are kept, so a
                // missing version or an extra space drops the line.
                if (lineArray.length == 2) {
                    LocalInstalledBean installedBean = new LocalInstalledBean();
                    installedBean.setDisplayName(lineArray[0]);
                    installedBean.setDisplayVersion(lineArray[1]);
                    // modifyPath holds the listing type here rather than a directory;
                    // getAppInstallRecordList passes it unchanged to the date and name helpers.
                    installedBean.setModifyPath(type);
                    list.add(installedBean);
                }
            }

        }

        return list;
    }

    /**
     * Builds the report list. Record directories under /opt/apps, /opt and the apps root are
     * filtered to packages that dpkg shows as ii; when isUbuntu holds, every dpkg and snap listing
     * row is appended. A candidate with an appinfo.json record carrying a software ID contributes
     * that record; one without a record gets a new record named by getAppZnName. Entries are
     * deduplicated by software ID or display name. Without isUbuntu, a new record needs a
     * non-empty name to be kept.
     */
    public List<InstallRecord> getAppInstallRecordList() {
        List<InstallRecord> installRecords = new ArrayList<InstallRecord>();

        Map<Integer, Integer> recordMap = new HashMap<Integer, Integer>();
        Map<String, Integer> recordMapName = new HashMap<String, Integer>();

        // 扫描当前目录
        List<File> subDirs = queryInstallListPath("/opt/apps");//路径设置

        // 同时扫描 /opt 目录
        subDirs.addAll(queryInstallListPath("/opt"));

        subDirs.addAll(queryInstallListPath("/usr/local/ctyun/clink/AppSdk/apps/"));

        // 过滤掉 dpkg 中未安装的包
        List<LocalInstalledBean> retain = filterUninstallPackage(subDirs);
        // filterUninstallPackage above also deletes the record directories of names dpkg doesn't
        // show as installed, so building this list changes what is on disk.
        boolean isUbuntu = "Ubuntu".equals(m_releaseVersion);
        if (isUbuntu){
            // ubuntu 系统额外加入 dpkg 和 snap 安装的软件
            List<LocalInstalledBean> dpkgList = getDpkgSnapInstallRecordList("dpkg");
            List<LocalInstalledBean> snapList = getDpkgSnapInstallRecordList("snap");
            retain.addAll(dpkgList);
            retain.addAll(snapList);
            logger.info("dpkg size: {}",dpkgList.size());
            logger.info("snap size: {}",snapList.size());
        }

        for (LocalInstalledBean app : retain) {
            boolean deleteFile = false;
            String name = app.getDisplayName();

            String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + name + File.separator + "appinfo.json";//路径设置
            File file = new File(fileName);

            if (file.exists()) {
                try {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("[localapp] file msg content: {}", line);

                        try {
                            InstallRecord recordBean = JSONObject.parseObject(line, InstallRecord.class);

                            // 没有 SoftwareId 的记录跳过
                            if (null == recordBean.getSoftwareId()) {
                                logger.warn("package->{} SoftwareId is null.", line);
                                continue;
                            }

                            if (recordMap.containsKey(recordBean.getSoftwareId()) || recordMapName.containsKey(recordBean.getDisplayName())) {
                                logger.info("[SoftwareId]->{} [name]->{} has in map load continue", recordBean.getSoftwareId(), recordBean.getDisplayName());

                                br.close();
                                fr.close();

                                continue;
                            } else {
                                recordMap.put(recordBean.getSoftwareId(), recordBean.getSoftwareVersionId());
                                recordMapName.put(recordBean.getDisplayName(), recordBean.getSoftwareId());

                                installRecords.add(recordBean);
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());

                            deleteFile = true;
                        }
                    } else {
                        logger.info("[localapp]->{} line is null", fileName);
                        deleteFile = true;
                    }

                    br.close();
                    fr.close();

                    if (deleteFile) {
                        logger.info("[localapp]->{} parse json failed, delete file", fileName);
                    }
                }catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
            } else {

                // A candidate without a record is skipped when its display name was already taken.
                // This is how dpkg rows that repeat an app with a record are dropped.
                if (recordMapName.containsKey(name)) {
                    logger.info("[name]->{} has in map load continue", name);
                    continue;
                }

                logger.debug("soft->{} file->{} is not exist", name, "appinfo.json");

                InstallRecord installBean = new InstallRecord();
                installBean.setSoftwareId(app.getSoftwareId());
                installBean.setSoftwareVersionId(app.getSoftwareVersionId());
                installBean.setDisplayName(name);
                installBean.setDisplayVersion(app.getDisplayVersion());
                // For dpkg and snap rows modifyPath is the type word, so both helpers receive that
                // word instead of a directory.
                String installDate = Utility.getDirCreationTime(app.getModifyPath());

                String znName = getAppZnName(app.getModifyPath(), name);

                logger.info("DisplayVersion->{} installDate->{} ZnName->{}", app.getDisplayVersion(), installDate,znName);

                if (znName.length() <= 0) {
                    // Under isUbuntu an entry without a name is kept, its file is set to
                    // modifyPath, and its name stays empty.
                    if (isUbuntu) {
                        // ubuntu 系统没有中文名的软件也加入列表
                        installBean.setFile(app.getModifyPath());
                    } else {
                        // 只上报带zh_CN字段包
                        logger.info("[name]->{} has not ZnName", name);
                        continue;
                    }
                }

                installBean.setAppPackageZnName(znName);
                installBean.setNoRemove(0);

                // A record built here carries whatever software ID the LocalInstalledBean held.
                // Neither filterUninstallPackage nor the listing reader sets one.
                recordMapName.put(installBean.getDisplayName(), installBean.getSoftwareId());
                installRecords.add(installBean);
            }
        }

        return installRecords;
    }

    /**
     * Overwrites the last-report file with the list as a single-line JSON array, creating the
     * directory and file if needed. Returns 0 when written, 1 otherwise.
     * getAppInstallRecordLastReportList reads the same file back.
     */
    public int setAppInstallRecordLastReportList(List<InstallRecord> applist) {
        int rc = 1;

        String fileName = LINUX_APPSDK_REPORT_PATH + File.separator + LINUX_APPSDK_REPORT_FILE;//路径设置
        File file = new File(fileName);

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        if(file.exists()) {
            try {
                FileWriter writer = new FileWriter(file);
                writer.write(JSON.toJSONString(applist));
                writer.close();

                rc = 0;
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        logger.info("set file:{} opt->{}.", fileName, (0 == rc) ? "succeed" : "failed");

        return rc;
    }

    /**
     * Reads the first line of the last-report file as a JSON array of InstallRecord. It returns an
     * empty mutable list when not on Linux, when the file is missing or empty, or when parsing
     * yields null or throws.
     */
    public List<InstallRecord> getAppInstallRecordLastReportList() {
        List<InstallRecord> emptyRecords = new ArrayList<InstallRecord>();

        List<InstallRecord> installRecords;
        if (islinux()) {
            try {
                String fileName = LINUX_APPSDK_REPORT_PATH + File.separator + LINUX_APPSDK_REPORT_FILE;//路径设置
                File file = new File(fileName);

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String jsonString = br.readLine();

                    if (jsonString != null) {
                        logger.info("get from last report file content: {}", jsonString);
                        installRecords = JSONArray.parseArray(jsonString, InstallRecord.class);
                        if (null != installRecords) {
                            logger.info("file recode size is {}",installRecords.size());

                            br.close();
                            fr.close();

                            return installRecords;
                        }else{
                            logger.error("filename: {} is no exist",fileName);
                        }
                    } else {
                        logger.error("[archive] jsonString is null");
                    }

                    br.close();
                    fr.close();

                    return emptyRecords;
                }else{
                    logger.error("filename: {} is no exist",fileName);
                    return emptyRecords;
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
                return emptyRecords;
            }
        } else {
            logger.error("os type is error");
        }

        return emptyRecords;
    }

    /**
     * Adds pkgName to the no-remove list unless an entry with the same display name, compared
     * ignoring case, is already there; the whole list is then written back. Returns 0 for any
     * non-empty name, even when the write fails, and -1 for an empty name.
     */
    public int addAppNoremoveFlagByPkgName(String pkgName, String version) {
        boolean newFlag = true;
        if (pkgName.length() > 0) {

            List<InstallRecord> applists = getAppNoremveIndexList();
            int i = applists.size() - 1;
            while (i >= 0) {
                InstallRecord stapp = applists.get(i);
                String name = stapp.getDisplayName();
                if (name.equalsIgnoreCase(pkgName)) {
                    newFlag = false;
                    break;
                }
                i--;
            }

            if (newFlag) {
                InstallRecord newapp = new InstallRecord();
                newapp.setDisplayName(pkgName);
                newapp.setDisplayVersion(version);

                applists.add(newapp);
                logger.error("pkgName:{} version:{} add noRemove to {}.", pkgName, version, LINUX_APPSDK_NOREMOVE_APPS_FILE);
                setAppNoremveIndexList(applists);
            }

            return 0;
        } else {
            logger.error("pkgName is empty can't add noRemove to {}.", LINUX_APPSDK_NOREMOVE_APPS_FILE);
        }
        return -1;
    }

    /**
     * Reads the app's appinfo.json and acts only when its noRemove equals the ENUM_FORBID_REMOVE
     * ordinal. It then searches the no-remove list from the end for the record's display name,
     * ignoring case, and removes that entry when opt is the ENUM_REMOVE ordinal. The list is
     * written back whether or not anything changed. Returns 0 when the name is non-empty and no
     * I/O error escapes, -1 otherwise.
     */
    public int updateAppNoremoveFlagByPkgName(String pkgName, int opt) {
        if (pkgName.length() > 0) {
            String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + pkgName + "/" + "appinfo.json";//路径设置
            File file = new File(fileName);

            if (file.exists()) {
                try {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = br.readLine();

                    if (line != null) {
                        logger.info("pkgName:{} meta file content: {}", pkgName, line);
                        try {
                            InstallRecord recordBean = JSONObject.parseObject(line, InstallRecord.class);

                            // For example, a record with noRemove 1 and opt 1 deletes its list
                            // entry, while a record with noRemove 0 leaves the list untouched and
                            // ends with a return of 0.
                            if (AppRemoveFlag.ENUM_FORBID_REMOVE.ordinal() == recordBean.getNoRemove()) {
                                List<InstallRecord> applists = getAppNoremveIndexList();
                                boolean updateFlag = true;

                                int i = applists.size() - 1;
                                while (i >= 0) {
                                    InstallRecord stapp = applists.get(i);
                                    String name = stapp.getDisplayName();

                                    if (name.equalsIgnoreCase(recordBean.getDisplayName())) {
                                        if ( UpdateAppRemove.ENUM_REMOVE.ordinal() == opt) {
                                            applists.remove(i);
                                            logger.info("remove app:{} noremove flag succeed", name);
                                        }

                                        // The search stops at the first match from the end, so
                                        // with duplicate names only the last entry is removed.
                                        break;
                                    }

                                    i--;
                                }

                                if (updateFlag) {
                                    setAppNoremveIndexList(applists);
                                }

                                return 0;
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    } else {
                        logger.info("[localapp]->{} line is null", fileName);
                    }

                    br.close();
                    fr.close();

                }catch (Exception ex) {
                    logger.error(ex.getMessage());
                    return -1;
                }
            } else {
                logger.warn("fileName->{} is not exist", fileName);
            }

            return 0;
        } else {
            logger.error("pkgName is empty can't delete noRemove flag.");
        }

        return -1;
    }

    /**
     * Overwrites the no-remove list file with the given list as single-line JSON. Returns 0 when
     * written, 1 otherwise.
     */
    public int setAppNoremveIndexList(List<InstallRecord> applist) {
        int rc = 1;

        String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + File.separator + LINUX_APPSDK_NOREMOVE_APPS_FILE;//路径设置
        File file = new File(fileName);

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        if(file.exists()) {
            try {
                FileWriter writer = new FileWriter(file);
                writer.write(JSON.toJSONString(applist));
                writer.close();

                rc = 0;
            }catch (Exception ex) {
                logger.error("{}", ex.getMessage());
            }
        }

        logger.info("set file:{} opt->{}.", LINUX_APPSDK_NOREMOVE_APPS_FILE, (0 == rc) ? "succeed" : "failed");

        return rc;
    }

    /**
     * Reads the no-remove list back. It returns an empty mutable list when the file is absent,
     * empty or unparsable, or when not on Linux, so callers can add to the result and write it
     * back.
     */
    public List<InstallRecord> getAppNoremveIndexList() {
        List<InstallRecord> emptyRecords = new ArrayList<InstallRecord>();

        List<InstallRecord> installRecords;
        if (islinux()) {
            try {
                String fileName = "/usr/local/ctyun/clink/AppSdk/apps/" + File.separator + LINUX_APPSDK_NOREMOVE_APPS_FILE;//路径设置
                File file = new File(fileName);

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String jsonString = br.readLine();

                    if (jsonString != null) {
                        logger.info("get from last report file content: {}", jsonString);
                        installRecords = JSONArray.parseArray(jsonString, InstallRecord.class);
                        if (null != installRecords) {
                            logger.info("file recode size is {}", installRecords.size());

                            br.close();
                            fr.close();

                            return installRecords;
                        }else{
                            logger.error("filename:{} is no exist", fileName);
                        }
                    } else {
                        logger.error("[archive] jsonString is null");
                    }

                    br.close();
                    fr.close();

                    return emptyRecords;
                }else{
                    logger.error("filename:{} is no exist", fileName);
                    return emptyRecords;
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
                return emptyRecords;
            }
        } else {
            logger.error("os type is error");
        }

        return emptyRecords;
    }

    /**
     * Runs a two-step check. First the pair must appear as name:version in the record-based
     * installed list; then the package database must confirm the package. With pkgName foo and
     * version 1.0 the key is foo:1.0, matched against displayName:displayVersion of each entry. If
     * the record is present but the package isn't, the record directory is deleted.
     */
    public boolean isExistPackageByNameAndVersionV2(String pkgName, String displayVersion){
        if (pkgName.length() > 0 && displayVersion.length() > 0) {
            Map<String, String> localMap = new HashMap<String, String>();
            JSONArray installedList = getAppInstallList();
            logger.info("[localapp] installedList size: {}", installedList.size());

            for (int i=0; i<installedList.size(); i++) {
                JSONObject jsonObject = installedList.getJSONObject(i);
                String displayName = jsonObject.getString("displayName");
                String displayVersionlocal = jsonObject.getString("displayVersion");
                String item = displayName + ":" + displayVersionlocal;
                logger.info("[localapp] item: {}", item);
                localMap.put(item, item);
            }

            String item = pkgName + ":" + displayVersion;
            if (!localMap.containsKey(item)) {
                logger.info("[localapp] item:{} is not exist", item);
            } else {
                // Reached only for a pair that has a record, so a record whose package is gone is
                // removed here.
                boolean rc = isExistPackageByNameAndVersion(pkgName, displayVersion);
                if (rc) {
                    logger.info("[localapp] item:{} is exist", item);
                    return true;
                } else {
                    logger.info("[localapp] item:{} is not exist", item);
                    int code = removeInstallRecord(pkgName);
                    logger.info("pkgName->{} is meta remove {} .", pkgName, (0 == code) ? "succeed" : "failed");
                }
            }
        } else {
            logger.warn("pkgName->{} or displayVersion->{} is invalid ", pkgName, displayVersion);
        }

        return false;
    }

    /**
     * Counts the lines of netstat listening output that contain the agent's process id and the
     * port as whole words. It tries up to three times when the pipeline fails and returns that
     * count, or 0 after three failures. Output that isn't a number makes parseInt throw.
     */
    public int getPortNum(int port){
        int itry = 0;

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("/bin/bash");
        cmdList.add("-c");
        String param = String.format("netstat -nptl | grep -w $(pidof clink-agentd) | grep -w \"%d\" | wc -l",
                port);

        while (itry < 3) {
            cmdList.add(param);

            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code) {
                cmdList.clear();

                logger.info("get clink-agentd port:{} succeed.", port);
                return  Integer.parseInt(outputBuffer.toString().trim());
            }

            itry++;
            outputBuffer.setLength(0);
            errorBuffer.setLength(0);
        }

        cmdList.clear();
        logger.error("get clink-agentd port:{} failed.", port);

        return 0;
    }

    /**
     * Writes a .desktop launcher named after softwareName into each /home user's Desktop folder,
     * or into 桌面 when Desktop is missing; if neither exists, 桌面 is created. The entry opens url
     * with xdg-open and uses iconLocation as its icon. The file is then given to the user, marked
     * trusted through gio and set to mode 0755. lnkPath appears only in logs. The return value is
     * the chmod result for the last user handled, or 1 when there are no user directories.
     */
    public int CreateInternetShortcut(String lnkPath, String url, String iconLocation, String softwareName) {
        logger.info("CreateInternetShortcut {} by {} {}", lnkPath, url, iconLocation);
        int rc = 1;
        for (String user_dir : getUserHomeDirs()) {
            String desk_path = "/home/" + user_dir + "/Desktop";
            if (!new File(desk_path).exists()) {
                desk_path = "/home/" + user_dir + "/桌面";
            }
            String fileName = desk_path + File.separator + softwareName + ".desktop";
            File file = new File(fileName);

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    logger.error("{}", ex.getMessage());
                }
            }

            if(file.exists()) {
                try {
                    FileWriter writer = new FileWriter(file);
                    writer.write("[Desktop Entry]\n");
                    //默认配置分类 Categories=Network;WebBrowser;
                    writer.write("Categories=Network;WebBrowser;\n");
                    // desktopEntryValue escapes control characters, so a newline in the name
                    // becomes the two characters \n and stays on the Name line.
                    writer.write(String.format("Name=%s\n", desktopEntryValue(softwareName)));
                    writer.write(String.format("Name[zh_CN]=%s\n", desktopEntryValue(softwareName)));
                    // desktopExecArg quotes the URL as one Exec argument and doubles %, so the
                    // URL's text isn't read as field codes.
                    writer.write(String.format("Exec=xdg-open %s\n", desktopExecArg(url)));

                    writer.write("Type=Application\n");
                    writer.write(String.format("Icon=%s\n", desktopEntryValue(iconLocation)));

                    writer.write("Terminal=false\n");

                    writer.close();

                    execCmd(String.format("chown %s:%s %s", shellQuote(user_dir), shellQuote(user_dir), shellQuote(fileName)));
                    // Here sudo is necessary!!! Do not remove '-u', and '$(id -u xxx)' can get the uid of current active user
                    execCmd(String.format("uid=$(id -u %s) && sudo -u %s DBUS_SESSION_BUS_ADDRESS=unix:path=/run/user/$uid/bus gio set %s metadata::trusted true", shellQuote(user_dir), shellQuote(user_dir), shellQuote(fileName)));
                    rc = execCmd(String.format("chmod 0755 %s", shellQuote(fileName)));
                } catch (Exception ex) {
                    logger.error("{}", ex.getMessage());
                }
            }
        }

        logger.info("create shortcur->{} {}.", lnkPath, (0 == rc) ? "succeed" : "failed");

        return rc;
    }

    // 用单引号包裹 shell 参数
    private static String shellQuote(String arg) {
        // Wraps arg in single quotes and replaces each embedded quote with '\'' (close the quote,
        // add an escaped quote, open again). So it's becomes 'it'\''s', which bash reads back as
        // the one word it's.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    // 按 desktop entry 规范转义字符串值
    private static String desktopEntryValue(String value) {
        // Escapes a value for a desktop entry line, and a null value becomes an empty string so
        // format never prints null.
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first, so the backslashes added for newline, return and tab
        // aren't doubled again. A value with a real tab between a and b comes out as a, backslash,
        // t, b.
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    // 按 desktop entry 规范将单个参数写入 Exec 键
    private static String desktopExecArg(String arg) {
        // Applies the two escaping layers that Exec values use. Inside the double quotes,
        // backslash, quote, backtick and dollar get a backslash; % is doubled; then
        // desktopEntryValue doubles every backslash. So a$b becomes "a\$b" after quoting and
        // "a\\$b" in the file, and 50%off becomes "50%%off".
        String value = arg == null ? "" : arg;
        String quoted = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("`", "\\`").replace("$", "\\$") + "\"";
        return desktopEntryValue(quoted.replace("%", "%%"));
    }

    /**
     * Runs one bash -c command up to three times. It returns 0 on the first zero exit and 1 after
     * three failures. Output is discarded, so callers get only the status.
     */
    public int execCmd(String cmd) {
        List<String> cmd_list = new ArrayList<String>();
        cmd_list.add("/bin/bash");
        cmd_list.add("-c");
        cmd_list.add(cmd);

        int itry = 0;

        StringBuffer outputBuffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        while (itry < 3) {

            int code = LinuxExec.exec(cmd_list, outputBuffer, errorBuffer);
            if (0 == code) {
                logger.info("execCmd succeed.");
                return 0;
            }

            itry++;

            outputBuffer.setLength(0);
            errorBuffer.setLength(0);
        }

        logger.info("execCmd failed.");
        return 1;
    }

    /**
     * Returns the names of directories directly under /home. Callers treat each name as a user
     * name for chown and sudo -u.
     */
    public List<String> getUserHomeDirs() {
        List<String> ret = new ArrayList<String>();
        File home_dir = new File("/home");
        if (home_dir.exists() && home_dir.isDirectory()) {
            File[] user_dirs = home_dir.listFiles();
            for (File user_dir : user_dirs) {
                if (user_dir.isDirectory()) {
                    ret.add(user_dir.getName());
                }
            }
        }

        return ret;
    }

    /**
     * Returns the Desktop path under a fixed home directory, falling back to the 桌面 path. The
     * fallback is returned even when it doesn't exist either.
     */
    public String getUserHomePath(){
        String userHome = "/home/ctyun";

        String desktopPath = userHome + File.separator + "Desktop";
        File dir = new File(desktopPath);
        if (!dir.exists()) {
            logger.info("dir->{} is not exist.", dir.getName());
            desktopPath = userHome + File.separator + "桌面";
            dir = new File(desktopPath);
            if (!dir.exists()) {
                logger.info("dir->{} is not exist.", dir.getName());
            }
        }

        logger.info("user home Desktop->{} exist.", dir.getName());

        return desktopPath;
    }


    /**
     * Copies srcFilePath to destFilePath, replacing any existing file, and logs the time taken.
     * Returns 0 whenever both paths are non-empty, even if the copy throws, and -1 otherwise.
     */
    public static int bak_deb_package(String srcFilePath, String destFilePath){
        if (!srcFilePath.isEmpty() && !destFilePath.isEmpty()) {
            long startTime = System.currentTimeMillis(); //获取开始时间
            try {
                Path src_path = Paths.get(srcFilePath);
                Path dst_path = Paths.get(destFilePath);
                Files.copy(src_path, dst_path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }
            long endTime = System.currentTimeMillis(); //获取结束时间
            logger.info("bak_deb_package copy file->{} cost->{} ms.", destFilePath, (endTime - startTime));

            return 0;
        }

        logger.warn("srcFilePath isEmpty->{} or destFilePath isEmpty->{}.", srcFilePath.isEmpty(), destFilePath.isEmpty());

        return -1;
    }

    /**
     * Checks the candidate directory names against dpkg in batches of 30. Names listed in state ii
     * are kept with their installed version. In a batch whose query printed output, every other
     * name has its record directory deleted. A batch whose query fails or prints nothing keeps and
     * deletes nothing. Names are joined with spaces, unquoted, so each must be a single shell
     * word.
     */
    public List<LocalInstalledBean> filterUninstallPackage(List<File> srclists){
        List<LocalInstalledBean> retain = new ArrayList<LocalInstalledBean>();
        int batchLimit = 30;
        // Ceiling division. For 65 directories, (65+29)/30 = 3 batches, covering indexes 0-29,
        // 30-59 and 60-64; an empty input gives 0 batches and an empty result.
        int batchNum = (srclists.size()+batchLimit-1)/batchLimit;

        logger.info("filter packages total->{} batch->{}.", srclists.size(), batchNum);

        Map<String, String> recordMap;
        StringBuffer outputBuffer;
        StringBuffer errorBuffer;
        String lineSep = System.getProperty("line.separator");

        for (int i=0; i<batchNum; i++){
            int fromIndex = i*batchLimit;
            int toIndex = fromIndex+batchLimit;
            String packNames;

            if (toIndex > srclists.size())
                toIndex = srclists.size();

            List<File> partList = srclists.subList(fromIndex, toIndex);
            packNames = "";
            for (File dir : partList) {
                packNames += dir.getName() + " ";
            }

            outputBuffer = new StringBuffer();
            errorBuffer = new StringBuffer();

            List<String> cmdList = new ArrayList<String>();
            cmdList.add("/bin/bash");
            cmdList.add("-c");

            // awk keeps only rows whose first column is ii and prints the name and version
            // separated by one space, which the split below relies on.
            String param = String.format("dpkg -l %s | awk '{if ($1 == \"ii\") print $2,$3}'", packNames);

            cmdList.add(param);
            int code = LinuxExec.exec(cmdList, outputBuffer, errorBuffer);
            if (0 == code && outputBuffer.length() > 0) {

                String[] arr = outputBuffer.toString().split(lineSep);
                recordMap = new HashMap<String, String>();

                for (String record : arr) {
                    // Rows are split on single spaces, and any row that doesn't give exactly two
                    // parts is ignored.
                    String[] appinfo = record.split(" ");
                    if (appinfo.length == 2) {
                        recordMap.put(appinfo[0], appinfo[1]);
                    }
                }

                logger.info("recordMap size->{}", recordMap.size());

                for (File dir : partList) {
                    if (recordMap.containsKey(dir.getName())) {
                        LocalInstalledBean localapp = new LocalInstalledBean();
                        localapp.setDisplayName(dir.getName());
                        localapp.setDisplayVersion(recordMap.get(dir.getName()));
                        localapp.setModifyPath(dir.getPath());

                        retain.add(localapp);
                    } else {
                        // This deletes the app's directory under the apps root even when the name
                        // came from /opt or /opt/apps.
                        code = removeInstallRecord(dir.getName());
                    }
                }
            }
        }

        logger.info("retain size->{} name->{}.", retain.size(), retain.toString());

        return retain;
    }

    /**
     * Looks for the package's .desktop file under dirPath/entries/applications; when the named
     * file is absent, it uses the only .desktop file there, and zero or several candidates return
     * an empty string. Name[zh_CN] is returned if present, otherwise the first non-empty of
     * GenericName[zh_CN], Name and GenericName. Keys are matched ignoring case, and a value ends
     * at its next '=', so Name=a=b gives a.
     */
    public String getAppZnName(String dirPath, String packageName) {
        if (dirPath.length() > 0 && packageName.length() > 0) {
            String appZnName = "";
            String genericNameZh = "";
            String genericName= "";

            String enName = "";
            String genericName2 = "";

            String dirName = dirPath + File.separator + "entries/applications";//路径设置
            String filename =  dirName + File.separator + packageName + ".desktop";//路径设置

            try {
                File file = new File(filename);
                if(!file.exists()) {
                    logger.info("desktop file->{} is not exist", packageName + ".desktop");

                    File dir = new File(dirName);
                    List<File> subFiles = new ArrayList<File>();
                    if (dir.isDirectory()) {
                        File[] subs = dir.listFiles();

                        for (File sub : subs) {
                            if (sub.isFile() && sub.getName().endsWith(".desktop")) {
                                subFiles.add(sub);
                            }
                        }
                    }

                    // Two or more .desktop files are ambiguous and none gives nothing to read, so
                    // either case returns the empty name.
                    if(subFiles.size() > 1 || subFiles.size()==0) {
                        return appZnName;
                    }
                    file = new File(dirName + File.separator + subFiles.get(0).getName());//路径设置
                }

                if(file.exists()) {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    String line = "";

                    // 优先取 Name[zh_CN]，否则依次取 GenericName[zh_CN]、Name、GenericName
                    while((line=br.readLine()) != null) {
                        try {
                            String[] strArr = line.split("=");
                            // A line without '=' or with an empty value splits into fewer than two
                            // parts and is skipped.
                            if (strArr.length < 2) continue;

                            if (strArr[0].equalsIgnoreCase("Name[zh_CN]")) {
                                appZnName = strArr[1];
                                // Name[zh_CN] wins outright, so reading stops here; the other keys
                                // keep only the first value seen.
                                break;
                            } else if (strArr[0].equalsIgnoreCase("GenericName[zh_CN]") && genericNameZh.length() <= 0) {
                                genericNameZh = strArr[1];
                            } else if (strArr[0].equalsIgnoreCase("GenericName") && genericName.length() <= 0) {
                                genericName = strArr[1];
                            } else if (strArr[0].equalsIgnoreCase("Name") && enName.length() <= 0) {
                                enName = strArr[1];
                            } else if (strArr[0].equalsIgnoreCase("GenericName") && genericName2.length() <= 0) {
                                genericName2 = strArr[1];
                            }
                        }catch(Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    }

                    br.close();
                    fr.close();
                }else{
                    logger.error("filename: {} is no exist", packageName + ".desktop");
                }
            } catch (Exception e) {
                logger.error("error {}", e.getMessage());
            }

            if (appZnName.length() == 0) {
                // The first non-empty name in array order is returned; when all are empty the
                // result stays an empty string.
                String names[] = {genericNameZh, enName, genericName, genericName2};
                for (String name : names) {
                    if (name.length() > 0) {
                        appZnName = name;
                        return appZnName;
                    }
                }
            }

            return appZnName;
        }

        return "";
    }

    /**
     * Returns the release name set by the constructor or by getReleaseVersion, or null before
     * either has run.
     */
    public String getMReleaseVersion() {
        return m_releaseVersion;
    }
}
