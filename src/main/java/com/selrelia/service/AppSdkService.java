/*
 * The service behind every store command: exec answers one WsRequestBean with a WsResponseBean
 * (id and name echoed, type 201 on success, 202 on failure with a Constant error code), handing
 * each command's arg to the platform, data, local-app and virtual-app code. It also downloads and
 * installs the packages that the store server names, keeps the archive (unzip) install list in
 * ArchiveInstall.file in the program directory, and sends requests to the agent.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.AgentMsgBean;
import com.selrelia.model.AppBean;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.DownloadUrlBean;
import com.selrelia.model.GetDownloadUrlBean;
import com.selrelia.model.InstallTaskBean;
import com.selrelia.model.StoreCommonBean;
import com.selrelia.model.StoreInstallDataBean;
import com.selrelia.model.StoreQueryArchiveDataBean;
import com.selrelia.model.StoreQueryInstalledDataBean;
import com.selrelia.model.UninstallTaskBean;
import com.selrelia.model.WsRequestBean;
import com.selrelia.model.WsResponseBean;
import com.selrelia.utils.Constant;
import com.selrelia.vapp.VappService;
import com.selrelia.vapp.VappShortcutWorker;
import com.selrelia.vapp.bean.VappShortcutListBean;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each store command goes through exec, which reuses the request's id and name and chooses the
 * branch by exact name first, then by name prefix. Every branch except the Linux one ends in
 * reply, so the type and data are always set together.
 */
public class AppSdkService {
    private final static Logger logger = LoggerFactory.getLogger(AppSdkService.class);

    /**
     * Static and shared by the two static archive-list methods. It stays "." (the working
     * directory) until an instance is built, and each constructor overwrites it, so the last
     * instance built decides where ArchiveInstall.file lives.
     */
    private static String archiveDirPath = ".";

    private String jarDirPath;
    private CrossPlatformService crossPlatformService;
    private DataService dataService;
    private WsConnectService wsConnectService;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isAppSdkResident = false;

    /**
     * dataService.init runs here so that exec can call isInstalled at once. wsConnectService stays
     * null until setWsConnectService is called, and until then sendToAgent returns false and
     * LocalAppService receives null.
     */
    public AppSdkService(String jarDirPath) {
        this.jarDirPath = jarDirPath;
        archiveDirPath = jarDirPath;
        this.crossPlatformService = new CrossPlatformService(jarDirPath);
        this.dataService = new DataService();
        this.dataService.init(jarDirPath);
    }

    public String getJarDirPath() {
        return jarDirPath;
    }

    public CrossPlatformService getCrossPlatformService() {
        return crossPlatformService;
    }

    public DataService getDataService() {
        return dataService;
    }

    public WsConnectService getWsConnectService() {
        return wsConnectService;
    }

    public void setWsConnectService(WsConnectService wsConnectService) {
        this.wsConnectService = wsConnectService;
    }

    public boolean getIsAppSdkResident() {
        return isAppSdkResident;
    }

    public void setIsAppSdkResident(boolean isAppSdkResident) {
        this.isAppSdkResident = isAppSdkResident;
    }

