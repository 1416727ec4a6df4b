/*
 * Runs one install task on its own thread by talking to a local agent over a WebSocket client: it
 * asks for a download directory (message type 10009), copies the setup file there, then sends an
 * install request (type 10011). requestAgent sends each message under a fresh id and registers a
 * request/response pair in the client's map. It then waits on the client's monitor until a
 * response with that id appears, the connection drops, or, for type 10009 only, a 3-second wait
 * ends. Static helpers keep one-line JSON lists of installed apps and driver packages in files
 * beside the running jar, and read, replace, delete and back them up. insertItem, insertDriverItem
 * and deleteItem are static synchronized, so they share the class lock and run one at a time; the
 * two readers take no lock.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.App;
import com.selrelia.model.AgentMsgBean;
import com.selrelia.model.InstallTaskBean;
import com.selrelia.model.LocalAppInstallTaskBean;
import com.selrelia.model.StoreQueryLocalAppBean;
import com.selrelia.model.WsRequestBean;
import com.selrelia.model.WsResponseBean;
import com.selrelia.utils.Constant;
import com.selrelia.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URISyntaxException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAppService implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(LocalAppService.class);

    /**
     * Connection holder that requestAgent asks for a live client on every call.
     */
    private WsConnectService wsConnectService;

    /**
     * Task run by run(); may be null, in which case run() only logs and returns.
     */
    private InstallTaskBean installTaskBean;

    public LocalAppService(WsConnectService wsConnectService, InstallTaskBean installTaskBean) {
        this.wsConnectService = wsConnectService;
        this.installTaskBean = installTaskBean;
    }

    /**
     * Sends data to the agent and blocks the calling thread until the matching reply arrives.
     * Returns a copy of the reply's type, id and data. Returns null when the client reports a
     * disconnect, or when a type 10009 request gets no reply within its 3-second wait.
     */
    public AgentMsgBean requestAgent(int type, Object data) {
        long tid = Thread.currentThread().getId();
        AgentMsgBean rspBean = null;
        WsClientService wsclient = wsConnectService.waitAndGetClient(5);
        logger.info("wsclient {}", wsclient);

        AgentMsgBean bean = new AgentMsgBean();
        // Id that ties the reply to this request, e.g. type 10009 gives "sdk-10009-" followed by a
        // random UUID; the random part keeps concurrent requests of the same type apart.
        String appSdkId = "sdk-" + type + "-" + UUID.randomUUID().toString();
        bean.setType(type);
        bean.setId(appSdkId);
        bean.setData(data);

        WsRequestBean wsRequestBean = new WsRequestBean();
        wsRequestBean.setId(appSdkId);
        wsRequestBean.setArg(data);

        WsResponseBean wsResponseBean = new WsResponseBean();
        wsResponseBean.setId(appSdkId);

        logger.info("[localapp] request-1 tid: {}, sdkId: {}", tid, appSdkId);
        logger.info("[localapp] request-2 send to agent: {}", JSONObject.toJSONString(bean));
        // The slot for this id is registered before the message goes out, so it already exists by
        // the time any reply for this id can come back.
        wsclient.putReqToMap(appSdkId, wsRequestBean, wsResponseBean);

        // wait needs the client's monitor. The message goes out while it is held, so the reply,
        // stored and notified under the same monitor, cannot come before the wait. After each
        // wake-up, whatever woke it, the checks below run; a wake-up that finds no response for
        // this id goes back to waiting, except for type 10009.
        synchronized (wsclient) {
            wsclient.send(JSONObject.toJSONString(bean));
            while (true) {
                try {
                    logger.info("[localapp] request-3 wait agent for {}", appSdkId);
                    // Only type 10009 has a timeout; every other type waits with no limit and
                    // leaves only when woken and one of the exit checks below passes, or when interrupted.
                    if (type == Constant.Appsdk_LocalApp_Filepath_Req) {
                        wsclient.wait(3000); // 3 secs
                    } else {
                        wsclient.wait();
                    }
                    // The disconnect check comes before the lookup, so a dropped connection
                    // returns null even if a response slot exists.
                    boolean clientConnected = wsclient.isClientConnected();
                    if (!clientConnected) {
                        logger.error("[localapp] [disconnect] request-4 client disconnected, break\n");
                        break;
                    }
                    // A non-null result means the reply for this id has been stored; its fields
                    // are copied into a new bean so the caller gets no reference into the client's
                    // map.
                    WsResponseBean waitBean = wsclient.getResponseFromMap(appSdkId);
                    if (waitBean != null) {
                        logger.info("[localapp] request-4 receive notify for {}", appSdkId);
                        rspBean = new AgentMsgBean();
                        rspBean.setType(waitBean.getType());
                        rspBean.setId(waitBean.getId());
                        rspBean.setData(waitBean.getData());
                        break;
                    }
                    logger.error("[localapp] request-4 receive notify, bean is null", appSdkId);
                    // For type 10009, a wake-up or the 3-second timeout without a reply ends the
                    // wait, and the method returns null.
                    if (type == Constant.Appsdk_LocalApp_Filepath_Req) {
                        logger.error("[localapp] receive notify, 3s timeout, break\n");
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    logger.error(e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The map entry for this id is removed on every exit from the loop, still under the
            // client's monitor.
            wsclient.removeFromMap(appSdkId);
        }

        logger.info("[localapp] request-5 end");
        return rspBean;
    }

    /**
     * Reads the stored list from filePath, resolved against the jar's directory. It returns an
     * empty bean when the file is missing or empty, or when an I/O error occurs before parsing.
     * When the JSON does not parse, it also deletes the file, so the next insert starts a fresh
     * list.
     */
    public static StoreQueryLocalAppBean getAllItems(String filePath) {
        logger.info("[localapp] 1 get all installed");
        StoreQueryLocalAppBean dataBean = new StoreQueryLocalAppBean();
        boolean deleteFile = false;
        try {
            // Directory that holds the running code, e.g. a jar at /opt/agent/app.jar gives
            // /opt/agent; all the list and backup files live there.
            String jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File file = new File(jarPath + File.separator + filePath);
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                // Only the first line is read; the insert and delete methods always write the
                // whole list as a single line of JSON.
                if ((line = br.readLine()) != null) {
                    logger.info("[localapp] 2 file content: {}", line);
                    try {
                        dataBean = JSONObject.parseObject(line, StoreQueryLocalAppBean.class);
                    } catch(Exception ex) {
                        logger.error(ex.getMessage());
                        deleteFile = true;
                    }
                } else {
                    logger.info("[localapp] line is null");
                }
                br.close();
                fr.close();
                // The file is deleted only after both readers are closed.
                if (deleteFile) {
                    logger.info("[localapp] parse json failed, delete file");
                    file.delete();
                }
            } else {
                logger.info("[localapp] no ArchiveInstall.file");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if(dataBean != null) {
            logger.info("[localapp] 3 return list size: {}", dataBean.getList().size());
        }
        return dataBean;
    }

    /**
     * Same logic as getAllItems for the driver-package list; only the log tags differ.
     */
    public static StoreQueryLocalAppBean getAllDriverItems(String filePath) {
        logger.info("[driver] 1 get all installed");
        StoreQueryLocalAppBean dataBean = new StoreQueryLocalAppBean();
        boolean deleteFile = false;
        try {
            String jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File file = new File(jarPath + File.separator + filePath);
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                if ((line = br.readLine()) != null) {
                    logger.info("[driver] 2 file content: {}", line);
                    try {
                        dataBean = JSONObject.parseObject(line, StoreQueryLocalAppBean.class);
                    } catch(Exception ex) {
                        logger.error(ex.getMessage());
                        deleteFile = true;
                    }
                } else {
                    logger.info("[driver] line is null");
                }
                br.close();
                fr.close();
                if (deleteFile) {
                    logger.info("[driver] parse json failed, delete file");
                    file.delete();
                }
            } else {
                logger.info("[driver] no ArchiveInstall.file");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if(dataBean != null) {
            logger.info("[driver] 3 return list size: {}", dataBean.getList().size());
        }
        return dataBean;
    }

    /**
     * Adds or replaces an app entry in LocalAppInstall.file. Any stored entry with the same
     * softwareId is removed first, whatever its version. Example: with [id 7 v1, id 8] stored,
     * inserting id 7 v2 gives [id 8, id 7 v2].
     */
    public synchronized static void insertItem(InstallTaskBean bean) {
        logger.info("[localapp] 1 insert {} {} {} {}", bean.getSoftwareId(), bean.getSoftwareVersionId(), bean.getDisplayName(), bean.getDisplayVersion());
        try {
            String jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File file = new File(jarPath + File.separator + "LocalAppInstall.file");
            // A missing file is created empty first; if that fails, the method returns without
            // saving the entry.
            if(!file.exists()) {
                if(file.createNewFile()) {
                    logger.info("[localapp] create new file succ");
                } else {
                    logger.error("[localapp] create new file fail");
                    return;
                }
            }

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            StoreQueryLocalAppBean dataBean = null;
            String line = null;
            if((line = br.readLine()) != null) {
                try {
                    dataBean = JSONObject.parseObject(line, StoreQueryLocalAppBean.class);
                    logger.info("[localapp] 2 before insert: {}", line);
                } catch(Exception ex) {
                    logger.error(ex.getMessage());
                    logger.info("[localapp] parse json failed");
                }
            }
            // dataBean is still null when the file is empty or its JSON does not parse; a new
            // empty list is used, so corrupt content is overwritten by the write below.
            if(dataBean == null) {
                logger.info("[localapp] line is null");
                dataBean = new StoreQueryLocalAppBean();
            }
            br.close();
            fr.close();

            List<InstallTaskBean> itemList = dataBean.getList();
            // Iterating from the end lets remove(i) shift only entries already visited, so no
            // match is skipped.
            for(int i = itemList.size() - 1; i >= 0; i--) {
                InstallTaskBean installTaskBean = itemList.get(i);
                int softwareId = installTaskBean.getSoftwareId();
                int softwareVersionId = installTaskBean.getSoftwareVersionId();
                String displayName = installTaskBean.getDisplayName();
                String displayVersion = installTaskBean.getDisplayVersion();
                if(bean.getSoftwareId() == softwareId) {
                    itemList.remove(i);
                    logger.info("[localapp] remove old item for same softwareId");
                }
            }
            dataBean.addBean(bean);
            logger.info("[localapp] 3 after insert, size: {}", dataBean.getList().size());
            // FileWriter truncates the file, so the full list, including the new entry, replaces
            // the old content.
            FileWriter writer = new FileWriter(file);
            writer.write(JSON.toJSONString(dataBean));
            writer.close();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Adds or replaces a driver entry in DriverPackageInstall.file. Unlike insertItem, an entry is
     * replaced only when both softwareId and softwareVersionId match. Example: with [id 5 v1]
     * stored, inserting id 5 v2 gives [id 5 v1, id 5 v2].
     */
    public synchronized static void insertDriverItem(InstallTaskBean bean) {
        logger.info("[driver] 1 insert {} {} {} {}", bean.getSoftwareId(), bean.getSoftwareVersionId(), bean.getDisplayName(), bean.getDisplayVersion());
        try {
            String jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File file = new File(jarPath + File.separator + "DriverPackageInstall.file");
            if(!file.exists()) {
                if(file.createNewFile()) {
                    logger.info("[driver] create new file succ, path={}", file.toString());
                } else {
                    logger.error("[driver] create new file fail");
                    return;
                }
            }

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            StoreQueryLocalAppBean dataBean = null;
            String line = null;
            if((line = br.readLine()) != null) {
                try {
                    dataBean = JSONObject.parseObject(line, StoreQueryLocalAppBean.class);
                    logger.info("[driver] 2 before insert: {}", line);
                } catch(Exception ex) {
                    logger.error(ex.getMessage());
                    logger.info("[driver] parse json failed");
                }
            }
            if(dataBean == null) {
                logger.info("[driver] line is null");
                dataBean = new StoreQueryLocalAppBean();
            }
            br.close();
            fr.close();

            List<InstallTaskBean> itemList = dataBean.getList();
            for(int i = itemList.size() - 1; i >= 0; i--) {
                InstallTaskBean installTaskBean = itemList.get(i);
                int softwareId = installTaskBean.getSoftwareId();
                int softwareVersionId = installTaskBean.getSoftwareVersionId();
                String displayName = installTaskBean.getDisplayName();
                String displayVersion = installTaskBean.getDisplayVersion();
                if((bean.getSoftwareId() == softwareId) && (bean.getSoftwareVersionId() == softwareVersionId)) {
                    itemList.remove(i);
                    logger.info("[driver] remove old item for same softwareId and softwareVersionId");
                }
            }
            dataBean.addBean(bean);
            logger.info("[driver] 3 after insert, size: {}", dataBean.getList().size());
            FileWriter writer = new FileWriter(file);
            writer.write(JSON.toJSONString(dataBean));
            writer.close();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Removes every entry in LocalAppInstall.file whose lnkName and exeName both equal the
     * arguments, then rewrites the file if it parsed. Blank arguments or a missing file end the call with no
     * change.
     */
    public synchronized static void deleteItem(String lnkName, String exeName) {
        logger.info("[localapp] 1 delete {} {}", lnkName, exeName);
        if(StringUtils.isBlank(lnkName) || StringUtils.isBlank(exeName)) {
            logger.error("lnkName or exeName is blank, return");
            return;
        }
        try {
            String jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File file = new File(jarPath + File.separator + "LocalAppInstall.file");
            if(!file.exists()) {
                logger.error("[localapp] file does not exist");
                return;
            }

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            StoreQueryLocalAppBean dataBean = null;
            String line = null;
            if((line = br.readLine()) != null) {
                try {
                    dataBean = JSONObject.parseObject(line, StoreQueryLocalAppBean.class);
                    logger.info("[localapp] 2 before delete: {}", line);
                } catch(Exception ex) {
                    logger.error(ex.getMessage());
                    logger.info("[localapp] parse json failed");
                }
            }
            // dataBean is null here when the file was empty or did not parse; no entries are
            // matched in that case, and the file is left as it is.
            if(dataBean != null) {
                List<InstallTaskBean> itemList = dataBean.getList();
                for(int i = itemList.size() - 1; i >= 0; i--) {
                    InstallTaskBean installTaskBean = itemList.get(i);
                    String _lnkName = installTaskBean.getLnkName();
                    String _exeName = installTaskBean.getExeName();
                    // Both arguments are known non-blank, so equals is called on them; stored
                    // entries with null names simply don't match.
                    if(lnkName.equals(_lnkName) && exeName.equals(_exeName)) {
                        String _displayName = installTaskBean.getDisplayName();
                        String _displayVersion = installTaskBean.getDisplayVersion();
                        itemList.remove(i);
                        logger.info("[localapp] 3 remove item {} {}, now size: {}", _displayName, _displayVersion, dataBean.getList().size());
                    }
                }
            } else {
                logger.info("[localapp] line is null");
            }
            // The readers are closed before the FileWriter reopens the same file for writing.
            br.close();
            fr.close();

            if(dataBean != null) {
                FileWriter writer = new FileWriter(file);
                writer.write(JSON.toJSONString(dataBean));
                writer.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Copies LocalAppInstall.file to LocalAppInstallLast.file in the jar's directory. The copy
     * result is only logged, not returned; run() treats 0 from copyFile as success.
     */
    public static void backupIfReported() {
        String jarPath = null;
        try {
            jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            logger.error("error {}", e.getMessage());
            return;
        }
        String srcPath = jarPath + File.separator + "LocalAppInstall.file";
        String dstPath = jarPath + File.separator + "LocalAppInstallLast.file";
        int res = Utility.copyFile(srcPath, dstPath);
        logger.info("return {}", res);
    }

    /**
     * Driver counterpart of backupIfReported, copying DriverPackageInstall.file to
     * DriverPackageInstallLast.file.
     */
    public static void backupDriverReported() {
        String jarPath = null;
        try {
            jarPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            logger.error("error {}", e.getMessage());
            return;
        }
        String srcPath = jarPath + File.separator + "DriverPackageInstall.file";
        String dstPath = jarPath + File.separator + "DriverPackageInstallLast.file";
        int res = Utility.copyFile(srcPath, dstPath);
        logger.info("return {}", res);
    }

    /**
     * Shortcut folder on the user's Desktop, built with Windows backslash separators and a fixed
     * folder name.
     */
    public static String getLnkDir() {
        return Utility.getUserHome() + "\\Desktop\\天翼云终端应用";
    }

    /**
     * Matching folder in the user's roaming Start Menu Programs directory.
     */
    public static String getStartMenuLnkDir() {
        return Utility.getUserHome() + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\天翼云终端应用";
    }

    /**
     * Swaps the last extension for a fixed suffix plus ext. Example: "setup.exe" with ".lnk" gives
     * "setup", then the suffix, then ".lnk". Returns null for a null or empty name, or one with no
     * dot. ".ini" gives just the suffix plus ext.
     */
    public static String getStarterName(String filename, String ext) {
        String newFileName = null;
        if(filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                newFileName = filename.substring(0, dot) + "(Ctyun)" + ext;
            }
        }
        return newFileName;
    }

    @Override
    public void run() {
        // Both guards below end the task before any agent request is sent.
        if (installTaskBean == null) {
            logger.error("[localapp] installTaskBean is null");
            return;
        }
        String lnkName = installTaskBean.getLnkName();
        String exeName = installTaskBean.getExeName();
        if (StringUtils.isBlank(lnkName) || StringUtils.isBlank(exeName)) {
            logger.error("[localapp] lnkName or exeName is null");
            return;
        }
        logger.info("[localapp] run-1 start {} {}, {} {}", installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion(), lnkName, exeName);
        // Type 10009 asks the agent for its download directory; a disconnect or the 3-second
        // timeout yields null and ends the task.
        AgentMsgBean agentMsg = requestAgent(Constant.Appsdk_LocalApp_Filepath_Req, null);
        if (agentMsg == null) {
            logger.warn("agentMsg is null, return");
            return;
        }
        // The reply data is read as a JSON object carrying the directory under the key "filepath".
        JSONObject dataObject = (JSONObject) agentMsg.getData();
        String filepath = dataObject.getString("filepath");
        boolean pathok = false;
        if(StringUtils.isNotBlank(filepath)) {
            // The directory must already exist on disk; a blank or missing path fails the task
            // with only a log entry.
            if (new File(filepath).exists()) {
                pathok = true;
            }
        }
        if (pathok) {
            logger.info("[localapp] run-2 get download path: {}", filepath);
            String setupFilePath = installTaskBean.getFile();
            File file = new File(setupFilePath);
            // The setup file named by the task must exist at its original location before it is
            // copied.
            if (file.exists()) {
                logger.info("[localapp] run-3 setup file exists {}", setupFilePath);
                // A Windows separator is added only if missing, e.g. "C:\dl" and a file named
                // setup.exe give "C:\dl\setup.exe".
                if (!filepath.endsWith("\\")) {
                    filepath += "\\";
                }
                filepath += file.getName();
                // copyFile returns 0 on success; any other value logs the failure and stops the
                // task.
                int copyResult = Utility.copyFile(setupFilePath, filepath);
                if (copyResult == 0) {
                    logger.info("[localapp] run-4 copy setup file succ {}", filepath);
                    // The install request carries the copied file's path instead of the task's
                    // original file; all other fields come from the task unchanged.
                    LocalAppInstallTaskBean bean = new LocalAppInstallTaskBean();
                    bean.setSoftwareId(installTaskBean.getSoftwareId());
                    bean.setSoftwareVersionId(installTaskBean.getSoftwareVersionId());
                    bean.setFile(filepath);
                    bean.setDisplayName(installTaskBean.getDisplayName());
                    bean.setDisplayVersion(installTaskBean.getDisplayVersion());
                    bean.setSilentInstall(installTaskBean.getSilentInstall());
                    bean.setLnkName(installTaskBean.getLnkName());
                    bean.setExeName(installTaskBean.getExeName());
                    // Type 10011 has no timeout, so this thread blocks until the agent replies or
                    // the client reports a disconnect; the reply itself is not used.
                    requestAgent(Constant.Appsdk_LocalApp_Instapp_Req, bean);
                    logger.info("[localapp] run-5 run end\n");
                } else {
                    logger.error("[localapp] run-4 copy setup file failed {}", filepath);
                }
            } else {
                logger.error("[localapp] run-3 setup file not exists {}", setupFilePath);
            }
        } else {
            logger.error("[localapp] run-2 get download path failed");
        }
    }

}
