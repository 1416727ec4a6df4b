/*
 * Keeps a WebSocket client connected to the local clink_agent process. run signs the URL, reads
 * the agent's port, connects and asks AppSdkService for the agent strategy. A watcher thread wakes
 * waiters on the client when it disconnects. Every five seconds, while stop has not been called, a
 * closed client is reconnected on the same port or replaced by a client for a changed port.
 * waitClientConnected lets other threads poll for the open connection.
 */
package com.selrelia.service;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;
import com.sun.jna.platform.win32.WinReg;

import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsConnectService implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WsConnectService.class);

    private WsClientService client;
    private AppSdkService appSdkService;
    private ServerService serverService;

    /**
     * Static, so one stop call affects every instance; it only blocks reconnection, and the run
     * loop keeps going.
     */
    private static volatile boolean stopFlag = false;
    public WsConnectService(AppSdkService appSdkService, ServerService serverService) {
        this.appSdkService = appSdkService;
        this.serverService = serverService;
    }

    public WsClientService getClient() {
		return client;
	}
    
    /**
     * Returns the client whether or not it opened in time, so the result can be null or not yet
     * open.
     */
    public WsClientService waitAndGetClient(final int secs) {
    	waitClientConnected(secs);
    	return client;
    }
    
    /**
     * Polls every 500 ms for secs*2 rounds, which is secs seconds, with 5 used when secs is 0 or
     * negative. Returns 0 as soon as the current client is open, or 1 if it never opens in that
     * time.
     */
    public int waitClientConnected(int secs) {
    	if (secs <= 0)
    		secs = 5;
    	int status = 1;
		for (int i = 0; i < secs*2; i++)
		{
			if (client == null)
				logger.info("client null");
			else if (client.isClosed()) {
				logger.info("client closed");
			}
			else if (client.isOpen())
			{
				logger.info("client opened");
				status = 0;
				break;
			}
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				logger.error("{}", ex);
			}
		}
		
		return status;
    }


    /**
     * 连接本地clink_agent的WebSocket，断开后按最新端口重连
     */
    public void run() {
    	logger.info("start");
    	
        if (appSdkService.getCrossPlatformService().existProcess("clink_agent.exe")) {
        	logger.info("process clink_agent.exe exist, start to connect ws");
            Date date = new Date();
            String timestamp = String.valueOf(date.getTime());
            String secret = "YOUR_APP_SECRET";
            String appid = "YOUR_APP_ID";
            // The hash covers appid, secret, the timestamp and "5", matching type=5 in the URL.
            // The same timestamp and sign are reused for every later connection, including those
            // to a new port.
            String sign = HashCheck.getStrHashSha256(appid+secret+timestamp+"5");
            // Integer.MIN_VALUE marks that no port was read. It remains for OS types other than 1
            // and 2, or when the registry read returns it, and then falls back to 9002.
            int clinkAgentPort = Integer.MIN_VALUE;
            
            if (appSdkService.getCrossPlatformService().getOsType().intValue() == Constant.OS_TYPE_WINDOWS){
                clinkAgentPort = appSdkService.getCrossPlatformService().getWindowsService().getRegIntValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent", "WebSocketPort");
            }else if(appSdkService.getCrossPlatformService().getOsType().intValue() == Constant.OS_TYPE_LINUX){
                //linux clinkagent的port
                clinkAgentPort = Constant.AGENT_WS_PORT;
            }
            
            if (clinkAgentPort == Integer.MIN_VALUE) {
                //使用默认端口
                clinkAgentPort = Constant.AGENT_WS_PORT;
            }
            
            logger.info("clink_agent port->{}", clinkAgentPort);
            String url = String.format("ws://127.0.0.1:%d?appid=%s&sign=%s&t=%s&type=5", clinkAgentPort, appid, sign, timestamp);
            URI uri=null;
			try {
				uri = new URI(url);
			} catch(Exception ex) {
				logger.error("{}", ex);
				return;
			}
            client = new WsClientService(uri,appSdkService, this.serverService);
            client.setConnectionLostTimeout(20);
            logger.info("ws connect to agent");
            // connect starts the handshake on the client's own thread and returns at once; callers
            // that need an open socket use waitClientConnected.
            client.connect();
            logger.info("成功连接Agent!\n");
            appSdkService.requestAgentStrategy(0);
            // Reads the client field on each pass, so it follows any client the loop below swaps
            // in. Since oldValue starts false, nothing is notified before a connection has been
            // seen. Only an interrupted sleep ends this thread.
            new Thread() {
    		public void run() {
        		boolean oldValue = false;
        		while(true) {
        			boolean newValue = client.isClientConnected();
        			if (oldValue != newValue) {
    					logger.info("[localapp] [disconnect] ClientConnected change to {}", newValue);
        				oldValue = newValue;
        				if (!newValue) {
        					// 连接断开时唤醒等待该client的线程
        					WsClientService current = client;
        					synchronized (current) {
        						logger.info("[localapp] [disconnect] notifyAll {}", current);
        						current.notifyAll();
        					}
        				}
        			}
        			try {
    					Thread.sleep(1000);
    				} catch (Exception e) {
    					e.printStackTrace();
    					logger.error("{} {}", e.getCause(), e.getMessage());
    					break;
    				}
        		}
        	}
            }.start();
            logger.info("end");
            // 循环检查连接，断开后读取最新端口：端口未变则重连，端口变化则新建连接
            while(true) {
				// Starting from the current port means that on OS types other than 1 and 2 the
				// port never changes, so only the reconnect path runs.
				int clinkAgentPortNew=clinkAgentPort;
				if (client.isClosed() && !stopFlag){
					if (appSdkService.getCrossPlatformService().getOsType().intValue() == Constant.OS_TYPE_WINDOWS) {
						clinkAgentPortNew = appSdkService.getCrossPlatformService().getWindowsService().
								getRegIntValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent", "WebSocketPort");
					} else if(appSdkService.getCrossPlatformService().getOsType().intValue() == Constant.OS_TYPE_LINUX){
						//linux clinkagent的port
						clinkAgentPortNew = Constant.AGENT_WS_PORT;
					}
					if (clinkAgentPortNew == Integer.MIN_VALUE) {
						//使用默认端口
						clinkAgentPortNew = Constant.AGENT_WS_PORT;
					}
					// On an unchanged port, the existing client reconnects only when getPortNum
					// returns 1; any other value is logged and checked again five seconds later.
					if (clinkAgentPortNew == clinkAgentPort ) {
						int portNum = 0;
						if (appSdkService.getCrossPlatformService().getOsType().intValue() == Constant.OS_TYPE_WINDOWS) {
							portNum = appSdkService.getCrossPlatformService().getWindowsService().getPortNum(clinkAgentPort);
						}else {
							portNum = appSdkService.getCrossPlatformService().getLinuxService().getPortNum(clinkAgentPort);
						}
						if(portNum == 1) {
							logger.info("client reconnect");
							client.reconnect();
						}else {
							logger.info("not find server");
						}
					} else {
						
				      // A changed port gets a new client with the old timestamp and sign, and the
				      // loop remembers the new port. A URI error returns from run and ends all
				      // reconnection.
				      String urlNew = String.format("ws://127.0.0.1:%d?appid=%s&sign=%s&t=%s&type=5", clinkAgentPortNew, appid, sign, timestamp);
				        URI uriNew=null;
							try {
								uriNew = new URI(urlNew);
							} catch(Exception ex) {
								logger.error("{}", ex);
								return;
							}
				        client = new WsClientService(uriNew,appSdkService, this.serverService);
				        client.setConnectionLostTimeout(20);
				        logger.info("ws new connect to agent");
				        client.connect();
				            
				        clinkAgentPort = clinkAgentPortNew;
				    }
				}
				try {
	                Thread.sleep(5*1000);
				} catch (Exception ex) {
					logger.error("{}", ex);
				}
			}
        }
        else {
        	logger.error("process clink_agent.exe not found, connect ws failed");
        }
    }
    
    /**
     * Closes the client only if it is open; the run loop and the watcher thread keep running
     * afterwards.
     */
    public void stop() {
    	stopFlag = true;
    	if (client != null && client.isOpen()) {
    		client.close();
    	}
    }
}