    /**
     * Starts with a success type, so a branch only needs reply to switch to error. A null arg
     * becomes "{}", so each parse gives an empty bean or object rather than null.
     */
    public WsResponseBean exec(WsRequestBean wsRequestBean) {
        String name = wsRequestBean.getName();
        logger.info("exec start: {} \"id\":\"{}\"", name, wsRequestBean.getId());
        WsResponseBean wsResponseBean = new WsResponseBean();
        wsResponseBean.setId(wsRequestBean.getId());
        wsResponseBean.setName(name);
        wsResponseBean.setType(Constant.WS_RESPONSE_PROMISE_SUCCESS);
        // The arg object is serialized back to a string so that each branch can parse it into its
        // own bean type.
        String arg = wsRequestBean.getArg() == null ? "{}" : JSON.toJSONString(wsRequestBean.getArg());
        try {
            if (Constant.APPSDK_STORE_INSTALL.equals(name) || Constant.APPSDK_STORE_INSTALL_SILENT.equals(name)) {
                InstallTaskBean bean = JSON.parseObject(arg, InstallTaskBean.class);
                int code;
                // Checked before any download, so an installed id pair answers INSTALL_EXSIT at
                // once.
                if (dataService.isInstalled(bean.getSoftwareId(), bean.getSoftwareVersionId())) {
                    code = Constant.INSTALL_EXSIT;
                } else if (VappService.isVappDesktop() && VappService.isVappCountAdd(wsRequestBean)
                        && VappService.getAllItems().size() >= VappService.getMaxAppNums()) {
                    // Only on a vapp desktop, and only for requests that add to the vapp count.
                    // For example, with a maximum of 10 and 10 items already present, the install
                    // is refused.
                    code = Constant.INSTALL_VAPP_MAXNUM;
                } else {
                    // Silent only for APPSDK_STORE_INSTALL_SILENT, and isPush is false because the
                    // user asked for this install.
                    code = downloadAndInstall(bean, Constant.APPSDK_STORE_INSTALL_SILENT.equals(name), false);
                }
                // The archive fields are echoed whatever the outcome, and msg reads "success" only
                // for code 0.
                StoreInstallDataBean data = new StoreInstallDataBean(code, code == 0 ? "success" : "failed",
                        bean.getSoftwareId(), bean.getSoftwareVersionId());
                data.setZipSoftwareFlag(bean.getZipSoftwareFlag());
                data.setUnzipDirectory(bean.getUnzipDirectory());
                data.setTargetUnzipDirectory(bean.getTargetUnzipDirectory());
                data.setUnzipFolderPath(bean.getUnzipFolderPath());
                return reply(wsResponseBean, code == 0, data);
            } else if (Constant.APPSDK_STORE_QUERY_INSTALLED.equals(name)) {
                // On Linux, LinuxService builds the whole response when it claims this name, so
                // reply and its "exec end" log are skipped.
                if (crossPlatformService.getOsType() == Constant.OS_TYPE_LINUX && LinuxService.isLinuxEntrance(name)) {
                    return crossPlatformService.getLinuxService().doLinuxLogic(wsRequestBean);
                }
                StoreQueryInstalledDataBean data = new StoreQueryInstalledDataBean();
                data.setInstalledList(crossPlatformService.getLocalInstalledList(dataService));
                return reply(wsResponseBean, true, data);
            } else if (Constant.APPSDK_STORE_QUERY_UNZIP.equals(name)) {
                return reply(wsResponseBean, true, getStoreQueryArchiveDataBean());
            } else if (Constant.APPSDK_STORE_AC_STATUS.equals(name)) {
                return reply(wsResponseBean, true, crossPlatformService.getAppControlStatus());
            } else if (Constant.APPSDK_STORE_UNINSTALL.equals(name)) {
                int code = crossPlatformService.uninstall(JSON.parseObject(arg, UninstallTaskBean.class));
                return reply(wsResponseBean, code == 0, commonBean(code));
            } else if (Constant.APPSDK_STORE_ERROR_REPORT.equals(name)) {
                // The raw arg object is forwarded rather than the string. Success only means the
                // message was handed to an open agent client, and the data is null.
                return reply(wsResponseBean, sendToAgent(Constant.Appsdk_Error_Report_S2A, wsRequestBean.getArg()), null);
            } else if (Constant.APPSDK_STORE_QUERY_VERSION.equals(name)
                    || Constant.APPSDK_STORE_VAPP_QUERY_VERSION.equals(name)) {
                return reply(wsResponseBean, true, Constant.VERSION_STR);
            } else if (Constant.APPSDK_STORE_CREATE_SHORTCUT.equals(name)) {
                StoreCommonBean data = crossPlatformService.addShortCut(JSON.parseObject(arg, InstallTaskBean.class));
                // Success needs non-null data with code 0. If data is null, the reply is an error
                // type with null data.
                return reply(wsResponseBean, data != null && data.getCode() == 0, data);
            } else if (name != null && name.startsWith("appsdk_store_localapp_")) {
                return execLocalApp(wsResponseBean, name, arg);
            } else if (name != null && name.startsWith("appsdk_store_vapp_")) {
                return execVapp(wsResponseBean, name, arg);
            }
            logger.warn("unknown command {}", name);
            // A name that matches nothing, including a null name, gets INSTALL_UNKNOWN.
            return reply(wsResponseBean, false, commonBean(Constant.INSTALL_UNKNOWN));
        } catch (Exception ex) {
            logger.error("{}", ex);
            // The error code is picked from substrings in order. For example,
            // "appsdk_store_localapp_uninstall" contains "uninstall", so it gets UNINSTALL_UNKNOWN
            // and not LOCALAPP_UNKNOWN_EXCEPTION.
            int code = name != null && name.contains("uninstall") ? Constant.UNINSTALL_UNKNOWN
                    : name != null && name.contains("localapp") ? Constant.LOCALAPP_UNKNOWN_EXCEPTION
                    : Constant.INSTALL_UNKNOWN;
            return reply(wsResponseBean, false, commonBean(code));
        }
    }

