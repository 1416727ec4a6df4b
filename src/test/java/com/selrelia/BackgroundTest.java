/*
 * Drives the background jobs directly against the program from Stubs.program: the force-install
 * producer with a queue and map made by the test, the install report service on its own thread,
 * and the metadata lookup. Nothing takes from the test's queue, so its size shows exactly what the
 * producer added.
 */
package com.selrelia;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.AppBean;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.WsRequestBean;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.InstallReportService;
import com.selrelia.service.MetaDataService;
import com.selrelia.task.ForceInstallProducer;
import com.selrelia.utils.Constant;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

/** Force install, install report and desktop metadata. */
class BackgroundTest {

    @Test
    void forceInstallListQueuedOnce() throws Exception {
        AppSdkService program = Stubs.program();
        BlockingQueue<AppBean> queue = new LinkedBlockingQueue<>();
        ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        ForceInstallProducer producer = new ForceInstallProducer(program, queue, new LinkedBlockingQueue<>(), map);
        producer.forceInstall();
        // The server's force-install list yields two packages, and neither is installed yet.
        assertEquals(2, queue.size());
        AppBean first = queue.peek();
        // peek gives the first package queued, which is version 1002 with the md5 of the 1.1.0
        // package file.
        assertEquals(1002, first.getSoftwareVersionId());
        assertEquals(Stubs.md5("selrelia-demo_1.1.0_all.deb"), first.getMd5());
        producer.forceInstall();
        // The second run finds both keys in the map, so the queue stays at two.
        assertEquals(2, queue.size());
    }

    @Test
    void installResultReportedToAgent() throws Exception {
        AppSdkService program = Stubs.program();
        InstallReportService report = new InstallReportService(program.getWsConnectService(), program);
        // The report service runs on a thread of its own and is stopped once its message has
        // arrived.
        new Thread(report).start();
        WsRequestBean request = JSONObject.parseObject("{\"id\":\"r\",\"type\":100,\"name\":\"appsdk_store_install_silent\","
                + "\"arg\":{\"softwareId\":102,\"softwareVersionId\":2001,\"displayName\":\"selrelia-notes\","
                + "\"displayVersion\":\"1.0\",\"softwareExecType\":1,\"zipSoftwareFlag\":1,\"unzipDirectory\":\"/opt\","
                + "\"targetUnzipDirectory\":\"/opt\",\"noRemove\":0,\"md5\":\"" + Stubs.md5("selrelia-notes_1.0.zip") + "\"}}", WsRequestBean.class);
        // The install goes through exec directly rather than over the WebSocket, and its result
        // should reach the agent as a report.
        program.exec(request);
        JSONObject sent = Stubs.agentReceives(Constant.AGENT_MSG_APP_INSTALL_REPORT_S2A);
        report.stop();
        // The report must list version 2001 with status 0; on failure the sent JSON is printed.
        assertTrue(sent.getJSONObject("data").getJSONObject("message").getJSONArray("softwareInstallStatusList")
                .stream().map(o -> (JSONObject) o)
                .anyMatch(o -> o.getIntValue("softwareVersionId") == 2001 && o.getIntValue("status") == 0), sent.toString());
    }

    @Test
    void metaDataFromDmidecodeCached() throws Exception {
        Stubs.start();
        DesktopUuid meta = MetaDataService.getMetaData();
        assertEquals("http://127.0.0.1:18090", meta.getPatchHost());
        assertEquals("0b6f3c1e-5d2a-4c7e-9a41-2f8e7d1c0a01", meta.getUuid());
        // A second lookup returns the very same object, so the metadata is read only once.
        assertSame(meta, MetaDataService.getMetaData());
    }
}
