/*
 * Runs the WebSocket client side of the link to the local agent: each text frame is parsed as an
 * AgentMsgBean and dispatched on its type in onMessage, which answers over the same socket.
 * Local-app install and uninstall are a round trip: a request goes out with a fresh id and is
 * registered in the two id maps, and when the agent's reply with that id comes back, the files,
 * shortcuts and records are built or removed here, the response bean gets its data, and notifyAll
 * on this object wakes any thread polling getResponseFromMap. Toolbar requests find, start or
 * reinstall the app manager and report progress as a series of status codes. Linux uninstall
 * signals and install-list reports go to the Linux service, with getDiff working out what changed
 * since the last report.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.entity.InstallRecord;
import com.selrelia.entity.UninstallRegistry;
import com.selrelia.model.AgentMsgBean;
import com.selrelia.model.AgentMsgBeanData;
import com.selrelia.model.AppInstallListReportBean;
import com.selrelia.model.AppManParamBean;
import com.selrelia.model.AppManRespBean;
import com.selrelia.model.ClientMsgReqBean;
import com.selrelia.model.ClientMsgRespBean;
import com.selrelia.model.InstallTaskBean;
import com.selrelia.model.LocalAppInstallTaskBean;
import com.selrelia.model.SignalBean;
import com.selrelia.model.StoreQueryLocalAppBean;
import com.selrelia.model.WsRequestBean;
import com.selrelia.model.WsResponseBean;
import com.selrelia.task.AppSdkWorker;
import com.selrelia.utils.Constant;
import com.selrelia.utils.Utility;
import com.selrelia.vapp.VappService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsClientService extends WebSocketClient {

    private static final Logger logger = LoggerFactory.getLogger(WsClientService.class);

    /**
     * Guard for toolbar requests: onMessage drops a toolbar request while this is above zero, and
     * the finally block of that branch sets it back to 0.
     */
    private static AtomicInteger toolBarReqCount = new AtomicInteger(0);
    /**
     * Counts onMessage calls still in progress: raised on entry and lowered on every exit path of
     * the handler, including the early returns in the toolbar branch; getTaskCount exposes it.
     */
    private static AtomicInteger taskCount = new AtomicInteger(0);
    /**
     * Raised just before a virtual-app-store request is handed to an AppSdkWorker; the same
     * counter object is passed to that worker.
     */
    private static AtomicInteger vappStoreTaskCount = new AtomicInteger(0);

    private CrossPlatformService crossPlatformService;
    private DataService dataService;
    private AppSdkService appSdkService;
    private ForceInstallService forceInstallService;
    private ServerService serverService;
    /**
     * Request half of a pending local-app exchange, keyed by the id sent to the agent; the install
     * and uninstall handlers read the original arguments back from its arg.
     */
    private ConcurrentHashMap<String, WsRequestBean> idRequestMap;

    /**
     * Response half of the same exchange under the same id; its data stays null until the agent's
     * reply has been handled, which is how getResponseFromMap tells pending from finished.
     */
    private ConcurrentHashMap<String, WsResponseBean> idResponseMap;

    /**
     * Cached pool, so each accepted virtual-app-store request gets its own thread instead of
     * running on the socket thread.
     */
    private ExecutorService executorService;


    /**
     * Must be called before the request goes to the agent, so that a fast reply can find both
     * beans; entries stay until removeFromMap is called.
     */
    public void putReqToMap(String id, WsRequestBean reqBean, WsResponseBean rspBean) {

        idRequestMap.put(id, reqBean);
        idResponseMap.put(id, rspBean);
        logger.info("[localapp] put {} to map, now size is {} {}", id, idRequestMap.size(), idResponseMap.size());

    }

    /**
     * Returns null while the reply is pending and the bean once onMessage has filled its data, so
     * a caller can wait on this object's monitor and check again after each notifyAll.
     */
    public synchronized WsResponseBean getResponseFromMap(String id) {

        WsResponseBean bean = null;
        WsResponseBean temp = idResponseMap.get(id);
        if (temp != null && temp.getData() != null) {
            logger.info("[localapp] get {} from map, now size is {} {}", id, idRequestMap.size(), idResponseMap.size());
            bean = temp;
        }
        return bean;
    }

    /**
     * Drops both halves of an exchange; nothing in onMessage removes entries, so the side that
     * consumes the response has to call this.
     */
    public synchronized void removeFromMap(String id) {

        idResponseMap.remove(id);
        idRequestMap.remove(id);
        logger.info("[localapp] remove {} from map, now size is {} {}", id, idRequestMap.size(), idResponseMap.size());
    }

    /**
     * Off Windows, the open state of this socket decides; on Windows the answer comes from the
     * connection flag kept by the Windows service.
     */
    public boolean isClientConnected() {
        if (crossPlatformService.getOsType() != Constant.OS_TYPE_WINDOWS) return isOpen();
        return crossPlatformService.getWindowsService().getClientConnected();
    }

    /**
     * Synchronized so that sends from several threads on one instance are serialized with each
     * other.
     */
    public synchronized void sendToAgent(String msg) {

        logger.info("send");
        this.send(msg);

    }

    /**
     * Builds only the socket; the services, maps and executor stay unset, so message handling
     * needs an instance made by the service-taking constructor.
     */
    public WsClientService(URI serverUri, Draft draft) {

        super(serverUri, draft);
    }


    /**
     * The only constructor that wires the services, creates both id maps and starts the executor;
     * crossPlatformService and dataService are taken from appSdkService, so that object must
     * already hold them.
     */
    public WsClientService(URI serverURI, AppSdkService appSdkService, ServerService serverService) {

        super(serverURI);
        this.appSdkService = appSdkService;
        this.crossPlatformService = appSdkService.getCrossPlatformService();
        this.dataService = appSdkService.getDataService();
        this.serverService = serverService;
        idRequestMap = new ConcurrentHashMap<>();
        idResponseMap = new ConcurrentHashMap<>();
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Like the draft constructor, this sets up only the socket with extra handshake headers and
     * leaves the services and maps unset.
     */
    public WsClientService(URI serverUri, Map<String, String> httpHeaders) {

        super(serverUri, httpHeaders);
    }

    public static AtomicInteger getTaskCount() {
        return taskCount;
    }

    public static AtomicInteger getVappStoreTaskCount() {
        return vappStoreTaskCount;
    }

    /**
     * On every successful handshake this makes sure an empty marker file exists in the jar
     * directory; nothing here deletes it when the link closes.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {

        logger.info("opened connection");
        String wsclientconnectfile = crossPlatformService.getJarDirPath() + File.separator + "WsClientConnected.json";
        File clientConnected = new File(wsclientconnectfile);
        if(!clientConnected.exists()) {
            try {
                if(clientConnected.createNewFile()) {
                    logger.info("create ws file success");
                }
            } catch (Exception ex) {
                logger.error("{}", ex);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        // Only the first 1024 characters of a long frame are logged, which keeps base64 icon
        // payloads out of the log.
        if(message.length() > 1024) {
            logger.info("收到Agent消息(1024)：received->{}", message.substring(0, 1024));
        } else {
            logger.info("收到Agent消息：received->{}",message);
        }
        // Each incoming frame resets the shared idle countdown to its full timeout.
        MainService.idleCountdown.set(Constant.APPSDK_TIMEOUT);
        taskCount.incrementAndGet();
        // A frame that is not valid JSON throws here, before any reply or branch runs.
        AgentMsgBean agentMsg = JSONObject.parseObject(message, AgentMsgBean.class);
        int msgType = agentMsg.getType();
        String msgId = agentMsg.getId();
        JSONObject agentData = (JSONObject) agentMsg.getData();
        // Types below AGENT_MSG_MIN are not handled and only pass through the counter steps.
        if(msgType >= Constant.AGENT_MSG_MIN) {

            if(msgType == Constant.Appsdk_Server_Cmd) {
                logger.info("signal from agent，收到Agent转发的信令");
                SignalBean signalBean = agentData.toJavaObject(SignalBean.class);
                int command = signalBean.getCommand();
                int signalId = signalBean.getSignalId();
                // Force install only stores the signal id on the cross-platform service and leaves
                // an empty flag file in the jar directory; no install starts in this handler.
                if(command == Constant.AGENT_SIGNAL_CMD_APPSDKFORCEINSTALL) {

                    String fileName = appSdkService.getJarDirPath() + File.separator + "ForceInstall.file";
                    logger.info("fileName->{} ", fileName);
                    appSdkService.getCrossPlatformService().setSignalId(signalId);
                    File forceInstallFlag = new File(fileName);
                    if(!forceInstallFlag.exists()) {
                        try {
                            forceInstallFlag.createNewFile();
                        } catch (Exception ex) {
                            logger.error("{}", ex);
                        }
                    }
                } else if(command == Constant.AGENT_SIGNAL_CMD_APPSDKUNINSTALL) {
                    // On Windows only items marked as local installs are handled here, each by a
                    // request to the agent; the local files go away later, when the matching
                    // uninstall reply arrives.
                    if (Constant.OS_TYPE_WINDOWS == crossPlatformService.getOsType()) {
                        JSONObject commandData = (JSONObject) signalBean.getData();
                        if (commandData != null) {
                            Integer opcode = commandData.getInteger("opcode");
                            // Only opcode 2 is acted on; any other opcode leaves the signal
                            // without effect on Windows.
                            if (2 == opcode.intValue()) {
                                JSONArray uninstall = commandData.getJSONArray("uninstall");
                                if (uninstall != null) {
                                    for (int i = 0; i < uninstall.size(); i++) {
                                        JSONObject item = (JSONObject) uninstall.get(i);
                                        String displayName = item.getString("displayName");
                                        String displayVersion = item.getString("displayVersion");
                                        Integer local = item.getInteger("localInstallFlag");
                                        // A missing localInstallFlag counts as 0, so such an item
                                        // is skipped on Windows and uninstalled as a package on
                                        // Linux.
                                        int localInstallFlag = (local == null ? 0 : local.intValue());
                                        logger.info("[localapp] uninstall, displayName: " + displayName + ", displayVersion: " + displayVersion + ", localInstallFlag: " + localInstallFlag);
                                        if (localInstallFlag == 1) {
                                            //发送10015给agent
                                            AgentMsgBean req = new AgentMsgBean();
                                            req.setType(Constant.Appsdk_LocalApp_Uninstall_Req);
                                            // A fresh UUID per item is the key the agent echoes
                                            // back, letting the uninstall-reply branch find this
                                            // item's arguments in idRequestMap.
                                            String appSdkId = UUID.randomUUID().toString();
                                            req.setId(appSdkId);
                                            req.setData(item);
                                            String dataMsg = JSONObject.toJSONString(req);
                                            logger.info("[localapp] uninstall, send to agent {}", dataMsg);
                                            WsRequestBean wsRequestBean = new WsRequestBean();
                                            wsRequestBean.setId(appSdkId);
                                            wsRequestBean.setArg(item);
                                            WsResponseBean wsResponseBean = new WsResponseBean();
                                            wsResponseBean.setId(appSdkId);
                                            logger.info("[localapp] uninstall, send to agent: {}", JSONObject.toJSONString(dataMsg));
                                            // Registered before the send so that the reply can
                                            // never arrive ahead of its map entries.
                                            putReqToMap(appSdkId, wsRequestBean, wsResponseBean);
                                            this.send(dataMsg);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (Constant.OS_TYPE_LINUX == crossPlatformService.getOsType()) {
                        // On Linux the signal is handled locally and does not go through the
                        // agent.
                        doMgrSignalAppUninstall(signalBean);
                    }
                }
            } else if(msgType == Constant.Appsdk_Toolbar_App_Req) {

                // With a toolbar request already in progress this one gets no reply; the task
                // counter is lowered here because the return skips the decrement at the end of the
                // method.
                if (toolBarReqCount.get() > 0) {
                    logger.info("more than 1 toolbar req");
                    taskCount.decrementAndGet();
                    return;
                } else {
                    toolBarReqCount.incrementAndGet();
                }
                try {
                    // Null or empty startParams still opens the app manager, but nothing is
                    // forwarded to a running instance.
                    String param = ((JSONObject) JSONObject.toJSON(agentMsg.getData())).getString("startParams");
                    if(param == null || param.length() == 0) {
                        logger.info("start param is empty");
                    } else {
                        logger.info("start param->{}", param);
                    }
                    // One response bean is reused for the whole exchange: each later send
                    // serializes it again with a new status, and the agent sees 1 at once, then 0
                    // on success, 2 and 3 ahead of a repair, and 4 when the retry after repair
                    // fails.
                    AgentMsgBean resp = new AgentMsgBean();
                    resp.setType(Constant.Appsdk_ToolBar_App_Rsp);
                    ClientMsgRespBean clientMsgRespBean = new ClientMsgRespBean();
                    // The reply carries the id taken from the request's data, not the envelope id,
                    // so the agent can match it to the toolbar click.
                    clientMsgRespBean.setId(JSONObject.parseObject(JSONObject.toJSONString(agentMsg.getData()), ClientMsgReqBean.class).getId());
                    clientMsgRespBean.setStatus(1);
                    resp.setData(clientMsgRespBean);
                    logger.info("send status->{}", clientMsgRespBean.getStatus());
                    this.send(JSONObject.toJSONString(resp));

                    //先检测ecloudappmanager是否运行
                    if(crossPlatformService.existProcess("ecloudAppManager.exe")) {

                        //发送给appmanager
                        if(param != null && param.length() > 0) {
                            // A running manager gets the parameters over the local WebSocket
                            // server rather than on a command line.
                            sendWsStartParamToAppMan(param);
                        }
                        // A running manager is only brought to the front and never restarted.
                        crossPlatformService.getWindowsService().WinBringFront("ecloudAppManager");

                        // This return still passes through the finally block, so the toolbar guard
                        // is reset here too.
                        clientMsgRespBean.setStatus(0);
                        resp.setData(clientMsgRespBean);
                        logger.info("send status->{}", clientMsgRespBean.getStatus());
                        this.send(JSONObject.toJSONString(resp));
                        taskCount.decrementAndGet();
                        return;

                    } else {
                        // An empty result means the executable or its Start-menu shortcut is
                        // missing, and the code skips straight to a repair.
                        String detectRes = detectAppManagerExist();
                        if(detectRes.length() > 0) {
                            // onMessage runs on the socket's reading thread, so this start
                            // attempt, the repair download and install and the sleeps below all
                            // hold up any later frame on this connection.
                            if(startAppManager(param) == 0) {
                                clientMsgRespBean.setStatus(0);
                                resp.setData(clientMsgRespBean);
                                logger.info("send status->{}", clientMsgRespBean.getStatus());
                                this.send(JSONObject.toJSONString(resp));
                            } else {
                                // Status 2 reports that the first start failed, and status 3
                                // follows as the repair begins.
                                Thread.sleep(2000);
                                clientMsgRespBean.setStatus(2);
                                resp.setData(clientMsgRespBean);
                                logger.info("send status->{}", clientMsgRespBean.getStatus());
                                this.send(JSONObject.toJSONString(resp));
                                Thread.sleep(2000);
                                clientMsgRespBean.setStatus(3);
                                resp.setData(clientMsgRespBean);
                                logger.info("send status->{}", clientMsgRespBean.getStatus());
                                this.send(JSONObject.toJSONString(resp));
                                // The repair result is not checked; the next startAppManager call
                                // decides between status 0 and 4.
                                repairAppManager();
                                Thread.sleep(2000);
                                if(startAppManager(param) == 0) {
                                    clientMsgRespBean.setStatus(0);
                                    resp.setData(clientMsgRespBean);
                                    logger.info("send status->{}", clientMsgRespBean.getStatus());
                                    this.send(JSONObject.toJSONString(resp));
                                } else {
                                    clientMsgRespBean.setStatus(4);
                                    resp.setData(clientMsgRespBean);
                                    logger.info("send status->{}", clientMsgRespBean.getStatus());
                                    this.send(JSONObject.toJSONString(resp));
                                }
                            }
                        } else {
                            // With no manager found, status 3 goes out at once without a failed
                            // start in front of it.
                            Thread.sleep(2000);
                            clientMsgRespBean.setStatus(3);
                            resp.setData(clientMsgRespBean);
                            logger.info("send status->{}", clientMsgRespBean.getStatus());
                            this.send(JSONObject.toJSONString(resp));
                            Thread.sleep(1000);
                            repairAppManager();
                            Thread.sleep(2000);
                            // Only one start attempt follows the repair, so a second failure ends
                            // the exchange with status 4.
                            if (startAppManager(param) == 0) {
                                clientMsgRespBean.setStatus(0);
                                resp.setData(clientMsgRespBean);
                                logger.info("send status->{}", clientMsgRespBean.getStatus());
                                this.send(JSONObject.toJSONString(resp));
                            } else {
                                clientMsgRespBean.setStatus(4);
                                resp.setData(clientMsgRespBean);
                                logger.info("send status->{}", clientMsgRespBean.getStatus());
                                this.send(JSONObject.toJSONString(resp));
                            }

                        }
                    }

                } catch (Exception ex) {
                    logger.error("{}", ex);
                } finally {
                    // Runs on every exit from the try, including the early return and any
                    // exception, so the next toolbar request is accepted.
                    toolBarReqCount.set(0);
                }
            } else if((msgType == Constant.Appsdk_LocalApp_Filepath_Rsp) ||
                    (msgType == Constant.Appsdk_LocalApp_Instapp_Rsp) ||
                    (msgType == Constant.Appsdk_LocalApp_Installed_Rsp) ||
                    (msgType == Constant.Appsdk_LocalApp_Uninstall_Rsp)) {
                // Of these four replies only the install and uninstall ones cause local work; the
                // file-path and installed replies only hand the agent's data to the waiting
                // response bean.
                logger.info("[localapp] from agent, msgType: {}, msgId: {}", msgType, msgId);

                WsResponseBean responseBean = null;
                Object msgData = agentMsg.getData();
                // The agent's code and msg are read from the payload, and the payload itself
                // becomes the waiter's response data.
                AgentMsgBeanData agentMsgBeanData = JSONObject.parseObject(JSONObject.toJSONString(msgData), AgentMsgBeanData.class);
                int agentMsgCode = agentMsgBeanData.getCode();
                String agentMsgMsg = agentMsgBeanData.getMsg();
                logger.info("[localapp] 本地应用Agent返回 msgType: {}, msgId: {}, code: {}, msg: {}", msgType, msgId, agentMsgCode, agentMsgMsg);

                WsRequestBean requestBean = idRequestMap.get(msgId);
                // Set while an install or uninstall the agent agreed to has not finished here
                boolean localFailed = false;
                // The do-while(false) only lets each failed step break straight to the notify
                // block, which then reports whatever state was reached.
                do {
                    // An unknown id leaves responseBean null, so the reply is dropped and no
                    // waiter is woken.
                    if(requestBean == null) {
                        logger.error("[localapp] get WsRequestBean by id({}) failed", msgId);
                        break;
                    } else {
                        logger.info("[localapp] request from map: {}-{}", requestBean.getId(), requestBean);
                    }

                    responseBean = idResponseMap.get(msgId);
                    if(responseBean == null) {
                        logger.error("[localapp] get WsResponseBean by id({}) failed", msgId);
                        break;
                    } else {
                        logger.info("[localapp] response from map: {}-{}", responseBean.getId(), responseBean);
                    }

                    // All starter files live in this plugin directory under the 32-bit Program
                    // Files folder; if it is missing the break sends back the agent's data with
                    // its code unchanged.
                    String pluginPath = Utility.GetProgramFilesFor32() + "\\ctyun\\clink\\LocalApp\\";

                    File pathFile = new File(pluginPath);
                    if(!pathFile.exists()) {
                        logger.error("[localapp] pluginPath not exists");
                        break;
                    }

                    // With a non-zero agent code no local work is done and the agent's failure is
                    // passed on as it is.
                    if(msgType == Constant.Appsdk_LocalApp_Instapp_Rsp) {
                        if(agentMsgCode == 0) {
                            localFailed = true;
                            // Install details come from the arguments stored at send time, not
                            // from the agent's reply.
                            String argString = JSONObject.toJSONString(requestBean.getArg());
                            logger.info("[localapp] 安装1/5 Install Params: {}", argString);
                            LocalAppInstallTaskBean requestArg = JSONObject.parseObject(argString, LocalAppInstallTaskBean.class);
                            Integer softwareId = requestArg.getSoftwareId();
                            Integer softwareVersionId = requestArg.getSoftwareVersionId();
                            String setupFilePath = requestArg.getFile();
                            String displayName = requestArg.getDisplayName();
                            String displayVersion = requestArg.getDisplayVersion();
                            Integer silentInstall = requestArg.getSilentInstall();
                            String lnkName = requestArg.getLnkName();
                            String exeName = requestArg.getExeName();
                            logger.info("[localapp] displayName {}, displayVersion {}, lnkName {}, exeName {}", displayName, displayVersion, lnkName, exeName);

                            // Both names are needed: lnkName names the starter files, and both are
                            // written into the shortcut arguments and the record.
                            if(StringUtils.isBlank(lnkName) || StringUtils.isBlank(exeName)) {
                                logger.error("[localapp] lnkName or exeName is blank, break");
                                break;
                            }
                            String starterIcoName = LocalAppService.getStarterName(lnkName, ".ico");
                            String starterExeName = LocalAppService.getStarterName(lnkName, ".exe");
                            String starterLnkName = LocalAppService.getStarterName(lnkName, ".lnk");
                            String starterIcoPath = pluginPath + starterIcoName;
                            String starterExePath = pluginPath + starterExeName;
                            // Both paths are normalized and must lie strictly below the plugin
                            // directory, so a lnkName that climbs out with ".." segments ends the
                            // install before any file is touched.
                            if (!isInsideDir(pluginPath, starterIcoPath) || !isInsideDir(pluginPath, starterExePath)) {
                                logger.error("[localapp] invalid lnkName {}, break", lnkName);
                                break;
                            }

                            logger.info("[localapp] 安装2/5 Create ico file...");
                            try {
                                // The old icon is deleted first so the new one is written from
                                // scratch, and an icon that cannot be removed ends the install.
                                Files.deleteIfExists(Paths.get(starterIcoPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                logger.error("[localapp] delete ico failed, break");
                                break;
                            }
                            boolean bIconSucc = false;
                            // The icon arrives base64-encoded in the agent's reply; without it, or
                            // if writing fails, the icon is taken from the setup file instead.
                            String iconBuffer = ((JSONObject) msgData).getString("iconBuffer");
                            if(iconBuffer != null){
                                byte[] icoData = Base64.decodeBase64(iconBuffer.getBytes());
                                logger.info("[localapp] base64 size: {}, icon size: {}", iconBuffer.length(), icoData.length);
                                File icoFile = new File(starterIcoPath);
                                try (FileOutputStream fos = new FileOutputStream(icoFile)) {
                                    fos.write(icoData, 0, icoData.length);
                                    fos.flush();
                                    logger.info("[localapp] ico path: {}, size: {}", starterIcoPath, icoFile.length());
                                    bIconSucc = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logger.error("[localapp] create ico by iconBuffer failed: {}", e.getMessage());
                                }
                            }
                            // Fall back to the icon of the setup file when no icon buffer was written
                            if (!bIconSucc) {
                                // A non-zero result is the only icon failure that ends the
                                // install, because by now no icon has been written.
                                int iGetIconFromExe = crossPlatformService.getWindowsService().GetIconFromExe(starterIcoPath, setupFilePath);
                                if(iGetIconFromExe != 0) {
                                    logger.error("[localapp] GetIconFromExe failed: {}", iGetIconFromExe);
                                    break;
                                }
                            }
                            logger.info("[localapp] Create ico file succ");

                            logger.info("[localapp] 安装3/5 CopyFile...");

                            // Every local app gets a copy of the same launcher executable under
                            // its own starter name; the shortcut arguments tell the copies apart.
                            String appPath = pluginPath + "ClinkLocalApp.exe";

                            // Utility.copyFile returns 0 on success; anything else ends the
                            // install.
                            int copyResult = Utility.copyFile(appPath, starterExePath);
                            logger.info("[localapp] copyFile return {}", copyResult);
                            if (copyResult != 0) {
                                logger.error("[localapp] copy exe failed, break");
                                break;
                            }

                            logger.info("[localapp] 安装4/5 CreateShortcurt...");

                            // The shortcut folder is created when missing, and the path inside it
                            // gets the same containment check as the plugin files.
                            String lnkDir = LocalAppService.getLnkDir();
                            if (!new File(lnkDir).exists()) {
                                new File(lnkDir).mkdirs();
                            }
                            String starterLnkPath = lnkDir + "\\" + starterLnkName;
                            if (!isInsideDir(lnkDir, starterLnkPath)) {
                                logger.error("[localapp] invalid lnkName {}, break", lnkName);
                                break;
                            }
                            // Hand-built JSON passed to the launcher as its shortcut argument,
                            // carrying both names.
                            String arguments = "{\"lnkName\":\"" + lnkName + "\",\"exeName\":\"" + exeName + "\"}";
                            try {
                                // A stale shortcut with the same name is removed before
                                // CreateShortcurt, and one that cannot be deleted ends the
                                // install.
                                Files.deleteIfExists(Paths.get(starterLnkPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                logger.error("[localapp] delete lnk failed, break");
                                break;
                            }

                            // The shortcut points at the starter copy and uses the new icon; a
                            // non-zero result ends the install with the icon and exe left in
                            // place.
                            int iCreateShortcurt = crossPlatformService.getWindowsService().CreateShortcurt(starterLnkPath, starterExePath, starterIcoPath, arguments);
                            logger.info("[localapp] CreateShortcurt retrun {}", iCreateShortcurt);
                            if (iCreateShortcurt != 0) {
                                logger.error("[localapp] create shortcut failed: {}", iCreateShortcurt);
                                break;
                            }

                            // The Start-menu entry is a copy of the shortcut just made, so both
                            // places launch the same starter.
                            String startMenuLnkDir = LocalAppService.getStartMenuLnkDir();
                            if (!new File(startMenuLnkDir).exists()) {
                                new File(startMenuLnkDir).mkdirs();
                            }
                            String startMenuLnkPath = startMenuLnkDir + "\\" + starterLnkName;
                            if (!isInsideDir(startMenuLnkDir, startMenuLnkPath)) {
                                logger.error("[localapp] invalid lnkName {}, break", lnkName);
                                break;
                            }
                            Utility.copyFile(starterLnkPath, startMenuLnkPath);

                            logger.info("[localapp] 安装5/5 Insert LocalAppInstall.file");

                            // The record keeps localInstallFlag 1 together with lnkName and
                            // exeName, which is what the uninstall branch later searches for.
                            InstallTaskBean installTaskBean = new InstallTaskBean();
                            installTaskBean.setSoftwareId(softwareId);
                            installTaskBean.setSoftwareVersionId(softwareVersionId);
                            installTaskBean.setFile(setupFilePath);
                            installTaskBean.setDisplayName(displayName);
                            installTaskBean.setDisplayVersion(displayVersion);
                            installTaskBean.setDisplayIcon(starterIcoPath);
                            installTaskBean.setSilentInstall(silentInstall);
                            installTaskBean.setLocalInstallFlag(1);
                            installTaskBean.setLnkName(lnkName);
                            installTaskBean.setExeName(exeName);

                            // A single timestamp feeds both the millisecond updateTime and the
                            // installDate text in yyyy/MM/dd form.
                            long updateTime = System.currentTimeMillis();
                            String installDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date(updateTime));
                            logger.info("[localapp] installDate is {}, {}L", installDate, updateTime);
                            installTaskBean.setUpdateTime(updateTime);
                            installTaskBean.setInstallDate(installDate);

                            // The record is written only after the icon, exe and shortcut exist,
                            // so a failed step leaves no record behind.
                            LocalAppService.insertItem(installTaskBean);

                            ((JSONObject)msgData).remove("iconBuffer");
                            ((JSONObject)msgData).put("softwareId", softwareId);
                            ((JSONObject)msgData).put("softwareVersionId", softwareVersionId);

                            // The flag file is left in the jar directory after an install or
                            // uninstall and is only created, never read, here.
                            File reportFlag = new File(appSdkService.getJarDirPath() + "\\" + "Report.file");
                            if(!reportFlag.exists()) {
                                logger.info("[localapp] 创建应用上报标志 {}", reportFlag.getAbsolutePath());
                                try {
                                    reportFlag.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    logger.error("[localapp] error {}", e.getMessage());
                                }
                            }
                            try {
                                // Up to 20 tries at deleting the setup file, with a one-second
                                // sleep after each try including the one that succeeds, so this
                                // step takes between 1 and 20 seconds; if all tries fail the
                                // install still counts as a success.
                                for (int i = 0; i < 20; i++) {
                                    // A file already gone counts as deleted; one the installer still holds is tried again
                                    boolean res;
                                    try {
                                        Files.deleteIfExists(Paths.get(setupFilePath));
                                        res = true;
                                    } catch (IOException e) {
                                        res = false;
                                    }
                                    logger.info("[localapp] {}/20 delete setup file...", i + 1);
                                    Thread.sleep(1000);
                                    if (res) {
                                        logger.info("[localapp] delete setup file succ");
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("[localapp] error {}", e.getMessage());
                            }

                            logger.info("[localapp] 安装成功 Install end\n");
                            // Cleared only after every step has passed, so a break anywhere above
                            // reports the unknown-exception code instead of the agent's success.
                            localFailed = false;

                        } else {
                            logger.error("[localapp] 安装失败");
                        }
                    } else if(msgType == Constant.Appsdk_LocalApp_Uninstall_Rsp) {
                        if(agentMsgCode == 0) {
                            localFailed = true;
                            // Uninstall also reads the stored request arguments, that is, the item
                            // from the uninstall signal sent earlier.
                            String argString = JSONObject.toJSONString(requestBean.getArg());
                            logger.info("[localapp] 卸载1/4 Uninstall Params: {}", argString);
                            LocalAppInstallTaskBean requestArg = JSONObject.parseObject(argString, LocalAppInstallTaskBean.class);
                            String displayName = requestArg.getDisplayName();
                            String displayVersion = requestArg.getDisplayVersion();
                            // displayName is the key of the record search, so a blank one ends the
                            // uninstall with nothing deleted.
                            if(StringUtils.isBlank(displayName)) {
                                logger.error("[localapp] displayName is null, break");
                                break;
                            } else {
                                logger.info("[localapp] displayName: {}, displayVersion: {}", displayName, displayVersion);
                                String lnkName = null;
                                String exeName = null;

                                logger.info("[localapp] 卸载2/4 Find lnkName and exeName from record");
                                // The starter names are looked up in the install records because
                                // the uninstall item carries only the display name and version.
                                StoreQueryLocalAppBean localAppRecords = LocalAppService.getAllItems("LocalAppInstall.file");
                                for (InstallTaskBean installTaskBean: localAppRecords.getList()) {
                                    // StringUtils.equals lets two null versions match; the loop
                                    // does not stop, so when records repeat, the last match
                                    // supplies the names.
                                    if(installTaskBean.getLocalInstallFlag() == 1 && displayName.equals(installTaskBean.getDisplayName()) && StringUtils.equals(displayVersion, installTaskBean.getDisplayVersion())) {
                                        lnkName = installTaskBean.getLnkName();
                                        exeName = installTaskBean.getExeName();
                                    }
                                }
                                if(!StringUtils.isBlank(lnkName) && !StringUtils.isBlank(exeName)) {
                                    logger.info("[localapp] lnkName: {}, exeName: {}", lnkName, exeName);
                                    logger.info("[localapp] 卸载3/4 Delete lnk, ico and exe");
                                    String starterIcoName = LocalAppService.getStarterName(lnkName, ".ico");
                                    String starterExeName = LocalAppService.getStarterName(lnkName, ".exe");
                                    String starterLnkName = LocalAppService.getStarterName(lnkName, ".lnk");
                                    String starterIcoPath = pluginPath + starterIcoName;
                                    String starterExePath = pluginPath + starterExeName;
                                    String lnkDir = LocalAppService.getLnkDir();
                                    String starterLnkPath = lnkDir + "\\" + starterLnkName;
                                    String startMenuLnkDir = LocalAppService.getStartMenuLnkDir();
                                    String startMenuLnkPath = startMenuLnkDir + "\\" + starterLnkName;
                                    // All four paths are checked before any deletion, so a record
                                    // with a bad lnkName deletes nothing.
                                    if (!isInsideDir(pluginPath, starterIcoPath) || !isInsideDir(pluginPath, starterExePath)
                                            || !isInsideDir(lnkDir, starterLnkPath) || !isInsideDir(startMenuLnkDir, startMenuLnkPath)) {
                                        logger.error("[localapp] invalid lnkName {}, break", lnkName);
                                        break;
                                    }

                                    try {
                                        // deleteIfExists treats a file that is already gone as
                                        // fine; only an I/O failure ends the uninstall, before the
                                        // record is removed.
                                        boolean lnkDeleted = Files.deleteIfExists(Paths.get(starterLnkPath));
                                        boolean startMenuLnkDeleted = Files.deleteIfExists(Paths.get(startMenuLnkPath));
                                        boolean icoDeleted = Files.deleteIfExists(Paths.get(starterIcoPath));
                                        // The starter process is killed first because Windows will
                                        // not delete an executable that is still running.
                                        WindowsService.killProcess(starterExeName);
                                        boolean exeDeleted = Files.deleteIfExists(Paths.get(starterExePath));
                                        logger.error("[localapp] Delete result: {} {} {} {}", lnkDeleted, startMenuLnkDeleted, icoDeleted, exeDeleted);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        logger.error("[localapp] error {}", e.getMessage());
                                        break;
                                    }

                                    logger.info("[localapp] 卸载4/4 Delete item from record");
                                    // The record goes only after its files are deleted, so a
                                    // failed deletion leaves the record to find on a later try.
                                    LocalAppService.deleteItem(lnkName, exeName);
                                    File reportFlag = new File(appSdkService.getJarDirPath() + "\\" + "Report.file");
                                    if(!reportFlag.exists()) {
                                        logger.info("[localapp] 创建应用上报标志 {}", reportFlag.getAbsolutePath());
                                        try {
                                            reportFlag.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            logger.error("[localapp] error {}", e.getMessage());
                                        }
                                    }

                                    logger.info("[localapp] 卸载成功 Uninstall end\n");
                                    localFailed = false;
                                } else {
                                    logger.error("[localapp] lnkName or exeName is null, break");
                                    break;
                                }
                            }
                        } else {
                            logger.error("[localapp] 卸载失败");
                        }
                    }

                } while(false);

                // notifyAll needs this object's monitor; setting the data inside the same block
                // means a woken waiter sees it at once through getResponseFromMap.
                synchronized (this) {
                    if(responseBean != null) {
                        // A finished agent step with a failed local step is reported under the
                        // unknown-exception code in place of the agent's code 0.
                        if (localFailed) {
                            ((JSONObject) msgData).put("code", Constant.LOCALAPP_UNKNOWN_EXCEPTION);
                        }
                        responseBean.setData(msgData);
                        logger.info("[localapp] notifyAll, bean={}", JSONObject.toJSONString(responseBean));
                        this.notifyAll();
                    } else {
                        // Without a response bean nobody is waiting for this id, so the reply is
                        // only logged.
                        logger.info("[localapp] command, do not notifyAll");
                    }
                }
            } else if(msgType == Constant.Appsdk_LocalApp_sdkInstalledList_Req) {
                // The reply keeps the request's id and carries every record from the local install
                // file.
                AgentMsgBean resp = new AgentMsgBean();
                resp.setId(msgId);
                resp.setType(Constant.Appsdk_LocalApp_sdkInstalledList_Rep);
                StoreQueryLocalAppBean bean = LocalAppService.getAllItems("LocalAppInstall.file");
                resp.setData(bean);

                String jsonString = JSONObject.toJSONString(resp);
                logger.info("send to agent {}", jsonString);
                this.send(jsonString);
            } else if(msgType == Constant.AGENT_MSG_APP_INSTALL_LIST_REQ_A2S) {
                // Reported changes are computed against the last reported list, and the reply is
                // sent in that method.
                getAppInstallListReport(msgId);
            } else   if(msgType == Constant.Appsdk_XC_AppManager_Req) {
                AgentMsgBean resp = new AgentMsgBean();
                resp.setId(msgId);
                resp.setType(Constant.Appsdk_XC_AppManager_Rsp);
                // For the agent's app-manager request the data is read as the request itself; the
                // reply type and id are fixed here and the worker fills in the rest.
                WsRequestBean wsRequestBean = agentData.toJavaObject(WsRequestBean.class);
                if(wsRequestBean != null) {
                    logger.info("[vappstore] 收到请求 {}", wsRequestBean.getName());
                    // Only requests that VappService accepts are counted and handed to a pool
                    // thread; others get an immediate empty response.
                    if(VappService.isVappCountAdd(wsRequestBean)) {
                        vappStoreTaskCount.incrementAndGet();
                        // The worker gets its own copy of the request as a JSON string, along with
                        // the reply template and the shared counter.
                        executorService.submit(new AppSdkWorker(resp, JSONObject.toJSONString(agentData), appSdkService, 2, vappStoreTaskCount));
                    } else {
                        WsResponseBean wsResponseBean = new WsResponseBean();
                        resp.setData(wsResponseBean);
                        logger.info("[vappstore] 发送给Agent：{}", JSONObject.toJSONString(resp));

                        // The immediate reply goes through the client held by the connect service
                        // and its synchronized sendToAgent, not through this.send; with no client
                        // it is dropped.
                        WsClientService client = appSdkService.getWsConnectService().getClient();
                        if(client != null) {
                            client.sendToAgent(JSONObject.toJSONString(resp));
                        }
                    }
                }
            } else if(msgType == Constant.Appsdk_A2S_AgentStrategy) {
                try {
                    // Only type 0 is handled: strategy is a JSON string whose isAppSdkResident
                    // flag sets the resident mode, and a missing flag reads as false.
                    int strategyType = agentData.getIntValue("type");
                    String strategy = agentData.getString("strategy");
                    if(strategyType >= 0 && strategy != null && !strategy.isEmpty()) {
                        if(0 == strategyType) {
                            JSONObject strategyJson = JSONObject.parseObject(strategy);
                            appSdkService.setIsAppSdkResident(strategyJson.getBooleanValue("isAppSdkResident"));
                        }
                    }
                } catch (Exception e) {
                    logger.info("exception: {}", e.toString());
                }
            } else {
                 logger.warn("error msgtype->{} ", msgType);
            }

        }

        // Reached by every branch that does not return early, balancing the increment at entry.
        taskCount.decrementAndGet();
        logger.info("end");
    }

    /**
     * Only logs the close; reconnecting is not handled here.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {

        logger.info("Connection closed by " + ( remote ? "remote peer" : "us" ) + " Code: " + code + " Reason: " + reason);

    }
    @Override
    public void onError( Exception ex ) {
        logger.error("{}", ex);
    }

    /**
     * Used before any file under a name built from lnkName is created or deleted: both paths are
     * made absolute and normalized, and true only when path lies below baseDir. With base C:\P,
     * C:\P\a.ico passes, C:\P\..\a.ico normalizes to C:\a.ico and fails, and C:\P itself fails.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // A path that cannot be parsed also gives false.
            return target.startsWith(base) && !target.equals(base);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the latest app manager build from the HTTP API, downloads it into the temp directory
     * with an MD5 check, and runs the installer; 0 means the installer reported success and 1
     * covers any failed step.
     */
    private int repairAppManager() {
        AppManParamBean param = new AppManParamBean();
        param.setOsType(15);
        param.setCurrentVersionCode(0);
        param.setOsBit(64);
        param.setSoftwareCode("app_market_client");
        // The request parameters are fixed, so the same software code and OS figures are asked for
        // on each call.
        AppManRespBean respBean = NetworkService.getApiResult((JSONObject) JSONObject.toJSON(param), "/api/cdserv/clientsoftware/getLatestVersion", AppManRespBean.class, Constant.HTTP_METHOD_GET);
        // Without filePath and fileName nothing can be downloaded, so the method ends before
        // touching the disk.
        if (respBean == null || respBean.getFilePath() == null || respBean.getFileName() == null) {
            logger.error("respBean is error");
            return 1;
        }
        logger.info("respBean->{}", JSONObject.toJSONString(respBean));
        int downloadCode = crossPlatformService.download(respBean.getFilePath(), respBean.getFileName(), crossPlatformService.getTempDirPath(), respBean.getMd5());
        if (downloadCode != 0) {
            return 1;
        }
        // The installer is run from the temp directory under the file name the API returned.
        int execCode = crossPlatformService.getWindowsService().install(crossPlatformService.getTempDirPath() + "\\" + respBean.getFileName(), true);
        if(execCode == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns 0 once the app manager process is seen and 1 otherwise; without a Start-menu
     * shortcut it returns 1 at once.
     */
    private int startAppManager(String param) {

        logger.info("start AppManager...");

        int count = 0;
        int result = 1;

        String detectRes = detectAppManagerExist();
        if(detectRes.length() > 0) {
            // A manager that is already running is only given the parameters and brought to the
            // front, with no new launch.
            if(crossPlatformService.existProcess("ecloudAppManager.exe")) {
                logger.info("find process, bring front");
                if(param != null && param.length() > 0) {
                    sendWsStartParamToAppMan(param);
                }
                crossPlatformService.getWindowsService().WinBringFront("ecloudAppManager");
                result = 0;
            } else {
                logger.info("not find process, start it");
                // At most 20 rounds: if the manager's port never tests true each round only sleeps
                // 0.5 s, about 10 s in all; if it tests true the shortcut is launched again each
                // round with a 3 s wait, up to about 60 s.
                while (count < 20) {
                    if(crossPlatformService.getWindowsService().portListening(crossPlatformService.getAppManagerPort())) {

                        logger.info("execShortcut param: {}", param);
                        // The manager is started through its Start-menu shortcut, with the toolbar
                        // parameters passed along.
                        crossPlatformService.getWindowsService().execShortcut(detectRes, param);
                        try {
                            Thread.sleep(3000);
                        } catch (Exception ex) {
                            logger.error("{}", ex);
                        }

                        // Success is judged only by the process appearing, not by the launch call.
                        if(crossPlatformService.existProcess("ecloudAppManager.exe")) {
                            result = 0;
                            break;
                        }
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            logger.error("{}", ex);
                        }
                    }
                    count ++;
                }
            }

        } else {
            logger.info("AppManager not exist");
            return result;
        }

        return result;
    }


    /**
     * Returns the Start-menu shortcut path of the installed app manager, or an empty string when
     * its executable is missing or no matching shortcut exists; callers read any non-empty result
     * as present.
     */
    private String detectAppManagerExist() {

        logger.info("start");

        String lnkPath = "";

        String appmanager_path = Utility.GetProgramFilesFor32() + "\\ctyun\\ecloudAppManager\\ecloudAppManager.exe";
        logger.info("{}", appmanager_path);
        File exe = new File(appmanager_path);
        // The executable is checked first, so the registry is never scanned when the install
        // folder lacks it.
        if(!exe.exists()) {
            logger.info("ecloudAppManager.exe not exists, return 0");
            return lnkPath;
        }

        int regExist = 0;
        // The uninstall registry entries give the display name, which is also the shortcut's file
        // name.
        List<UninstallRegistry> listAllApp = crossPlatformService.getWindowsService().getLocalAppRegistry();
        for (int i = 0; i < listAllApp.size(); ++i) {
            String displayName = listAllApp.get(i).getDisplayName();
            // Any of three display-name fragments marks an entry as the app manager.
            if ( displayName.contains("云电脑应用市场") || displayName.contains("云桌面应用市场") || displayName.contains("ecloudAppManager")) {
		        logger.info("found {} {}", displayName,listAllApp.get(i).getDisplayVersion());
                // The shortcut is looked for in the all-users Start-menu Programs folder; the
                // first entry whose shortcut exists wins.
                String tmpLnkPath = "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\" + displayName + ".lnk";
                logger.info("lnkPath: {}", tmpLnkPath);
                File shortcut = new File(tmpLnkPath);
                if (shortcut.exists()) {
                    lnkPath = tmpLnkPath;
                    break;
                }
            }
        }

        if(lnkPath.length() > 0) {
            logger.info("found lnk {}", lnkPath);
        } else {
            logger.info("not found lnk");
        }

        return lnkPath;

    }

    /**
     * Passes start parameters to a running app manager as a notice message on the local WebSocket
     * server.
     */
    private void sendWsStartParamToAppMan(String param) {

        WsRequestBean paramBean = new WsRequestBean();
        paramBean.setType(Constant.WS_REQUEST_NOTICE);
        // Each notice gets a fresh random id.
        paramBean.setId(UUID.randomUUID().toString());
        paramBean.setChannelName("appsdk");
        paramBean.setName("appsdk_notice");
        JSONObject arg = new JSONObject();
        arg.put("startParams", param);
        paramBean.setArg(arg);

        logger.info("send to appmanager->{}",JSONObject.toJSONString(paramBean));
        logger.info("connect num->{}", serverService.getConnections().size());
        // Sent to every open connection on that server, so with none open the parameters are
        // dropped.
        for(WebSocket ws : serverService.getConnections()) {
            ws.send(JSONObject.toJSONString(paramBean));
        }

    }


    // Compares the records by softwareId: new ones go to addList, missing ones to removeList,
    // ones with a changed modDate to updateList
    private void getDiff(List<InstallRecord> currentList,
                                List<InstallRecord> lastList,
                                List<InstallRecord> addList,
                                List<InstallRecord> removeList,
                                List<InstallRecord> updateList) {

        // Records with a null softwareId are left out of the comparison; when ids repeat, the
        // later record replaces the earlier one in each map.
        Map<Integer, InstallRecord> currentMap = new HashMap<Integer, InstallRecord>();
        for(InstallRecord record : currentList){
            if(record.getSoftwareId()!=null){
                currentMap.put(record.getSoftwareId(),record);
            }
        }
        Map<Integer, InstallRecord> lastMap = new HashMap<Integer, InstallRecord>();
        for(InstallRecord record : lastList){
            if(record.getSoftwareId()!=null){
                lastMap.put(record.getSoftwareId(),record);
            }
        }
        // Example: current ids {1, 2} and last ids {2, 3} give add [1] and remove [3], and id 2
        // goes to update only if its modDate differs.
        for (int i :currentMap.keySet()) {
            if (!lastMap.containsKey(i)) {
                addList.add(currentMap.get(i));
            }
        }
        for (int i :lastMap.keySet()) {
            if (!currentMap.containsKey(i)) {
                removeList.add(lastMap.get(i));
            }
        }
        // The output lists are only appended to, so callers pass in empty lists.
        for (int i : lastMap.keySet()) {
            if (currentMap.containsKey(i)) {
                if (!currentMap.get(i).getModDate().equals(lastMap.get(i).getModDate())) {
                    updateList.add(currentMap.get(i));
                }
            }
        }
    }

    /**
     * Builds the Linux install-list report for the agent: with no previous report isTotal is true
     * and every current record counts as added; otherwise only the changes are sent.
     */
    private void getAppInstallListReport(String msgId) {

        JSONObject jsonObjectData = new JSONObject();
        AgentMsgBean resp = new AgentMsgBean();
        resp.setId(msgId);
        resp.setType(Constant.AGENT_MSG_APP_INSTALL_LIST_RSP_S2A);
        // Both lists come from the Linux service; the last list is the one stored at the end of
        // the previous report.
        List<InstallRecord> appList = appSdkService.getCrossPlatformService().getLinuxService().getAppInstallRecordList();

        List<InstallRecord> appLastList = appSdkService.getCrossPlatformService().getLinuxService().getAppInstallRecordLastReportList();

        if(appLastList.size() > 0) {
            logger.info("[app] last install_record->{}", JSONObject.toJSONString(appLastList));
            jsonObjectData.put("isTotal", false);
        } else {
            logger.info("[app] isTotal-{}", true);
            jsonObjectData.put("isTotal", true);
        }

        List<InstallRecord> addList=new ArrayList<InstallRecord>();
        List<InstallRecord> removeList=new ArrayList<InstallRecord>();
        List<InstallRecord> updateList=new ArrayList<InstallRecord>();

        try {
            // An exception here is logged and the report is sent with whatever the lists hold so
            // far.
            getDiff(appList,appLastList,addList,removeList,updateList);
        } catch (Exception ex) {
            logger.error("{} {}", ex.getMessage(), ex);
        }
        JSONArray installedList = new JSONArray();

        // Added and updated apps both go into the install array, in that order.
        for(int i = 0;i<addList.size();i++){
            InstallRecord ir = addList.get(i);
            AppInstallListReportBean bean = new AppInstallListReportBean();

            bean.setDisplayName(ir.getDisplayName());
            bean.setInstallDate(Utility.getInstallDate(ir.getCreateDate()));
            bean.setDisplayVersion(ir.getDisplayVersion());
            bean.setDriverType(0);

            // Publisher is set to snap only for added records on Ubuntu whose file field is snap;
            // updated and removed entries never carry it.
            String releaseVersion = appSdkService.getCrossPlatformService().getLinuxService().getMReleaseVersion();
            if("Ubuntu".equals(releaseVersion) && "snap".equals(ir.getFile()) )
            {
                bean.SetPublisher("snap");
            }
            JSONObject beanJson = (JSONObject) JSON.toJSON(bean);
            installedList.add(beanJson);
        }

        for(int i = 0;i<updateList.size();i++){
            InstallRecord ir = updateList.get(i);
            AppInstallListReportBean bean = new AppInstallListReportBean();

            bean.setDisplayName(ir.getDisplayName());
            bean.setInstallDate(Utility.getInstallDate(ir.getCreateDate()));
            bean.setDisplayVersion(ir.getDisplayVersion());
            bean.setDriverType(0);

            JSONObject beanJson = (JSONObject) JSON.toJSON(bean);
            installedList.add(beanJson);
        }
        // The install and uninstall keys are left out when their lists are empty.
        if(installedList.size() > 0) {
            jsonObjectData.put("install", installedList);
        }

        JSONArray rmList = new JSONArray();
        for(int i = 0;i<removeList.size();i++){
            InstallRecord ir = removeList.get(i);
            AppInstallListReportBean bean = new AppInstallListReportBean();

            bean.setDisplayName(ir.getDisplayName());
            bean.setInstallDate(Utility.getInstallDate(ir.getCreateDate()));
            bean.setDisplayVersion(ir.getDisplayVersion());
            bean.setDriverType(0);

            JSONObject beanJson = (JSONObject) JSON.toJSON(bean);
            rmList.add(beanJson);
        }
        if(rmList.size() > 0) {
            jsonObjectData.put("uninstall", rmList);
        }

        resp.setData(jsonObjectData);
        // The current list becomes the baseline before the send, so the next report diffs against
        // it whether or not this one was delivered.
        appSdkService.getCrossPlatformService().getLinuxService().setAppInstallRecordLastReportList(appList);

        String jsonString = JSONObject.toJSONString(resp);
        logger.info("sdk report install applist send to agent {}", jsonString);
        this.send(jsonString);
    }
    /**
     * Linux handling of the uninstall signal: for opcode 2 each item with localInstallFlag 0 (or
     * missing) is removed as a package by display name, and other items are only logged.
     */
    private void doMgrSignalAppUninstall(SignalBean signalBean) {
        JSONObject commandData = (JSONObject) signalBean.getData();
        if (commandData != null) {
            Integer opcode = commandData.getInteger("opcode");
            if (2 == opcode.intValue()) {
                JSONArray uninstall = commandData.getJSONArray("uninstall");
                if (uninstall != null) {
                    for (int i = 0; i < uninstall.size(); i++) {
                        JSONObject item = (JSONObject) uninstall.get(i);
                        String displayName = item.getString("displayName");
                        String displayVersion = item.getString("displayVersion");
                        Integer local = item.getInteger("localInstallFlag");
                        int localInstallFlag = (local == null ? 0 : local.intValue());
                        logger.info("begin uninstall displayName: " + displayName + ", displayVersion: " + displayVersion + ", localInstallFlag: " + localInstallFlag);
                        if (0 == localInstallFlag) {
                            // Only the display name is passed to unInstallPackage; the version is
                            // used just in the log lines, and a failure is logged without stopping
                            // the remaining items.
                            int ret = crossPlatformService.getLinuxService().unInstallPackage(displayName);
                            if (0 == ret) {
                                logger.info("succeed uninstall displayName:{}, displayVersion{}", displayName, displayVersion);
                            } else {
                                logger.info("failed uninstall displayName:{}, displayVersion{}", displayName, displayVersion);
                            }
                        } else {
                            logger.info("not desktop app displayName:{}, displayVersion{}, localInstallFlag:{}", displayName, displayVersion, localInstallFlag);
                        }
                    }
                }
            } else {
                logger.info("uninstall app error opcode:{}", opcode);
            }
        } else {
            logger.info("uninstall app error param:{}", signalBean);
        }
    }
}