    /**
     * The silent install runs LocalAppService on its own thread and replies success at once. That
     * reply says only that the task started, not that the install worked.
     */
    private WsResponseBean execLocalApp(WsResponseBean wsResponseBean, String name, String arg) {
        if (Constant.APPSDK_STORE_LOCALAPP_INSTALL_SILENT.equals(name)) {
            InstallTaskBean bean = JSON.parseObject(arg, InstallTaskBean.class);
            new Thread(new LocalAppService(wsConnectService, bean)).start();
            return reply(wsResponseBean, true, commonBean(0));
        }
        if (Constant.APPSDK_STORE_LOCALAPP_QUERY_INSTALLED.equals(name)) {
            return reply(wsResponseBean, true, LocalAppService.getAllItems(Constant.LOCALINSTALL));
        }
        // Built with a null task bean only so that requestAgent can be used. A null agent reply
        // becomes LOCALAPP_UNKNOWN_EXCEPTION; otherwise the agent's data is passed back unchanged.
        LocalAppService localAppService = new LocalAppService(wsConnectService, null);
        AgentMsgBean agentMsg;
        if (Constant.APPSDK_STORE_LOCALAPP_GET_FILEPATH.equals(name)) {
            agentMsg = localAppService.requestAgent(Constant.Appsdk_LocalApp_Filepath_Req, null);
        } else if (Constant.APPSDK_STORE_LOCALAPP_UNINSTALL.equals(name)) {
            agentMsg = localAppService.requestAgent(Constant.Appsdk_LocalApp_Uninstall_Req,
                    JSON.parseObject(arg, InstallTaskBean.class));
        } else {
            return reply(wsResponseBean, false, commonBean(Constant.LOCALAPP_UNKNOWN_EXCEPTION));
        }
        if (agentMsg == null) {
            return reply(wsResponseBean, false, commonBean(Constant.LOCALAPP_UNKNOWN_EXCEPTION));
        }
        return reply(wsResponseBean, true, agentMsg.getData());
    }

    private WsResponseBean execVapp(WsResponseBean wsResponseBean, String name, String arg) {
        // Parsed once up front; only the adjust, install and uninstall branches read fields from
        // it.
        JSONObject argJson = JSON.parseObject(arg);
        if (Constant.APPSDK_STORE_VAPP_GET_LNKS.equals(name)) {
            return reply(wsResponseBean, true, VappService.getLnks());
        } else if (Constant.APPSDK_STORE_VAPP_ADJUST_LNK.equals(name)) {
            VappService.modifyItem(argJson.getString("lnkPath"), argJson.getString("status"));
            return reply(wsResponseBean, true, commonBean(0));
        } else if (Constant.APPSDK_STORE_VAPP_QUERY_INSTALLED.equals(name)) {
            return reply(wsResponseBean, true, VappService.getAllItems());
        } else if (Constant.APPSDK_STORE_VAPP_GET_ICONS.equals(name)) {
            return reply(wsResponseBean, true, VappService.modifyMd5());
        } else if (Constant.APPSDK_STORE_VAPP_INSTALL.equals(name) || Constant.APPSDK_STORE_VAPP_UNINSTALL.equals(name)) {
            // Install and uninstall start the same shortcut worker with the current lnks and the
            // given name and version. The reply reports success without waiting for the worker.
            VappShortcutWorker.newWorker(this, VappService.getLnks(), argJson.getString("displayName"),
                    argJson.getString("displayVersion"));
            return reply(wsResponseBean, true, commonBean(0));
        }
        return reply(wsResponseBean, false, commonBean(Constant.INSTALL_UNKNOWN));
    }

