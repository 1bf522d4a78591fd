/*
 * Stand-in for the shore web service, another program that the app reaches over HTTP at the base
 * URL set by the property "url" of tcpipconfig.properties in the forms folder
 * (webservice/ThoriumClient, logs/upload/WebServiceRequest), and that serves the map tile and zone
 * archives named by the properties east, west, full and zones (map/service/MapDownloadService).
 * Not the real service: a plain JDK HTTP server that listens on this machine only (loopback),
 * asks for no credentials (the Authorization header the app sends is ignored), keeps what is
 * posted as files in its storage folder, answers the version check from its own version setting,
 * answers Argos requests from the accounts and positions held in its storage folder, and serves
 * the archives of the folder it is given.
 *
 * Start: java -cp <classes> shore.ShoreServer <port> <storage folder> <archives folder>
 *        <version code> [<version name>]
 *
 * Paths under the base URL, and what is kept (under the storage folder):
 *   POST weather/request/                     weather request JSON -> weather/<ThoriumId>-<RequestId>.json
 *   POST form/upload/                         form JSON            -> forms/<ThoriumId>-<RequestId>-<FormName>.json
 *   POST admincommand/response/upload/        admin response JSON  -> admin/<ThoriumId>-<RequestId>-<FileName>.json
 *   POST admincommand/response/db/upload/     Base64 ResponseData  -> db/<ThoriumId>-<RequestId>-<FileName>
 *   POST sendappupdate                        registration JSON    -> appupdates/<TID>-<NewVersionCode>.json
 *   POST UploadFile?filename&tId&commandType  file bytes           -> files/<tId>-<commandType>-<filename>
 *   POST UploadAttachment?filename&tId        file bytes           -> attachments/<tId>-<filename>
 *   POST logs/<ThoriumId>                     log entries JSON     -> logs/<ThoriumId>-<n>.json
 *   POST CallWebServiceArgos/                 {"tid","content"}: answered from argos/ (below)
 *   GET  getappversion/<package name or version code>: AppInfo with this server's version
 *   GET  archives/<name>                      a file of the archives folder (east.zip, zones.zip...)
 * JSON answers carry {"Meta":{"_code":..,"_message":..}} with the HTTP status: 200 when done, 400
 * for a request the server cannot read, 404 for an unknown path or file.
 *
 * Argos data held in <storage folder>/argos/: <username>.transmitters (one transmitter id a line)
 * for each account the service knows, and <transmitter id>.positions (lines
 * "time in ms,latitude,longitude,location class").
 */
