// Stand-in for the app's HTTP servers (CONTRACT.md): the file server on loopback:8443 (HTTPS, with the key in
// files.example.p12; the tests trust its certificate through trust.p12) and the Solr "users" core subset
// (update + geofilt select) on loopback:8983. Run: java stubs/http/StubHttp.java <dataDir> [<keyStore>]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves stored files over HTTPS and a small in-memory part of a Solr core's update and select
 * handlers over HTTP, each on a fixed loopback port.
 */
public class StubHttp {

    private static final Pattern DOC = Pattern.compile("\\{[^}]*\\}");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern LOCATION = Pattern.compile("\"location\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PT = Pattern.compile("pt=\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)");
    private static final Pattern D = Pattern.compile("\\bd=\\s*([-+0-9.eE]+)");

    private static Path sFiles;
    // Solr docs: id -> {lat, lng}; handlers run on the servers' single default thread
    private static final Map<String, double[]> sDocs = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        sFiles = Path.of(args.length > 0 ? args[0] : "/tmp/cyvevik-stubs", "files");
        Files.createDirectories(sFiles);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpsServer files = HttpsServer.create(new InetSocketAddress(loopback, 8443), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(tls(args.length > 1 ? args[1] : "stubs/http/files.example.p12")));
        files.createContext("/", StubHttp::handleFiles);
        files.start();

        HttpServer solr = HttpServer.create(new InetSocketAddress(loopback, 8983), 0);
        solr.createContext("/solr/users/", StubHttp::handleSolr);
        solr.start();
        System.out.println("StubHttp: files on 8443, solr on 8983, data in " + sFiles);
    }

    /** TLS with the stand-in's certificate for files.example, from a PKCS12 store (password changeit). */
    private static SSLContext tls(String keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keyStore))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    private static void handleFiles(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + path);
        if (!"YOUR_API_KEY".equals(ex.getRequestHeaders().getFirst("api_key"))
                || !"YOUR_API_SECRET".equals(ex.getRequestHeaders().getFirst("api_secret"))) {
            send(ex, 401, "unauthorized");
            return;
        }
        if (path.equals("/upload")) {
            Path file = fileFor(ex.getRequestHeaders().getFirst("file_key"));
            if (file == null) {
                send(ex, 400, "missing file_key");
                return;
            }
            Files.createDirectories(file.getParent());
            try (InputStream in = ex.getRequestBody()) {
                Files.write(file, in.readAllBytes());
            }
            send(ex, 200, "OK");
        } else if (path.startsWith("/get/")) {
            Path file = fileFor(path.substring(5));
            if (file == null || !Files.isRegularFile(file)) {
                send(ex, 404, "not found");
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        } else if (path.startsWith("/delete/")) {
            Path file = fileFor(path.substring(8));
            if (file == null || !Files.deleteIfExists(file))
                send(ex, 404, "not found");
            else
                send(ex, 200, "deleted");
        } else {
            send(ex, 404, "not found");
        }
    }

    /**
     * The stored file for a server path such as transfer/abc.jpg; null if empty or outside the store.
     */
    private static Path fileFor(String key) {
        if (key == null || key.isEmpty())
            return null;
        Path file = sFiles.resolve(key).normalize();
        return file.startsWith(sFiles) && !file.equals(sFiles) ? file : null;
    }

    private static void handleSolr(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (path.equals("/solr/users/update")) {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Unlike Solr, which parses the JSON update body, this stub regex-scans each
            // brace-free {...} block. Any body that mentions "delete" deletes every id found and
            // adds nothing, and an added document without a location is silently dropped.
            Matcher doc = DOC.matcher(body);
            boolean delete = body.contains("\"delete\"");
            while (doc.find()) {
                Matcher id = ID.matcher(doc.group());
                Matcher location = LOCATION.matcher(doc.group());
                if (id.find() && delete)
                    sDocs.remove(id.group(1));
                if (delete || !location.find())
                    continue;
                String[] latLng = location.group(1).split(",");
                sDocs.put(id.group(1), new double[]{Double.parseDouble(latLng[0].trim()),
                        Double.parseDouble(latLng[1].trim())});
            }
            send(ex, 200, "{\"responseHeader\":{\"status\":0}}");
        } else if (path.equals("/solr/users/select")) {
            double[] point = null;
            double distance = 0;
            List<String> excluded = new ArrayList<>();
            int rows = 10;
            double[] sortPoint = null;
            boolean nearestFirst = false;
            String query = ex.getRequestURI().getRawQuery();
            // Solr honours q, start, fl and many other parameters, but this stub ignores them. It
            // reads only rows, geofilt and -id: filter queries, pt and sort.
            for (String param : query == null ? new String[0] : query.split("&")) {
                int eq = param.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
                if (name.equals("rows")) {
                    rows = Integer.parseInt(value.trim());
                } else if (name.equals("fq") && value.startsWith("{!geofilt")) {
                    Matcher pt = PT.matcher(value);
                    Matcher d = D.matcher(value);
                    if (pt.find() && d.find()) {
                        point = new double[]{Double.parseDouble(pt.group(1)), Double.parseDouble(pt.group(2))};
                        distance = Double.parseDouble(d.group(1));
                    }
                } else if (name.equals("fq") && value.startsWith("-id:")) {
                    excluded.add(value.substring(4).trim());
                } else if (name.equals("pt")) {
                    String[] latLng = value.split(",");
                    sortPoint = new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
                } else if (name.equals("sort")) {
                    // Solr would apply any other sort value, but here it leaves results in
                    // insertion order.
                    nearestFirst = value.trim().equals("geodist() asc");
                }
            }
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, double[]> e : sDocs.entrySet()) {
                if (excluded.contains(e.getKey()))
                    continue;
                if (point == null || haversineKm(point, e.getValue()) <= distance)
                    ids.add(e.getKey());
            }
            if (nearestFirst && sortPoint != null) {
                double[] from = sortPoint;
                ids.sort(Comparator.comparingDouble(id -> haversineKm(from, sDocs.get(id))));
            }
            StringBuilder json = new StringBuilder("{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":")
                    .append(ids.size()).append(",\"start\":0,\"docs\":[");
            for (int i = 0; i < ids.size() && i < rows; i++) {
                // Each returned doc holds only its id, whereas Solr by default returns all stored
                // fields.
                json.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids.get(i)).append("\"}");
            }
            send(ex, 200, json.append("]}}").toString());
        } else {
            send(ex, 404, "not found");
        }
    }

    private static double haversineKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
