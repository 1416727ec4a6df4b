/*
 * Handles one JSON request from the app store or an agent on a worker thread. The request is
 * parsed into a WsRequestBean. Type 200 is ignored. Type 100 requests whose name starts with
 * "appsdk_store" are run through AppSdkService.exec. workType picks the reply route: 1 sends the
 * response back on the WebSocket given to the first constructor. 2 wraps it in the AgentMsgBean,
 * sends it through the service's agent client, then decrements the counter shared with the caller.
 */
package com.selrelia.task;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.AgentMsgBean;
import com.selrelia.model.WsRequestBean;
import com.selrelia.model.WsResponseBean;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.WsClientService;
import com.selrelia.utils.Constant;

import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理应用市场或Agent发来的请求
 *
 */
public class AppSdkWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AppSdkWorker.class);

    private String request;
    private WebSocket connection;
    private AppSdkService appSdkService;
    private int workType;
    private AgentMsgBean agentMsgBean;
    private AtomicInteger count;

    public AppSdkWorker(WebSocket connection, String request, AppSdkService appSdkService) {
        this.request = request;
        this.connection = connection;
        this.appSdkService = appSdkService;
        // This constructor always sets workType 1 with a live connection, while agentMsgBean and
        // count stay null.
        this.workType = 1;
    }

    /**
     * The connection stays null here, so only workType 2 gives a reply route that works without
     * it. count is the caller's counter, which each finished store task decrements by one.
     */
    public AppSdkWorker(AgentMsgBean agentMsgBean, String request, AppSdkService appSdkService, int workType, AtomicInteger count) {
        this.request = request;
        this.appSdkService = appSdkService;
        this.workType = workType;
        this.agentMsgBean = agentMsgBean;
        this.count = count;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public WebSocket getConnection() {
        return connection;
    }

    public void setConnection(WebSocket connection) {
        this.connection = connection;
    }

    public AppSdkService getAppSdkService() {
        return appSdkService;
    }

    public void setAppSdkService(AppSdkService appSdkService) {
        this.appSdkService = appSdkService;
    }

    @Override
    public void run() {
        try {
            logger.info("worker start");

            WsRequestBean wsRequestBean = JSONObject.parseObject(request, WsRequestBean.class);
            // Type 200 gets no reply and returns before the "worker end" log.
            if (wsRequestBean.getType() == Constant.WS_RESPONSE_INITIALIZE) {
                return;
            } else if (wsRequestBean.getType() == Constant.WS_REQUEST_PROMISE) {
                if (wsRequestBean.getName().startsWith("appsdk_store")) {
                    WsResponseBean wsResponseBean = appSdkService.exec(wsRequestBean);
                    if (workType == 1) {
                        logger.info("发送给应用市场：{}", JSONObject.toJSONString(wsResponseBean));
                        //向应用市场发送响应消息
                        connection.send(JSONObject.toJSONString(wsResponseBean));
                    } else if (workType == 2) {
                        // The reply is stored into the caller's AgentMsgBean, which is then
                        // serialized whole and sent.
                        agentMsgBean.setData(wsResponseBean);
                        logger.info("[vappstore] 发送给Agent：{}", JSONObject.toJSONString(agentMsgBean));
                        //向Agent发送响应消息
                        WsClientService client = appSdkService.getWsConnectService().getClient();
                        // With no agent client the reply is dropped, but the counter below is
                        // still decremented.
                        if (client != null)
                            client.sendToAgent(JSONObject.toJSONString(agentMsgBean));
                        //任务结束，计数减1
                        count.decrementAndGet();
                        logger.info("[vappstore] count={} after task end", count.get());
                    }
                } else if (wsRequestBean.getName().startsWith("appsdk_backup")) {
                }
            }

            logger.info("worker end");
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a null name, is printed and swallowed, so the
            // thread ends normally and no reply is sent; a failed store task still counts as ended.
            e.printStackTrace();
            if (workType == 2)
                count.decrementAndGet();
        }
    }

}
