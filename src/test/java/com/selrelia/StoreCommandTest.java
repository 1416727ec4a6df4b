/*
 * Each test sends store commands over the program's WebSocket through Stubs.store or Stubs.ask and
 * checks the JSON answer. Successful replies here carry type 201, and the failed install carries
 * 202 with its failure code in data.code. Some commands also reach the agent, and those tests read
 * or answer the agent's side through Stubs.agentReceives and Stubs.agentSends. The install tests
 * write under /opt and the program's app folders.
 */
package com.selrelia;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.ServerService;
import com.selrelia.utils.Constant;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Store commands over the WebSocket of ServerService, answered through AppSdkWorker and AppSdkService.exec. */
class StoreCommandTest {

    @Test
    void queryVersionAndUnknownPackage() throws Exception {
        JSONObject version = Stubs.store(Constant.APPSDK_STORE_QUERY_VERSION, "{}");
        assertEquals(201, version.getIntValue("type"));
        assertEquals(Constant.VERSION_STR, version.getString("data"));
        // The reply echoes the command name, and its data is the version string.
        assertEquals(Constant.APPSDK_STORE_QUERY_VERSION, version.getString("name"));

        // Ids 999 and 9999 are unknown to the store server, so the install fails when it asks for
        // the download URL.
        JSONObject unknown = Stubs.store(Constant.APPSDK_STORE_INSTALL_SILENT,
                "{\"softwareId\":999,\"softwareVersionId\":9999,\"softwareExecType\":1,\"zipSoftwareFlag\":0}");
        assertEquals(202, unknown.getIntValue("type"));
        assertEquals(Constant.INSTALL_GETDOWNLOADURL_FAILED, unknown.getJSONObject("data").getIntValue("code"));
    }

    @Test
    void installDebThenQueryInstalledAndUninstall() throws Exception {
        String arg = "{\"softwareId\":101,\"softwareVersionId\":1001,\"displayName\":\"selrelia-demo\","
                + "\"displayVersion\":\"1.0.0\",\"softwareExecType\":1,\"zipSoftwareFlag\":0,\"noRemove\":0,"
                + "\"md5\":\"" + Stubs.md5("selrelia-demo_1.0.0_all.deb") + "\"}";
        // The md5 is that of the deb file the server sends; on failure the whole reply is printed.
        JSONObject installed = Stubs.store(Constant.APPSDK_STORE_INSTALL, arg);
        assertEquals(0, installed.getJSONObject("data").getIntValue("code"), installed.toString());
        // on Linux the install record is the package's appinfo.json
        assertTrue(new File("/usr/local/ctyun/clink/AppSdk/apps/selrelia-demo/appinfo.json").exists());

        JSONObject list = Stubs.store(Constant.APPSDK_STORE_QUERY_INSTALLED, "{}");
        assertTrue(list.toString().contains("\"displayName\":\"selrelia-demo\""), list.toString());

        // The uninstall is keyed by uninstallString, which here is the package name.
        JSONObject uninstalled = Stubs.store(Constant.APPSDK_STORE_UNINSTALL,
                "{\"displayName\":\"selrelia-demo\",\"displayVersion\":\"1.0.0\",\"uninstallString\":\"selrelia-demo\"}");
        assertEquals(201, uninstalled.getIntValue("type"), uninstalled.toString());
        // Once uninstalled, the package drops out of the installed list.
        assertFalse(Stubs.store(Constant.APPSDK_STORE_QUERY_INSTALLED, "{}").toString().contains("selrelia-demo"));
    }

    @Test
    void installZipThenQueryUnzip() throws Exception {
        // zipSoftwareFlag 1 makes this an archive install, unpacked under /opt into the folder
        // selrelia-notes.
        JSONObject installed = Stubs.store(Constant.APPSDK_STORE_INSTALL_SILENT, "{\"softwareId\":102,"
                + "\"softwareVersionId\":2001,\"displayName\":\"selrelia-notes\",\"displayVersion\":\"1.0\","
                + "\"softwareExecType\":1,\"zipSoftwareFlag\":1,\"unzipDirectory\":\"/opt\",\"targetUnzipDirectory\":\"/opt\","
                + "\"noRemove\":0,\"md5\":\"" + Stubs.md5("selrelia-notes_1.0.zip") + "\"}");
        assertEquals(0, installed.getJSONObject("data").getIntValue("code"), installed.toString());
        assertTrue(new File("/opt/selrelia-notes/readme.txt").exists());
        JSONObject unzip = Stubs.store(Constant.APPSDK_STORE_QUERY_UNZIP, "{}");
        // The unzip query lists the archive by its softwareVersionId.
        assertTrue(unzip.toString().contains("\"softwareVersionId\":2001"), unzip.toString());
    }

    @Test
    void acStatus() throws Exception {
        JSONObject status = Stubs.store(Constant.APPSDK_STORE_AC_STATUS, "{}");
        assertEquals(201, status.getIntValue("type"));
        // With no control set, the status is the ordinal of ENUM_CONTROL_NONE_MODE.
        assertEquals(Constant.ControlStatus.ENUM_CONTROL_NONE_MODE.ordinal(), status.getIntValue("data"));
    }

