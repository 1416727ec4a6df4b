/*
 * These tests act as the agent: they send a JSON message through Stubs.agentSends, then either
 * poll for an effect with waitFor or read the program's next message of a given type through
 * Stubs.agentReceives. Each message is an object with id, type and data, and the answers are
 * checked for the ids they echo back. The uninstall and report tests call dpkg and write under the
 * program's install folders, so they need a Linux desktop where packages can be installed.
 */
package com.selrelia;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.service.AppSdkService;
import com.selrelia.utils.Constant;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Messages from the agent stand-in, handled by WsClientService.onMessage. */
class AgentMessageTest {

    /**
     * Polls up to 100 times, 200 ms apart, which is about 20 seconds. It then checks one last
     * time, so a condition that comes true during the last sleep still counts.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }

    /**
     * An exit status of 0 from dpkg -s is taken to mean the package is installed.
     */
    static boolean dpkgInstalled(String name) throws Exception {
        return new ProcessBuilder("dpkg", "-s", name).start().waitFor() == 0;
    }

    @Test
    void strategyRequestedAtConnectAndApplied() throws Exception {
        AppSdkService program = Stubs.program();
        // At connect, the program's strategy request carries data.type 0.
        assertEquals(0, Stubs.agentReceives(Constant.Appsdk_S2A_AgentStrategy).getJSONObject("data").getIntValue("type"));
        // The strategy is a JSON string inside the JSON message, which is why its quotes are
        // escaped twice; isAppSdkResident true must show up through getIsAppSdkResident.
        Stubs.agentSends("{\"id\":\"s\",\"type\":10029,\"data\":{\"type\":0,\"strategy\":\"{\\\"isAppSdkResident\\\":true}\"}}");
        assertTrue(waitFor(program::getIsAppSdkResident));
    }

    @Test
    void signalForceInstallSetsFlag() throws Exception {
        File flag = new File(Stubs.program().getJarDirPath(), "ForceInstall.file");
        Stubs.agentSends("{\"id\":\"f\",\"type\":10001,\"data\":{\"command\":15,\"signalId\":7}}");
        // The flag file is deleted afterwards so that later tests start without it.
        assertTrue(waitFor(flag::exists));
        flag.delete();
    }

    @Test
    void signalUninstallRemovesPackage() throws Exception {
        Stubs.program();
        // The package is installed straight through dpkg, so the uninstall signal has something to
        // remove.
        assertEquals(0, new ProcessBuilder("dpkg", "-i", Stubs.STORE_DIR + "/selrelia-demo_1.1.0_all.deb").start().waitFor());
        Stubs.agentSends("{\"id\":\"u\",\"type\":10001,\"data\":{\"command\":31,\"signalId\":8,\"data\":{\"opcode\":2,"
                + "\"uninstall\":[{\"displayName\":\"selrelia-demo\",\"displayVersion\":\"1.1.0\"}]}}}");
        // The check catches exceptions because BooleanSupplier cannot throw, and a failing dpkg
        // call counts as not yet removed.
        assertTrue(waitFor(() -> {
            try {
                return !dpkgInstalled("selrelia-demo");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    void toolbarRequestAnswered() throws Exception {
        Stubs.program();
        Stubs.agentSends("{\"id\":\"b\",\"type\":10005,\"data\":{\"id\":\"req-5\",\"startParams\":\"\"}}");
        JSONObject resp = Stubs.agentReceives(10006);
        // The answer echoes the inner data.id "req-5", not the outer message id "b".
        assertEquals("req-5", resp.getJSONObject("data").getString("id"));
    }

    @Test
    void localAppListAnswered() throws Exception {
        Stubs.program();
        Stubs.agentSends("{\"id\":\"l\",\"type\":10017,\"data\":{}}");
        JSONObject resp = Stubs.agentReceives(Constant.Appsdk_LocalApp_sdkInstalledList_Rep);
        assertEquals("l", resp.getString("id"));
        assertNotNull(resp.getJSONObject("data").getJSONArray("list"));
    }

    @Test
    void installedListReported() throws Exception {
        Stubs.program();
        Stubs.agentSends("{\"id\":\"i\",\"type\":10024,\"data\":{}}");
        JSONObject resp = Stubs.agentReceives(10025);
        assertEquals("i", resp.getString("id"));
        assertTrue(resp.getJSONObject("data").containsKey("isTotal"));

        // an install changed since the last report is reported as it is now
        assertEquals(0, Stubs.store(Constant.APPSDK_STORE_INSTALL, "{\"softwareId\":101,\"softwareVersionId\":1001,"
                + "\"displayName\":\"selrelia-demo\",\"displayVersion\":\"1.0.0\",\"softwareExecType\":1,\"zipSoftwareFlag\":0,"
                + "\"noRemove\":0,\"md5\":\"" + Stubs.md5("selrelia-demo_1.0.0_all.deb") + "\"}").getJSONObject("data").getIntValue("code"));
        // A first report after the install writes lastreport.txt with the package at 1.0.0.
        Stubs.agentSends("{\"id\":\"i\",\"type\":10024,\"data\":{}}");
        assertNotNull(Stubs.agentReceives(10025));
        java.nio.file.Path last = java.nio.file.Paths.get("/usr/local/ctyun/clink/AppSdk/.report/lastreport.txt");
        // Rewrites the last report to claim version 0.9 and a modDate of 0, so the next report
        // must see a change against the real install.
        java.nio.file.Files.writeString(last, java.nio.file.Files.readString(last).replace("\"1.0.0\"", "\"0.9\"")
                .replaceAll("\"modDate\":\\d+", "\"modDate\":0"));
        Stubs.agentSends("{\"id\":\"i\",\"type\":10024,\"data\":{}}");
        resp = Stubs.agentReceives(10025);
        // The package is removed before the assertions, so a failed assertion does not leave it
        // installed.
        Stubs.store(Constant.APPSDK_STORE_UNINSTALL, "{\"displayName\":\"selrelia-demo\",\"uninstallString\":\"selrelia-demo\"}");
        // The report must carry the installed 1.0.0 and nothing of the rewritten 0.9.
        assertTrue(resp.toString().contains("\"displayVersion\":\"1.0.0\""), resp.toString());
        assertFalse(resp.toString().contains("0.9"), resp.toString());
    }

    @Test
    void vappStoreRequestRunThroughWorker() throws Exception {
        Stubs.program();
        // A store request is wrapped in the data of an agent message, and the program's answer
        // carries the store reply in data.
        Stubs.agentSends("{\"id\":\"v\",\"type\":10026,\"data\":{\"id\":\"q\",\"type\":100,\"name\":\"appsdk_store_vapp_query_version\",\"arg\":{}}}");
        JSONObject resp = Stubs.agentReceives(10027);
        assertEquals(Constant.VERSION_STR, resp.getJSONObject("data").getString("data"));
    }
}
