/*
 * Stand-in for the desktop agent (clink-agentd), the WebSocket server on 127.0.0.1:9002 that
 * WsConnectService connects to (ws://127.0.0.1:9002?appid=..&sign=..&t=..&type=5). It prints
 * every connection and every message it receives, and sends each JSON line it reads to every
 * connected client, e.g. an AgentMsgBean {"id":"1","type":10001,"data":{"command":15,"signalId":1}}.
 * Lines come from standard input, or from the file or FIFO given as argument, which is opened
 * again after each writer closes it (echo '{...}' > FIFO).
 *
 * Run: java -cp target/appsdk.jar stubs/AgentStub.java [fifo]
 */
import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AgentStub extends WebSocketServer {
    static final int AGENT_WS_PORT = 9002;

    public AgentStub() {
        super(new InetSocketAddress("127.0.0.1", AGENT_WS_PORT));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        AgentStub server = new AgentStub();
        server.start();
        while (true) {
            BufferedReader in = args.length > 0
                    ? new BufferedReader(new FileReader(args[0], StandardCharsets.UTF_8))
                    : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                server.sendLine(line.trim());
            }
            in.close();
            if (args.length == 0) {
                // standard input has ended: keep serving, nothing more to send
                Thread.currentThread().join();
            }
        }
    }

    void sendLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        try {
            JSON.parseObject(line);
        } catch (Exception e) {
            log("not sent, not a JSON object: " + line);
            return;
        }
        broadcast(line);
        log("sent to " + getConnections().size() + " client(s): " + line);
    }

    static void log(String s) {
        System.out.println(new java.util.Date() + " " + s);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log("open " + conn.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log("close " + conn.getRemoteSocketAddress() + " code " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log("recv " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error " + ex);
    }

    @Override
    public void onStart() {
        log("agent stub listening on ws://127.0.0.1:" + AGENT_WS_PORT);
    }
}
