/*
 * Test helper that launches, once per JVM, the store server and the agent WebSocket server from
 * stubs/ as child Java processes, then builds one AppSdkService joined to a ServerService and a
 * WsConnectService. Tests talk to the program with ask and store, push messages from the agent
 * side with agentSends, and read what the program sent the agent with agentReceives. agentReceives
 * draws from a list that a background thread fills from the agent process's log output. The
 * program, store and md5 methods call start themselves, but agentSends needs start to have run
 * first, because toAgent stays null until then.
 */
package com.selrelia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.ServerService;
import com.selrelia.service.WsConnectService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins from stubs/ once per test run, as stubs/run.sh does (the desktop's Registry
 * files in place, the agent under the process name clink-agentd), and the program's parts as
 * MainService.begin joins them.
 */
final class Stubs {
    static final String STORE_DIR = "target/test-store";
    static final int PORT = 19673;
    /**
     * The test classpath is handed to each child java so that its single-file source compiles
     * against fastjson and Java-WebSocket.
     */
    static final String CP = System.getProperty("java.class.path");
    private static PrintStream toAgent;
    /**
     * Filled by the reader thread in start and drained by agentReceives, which holds this list's
     * lock while iterating, as a synchronized list requires.
     */
    private static final List<JSONObject> fromAgent = Collections.synchronizedList(new ArrayList<>());
    private static AppSdkService program;

    static synchronized void start() throws Exception {
        // toAgent doubles as the started flag and is set only after both processes are launched,
        // so if an earlier call threw part way through, the next call repeats every step.
        if (toAgent != null) {
            return;
        }
        File registry = new File("/usr/local/ctyun/clink/Mirror/Registry");
        registry.mkdirs();
        // stubs/Registry must exist, because listFiles gives null for a missing directory and this
        // loop would then throw a NullPointerException.
        for (File f : new File("stubs/Registry").listFiles()) {
            Files.copy(f.toPath(), new File(registry, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Process store = new ProcessBuilder("java", "-cp", CP, "stubs/StoreStub.java", "stubs/packages.json",
                "stubs/metadata.json", STORE_DIR).redirectErrorStream(true)
                .redirectOutput(new File("target/test-store.log")).start();
        // exec -a makes bash replace itself with java, running under the given argv[0] name, and
        // the classpath reaches the script as $0, the first argument after -c, so it needs no
        // quoting inside the script.
        Process agent = new ProcessBuilder("bash", "-c", "exec -a clink-agentd java -cp \"$0\" stubs/AgentStub.java", CP)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { store.destroy(); agent.destroy(); }));
        // Autoflush is on so each println reaches the agent's standard input at once, where
        // AgentStub reads it line by line.
        toAgent = new PrintStream(agent.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // AgentStub logs each received message as "<date> recv <message>", so i + 6
                    // skips the six characters of " recv " and the substring starts at "{". Log
                    // lines without " recv {", such as open or close lines and non-object
                    // messages, are skipped.
                    int i = line.indexOf(" recv {");
                    if (i > 0) {
                        fromAgent.add(JSON.parseObject(line.substring(i + 6)));
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader thread does not keep the test JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // start returns only once both child servers accept TCP connections, or throws after about
        // 60 s per port; 9002 is AgentStub's port.
        waitPort(18090);
        waitPort(9002);
    }

    /** AppSdkService with its ServerService on PORT and its agent connection, as MainService joins them. */
    static synchronized AppSdkService program() throws Exception {
        // The agent server must already be listening before WsConnectService tries to connect to
        // it.
        start();
        if (program == null) {
            File dir = Files.createTempDirectory("appsdk").toFile();
            Constant.JAR_DIR_PATH = dir.getPath();
            program = new AppSdkService(dir.getPath());
            ServerService server = new ServerService(PORT, dir.getPath(), program);
            // Reuse lets PORT be bound again while a socket from an earlier run still lingers in
            // TIME_WAIT.
            server.setReuseAddr(true);
            server.start();
            WsConnectService wsConnectService = new WsConnectService(program, server);
            program.setWsConnectService(wsConnectService);
            new Thread(wsConnectService).start();
            wsConnectService.waitClientConnected(10);
            waitPort(PORT);
        }
        return program;
    }

    static void waitPort(int port) throws InterruptedException {
        // Up to 120 tries 500 ms apart, about 60 s in all. A successful plain TCP connect counts
        // as open, and the socket is closed at once by try-with-resources.
        for (int i = 0; i < 120; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("port " + port + " not open");
    }

    static void agentSends(String json) {
        toAgent.println(json);
    }

    /** Takes the first message of this type that the agent stand-in has received, waiting up to 30 s; else null. */
    static JSONObject agentReceives(int type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            synchronized (fromAgent) {
                for (JSONObject m : fromAgent) {
                    if (m.getIntValue("type") == type) {
                        // Returning right after the remove means the loop never advances over the
                        // modified list, so no ConcurrentModificationException is thrown.
                        fromAgent.remove(m);
                        return m;
                    }
                }
            }
            // The sleep happens outside the lock, so the reader thread can add messages in the
            // meantime; 300 × 100 ms gives the 30 s limit.
            Thread.sleep(100);
        }
        return null;
    }

    /** Sends one message to a WebSocket server and returns its first reply, or null after waitMs. */
    static JSONObject ask(int port, String message, long waitMs) throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { replies.add(m); }
            public void onClose(int c, String r, boolean b) { }
            public void onError(Exception e) { }
        };
        client.connectBlocking();
        client.send(message);
        // Only the first reply is kept, and any later ones are dropped when the client closes.
        String reply = replies.poll(waitMs, TimeUnit.MILLISECONDS);
        client.close();
        return reply == null ? null : JSON.parseObject(reply);
    }

    static JSONObject store(String name, String arg) throws Exception {
        program();
        // name is inserted without escaping and arg must already be JSON text; for example,
        // store("x", "{}") sends {"id":"t","type":100,"name":"x","arg":{}} and waits up to 60 s.
        return ask(PORT, "{\"id\":\"t\",\"type\":100,\"name\":\"" + name + "\",\"arg\":" + arg + "}", 60000);
    }

    static String md5(String fileName) throws Exception {
        // StoreStub writes every package into STORE_DIR before it opens its HTTP port, so after
        // start the files there are the ones the store serves.
        start();
        return HashCheck.getFileChecksum("md5", new File(STORE_DIR, fileName));
    }
}
