package com.selrelia;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.j256.ormlite.dao.DaoManager;
import com.selrelia.entity.InstallRecord;
import com.selrelia.model.DownloadUrlBean;
import com.selrelia.service.DataService;
import com.selrelia.service.NetworkService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.FilePathFormat;
import com.selrelia.utils.Utility;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: store-server answers, path and date rules, install records. */
class RulesTest {

    @Test
    void apiResultByResponseCode() throws Exception {
        Stubs.start();
        JSONObject known = JSONObject.parseObject("{\"softwareId\":101,\"versionCode\":1001}");
        DownloadUrlBean url = NetworkService.getApiResult(known, Constant.API_GETPKGDOWNLOADURL, DownloadUrlBean.class,
                Constant.HTTP_METHOD_POST);
        assertTrue(url.getDownloadUrl().endsWith("/files/selrelia-demo_1.0.0_all.deb"));

        JSONObject unknown = JSONObject.parseObject("{\"softwareId\":101,\"versionCode\":1999}");
        assertNull(NetworkService.getApiResult(unknown, Constant.API_GETPKGDOWNLOADURL, DownloadUrlBean.class,
                Constant.HTTP_METHOD_POST));

        JSONObject latest = JSONObject.parseObject("{\"softwareCode\":\"app_market_client\",\"currentVersionCode\":3001}");
        assertNull(NetworkService.getApiResult(latest, Constant.API_APPMANAGER_GETLATESTVERSION, JSONObject.class,
                Constant.HTTP_METHOD_GET));
    }

    @Test
    void pathAndDateRules() throws Exception {
        assertEquals("/opt/My App/中文.txt", FilePathFormat.getFilePath("/opt/My%20App/%E4%B8%AD%E6%96%87.txt"));
        assertEquals("a.tar.png", Utility.replaceExt("a.tar.gz", ".png"));
        assertNull(Utility.replaceExt("noext", ".png"));
        assertEquals("2024/03/05", Utility.getInstallDate(java.sql.Date.valueOf("2024-03-05")));
        assertEquals("2024/03/05", Utility.getInstallDate(new Date(java.sql.Date.valueOf("2024-03-05").getTime())));
    }

    @Test
    void installRecordsAndMigrationFromSqlite() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        Date now = new Date();
        try (JdbcConnectionSource sqlite = new JdbcConnectionSource("jdbc:sqlite:" + dir.getPath() + "\\appstore.db")) {
            TableUtils.createTable(sqlite, InstallRecord.class);
            DaoManager.createDao(sqlite, InstallRecord.class).create(new InstallRecord(null, 7, 70, "f", "seven", "1", now, now, 1));
            DaoManager.createDao(sqlite, InstallRecord.class).create(new InstallRecord(null, 8, 80, "f", "eight", "1", now, now, 0));
        }
        DataService data = new DataService();
        data.init(dir.getPath());
        assertFalse(data.isInstalled(7, 70));
        assertEquals(0, data.migrateToH2(data.getAllInstallRecordFromSqlite(dir.getPath())));
        assertTrue(data.isInstalled(7, 70));
        assertFalse(data.isInstalled(8, 80));

        data.insertInstallRecord(new InstallRecord(null, 9, 90, "f", "nine", "2", now, now, 0));
        assertFalse(data.isInstalled(9, 90));
        assertTrue(data.refreshInstallRecordLast());
        assertEquals(1, data.getAllInstallRecordLast().size());
    }
}