    /**
     * This is the one place that sets type and data together and logs the finished response. Every
     * branch except the Linux one returns through it.
     */
    private static WsResponseBean reply(WsResponseBean wsResponseBean, boolean success, Object data) {
        wsResponseBean.setType(success ? Constant.WS_RESPONSE_PROMISE_SUCCESS : Constant.WS_RESPONSE_PROMISE_ERROR);
        wsResponseBean.setData(data);
        logger.info("exec end: {}", JSON.toJSONString(wsResponseBean));
        return wsResponseBean;
    }

    /**
     * The message is "success" only for code 0 and "failed" for any other code.
     */
    private static StoreCommonBean commonBean(int code) {
        StoreCommonBean bean = new StoreCommonBean();
        bean.setCode(code);
        bean.setMsg(code == 0 ? "success" : "failed");
        return bean;
    }

    /**
     * A package of the force-install list, installed silently after the given delay.
     */
    public int downloadAndInstall(AppBean appBean, int delay) {
        try {
            // The delay is in milliseconds. If the sleep is interrupted, the error is logged and
            // the install goes ahead straight away; Thread.sleep clears the interrupt flag when it
            // throws.
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            logger.error("{}", ex);
        }
        InstallTaskBean bean = new InstallTaskBean(appBean.getSoftwareId(), appBean.getSoftwareVersionId(),
                appBean.getFile(), appBean.getDisplayName(), appBean.getDisplayVersion(), appBean.getSilentInstall(),
                appBean.getUpdateInstall(), appBean.getLaunchPath(), appBean.getZipSoftwareFlag(),
                appBean.getUnzipDirectory(), appBean.getTargetUnzipDirectory(), appBean.getSoftwareExecType());
        // These two are set apart from the rest because the constructor does not take them.
        bean.setNoRemove(appBean.getNoRemove());
        bean.setMd5(appBean.getMd5());
        // Pushed packages are always installed silently and flagged as a push.
        return downloadAndInstall(bean, true, true);
    }

    /**
     * Asks the store server for the package's download URL, downloads it to the temp directory with
     * the md5 check and installs it; returns 0 or an INSTALL_* code.
     */
    private int downloadAndInstall(InstallTaskBean bean, boolean isSilent, boolean isPush) {
        // Without metadata, this fails with INSTALL_GETDOWNLOADURL_FAILED before any network call
        // is made.
        DesktopUuid desktopUuid = MetaDataService.getMetaData();
        if (desktopUuid == null) {
            return Constant.INSTALL_GETDOWNLOADURL_FAILED;
        }
        GetDownloadUrlBean param;
        // On Linux the request also carries the OS type, version, bit width and architecture, so
        // the server can choose a matching package.
        if (crossPlatformService.getOsType() == Constant.OS_TYPE_LINUX) {
            param = new GetDownloadUrlBean(desktopUuid.getUuid(), desktopUuid.getName(), LinuxService.getOsType(),
                    LinuxService.getOsVersion(), LinuxService.getOsBit(), LinuxService.getOsArch(),
                    bean.getSoftwareId(), bean.getSoftwareVersionId(), bean.getSoftwareExecType());
        } else {
            param = new GetDownloadUrlBean(desktopUuid.getUuid(), desktopUuid.getName(), bean.getSoftwareId(),
                    bean.getSoftwareVersionId(), bean.getSoftwareExecType());
        }
        DownloadUrlBean urlBean = NetworkService.getApiResult((JSONObject) JSON.toJSON(param),
                Constant.API_GETPKGDOWNLOADURL, DownloadUrlBean.class, Constant.HTTP_METHOD_POST);
        // A null answer, or one with a null or empty URL, counts as a URL failure rather than a
        // download failure.
        if (urlBean == null || urlBean.getDownloadUrl() == null || urlBean.getDownloadUrl().isEmpty()) {
            logger.error("get download url failed");
            return Constant.INSTALL_GETDOWNLOADURL_FAILED;
        }
        String fileName;
        try {
            // Takes the last segment of the URL path, ignoring any query. For example, a path
            // "/files/app.msi" gives "app.msi", and a malformed URL returns the URL failure code.
            fileName = new File(new URL(urlBean.getDownloadUrl()).getPath()).getName();
        } catch (Exception ex) {
            logger.error("{}", ex);
            return Constant.INSTALL_GETDOWNLOADURL_FAILED;
        }
        // The version-id prefix keeps different versions of the same file from overwriting each
        // other in the temp directory.
        fileName = bean.getSoftwareVersionId() + "_" + fileName;
        String tempDirPath = crossPlatformService.getTempDirPath();
        // Any nonzero result from download, including an md5 mismatch, returns
        // INSTALL_DOWNLOAD_FAILED.
        if (crossPlatformService.download(urlBean.getDownloadUrl(), fileName, tempDirPath, bean.getMd5()) != 0) {
            logger.error("download failed");
            return Constant.INSTALL_DOWNLOAD_FAILED;
        }
        // Must be set before install, which works from this local path.
        bean.setFile(tempDirPath + File.separator + fileName);
        int code = crossPlatformService.install(bean, dataService, isSilent, isPush);
        // Install's code 1 is reported as INSTALL_UNKNOWN; 0 and every other code pass through
        // unchanged.
        return code == 1 ? Constant.INSTALL_UNKNOWN : code;
    }

