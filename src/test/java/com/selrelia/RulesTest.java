/*
 * Checks the rules the jobs build on, one concern per test: store-server answers, downloads
 * whatever the server does, the draining of command output, checksums, path and date formatting,
 * and install records in SQLite and H2. Most tests call the utilities directly; the store-server
 * tests need Stubs.start first.
 */
package com.selrelia;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.j256.ormlite.dao.DaoManager;
import com.selrelia.entity.InstallRecord;
import com.selrelia.model.DownloadUrlBean;
import com.selrelia.model.GetCategoryBean;
import com.selrelia.service.DataService;
import com.selrelia.service.NetworkService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.Downloader;
import com.selrelia.utils.FilePathFormat;
import com.selrelia.utils.HashCheck;
import com.selrelia.utils.LinuxExec;
import com.selrelia.utils.Utility;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: store-server answers, path and date rules, install records. */
class RulesTest {

    @Test
    void apiResultByResponseCode() throws Exception {
        Stubs.start();
        // Version 1001 is known to the store server, so its download URL comes back.
        JSONObject known = JSONObject.parseObject("{\"softwareId\":101,\"versionCode\":1001}");
        DownloadUrlBean url = NetworkService.getApiResult(known, Constant.API_GETPKGDOWNLOADURL, DownloadUrlBean.class,
                Constant.HTTP_METHOD_POST);
        assertTrue(url.getDownloadUrl().endsWith("/files/selrelia-demo_1.0.0_all.deb"));

        JSONObject unknown = JSONObject.parseObject("{\"softwareId\":101,\"versionCode\":1999}");
        // An unknown version makes getApiResult return null rather than an empty bean.
        assertNull(NetworkService.getApiResult(unknown, Constant.API_GETPKGDOWNLOADURL, DownloadUrlBean.class,
                Constant.HTTP_METHOD_POST));

        JSONObject latest = JSONObject.parseObject("{\"softwareCode\":\"app_market_client\",\"currentVersionCode\":3001}");
        // The latest-version query, sent with GET, also gives null here.
        assertNull(NetworkService.getApiResult(latest, Constant.API_APPMANAGER_GETLATESTVERSION, JSONObject.class,
                Constant.HTTP_METHOD_GET));
    }

    @Test
    void downloadsWholeFileWhateverTheServerSends() throws Exception {
        Stubs.start();
        File dir = Files.createTempDirectory("download").toFile();
        File source = new File(Stubs.STORE_DIR, "selrelia-notes_1.0.zip");
        String url = "http://127.0.0.1:18090/files/" + source.getName();
        String md5 = Stubs.md5(source.getName());
        // an error page is no download
        assertNull(NetworkService.downloadFile(url + ".missing", "missing.zip", dir.getPath()));
        // a resumed download from a server that ignores the range
        File half = new File(dir, "half.zip");
        byte[] bytes = Files.readAllBytes(source.toPath());
        // Writes the first half of the file, so the resume starts from a partial download.
        Files.write(half.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        new Downloader().downloadResume(url, half);
        // Whether the resume appends or rewrites, the file must match the full md5.
        assertEquals(md5, HashCheck.getFileChecksum("md5", half));
        // a body sent without a length
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        chunked.start();
        String chunkedUrl = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/f";
        // The single download returns the status 200.
        assertEquals(200, new Downloader().downloadDetailedly(new URL(chunkedUrl), new File(dir, "a.zip")));
        new Downloader().downloadResume(chunkedUrl, new File(dir, "b.zip"));
        chunked.stop(0);
        // The server is already stopped, so these checks see only what was written to disk.
        assertEquals(md5, HashCheck.getFileChecksum("md5", new File(dir, "a.zip")));
        assertEquals(md5, HashCheck.getFileChecksum("md5", new File(dir, "b.zip")));
    }

    @Test
    void commandWithMuchErrorOutputEnds() {
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();
        // seq writes 100000 lines to stderr, enough to fill a pipe that is not read while the
        // command runs, and then the command would never end. The preemptive timeout fails the
        // test after 30 s instead of letting it hang.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> LinuxExec.exec(List.of("sh", "-c", "seq 100000 >&2; echo done"), out, err)));
        assertEquals("done", out.toString().trim());
        // The last line of stderr is kept along with its line separator.
        assertTrue(err.toString().endsWith("100000" + System.lineSeparator()));
    }

    @Test
    void categoryChecksumCoversFieldsOnly() {
        GetCategoryBean bean = new GetCategoryBean("u", "d");
        bean.generateCheckSum();
        // A second call must not fold the first checksum into the input.
        bean.generateCheckSum();
        // The checksum is the SHA-256 of the field values "u" and "d" followed by CHECKSUM_FLAG.
        assertEquals(HashCheck.getStrHashSha256("ud" + Constant.CHECKSUM_FLAG), bean.getCheckSum());
    }

    @Test
    void pathAndDateRules() throws Exception {
        // Percent escapes decode as UTF-8, so %20 becomes a space and the two three-byte sequences
        // become the two Chinese characters.
        assertEquals("/opt/My App/中文.txt", FilePathFormat.getFilePath("/opt/My%20App/%E4%B8%AD%E6%96%87.txt"));
        // Only the last extension is replaced, and a name without a dot gives null.
        assertEquals("a.tar.png", Utility.replaceExt("a.tar.gz", ".png"));
        assertNull(Utility.replaceExt("noext", ".png"));
        assertEquals("2024/03/05", Utility.getInstallDate(java.sql.Date.valueOf("2024-03-05")));
        // A java.sql.Date and a plain java.util.Date of the same moment format alike, as
        // yyyy/MM/dd.
        assertEquals("2024/03/05", Utility.getInstallDate(new Date(java.sql.Date.valueOf("2024-03-05").getTime())));
    }

    @Test
    void installRecordsAndMigrationFromSqlite() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        Date now = new Date();
        try (JdbcConnectionSource sqlite = new JdbcConnectionSource("jdbc:sqlite:" + dir.getPath() + "\\appstore.db")) {
            TableUtils.createTable(sqlite, InstallRecord.class);
            // The two records differ in ids, names and their last argument, and only the first
            // counts as installed once migrated.
            DaoManager.createDao(sqlite, InstallRecord.class).create(new InstallRecord(null, 7, 70, "f", "seven", "1", now, now, 1));
            DaoManager.createDao(sqlite, InstallRecord.class).create(new InstallRecord(null, 8, 80, "f", "eight", "1", now, now, 0));
        }
        DataService data = new DataService();
        data.init(dir.getPath());
        // Before migration H2 holds nothing, so the SQLite record does not count yet.
        assertFalse(data.isInstalled(7, 70));
        // migrateToH2 returns 0 when the migration succeeds.
        assertEquals(0, data.migrateToH2(data.getAllInstallRecordFromSqlite(dir.getPath())));
        assertTrue(data.isInstalled(7, 70));
        assertFalse(data.isInstalled(8, 80));

        data.insertInstallRecord(new InstallRecord(null, 9, 90, "f", "nine", "2", now, now, 0));
        // A record inserted with 0 as its last argument does not count as installed, like record
        // 8.
        assertFalse(data.isInstalled(9, 90));
        assertTrue(data.refreshInstallRecordLast());
        // After the refresh, the last-record table holds exactly one entry.
        assertEquals(1, data.getAllInstallRecordLast().size());
    }
}