package shore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoreServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File store;
    private final File archives;
    private final int versionCode;
    private final String versionName;

    private ShoreServer(int port, File store, File archives, int versionCode, String versionName) throws IOException {
        this.store = store;
        this.archives = archives;
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts a server on the loopback address; port 0 takes a free port (see {@link #getPort()}).
     */
    public static ShoreServer start(int port, File store, File archives, int versionCode, String versionName)
            throws IOException {
        ShoreServer shore = new ShoreServer(port, store, archives, versionCode, versionName);
        shore.server.start();
        return shore;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: ShoreServer <port> <storage folder> <archives folder> <version code> [<version name>]");
            System.exit(2);
        }
        ShoreServer shore = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                Integer.parseInt(args[3]), args.length > 4 ? args[4] : args[3]);
        System.out.println("Shore stand-in at http://localhost:" + shore.getPort() + "/, storage " + args[1]
                + ", archives " + args[2] + ", version " + args[3]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith("getappversion/")) {
                answerVersion(exchange, decode(path.substring("getappversion/".length())));
            } else if (method.equals("GET") && path.startsWith("archives/")) {
                serveArchive(exchange, decode(path.substring("archives/".length())));
            } else if (method.equals("POST")) {
                post(exchange, path, readBody(exchange));
            } else {
                reply(exchange, 404, meta(404, "No " + method + " " + path));
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, meta(400, e.getMessage()));
        } catch (IOException e) {
            reply(exchange, 500, meta(500, e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void post(HttpExchange exchange, String path, byte[] body) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String kept;
        switch (path) {
            case "weather/request": {
                Map<String, Object> request = json(body);
                Map<String, Object> weather = child(request, "Weather");
                kept = keep("weather", name(field(weather, "ThoriumId"), field(weather, "RequestId")) + ".json", body);
                reply(exchange, 200, adminAnswer(kept, weather.get("RequestId")));
                return;
            }
            case "form/upload": {
                Map<String, Object> form = json(body);
                kept = keep("forms", name(field(form, "ThoriumId"), field(form, "RequestId"), field(form, "FormName"))
                        + ".json", body);
                reply(exchange, 200, adminAnswer(kept, form.get("RequestId")));
                return;
            }
            case "admincommand/response/upload": {
                Map<String, Object> response = json(body);
                kept = keep("admin", name(field(response, "ThoriumId"), field(response, "RequestId"),
                        field(response, "FileName")) + ".json", body);
                reply(exchange, 200, adminAnswer(kept, response.get("RequestId")));
                return;
            }
            case "admincommand/response/db/upload": {
                Map<String, Object> response = json(body);
                byte[] database = Base64.getDecoder().decode(field(response, "ResponseData"));
                kept = keep("db", name(field(response, "ThoriumId"), field(response, "RequestId"),
                        field(response, "FileName")), database);
                reply(exchange, 200, adminAnswer(kept, response.get("RequestId")));
                return;
            }
            case "sendappupdate": {
                Map<String, Object> registration = json(body);
                kept = keep("appupdates", name(field(registration, "TID"), field(registration, "NewVersionCode"))
                        + ".json", body);
                reply(exchange, 200, adminAnswer(kept, null));
                return;
            }
            case "UploadFile":
                kept = keep("files", name(param(query, "tId"), param(query, "commandType"), param(query, "filename")), body);
                reply(exchange, 200, meta(200, "Stored " + kept + " (" + body.length + " bytes)"));
                return;
            case "UploadAttachment":
                kept = keep("attachments", name(param(query, "tId"), param(query, "filename")), body);
                reply(exchange, 200, meta(200, "Stored " + kept + " (" + body.length + " bytes)"));
                return;
            case "CallWebServiceArgos": {
                Map<String, Object> request = json(body);
                String content = argos(field(request, "content"));
                reply(exchange, 200, "{\"Meta\":" + metaObject(200, "Argos request of " + field(request, "tid")
                        + " answered") + ",\"Content\":" + Json.quote(content) + "}");
                return;
            }
            default:
                if (path.startsWith("logs/") && path.length() > "logs/".length()) {
                    Map<String, Object> upload = json(body);
                    Object logs = upload.get("logs");
                    kept = keepNumbered("logs", name(decode(path.substring("logs/".length()))), body);
                    reply(exchange, 200, meta(200, "Stored " + kept + " ("
                            + (logs instanceof List ? ((List<?>) logs).size() : 0) + " log entries)"));
                    return;
                }
                reply(exchange, 404, meta(404, "No POST " + path));
        }
    }

    private void answerVersion(HttpExchange exchange, String asked) throws IOException {
        String message;
        String packageName = null;
        if (asked.matches("\\d+")) {
            int askedCode = Integer.parseInt(asked);
            message = askedCode < versionCode ? "Version " + versionCode + " is newer than " + askedCode
                    : "Version " + askedCode + " is the latest";
        } else if (!asked.isEmpty()) {
            packageName = asked;
            message = "Latest version of " + asked + " is " + versionCode;
        } else {
            throw new IllegalArgumentException("No version or package asked");
        }
        reply(exchange, 200, "{\"Meta\":" + metaObject(200, message) + ",\"AppInfo\":{"
                + (packageName != null ? "\"PackageName\":" + Json.quote(packageName) + "," : "")
                + "\"Version\":" + Json.quote(versionName) + ",\"VersionCode\":" + versionCode + "}}");
    }

    private void serveArchive(HttpExchange exchange, String name) throws IOException {
        File file = new File(archives, name);
        if (name.isEmpty() || !file.getCanonicalPath().startsWith(archives.getCanonicalPath() + File.separator)
                || !file.isFile()) {
            reply(exchange, 404, meta(404, "No archive " + name));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        long length = file.length();
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Answers an Argos request from what is held in argos/. "1,user,label" asks for the
     * transmitters of an account: "1,200,user,id,id..." (or "1,404,user" for an unknown account).
     * "2,count,start,end,$classes$user,label,id|id$..." asks for positions: "2," then one status a
     * group joined by '#', then "$id,lat|lon|time|class|..." for each transmitter of a known
     * account that has positions in the time range and classes, the latest count of them.
     */
    private String argos(String content) throws IOException {
        File folder = new File(store, "argos");
        String[] fields = content.split(",", -1);
        if (fields[0].equals("1") && fields.length >= 2) {
            List<String> transmitters = lines(new File(folder, name(fields[1]) + ".transmitters"));
            if (transmitters == null) {
                return "1,404," + fields[1];
            }
            return "1,200," + fields[1] + (transmitters.isEmpty() ? "" : "," + String.join(",", transmitters));
        }
        String[] sections = content.split("\\$", -1);
        String[] header = sections[0].split(",", -1);
        if (!header[0].equals("2") || header.length < 4 || sections.length < 2) {
            throw new IllegalArgumentException("Unknown Argos request: " + content);
        }
        int count = header[1].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(header[1]);
        long start = header[2].isEmpty() ? Long.MIN_VALUE : Long.parseLong(header[2]);
        long end = header[3].isEmpty() ? Long.MAX_VALUE : Long.parseLong(header[3]);
        List<String> classes = sections[1].isEmpty() ? null : Arrays.asList(sections[1].split(","));

        List<String> statuses = new ArrayList<>();
        StringBuilder blocks = new StringBuilder();
        for (int i = 2; i < sections.length; i++) {
            String[] group = sections[i].split(",", -1);
            List<String> known = lines(new File(folder, name(group[0]) + ".transmitters"));
            statuses.add(known == null ? "404" : "200");
            if (known == null || group.length < 3) {
                continue;
            }
            for (String id : group[2].split("\\|")) {
                List<String> positions = lines(new File(folder, name(id) + ".positions"));
                if (!known.contains(id) || positions == null) {
                    continue;
                }
                List<String[]> found = new ArrayList<>();
                for (String line : positions) {
                    String[] p = line.split(",");
                    long time = Long.parseLong(p[0].trim());
                    if (p.length >= 4 && time >= start && time <= end && (classes == null || classes.contains(p[3].trim()))) {
                        found.add(p);
                    }
                }
                found.sort((a, b) -> Long.compare(Long.parseLong(a[0].trim()), Long.parseLong(b[0].trim())));
                found = found.subList(Math.max(0, found.size() - count), found.size());
                if (found.isEmpty()) {
                    continue;
                }
                blocks.append('$').append(id).append(',');
                for (int f = 0; f < found.size(); f++) {
                    String[] p = found.get(f);
                    blocks.append(f == 0 ? "" : "|").append(p[1].trim()).append('|').append(p[2].trim())
                            .append('|').append(p[0].trim()).append('|').append(p[3].trim());
                }
            }
        }
        if (statuses.isEmpty()) {
            statuses.add("200");
        }
        return "2," + String.join("#", statuses) + blocks;
    }

    /** Writes data to folder/name under the storage folder and returns "folder/name". */
    private synchronized String keep(String folder, String name, byte[] data) throws IOException {
        File dir = new File(store, folder);
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, name).toPath(), data);
        return folder + "/" + name;
    }

    /** Like keep, as folder/prefix-n.json with the next free n. */
    private synchronized String keepNumbered(String folder, String prefix, byte[] data) throws IOException {
        int n = 1;
        while (new File(new File(store, folder), prefix + "-" + n + ".json").exists()) {
            n++;
        }
        return keep(folder, prefix + "-" + n + ".json", data);
    }

    private static List<String> lines(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The parts made safe as one file name and joined with '-'. */
    private static String name(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() == 0 ? "" : "-").append(part.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_"));
        }
        return sb.toString();
    }

    private static Map<String, Object> json(byte[] body) {
        return Json.object(new String(body, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Missing object " + key);
        }
        return (Map<String, Object>) value;
    }

    private static String field(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing field " + key);
        }
        return String.valueOf(value);
    }

    private static String param(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing query parameter " + key);
        }
        return value;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The AdminResponse the app's JSON senders read: Meta, and the kept file with the request id. */
    private static String adminAnswer(String kept, Object requestId) {
        String id = requestId == null ? "" : String.valueOf(requestId);
        return "{\"Meta\":" + metaObject(200, "Stored " + kept) + ",\"AdminResponse\":{\"FileName\":"
                + Json.quote(kept.substring(kept.indexOf('/') + 1))
                + (id.matches("-?\\d+") ? ",\"RequestId\":" + id : "") + "}}";
    }

    private static String meta(int code, String message) {
        return "{\"Meta\":" + metaObject(code, message) + "}";
    }

    private static String metaObject(int code, String message) {
        return "{\"_code\":" + code + ",\"_message\":" + Json.quote(String.valueOf(message)) + "}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
