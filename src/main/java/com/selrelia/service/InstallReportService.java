/*
 * Reports finished installs to the agent (AGENT_MSG_APP_INSTALL_REPORT_S2A, 10023): every few
 * seconds it takes the successes that CrossPlatformService keeps in its ext-record map (key
 * "displayName_softwareId_softwareVersionId") and the failures in its fail-record list, sends them
 * in one InstallReportParamBean and clears what it has sent. The task count is above zero while a
 * report is being built and sent, so that the idle loop does not end the program then.
 */
package com.selrelia.service;

import com.selrelia.entity.InstallRecord;
import com.selrelia.model.InstallReportMessageBean;
import com.selrelia.model.InstallReportParamBean;
import com.selrelia.model.InstallReportSingleParamBean;
import com.selrelia.model.InstallReportSingleParamExtBean;
import com.selrelia.utils.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a loop: sleep, then report, until stop is called. Successes and failures are collected
 * into one message and removed only after the send goes through.
 */
public class InstallReportService implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(InstallReportService.class);

    private final static int REPORT_INTERVAL_MS = 5000;

    /**
     * Static, so it is shared by every instance and readable through getTaskCount. Its value is
     * nonzero only while report is between its increment and decrement.
     */
    private static AtomicInteger taskCount = new AtomicInteger(0);

    private WsConnectService wsConnectService;
    private AppSdkService appSdkService;
    /**
     * Volatile so that stop, called from another thread, is seen. The loop still finishes its
     * current sleep and report, so stopping can take up to about five seconds.
     */
    private volatile boolean stopFlag = false;

    public InstallReportService(WsConnectService wsConnectService, AppSdkService appSdkService) {
        this.wsConnectService = wsConnectService;
        this.appSdkService = appSdkService;
    }

    public static AtomicInteger getTaskCount() {
        return taskCount;
    }

    public void stop() {
        stopFlag = true;
    }

    @Override
    public void run() {
        logger.info("start");
        while (!stopFlag) {
            try {
                // The sleep comes first, so the first report goes out five seconds after start.
                // Any exception is logged and the loop carries on.
                Thread.sleep(REPORT_INTERVAL_MS);
                report();
            } catch (Exception ex) {
                logger.error("{}", ex);
            }
        }
    }

    private void report() {
        CrossPlatformService crossPlatformService = appSdkService.getCrossPlatformService();
        // When nothing is pending, the method returns before touching taskCount or the client.
        if (crossPlatformService.getInstallSuccExtRecordMap().isEmpty() && crossPlatformService.getInstallFailRecordList().isEmpty()) {
            return;
        }
        // Unlike sendToAgent, this check does not wait for a client; a missing or closed client
        // means trying again next round.
        WsClientService client = wsConnectService.getClient();
        if (client == null || !client.isOpen()) {
            return;
        }
        // Incremented before the try, so the finally block balances it on every exit, including
        // the early return when the send fails.
        taskCount.incrementAndGet();
        try {
            List<InstallReportSingleParamBean> list = new ArrayList<InstallReportSingleParamBean>();
            // Only these keys are deleted afterwards, so successes recorded after the loop stay
            // pending for the next round.
            List<String> sentKeys = new ArrayList<String>();
            for (Map.Entry<String, Object> entry : crossPlatformService.getInstallSuccExtRecordMap().entrySet()) {
                String key = entry.getKey();
                // The key is split from the right, so a display name containing underscores
                // survives. For example, "My_App_12_345" gives name "My_App", id 12 and version
                // 345. The key must contain at least two underscores.
                int versionSep = key.lastIndexOf('_');
                int idSep = key.lastIndexOf('_', versionSep - 1);
                InstallReportSingleParamBean bean = new InstallReportSingleParamBean();
                bean.setDisplayName(key.substring(0, idSep));
                bean.setSoftwareId(Integer.valueOf(key.substring(idSep + 1, versionSep)));
                bean.setSoftwareVersionId(Integer.valueOf(key.substring(versionSep + 1)));
                bean.setStatus(Constant.INSTALL_SUCCESS);
                bean.setExt(ext(entry.getValue()));
                list.add(bean);
                sentKeys.add(key);
            }
            // This snapshot lets removeAll drop only the failures that were sent; failures added
            // meanwhile stay for the next round.
            List<InstallRecord> failList = new ArrayList<InstallRecord>(crossPlatformService.getInstallFailRecordList());
            for (InstallRecord record : failList) {
                InstallReportSingleParamBean bean = new InstallReportSingleParamBean();
                bean.setDisplayName(record.getDisplayName());
                bean.setDisplayVersion(record.getDisplayVersion());
                bean.setSoftwareId(record.getSoftwareId());
                bean.setSoftwareVersionId(record.getSoftwareVersionId());
                bean.setStatus(Constant.INSTALL_FAILURE);
                bean.setExt(ext(record.getExt()));
                list.add(bean);
            }
            InstallReportMessageBean message = new InstallReportMessageBean();
            message.setTotalNum(list.size());
            message.setSoftwareInstallStatusList(list);
            InstallReportParamBean param = new InstallReportParamBean();
            param.setBussType(Constant.AGENT_MSG_APP_INSTALL_REPORT_S2A);
            param.setMessage(message);
            logger.info("install report: {} installs", list.size());
            // If the send fails, the method returns without clearing anything, so the same
            // installs are reported again next round.
            if (!appSdkService.sendToAgent(Constant.AGENT_MSG_APP_INSTALL_REPORT_S2A, param)) {
                return;
            }
            for (String key : sentKeys) {
                crossPlatformService.deleteInstallSuccExtRecordMap(key);
            }
            crossPlatformService.getInstallFailRecordList().removeAll(failList);
        } finally {
            taskCount.decrementAndGet();
        }
    }

    /**
     * Any value of another type, or null, yields null.
     */
    private static InstallReportSingleParamExtBean ext(Object value) {
        return value instanceof InstallReportSingleParamExtBean ? (InstallReportSingleParamExtBean) value : null;
    }
}