    @Test
    void errorReportGoesToAgent() throws Exception {
        JSONObject reply = Stubs.store(Constant.APPSDK_STORE_ERROR_REPORT, "{\"softwareId\":101,\"code\":5004}");
        assertEquals(201, reply.getIntValue("type"));
        // The error code 5004 reaches the agent unchanged.
        JSONObject sent = Stubs.agentReceives(Constant.Appsdk_Error_Report_S2A);
        assertEquals(5004, sent.getJSONObject("data").getIntValue("code"));
    }

    @Test
    void createShortcutAndItsRefusals() throws Exception {
        JSONObject made = Stubs.store(Constant.APPSDK_STORE_CREATE_SHORTCUT,
                "{\"softwareName\":\"SelreliaDocs\",\"shortcutUrl\":\"http://127.0.0.1:18090/docs\"}");
        assertEquals(0, made.getJSONObject("data").getIntValue("code"), made.toString());
        JSONObject noUrl = Stubs.store(Constant.APPSDK_STORE_CREATE_SHORTCUT, "{\"softwareName\":\"SelreliaDocs\"}");
        // A shortcut without a URL is refused with code 2.
        assertEquals(2, noUrl.getJSONObject("data").getIntValue("code"));
        JSONObject path = Stubs.store(Constant.APPSDK_STORE_CREATE_SHORTCUT,
                "{\"softwareName\":\"../SelreliaDocs\",\"shortcutUrl\":\"http://127.0.0.1:18090/docs\"}");
        // A name with "../" in it is refused with the same code 2.
        assertEquals(2, path.getJSONObject("data").getIntValue("code"));
    }

    @Test
    void localAppFilepathAnsweredByAgent() throws Exception {
        Stubs.program();
        // The agent's answer runs on its own thread, started before the store call, because the
        // store command waits for the agent's reply. The reply echoes the request id so that the
        // program can match it.
        Thread answer = new Thread(() -> {
            try {
                JSONObject req = Stubs.agentReceives(Constant.Appsdk_LocalApp_Filepath_Req);
                Stubs.agentSends("{\"id\":\"" + req.getString("id") + "\",\"type\":10010,\"data\":{\"code\":0,\"msg\":\"/home/u/app.deb\"}}");
            } catch (InterruptedException ignored) {
            }
        });
        answer.start();
        JSONObject reply = Stubs.store(Constant.APPSDK_STORE_LOCALAPP_GET_FILEPATH, "{}");
        assertEquals(201, reply.getIntValue("type"), reply.toString());
        // The path the agent sent comes back in the reply's msg.
        assertEquals("/home/u/app.deb", reply.getJSONObject("data").getString("msg"));
    }

    @Test
    void vappInstallReportsNewShortcut() throws Exception {
        assertEquals(Constant.VERSION_STR, Stubs.store(Constant.APPSDK_STORE_VAPP_QUERY_VERSION, "{}").getString("data"));
        JSONObject reply = Stubs.store(Constant.APPSDK_STORE_VAPP_INSTALL, "{\"displayName\":\"Notes\",\"displayVersion\":\"1\"}");
        assertEquals(201, reply.getIntValue("type"));
        // A .lnk file appears on the desktop after the virtual-app install; the program must
        // report it to the agent and list it as installed. The file is deleted in finally so later
        // runs start without it.
        File lnk = new File(javax.swing.filechooser.FileSystemView.getFileSystemView().getHomeDirectory(), "SelreliaNotes.lnk");
        java.nio.file.Files.writeString(lnk.toPath(), "lnk");
        try {
            JSONObject sent = Stubs.agentReceives(10021);
            assertTrue(sent.toString().contains("SelreliaNotes.lnk"), sent.toString());
            assertTrue(Stubs.store(Constant.APPSDK_STORE_VAPP_QUERY_INSTALLED, "{}").toString().contains("SelreliaNotes.lnk"));
        } finally {
            lnk.delete();
        }
    }

    @Test
    void serverOnTakenPortReportsItsError() throws Exception {
        AppSdkService program = Stubs.program();
        // The program from Stubs.program already holds this port, so this second server meets a
        // taken port and must return without throwing.
        assertDoesNotThrow(() -> new ServerService(Stubs.PORT, Constant.JAR_DIR_PATH, program).run());
    }

    @Test
    void refusals() throws Exception {
        Stubs.program();
        // An argument value with ";" gets no answer within 2 s.
        assertNull(Stubs.ask(Stubs.PORT, "{\"id\":\"r\",\"type\":100,\"name\":\"appsdk_store_query_version\",\"arg\":{\"a\":\"x;y\"}}", 2000));
        // The exit command gets no answer within 2 s either.
        assertNull(Stubs.ask(Stubs.PORT, "{\"id\":\"r\",\"type\":100,\"name\":\"appsdk_store_exit\",\"arg\":{}}", 2000));
        // Type 200 gets no answer, while the same command with type 100 is answered.
        assertNull(Stubs.ask(Stubs.PORT, "{\"id\":\"r\",\"type\":200,\"name\":\"appsdk_store_query_version\",\"arg\":{}}", 2000));
        // A "," in an argument value is accepted and answered within 5 s.
        assertNotNull(Stubs.ask(Stubs.PORT, "{\"id\":\"r\",\"type\":100,\"name\":\"appsdk_store_query_version\",\"arg\":{\"a\":\"x,y\"}}", 5000));
    }
}
