/*
 * Boots the service process: on Windows it repairs the temp-folder settings, then it picks a
 * listening port, starts the socket server and three worker threads, records the port and process
 * id, and parks the calling thread in a polling loop until the process should end. The port that
 * is finally used is written back to the registry or the Linux meta store, and the next launch
 * reads it first in getAvailableAppManagerPort. The loop keeps the process alive while
 * Timeout.json appears, a client is connected, or any worker counter reports work. Once all of
 * these are idle it counts idleCountdown down, and at zero it stops the server and workers and
 * calls System.exit. An exception anywhere in startup or in the loop also ends in callExit.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.utils.Constant;
import com.selrelia.vapp.VappService;
import com.selrelia.vapp.VappShortcutWorker;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainService {
    private static final Logger logger = LoggerFactory.getLogger(MainService.class);

    /**
     * Idle countdown in ticks of about one second, reset to APPSDK_TIMEOUT whenever the loop in
     * begin sees activity. As a ThreadLocal it gives each thread its own copy, and begin sets and
     * reads only the copy of the thread that calls it.
     */
    public static ThreadLocal<Integer> idleCountdown = ThreadLocal.withInitial(()-> Constant.APPSDK_TIMEOUT);

    /**
     * Never returns normally: after startup it loops until one of the exit helpers ends the JVM.
     * jarDirPath goes into Constant.JAR_DIR_PATH and is also the folder for the Windows PID file,
     * Timeout.json and restarter.bat.
     */
    public void begin(String jarDirPath, String[] args) {
        logger.info("[ START ]");
        logger.info("-------- started --------");
        logger.info("VERSION_STR: {}", Constant.VERSION_STR);
        logger.info("args: {}", JSONObject.toJSONString(args));
        logger.info("log dir->{}", System.getProperty("UserPublicDocMirror"));
        Constant.JAR_DIR_PATH = jarDirPath;
        logger.info("jar path->{}", Constant.JAR_DIR_PATH);

        boolean isVappDesktop = VappService.isVappDesktop();
        int maxAppNums = VappService.getMaxAppNums();
        logger.info("isVappDesktop {}, maxAppNums {}", isVappDesktop, maxAppNums);

        String defaultSystemTemp = System.getenv("TEMP");
        logger.info("environment variable TEMP->{}", defaultSystemTemp);

        String systemName = System.getProperty("os.name");
        logger.info("systemName: {}", systemName);
        // On Windows only, a TEMP that is unset, empty or missing is replaced by the fixed system
        // temp folder, which is created if absent. That value is the fallback used below for
        // java.io.tmpdir and jna.tmpdir. On other systems the tmpdir properties are never changed.
        if (systemName.contains("Windows")) {
            if (null == defaultSystemTemp || defaultSystemTemp.length() <= 0 ||
                    (!new File(defaultSystemTemp).exists())) {
                defaultSystemTemp = "C:\\Windows\\Temp";
                if (!new File(defaultSystemTemp).exists()) {
                    new File(defaultSystemTemp).mkdirs();
                }
                logger.info("jvm use temp->{}", defaultSystemTemp);
            }
        }

        String javaIoTmpdir =  System.getProperty("java.io.tmpdir");
        if (systemName.contains("Windows")) {
            // The JVM temp property is overridden only when it is unset, empty or names a missing
            // folder, so a valid configured value takes precedence over TEMP.
            if (null == javaIoTmpdir || javaIoTmpdir.length() <= 0 ||
                    (!new File(javaIoTmpdir).exists())) {
                logger.error("java.io.tmpdir is error, set it to TEMP");
                System.setProperty("java.io.tmpdir", defaultSystemTemp);
            }
        }
        logger.info("[java.io.tmpdir] {}", System.getProperty("java.io.tmpdir"));
        logger.info("[os.arch] {}",  System.getProperty("os.arch"));
        logger.info("[os.name] {}",  System.getProperty("os.name"));

        WindowsService.getVersionCode();
        String jnaTmpdir =  System.getProperty("jna.tmpdir");
        if (systemName.contains("Windows")) {
            // jna.tmpdir is the folder JNA uses for its extracted native files, and it gets the
            // same fallback.
            if (null == jnaTmpdir || jnaTmpdir.length() <= 0 || (!new File(jnaTmpdir).exists())) {
                logger.error("jna.tmpdir is error, set it to TEMP");
                System.setProperty("jna.tmpdir", defaultSystemTemp);
            }
        }
        logger.info("jna.tmpdir->{}", System.getProperty("jna.tmpdir"));

        int port = Constant.SERVER_PORT;
        int needExit = 0;
        try {
            AppSdkService appSdkService = new AppSdkService(jarDirPath);
            // A port of 0 means no usable port was found, and needExit records this. Later it
            // makes Linux exit with status 1, and it keeps Windows out of the resident branch so
            // that the idle countdown applies.
            port = getAvailableAppManagerPort(appSdkService);
            if (0 == port) {
                needExit = 1;
            }

            ServerService server = new ServerService(port, jarDirPath, appSdkService);
            server.start();
            // The port is read back from the server after start, and this is the value published
            // below.
            port = server.getPort();
            if (needExit == 0) {
                logger.info("WSServer启动成功：{}\n", server.getPort());
            }

            // 1: Windows, otherwise Linux
            int osTypeTemp = appSdkService.getCrossPlatformService().getOsType().intValue();
            // Publishing the port lets the next launch take it as its first candidate in
            // getAvailableAppManagerPort.
            if (Constant.OS_TYPE_WINDOWS == osTypeTemp) {
                appSdkService.getCrossPlatformService().getWindowsService().writeReg("HKLM,SOFTWARE\\ecloudsoft\\Mirror\\AppSdk,ServerPort",
                        "REG_DWORD",String.valueOf(port));
            } else {
                appSdkService.getCrossPlatformService().getLinuxService().writeAppSdkMetaReg("ServerPort",
                        String.valueOf(port));
                appSdkService.getCrossPlatformService().getLinuxService().createCloudUpdate();
            }

            logger.info("开始获取元数据");
            // Fills MetaDataService's static cache; the returned record is not used here.
            MetaDataService.getMetaData();

            // The connect service is registered on appSdkService before its thread starts, and
            // InstallReportService below gets the same instance.
            WsConnectService wsConnectService = new WsConnectService(appSdkService, server);
            appSdkService.setWsConnectService(wsConnectService);
            Thread agentTh = new Thread(wsConnectService);
            agentTh.start();

            ForceInstallService forceInstallService = new ForceInstallService(appSdkService);
            Thread forceInstallDetTh = new Thread(forceInstallService);
            forceInstallDetTh.start();

            InstallReportService installReportService = new InstallReportService(wsConnectService, appSdkService);
            Thread reportTh = new Thread(installReportService);
            reportTh.start();

            otherInit();

            String pathname;
            // Windows writes the PID next to the jar, while Linux writes it under /var/run.
            if (Constant.OS_TYPE_WINDOWS == osTypeTemp) {
                updatePid(jarDirPath, "PID.file");
                pathname = jarDirPath + "\\" + "Timeout.json";
            } else {
                updatePid("/var/run", "appSdk.pid");
                pathname = "/usr/local/ctyun/clink/AppSdk/Timeout.json";
                // On Linux a failed port search ends the process with status 1 after a sleep of
                // 10000 ms. By then the worker threads are already running.
                if (1 == needExit) {
                    logger.error("os linux, server port->{} is been used, wait 10 ms restart.", port);
                    Thread.sleep(10000);
                    abnormalExit(jarDirPath);
                }
            }
            logger.info("Timeout.json {}", pathname);

            // Any Timeout.json left over is removed, so only a file created after this point
            // counts as a keep-alive signal.
            File file = new File(pathname);
            if (file.exists()) {
                file.delete();
            }
            // logcnt is shared by the connected branch and the resident branch. It throttles the
            // log lines of both, and its count carries over when the loop switches between them.
            int logcnt = 0;
            int size = 0;
            idleCountdown.set(Constant.APPSDK_TIMEOUT);
            // Stay alive while there is work or a client; otherwise count down and shut down when idle
            while (true) {
                System.gc();
                // Checks run in priority order. Each active branch resets the countdown and sleeps
                // 5 s, so only a pass where none of them is active reaches the countdown. The file
                // is deleted after each sighting, so it must be created again to keep extending
                // the lifetime.
                if (file.exists()) {
                    logger.info("- starter reset timeout");
                    idleCountdown.set(Constant.APPSDK_TIMEOUT);
                    file.delete();
                    Thread.sleep(5000);
                } else {
                    size = server.getConnections().size();
                    if (size > 0) {
                        logcnt++;
                        // With 5 s sleeps, 36 passes give about one log line every 180 s while a
                        // client stays connected.
                        if (logcnt >= 36) {
                            logger.info("- AppManager connect");
                            logcnt = 0;
                        }
                        idleCountdown.set(Constant.APPSDK_TIMEOUT);
                        Thread.sleep(5000);
                    } else {
                        // Pending force-install work is either an in-flight count or queued items,
                        // and either one keeps the process up.
                        if (ForceInstallService.getCount().get() > 0 || ForceInstallService.getQueue().size() > 0) {
                            logger.info("- force install {} {}", ForceInstallService.getCount().get(),
                                    ForceInstallService.getQueue().size());
                            idleCountdown.set(Constant.APPSDK_TIMEOUT);
                            Thread.sleep(5000);
                        } else {
                            if (WsClientService.getTaskCount().get() > 0) {
                                logger.info("- agent task {}", WsClientService.getTaskCount().get());
                                idleCountdown.set(Constant.APPSDK_TIMEOUT);
                                Thread.sleep(5000);
                            } else {
                                if (WsClientService.getVappStoreTaskCount().get() > 0) {
                                    logger.info("- vapp store task {}", WsClientService.getVappStoreTaskCount().get());
                                    idleCountdown.set(Constant.APPSDK_TIMEOUT);
                                    Thread.sleep(5000);
                                } else {
                                    if (InstallReportService.getTaskCount().get() > 0) {
                                        logger.info("- install report");
                                        idleCountdown.set(Constant.APPSDK_TIMEOUT);
                                        Thread.sleep(5000);
                                    } else {
                                        if (VappShortcutWorker.running.get()) {
                                            logger.info("- VappShortcutWorker");
                                            idleCountdown.set(Constant.APPSDK_TIMEOUT);
                                            Thread.sleep(5000);
                                        } else {
                                            // Linux always stays resident here. Windows stays
                                            // resident only when appSdkService reports resident
                                            // mode and needExit is still 0; otherwise the
                                            // countdown below runs.
                                            if ((Constant.OS_TYPE_LINUX == osTypeTemp) ||
                                                    ((Constant.OS_TYPE_WINDOWS == osTypeTemp) &&
                                                            appSdkService.getIsAppSdkResident() &&
                                                            (0 == needExit))) {
                                                logcnt++;
                                                // After 180 passes of about 5 s each (roughly 15
                                                // minutes, less if logcnt carried a count over), a
                                                // resident Windows process sets needExit. The next
                                                // idle pass then falls through to the countdown,
                                                // which ends with restarter.bat. On Linux this only
                                                // logs and resets logcnt.
                                                if (180 == logcnt) {
                                                    if (Constant.OS_TYPE_WINDOWS == osTypeTemp) {
                                                        needExit = 1;
                                                    }
                                                    logger.info("- appsdk alive");
                                                    logcnt = 0;
                                                }
                                                idleCountdown.set(Constant.APPSDK_TIMEOUT);
                                                Thread.sleep(5000);
                                            } else {
                                                // The countdown drops by 1 per idle pass, with a 1 s
                                                // sleep each time. For example, if APPSDK_TIMEOUT
                                                // were 60, the passes log 60 and then 9 down to 1,
                                                // and the pass that stores 0 reaches the shutdown
                                                // check. Any activity in between resets the
                                                // countdown to full.
                                                int i = idleCountdown.get().intValue();
                                                idleCountdown.set(i - 1);
                                                if (i == Constant.APPSDK_TIMEOUT || i < 10)
                                                    logger.info("- wait: {}", i);
                                                Thread.sleep(1000);

                                                // The conditions are rechecked after the sleep. A
                                                // connection, a new Timeout.json or a force-install
                                                // count that arrives during that second blocks
                                                // shutdown, and the next pass then takes that branch
                                                // and resets the countdown.
                                                if (idleCountdown.get().intValue() <= 0 && !file.exists()
                                                        && 0 >= server.getConnections().size()
                                                        && 0 >= ForceInstallService.getCount().get()) {
                                                    logger.info("appsdk close ws server when timeout");
                                                    // Server, client, force-install and install-report
                                                    // services are stopped in this order before exiting.
                                                    server.stop();

                                                    logger.info("appsdk close ws client when timeout");
                                                    wsConnectService.stop();

                                                    logger.info("appsdk close forceInstall when timeout");
                                                    forceInstallService.stop();

                                                    logger.info("appsdk close installReport when timeout");
                                                    installReportService.stop();

                                                    // A resident Windows process launches restarter.bat
                                                    // if it exists. A launch failure is only logged, and
                                                    // the exit still follows.
                                                    if ((Constant.OS_TYPE_WINDOWS == osTypeTemp) &&
                                                            appSdkService.getIsAppSdkResident()) {
                                                        String reStarterBatPath = jarDirPath + "\\restarter.bat";
                                                        try {
                                                            boolean fileExists = new File(reStarterBatPath).exists();
                                                            logger.info("{} exists: {}", reStarterBatPath, fileExists);
                                                            if (fileExists) {
                                                                Runtime.getRuntime().exec(new String[] {reStarterBatPath});
                                                            }
                                                        } catch (Exception e) {
                                                            logger.info("exception: {}", e.toString());
                                                        }
                                                    }

                                                    // A short pause comes after the stops and the script
                                                    // launch, before the JVM exits.
                                                    Thread.sleep(100);
                                                    callExit(jarDirPath);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from startup or the loop, including an interrupted sleep, ends the
            // process with status 0 through callExit.
            logger.error("{}", ex);
            callExit(jarDirPath);
            return;
        }
    }

    /**
     * Removes WsClientConnected.json from the jar folder if it is present, then exits with status
     * 0. A failed delete is not logged.
     */
    private void callExit(String jarDirPath) {
        logger.info("call exit");
        String wsclientconnectfile = jarDirPath + File.separator + "WsClientConnected.json";
        File clientConnected = new File(wsclientconnectfile);
        if (clientConnected.exists()) {
            if(clientConnected.delete()){
                logger.info("delete ws file success");
            }
        }
        logger.info("[ END ]\n");
        System.exit(0);
    }

    /**
     * Same cleanup as callExit, but it exits with status 1.
     */
    private void abnormalExit(String jarDirPath) {
        logger.info("call exit");
        String wsclientconnectfile = jarDirPath + File.separator + "WsClientConnected.json";
        File clientConnected = new File(wsclientconnectfile);
        if (clientConnected.exists()) {
            if(clientConnected.delete()){
                logger.info("delete ws file success");
            }
        }
        logger.info("[ END ]");
        System.exit(1);
    }

    /**
     * Writes the current process id, overwriting the file. The id is taken from the runtime MXBean
     * name, which on common JVMs has the form pid@host; for "4120@desk" it writes 4120. If the
     * name has no '@', pid stays -1 and nothing is written. A non-numeric first part throws
     * NumberFormatException out of this method and into begin's catch.
     */
    private void updatePid(String pidDir, String fileName) {
        String[] processNameArr = ManagementFactory.getRuntimeMXBean().getName().split("@");
        int pid = -1;
        if (processNameArr.length >= 2) {
            pid = Integer.parseInt(processNameArr[0]);
        }
        logger.info("进程号PID {}", pid);
        if (pid > 0) {
            File pidFile = new File(pidDir + File.separator + fileName);
            if (!pidFile.exists()) {
                try {
                    logger.info("create file->{}.", pidDir + File.separator + fileName);
                    pidFile.createNewFile();
                } catch (Exception ex) {
                    logger.error("{}", ex);
                }
            }
            try {
                // A failed create above is only logged, and the writer then creates or truncates
                // the file itself.
                FileWriter writer = new FileWriter(pidFile, false);
                writer.write(String.valueOf(pid));
                writer.close();
                logger.info("write file->{} end.", pidDir + File.separator + fileName);
            } catch (Exception ex) {
                logger.error("{}", ex);
            }
        }
    }

    /**
     * Returns the port the server should listen on, or 0 when none is usable, and stores the
     * result with setAppManagerPort in both cases. Windows always takes the variable-port path.
     * Linux takes it only when the AppManager VersionCode is non-empty and compares greater than
     * the fixed code as a string, using compareTo.
     */
    private int getAvailableAppManagerPort(AppSdkService appSdkService) {
        int port = Constant.SERVER_PORT;
        boolean isUseVariablePort = true;
        Integer osType = appSdkService.getCrossPlatformService().getOsType();
        if (Constant.OS_TYPE_LINUX == osType.intValue()) {
            String appManagerVersionCode =
                    appSdkService.getCrossPlatformService().getLinuxService().readAppManagerConfig("VersionCode");
            if (!appManagerVersionCode.isEmpty() && (appManagerVersionCode.compareTo("202020100") > 0)) {
                isUseVariablePort = true;
            } else {
                isUseVariablePort = false;
            }
        }

        // In fixed-port mode only SERVER_PORT is tried, and when it is busy the process holding it
        // is logged.
        if (!isUseVariablePort) {
            if (!NetworkService.available(port)) {
                logger.error("port {} is used by {}", port,
                        appSdkService.getCrossPlatformService().getPortProcessName(port));
                port = 0;
            }
        } else {
            try {
                // The port stored by the last run is the first candidate. A missing or non-numeric
                // value leaves port at SERVER_PORT.
                if (Constant.OS_TYPE_WINDOWS == osType.intValue()) {
                    port = Integer.parseInt(appSdkService.getCrossPlatformService().getWindowsService()
                            .readReg("HKLM,SOFTWARE\\ecloudsoft\\Mirror\\AppSdk,ServerPort"));
                } else if (Constant.OS_TYPE_LINUX == osType.intValue()) {
                    port = Integer.parseInt(
                            appSdkService.getCrossPlatformService().getLinuxService().readAppSdkMetaReg("ServerPort")
                    );
                }
            } catch (Exception e) {
                logger.warn("Integer parseInt exception: {}", e.toString());
            }

            // Ports 9673..9700 are tried in turn, wrapping around
            boolean isPortAvailable = false;
            if (Constant.OS_TYPE_LINUX == osType.intValue()) {
                // A stored value outside the range restarts the search at SERVER_PORT.
                if (port < Constant.SERVER_PORT ||
                        port > Constant.SERVER_MAX_PORT) {
                    port = Constant.SERVER_PORT;
                }
                // Makes at most 28 probes. After SERVER_MAX_PORT the next candidate is
                // SERVER_PORT, so a start near the top wraps to the bottom. If every probe fails,
                // isPortAvailable stays false and 0 is returned.
                for (int portChangeCount = 28;
                     portChangeCount > 0; portChangeCount--) {
                    if (NetworkService.available(port)) {
                        isPortAvailable = true;
                        break;
                    } else {
                        if (port == Constant.SERVER_MAX_PORT) {
                            port = Constant.SERVER_PORT;
                        } else {
                            port++;
                        }
                    }
                }
            } else if (Constant.OS_TYPE_WINDOWS == osType.intValue()) {
                // Windows does not probe. A stored port inside the range is accepted even if it is
                // busy, and so is the SERVER_PORT default left after a failed read. Only a stored
                // value outside the range gives 0.
                if (Constant.SERVER_PORT <= port &&
                        port <= Constant.SERVER_MAX_PORT) {
                    isPortAvailable = true;
                }
            }
            if (!isPortAvailable) {
                logger.error("ports between [{}, {}] are all used", Constant.SERVER_PORT,
                        Constant.SERVER_MAX_PORT);
                port = 0;
            }
        }
        appSdkService.getCrossPlatformService().setAppManagerPort(port);
        return port;
    }

    private void otherInit() {
        // Runs once during startup, after the worker threads have been started.
        VappShortcutWorker.fileAddMd5();
    }
}
