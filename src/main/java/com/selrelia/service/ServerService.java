package com.selrelia.service;

import com.selrelia.task.AppSdkWorker;
import com.selrelia.utils.Constant;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地WebSocket服务端，接收应用市场的消息
 */
public class ServerService extends WebSocketServer {

    private static final Logger logger = LoggerFactory.getLogger(ServerService.class);
    private AppSdkService appSdkService;
    private ExecutorService executorService;
    private String jarDirPath;
    public ServerService(int port, String jarDirPath, AppSdkService appSdkService) throws UnknownHostException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.appSdkService = appSdkService;
        // A cached pool adds threads as needed, so several messages can be worked on at the same
        // time.
        executorService = Executors.newCachedThreadPool();
        this.jarDirPath = jarDirPath;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    	logger.info("new connection to {}",connection.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    	logger.info("closed {} with exit code {} additional info: {}",connection.getRemoteSocketAddress(),code, reason);
    }

    /**
     * WebSocket 接收消息：过滤后交给AppSdkWorker异步处理
     */  
    @Override
    public void onMessage(WebSocket connection, String message) {
        // find succeeds when at least one character of the set appears anywhere, e.g. "a;b" is
        // rejected while "a,b" passes.
        String regex = ".*[|<>`$;^].*";
        Pattern highRiskPattern = Pattern.compile(regex);

        logger.info("VERSION_STR->{}", Constant.VERSION_STR);
        logger.info("收到应用市场消息：{}", message);

        //拒绝包含高危字符的消息
        if (highRiskPattern.matcher(message).find()){
            logger.info("APPSTORE call exit,message contain invalid contents");
            return;
        }

    	// Exit requests are only logged and never reach a worker.
    	if( message.contains("appsdk_store_exit") ) {
    		logger.info("APPSTORE call exit");
    		return;
    	}
        executorService.submit(new AppSdkWorker(connection, message, this.appSdkService));
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        logger.info("received ByteBuffer from {}", connection.getRemoteSocketAddress());
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
        logger.error("an error occurred on connection {}:{}", connection == null ? null : connection.getRemoteSocketAddress(), ex);
    }

    @Override
    public void onStart() {
        logger.info("server start successfully");
    }
}
