/*
 * Starts App in its own JVM on the class path Stubs.CP, writing its output to target/test-app.log.
 * It checks that the program serves store commands on port 9673, writes its timeout and metadata
 * files and asks the agent for its strategy. A second start must then end within 20 s without
 * reaching its greeting, while the first keeps running. The first process is always destroyed and
 * waited for, so port 9673 is free for later runs.
 */
package com.selrelia;

import com.selrelia.utils.Constant;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** App.main started as users start it, with the stand-ins; a second start finds the lock. */
class StartStopTest {

    @Test
    void startServesStoreCommandsAndSecondStartExits() throws Exception {
        Stubs.start();
        // a port the last run left in use makes the program wait 10 s and exit, as it should
        for (int i = 0; i < 90 && !com.selrelia.service.NetworkService.available(9673); i++) {
            Thread.sleep(1000);
        }
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", Stubs.CP, "com.selrelia.App").redirectErrorStream(true)
                .redirectOutput(new File("target/test-app.log"));
        Process first = pb.start();
        try {
            Stubs.waitPort(9673);
            // The program writes "120" into target/Timeout.json.
            assertEquals("120", Files.readString(new File("target/Timeout.json").toPath()));
            assertEquals(Constant.VERSION_STR, Stubs.ask(9673,
                    "{\"id\":\"1\",\"type\":100,\"name\":\"appsdk_store_query_version\",\"arg\":{}}", 10000).getString("data"));
            assertNotNull(Stubs.agentReceives(Constant.Appsdk_S2A_AgentStrategy));
            assertTrue(Files.readString(new File("/usr/local/ctyun/clink/AppMarket/appSdk_meta_data.json").toPath())
                    .contains("9673"));
            assertTrue(new File("/usr/local/ctyun/clink/AppMarket/CloudUpdate").exists());

            // The same builder is reused with its own log file, so the two outputs do not mix.
            Process second = pb.redirectOutput(new File("target/test-app2.log")).start();
            assertTrue(second.waitFor(20, TimeUnit.SECONDS));
            // The greeting is missing from the second log, so the second start ended before
            // printing it.
            assertFalse(Files.readString(new File("target/test-app2.log").toPath()).contains("Hello AppSdk!"));
            assertTrue(first.isAlive());
        } finally {
            first.destroy();
            first.waitFor();
        }
    }
}
