/*
 * Resolves this desktop's identity record (uuid, name and patch host in a DesktopUuid) and keeps
 * it in a static field so that later calls reuse it. On Linux it comes only from LinuxService
 * console data. On any other system it is tried from WMIC, then from a JSON cache file, then from
 * the metadata HTTP endpoint, and a valid result is written back to the cache file. Validity is
 * whatever DesktopUuid.isValid reports, and an invalid result is looked up again on the next
 * getMetaData call.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.DesktopUuid;
import com.selrelia.utils.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataService {
    private static final Logger logger = LoggerFactory.getLogger(NetworkService.class);

    /**
     * Last resolved record. It may be null or invalid, and getMetaData treats both as absent.
     */
    private static DesktopUuid desktopUuid;

    public static DesktopUuid getMetaData() {
        if (!isMetaDataValid(desktopUuid)) {
            logger.info("get DesktopUuid");
            desktopUuid = getValidDesktopUuid();
        }
        return desktopUuid;
    }

    private static DesktopUuid getValidDesktopUuid() {
        DesktopUuid desktopUuid = null;

        // On Linux the result is returned as it is and is never written to the cache file.
        if (LinuxService.islinux()) {
            LinuxService.createConsoleData();
            desktopUuid = LinuxService.getConsoleData();
            if (desktopUuid != null) {
                logger.info("get meta data by dmidecode success.");
            } else {
                logger.info("get meta data by dmidecode failed.");
            }
            return desktopUuid;
        }

        // Windows: wmic first, then the local cache, then the openstack metadata service
        desktopUuid = WindowsService.getDesktopUuidByWmic();
        if (!isMetaDataValid(desktopUuid)) {
            desktopUuid = readMetaDataFromCache();
            if (!isMetaDataValid(desktopUuid)) {
                desktopUuid = getMetaDataByHttp();
            }
        }

        // Only the final valid record is written, so a record read from the cache is written back
        // unchanged.
        if (isMetaDataValid(desktopUuid)) {
            logger.info("成功获取元数据");
            cacheMetaData(desktopUuid);
        } else {
            logger.warn("获取元数据失败");
        }
        return desktopUuid;
    }

    public static String getMetaDataPath() {
        String path = "";
        // Returns an empty string when WindowsService.isWindows is false.
        if (WindowsService.isWindows()) {
            path = "C:\\Users\\Public\\Documents\\mirror" + File.separator + "AppSdkLogs" +
                    File.separator + "meta_data.json";
        }
        return path;
    }

    /**
     * Overwrites the cache file with the record serialized by fastjson. Null or invalid records
     * are skipped, and write errors are only logged.
     */
    public static void cacheMetaData(DesktopUuid desktopUuid) {
        if (desktopUuid != null && desktopUuid.isValid()) {
            logger.info("cache meta data {}", desktopUuid.toString());
        } else {
            logger.warn("invalid meta data");
            return;
        }
        String metaDataStr = JSON.toJSONString(desktopUuid);

        try {
            FileWriter fileWriter = new FileWriter(getMetaDataPath(), false);
            if (metaDataStr != null) {
                fileWriter.write(metaDataStr);
            }
            fileWriter.close();
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }

    /**
     * Returns null if the file is missing or unreadable, cannot be parsed, or parses to an invalid
     * record. Line breaks are dropped while reading, and JSON does not need them between tokens.
     */
    private static DesktopUuid readMetaDataFromCache() {
        DesktopUuid desktopUuid = null;
        if (new File(getMetaDataPath()).exists()) {
            logger.info("meta_data.json exist");
        }  else {
            logger.error("meta_data.json not exist");
            return desktopUuid;
        }

        try {
            FileReader fileReader = new FileReader(getMetaDataPath());
            StringBuilder contentBuilder = new StringBuilder();

            try (BufferedReader br = new BufferedReader(fileReader)) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null){
                    contentBuilder.append(sCurrentLine);
                }
                String metaDataStr = contentBuilder.toString();
                logger.info("{}", metaDataStr);
                DesktopUuid du = metaDataStrToDesktopUuid(metaDataStr);
                if (du != null && du.isValid()) {
                    logger.error("get meta data by cache success");
                    desktopUuid = du;
                }
            } catch (Exception e) {
                logger.error("read meta data cache failed->{}",e);
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
        return desktopUuid;
    }

    /**
     * Probes the metadata URL up to timesRetry times, and any response counts as reachable,
     * whatever its status. After each failure it sleeps TIME_DELAY_SECOND seconds, so with
     * timesRetry 3 and no answer it makes three attempts and three sleeps before returning false.
     * A timesRetry of 0 or less returns false at once.
     */
    public static boolean detectOpenstackApi(int timesRetry) {
        int count = 0;
        boolean flag = false;
        while (count < timesRetry) {
            logger.info("detect openstack api");
            try (CloseableHttpClient httpclient = NetworkService.getTimeOutNoSslHttpClient()) {
                HttpGet httpGet = new HttpGet(Constant.OPENSTACK_URL);
                CloseableHttpResponse response = httpclient.execute(httpGet);
                if (response == null) {
                    throw new Exception("detectOpenstackApi response null");
                }
                response.close();
                flag = true;
                break;
            }catch (Exception ex) {
                logger.error("{}", ex);
                try {
                    logger.error("detect openstack api connect failed");
                    Thread.sleep(1000 * Constant.TIME_DELAY_SECOND);
                } catch (Exception ex1){
                    logger.error("{}", ex.getMessage());
                }
                count ++;
            }
        }

        return flag;
    }

    /**
     * After a successful probe it issues a second GET and parses the trimmed UTF-8 body. Any
     * error, including unparseable JSON, is logged and gives null.
     */
    public static DesktopUuid getMetaDataByHttp() {
        DesktopUuid desktopUuid = null;
        if (detectOpenstackApi(Constant.TIMES_RETRY)) {
            try (CloseableHttpClient httpclient = NetworkService.getTimeOutNoSslHttpClient()) {
                HttpGet httpGet = new HttpGet(Constant.OPENSTACK_URL);
                CloseableHttpResponse response = httpclient.execute(httpGet);
                String openstackStr = null;
                if (response != null) {
                    HttpEntity entity = response.getEntity();
                    openstackStr = EntityUtils.toString(entity, "UTF-8").trim();
                }
                response.close();

                logger.info("{}", openstackStr);
                desktopUuid =  metaDataStrToDesktopUuid(openstackStr);
            } catch (Exception ex) {
                logger.error("{}", ex);
            }

        } else {
            logger.error("openstack api not reachable");
        }

        return desktopUuid;
    }

    /**
     * Returns null for a null or empty string. Otherwise it returns a record whose uuid and name
     * are null when those keys are absent, leaving the decision to isValid. A top-level patch_host
     * wins over one under meta. Input that is not a JSON object makes this method throw, and the
     * callers catch it.
     */
    private static DesktopUuid metaDataStrToDesktopUuid(String metaDataStr) {
        DesktopUuid desktopUuid = null;
        if (null != metaDataStr && metaDataStr.length() > 0) {
            desktopUuid = new DesktopUuid();
            JSONObject metaDataJson = JSONObject.parseObject(metaDataStr);
            desktopUuid.setUuid(metaDataJson.getString("uuid"));
            desktopUuid.setName(metaDataJson.getString("name"));
            // patch_host may sit at the top level or inside "meta"
            if (null != metaDataJson.getString("patch_host")) {
                desktopUuid.setPatchHost(metaDataJson.getString("patch_host"));
            } else if (null != metaDataJson.getJSONObject("meta")) {
                JSONObject meta = metaDataJson.getJSONObject("meta");
                if (null != meta.getString("patch_host")) {
                    desktopUuid.setPatchHost(meta.getString("patch_host"));
                }
            }
        }

        return desktopUuid;
    }

    /**
     * Null-safe wrapper around DesktopUuid.isValid.
     */
    private static boolean isMetaDataValid(DesktopUuid desktopUuid) {
        if (desktopUuid != null && desktopUuid.isValid()) {
            return true;
        } else {
            return false;
        }
    }
}