    /**
     * Sends {"type": type} as an agent-strategy message; whether the send succeeded is ignored.
     */
    public void requestAgentStrategy(int type) {
        JSONObject data = new JSONObject();
        data.put("type", type);
        sendToAgent(Constant.Appsdk_S2A_AgentStrategy, data);
    }

    public boolean sendToAgent(int type, VappShortcutListBean lnks) {
        // The cast to Object picks the general overload; without it, this method would call itself
        // forever.
        return sendToAgent(type, (Object) lnks);
    }

    boolean sendToAgent(int type, Object data) {
        // Waits through waitAndGetClient with argument 5. The result is false when there is no
        // connect service, no client or a closed client.
        WsClientService client = wsConnectService == null ? null : wsConnectService.waitAndGetClient(5);
        if (client == null || !client.isOpen()) {
            logger.error("no agent client, type {} not sent", type);
            return false;
        }
        AgentMsgBean bean = new AgentMsgBean();
        // Each message gets a fresh id, such as "sdk-10023-" followed by a random UUID. Returning
        // true means only that the message was handed to the client, not that the agent answered.
        bean.setId("sdk-" + type + "-" + UUID.randomUUID());
        bean.setType(type);
        bean.setData(data);
        client.sendToAgent(JSON.toJSONString(bean));
        return true;
    }

    /**
     * Adds or replaces (same software and version ids) one archive install in ArchiveInstall.file.
     */
    public synchronized static void insertArchiveBean(InstallTaskBean bean) {
        // Read, change and write all happen under the class lock that is shared with
        // getStoreQueryArchiveDataBean, so two inserts cannot lose each other's entries.
        StoreQueryArchiveDataBean dataBean = getStoreQueryArchiveDataBean();
        // Entries whose ids are null never match, so a bean with a null id is appended each time
        // rather than replaced.
        dataBean.getUnzipList().removeIf(b -> b.getSoftwareId() != null && b.getSoftwareId().equals(bean.getSoftwareId())
                && b.getSoftwareVersionId() != null && b.getSoftwareVersionId().equals(bean.getSoftwareVersionId()));
        dataBean.addBean(bean);
        try {
            // Rewrites the whole file as one JSON document. If the write fails, it is only logged
            // and the change is lost.
            Files.write(new File(archiveDirPath, Constant.ARCHIVEINSTALL).toPath(),
                    JSON.toJSONString(dataBean).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }

    /**
     * Returns an empty bean when the file is absent or unreadable, or when it parses to null, so
     * callers never receive null.
     */
    public synchronized static StoreQueryArchiveDataBean getStoreQueryArchiveDataBean() {
        File file = new File(archiveDirPath, Constant.ARCHIVEINSTALL);
        try {
            if (file.exists()) {
                StoreQueryArchiveDataBean dataBean = JSON.parseObject(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), StoreQueryArchiveDataBean.class);
                if (dataBean != null) {
                    return dataBean;
                }
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return new StoreQueryArchiveDataBean();
    }
}
