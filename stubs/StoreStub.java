/*
 * Stand-in for the app-store server that patch_host points at (NetworkService.getApiResult,
 * downloadFile). It reads the packages from packages.json, builds each package file at start from
 * the plain files under stubs/pkg (a .deb with dpkg-deb, a .zip with java.util.zip), serves them
 * under /files/ and answers the API paths of utils/Constant with a ComResponse {code, msg, data},
 * code 0 meaning success. Every answer is computed from the data and the request; parameters are
 * taken from the query string and, for POST, from the JSON body. The port is the one in
 * metadata.json's patch_host, so the program and this server always agree.
 *
 * Run: java -cp target/appsdk.jar stubs/StoreStub.java [packages.json] [metadata.json] [workDir]
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreStub {
    static final String API_GETFORCEINSTALL = "/api/openApi/appmarketserv/agent/appmanager/getForceUpdateList";
    static final String API_GETPKGDOWNLOADURL = "/api/openApi/appmarketserv/agent/appmanager/downloadUrl";
    static final String API_APPMANAGER_GETLATESTVERSION = "/api/cdserv/clientsoftware/getLatestVersion";
    static final String API_GETINSTALLEDFROMSERVER = "/api/openApi/appmarketserv/agent/appmanager/appVersion/listInstalled";
    static final int CODE_SUCCESS = 0;
    static final int CODE_NOT_FOUND = 404;
    static final int CODE_BAD_PARAM = 400;

    static JSONObject conf;
    static List<JSONObject> packages = new ArrayList<>();
    static Map<String, Path> files = new ConcurrentHashMap<>();
    // osUuid -> "softwareId_softwareVersionId" -> InstalledBean-like entry, noted when downloadUrl answers
    static Map<String, Map<String, JSONObject>> installed = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path pkgFile = Paths.get(args.length > 0 ? args[0] : "stubs/packages.json").toAbsolutePath();
        Path metaFile = Paths.get(args.length > 1 ? args[1] : "stubs/metadata.json");
        Path work = Paths.get(args.length > 2 ? args[2] : "/tmp/appsdk-stubs/store");
        conf = JSON.parseObject(Files.readString(pkgFile));
        String base = JSON.parseObject(Files.readString(metaFile)).getString("patch_host");
        Files.createDirectories(work);
        for (int i = 0; i < conf.getJSONArray("packages").size(); i++) {
            JSONObject p = conf.getJSONArray("packages").getJSONObject(i);
            Path src = pkgFile.getParent().resolve(p.getString("source"));
            Path out = "deb".equals(p.getString("packageType")) ? buildDeb(p, src, work) : buildZip(p, src, work);
            String name = out.getFileName().toString();
            files.put(name, out);
            p.put("fileName", name);
            p.put("fileSize", Files.size(out));
            p.put("md5", hash("MD5", Files.readAllBytes(out)));
            p.put("downloadUrl", base + "/files/" + name);
            packages.add(p);
            System.out.println("built " + out + " md5 " + p.getString("md5"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        server.createContext("/files/", StoreStub::serveFile);
        server.createContext("/", StoreStub::serveApi);
        server.start();
        System.out.println("store stub listening on " + base);
    }

    static Path buildDeb(JSONObject p, Path src, Path work) throws Exception {
        String name = p.getString("displayName") + "_" + p.getString("displayVersion") + "_all";
        Path root = work.resolve(name);
        run("rm", "-rf", root.toString());
        run("cp", "-r", src.toString(), root.toString());
        Files.createDirectories(root.resolve("DEBIAN"));
        Files.writeString(root.resolve("DEBIAN/control"), "Package: " + p.getString("displayName")
                + "\nVersion: " + p.getString("displayVersion") + "\nArchitecture: all"
                + "\nMaintainer: Selrelia <dev@selrelia.invalid>\nDescription: " + p.getString("softwareName") + "\n");
        Path out = work.resolve(name + ".deb");
        run("dpkg-deb", "--root-owner-group", "--build", root.toString(), out.toString());
        return out;
    }

    static Path buildZip(JSONObject p, Path src, Path work) throws Exception {
        Path out = work.resolve(p.getString("displayName") + "_" + p.getString("displayVersion") + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out));
                Stream<Path> all = Files.walk(src).filter(f -> !f.equals(src)).sorted()) {
            for (Path f : (Iterable<Path>) all::iterator) {
                String entry = src.relativize(f).toString().replace(File.separatorChar, '/');
                ZipEntry ze = new ZipEntry(Files.isDirectory(f) ? entry + "/" : entry);
                ze.setTime(0);
                zip.putNextEntry(ze);
                if (!Files.isDirectory(f)) {
                    zip.write(Files.readAllBytes(f));
                }
                zip.closeEntry();
            }
        }
        return out;
    }

    static void run(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().put("SOURCE_DATE_EPOCH", "0"); // same bytes, so the same md5, on every start
        Process proc = pb.start();
        if (proc.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }

    static void serveFile(HttpExchange ex) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = files.get(name);
        System.out.println(ex.getRequestMethod() + " /files/" + name + (f == null ? " -> 404" : " -> 200"));
        if (f == null) {
            send(ex, 404, reply(CODE_NOT_FOUND, "no such file", null));
            return;
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : Files.size(f));
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                Files.copy(f, os);
            }
        }
    }

    static void serveApi(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject param = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] a = kv.split("=", 2);
                param.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8),
                        a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject res;
        try {
            if (body.startsWith("{")) {
                param.putAll(JSON.parseObject(body));
            }
            if (API_GETPKGDOWNLOADURL.equals(path)) {
                res = downloadUrl(param);
            } else if (API_GETFORCEINSTALL.equals(path)) {
                res = forceList(param);
            } else if (API_GETINSTALLEDFROMSERVER.equals(path)) {
                res = installedList(param);
            } else if (API_APPMANAGER_GETLATESTVERSION.equals(path)) {
                res = latestVersion(param);
            } else if ("/stub/list".equals(path)) {
                res = reply(CODE_SUCCESS, "ok", packages);
            } else {
                res = reply(CODE_NOT_FOUND, "unknown api " + path, null);
            }
        } catch (Exception e) {
            res = reply(CODE_BAD_PARAM, "bad request: " + e, null);
        }
        System.out.println(ex.getRequestMethod() + " " + path + " " + param + " -> " + res);
        send(ex, res.getIntValue("code") == CODE_NOT_FOUND && !path.startsWith("/api/") ? 404 : 200, res);
    }

    // GetDownloadUrlBean {osUuid, desktopName, softwareId, versionCode, softwareExecType, checkSum} -> DownloadUrlBean
    static JSONObject downloadUrl(JSONObject param) throws Exception {
        Integer id = param.getInteger("softwareId");
        Integer version = param.getInteger("versionCode");
        JSONObject found = find("softwareId", id, version);
        if (found == null) {
            return reply(CODE_NOT_FOUND, "unknown softwareId " + id + " versionCode " + version, null);
        }
        JSONObject item = pick(found, "softwareId", "softwareVersionId", "softwareName", "displayName", "displayVersion");
        item.put("statusCode", 1);
        item.put("updateTime", System.currentTimeMillis());
        installed.computeIfAbsent(String.valueOf(param.getString("osUuid")), k -> new ConcurrentHashMap<>())
                .put(id + "_" + found.getInteger("softwareVersionId"), item);
        JSONObject data = pick(found, "downloadUrl", "md5", "fileName", "fileSize", "softwareVersionId", "displayVersion");
        data.put("maxRetries", conf.getInteger("maxRetries"));
        data.put("retryTimeUnit", conf.getInteger("retryTimeUnit"));
        return reply(CODE_SUCCESS, "ok", data);
    }

    // GetForceAppListBean {osUuid, desktopName, softwareExecTypeList, zipSoftwareFlagList, ...} -> AppListBean
    static JSONObject forceList(JSONObject param) {
        List<Integer> execTypes = intList(param.get("softwareExecTypeList"));
        List<Integer> zipFlags = intList(param.get("zipSoftwareFlagList"));
        List<JSONObject> apps = new ArrayList<>();
        for (JSONObject p : packages) {
            if (p.getIntValue("forceInstall") == 1
                    && (execTypes == null || execTypes.contains(p.getIntValue("softwareExecType")))
                    && (zipFlags == null || zipFlags.contains(p.getIntValue("zipSoftwareFlag")))) {
                apps.add(p);
            }
        }
        JSONObject data = new JSONObject();
        data.put("totalNum", apps.size());
        data.put("list", apps);
        data.put("appManagerAppDetailVOList", apps);
        data.put("forceInstall", apps.isEmpty() ? 0 : 1);
        return reply(CODE_SUCCESS, "ok", data);
    }

    // GetInstalledParamBean {osUuid, desktopName, timestamp, checkSum} -> InstalledListBean
    static JSONObject installedList(JSONObject param) {
        String uuid = param.getString("osUuid");
        if (uuid == null || uuid.isEmpty()) {
            return reply(CODE_BAD_PARAM, "osUuid is required", null);
        }
        List<JSONObject> list = new ArrayList<>(installed.getOrDefault(uuid, Map.of()).values());
        JSONObject data = new JSONObject();
        data.put("totalNum", list.size());
        data.put("softwareInstallStatusList", list);
        return reply(CODE_SUCCESS, "ok", data);
    }

    // AppManParamBean {osType, currentVersionCode, osBit, softwareCode} -> AppManRespBean {filePath, fileName, md5}
    static JSONObject latestVersion(JSONObject param) {
        String code = param.getString("softwareCode");
        JSONObject latest = find("softwareCode", code, null);
        if (latest == null) {
            return reply(CODE_NOT_FOUND, "unknown softwareCode " + code, null);
        }
        Integer current = param.getInteger("currentVersionCode");
        if (current != null && current >= latest.getIntValue("softwareVersionId")) {
            return reply(CODE_SUCCESS, "already the latest version", null);
        }
        JSONObject data = pick(latest, "fileName", "md5");
        data.put("filePath", latest.getString("downloadUrl"));
        data.put("versionCode", latest.getInteger("softwareVersionId"));
        data.put("versionName", latest.getString("displayVersion"));
        return reply(CODE_SUCCESS, "ok", data);
    }

    // The entry whose key has this value and whose softwareVersionId is versionId, or the highest.
    static JSONObject find(String key, Object value, Integer versionId) {
        JSONObject found = null;
        for (JSONObject p : packages) {
            int v = p.getIntValue("softwareVersionId");
            if (value != null && String.valueOf(value).equals(p.getString(key)) && (versionId == null
                    ? found == null || v > found.getIntValue("softwareVersionId") : v == versionId)) {
                found = p;
            }
        }
        return found;
    }

    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject to = new JSONObject();
        for (String k : keys) {
            to.put(k, from.get(k));
        }
        return to;
    }

    // A list arrives as a JSON array in a POST body, or as its text ("[1,3]") in a GET query.
    static List<Integer> intList(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        JSONArray a = v instanceof JSONArray ? (JSONArray) v : JSON.parseArray(v.toString());
        return a.toJavaList(Integer.class);
    }

    static JSONObject reply(int code, String msg, Object data) {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return r;
    }

    static void send(HttpExchange ex, int status, JSONObject res) throws java.io.IOException {
        byte[] body = JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String hash(String algo, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algo).digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
