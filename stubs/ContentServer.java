/*
 * Stand-in for the app's content server (AppConst.CONTENTS_SERVER_REAL), which can't be had here.
 * Run: java stubs/ContentServer.java PORT DIR, then start the app with -Dcontents.server=http://127.0.0.1:PORT/
 * Its answers come from DIR, read anew at each request:
 *   DIR/app.properties  appid, version, appStoreUrl, forceUpdateYn: what cmm/app/version answers
 *   DIR/<n>/...         the web contents (paths under webApp) changed in content version n: cmm/contents
 *                       lists the files of the versions above currver (a later copy wins), served as files/<n>/...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class ContentServer {
    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("content server on port " + args[0] + ", answers from " + dir);
    }

    static void answer(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, path.replaceFirst("^/files/", ""));
        if (path.startsWith("/files/") && file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
            exchange.close();
            return;
        }
        Properties app = new Properties();
        try (Reader reader = new FileReader(new File(dir, "app.properties"))) {
            app.load(reader);
        }
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        if (!app.getProperty("appid").equals(params.get("appid"))) {
            send(exchange, 400, "{\"message\":\"unknown appid\"}");
        } else if (path.equals("/cmm/app/version")) {
            send(exchange, 200, String.format("{\"version\":\"%s\",\"appStoreUrl\":\"%s\",\"forceUpdateYn\":\"%s\"}",
                    app.getProperty("version"), app.getProperty("appStoreUrl"), app.getProperty("forceUpdateYn")));
        } else if (path.equals("/cmm/contents")) {
            int lastver = Integer.parseInt(params.getOrDefault("currver", "0"));
            TreeMap<Integer, Path> versions = new TreeMap<>();
            for (File folder : dir.listFiles((d, name) -> name.matches("\\d+"))) {
                versions.put(Integer.parseInt(folder.getName()), folder.toPath());
            }
            Map<String, String> files = new TreeMap<>();
            for (Map.Entry<Integer, Path> version : versions.tailMap(lastver, false).entrySet()) {
                lastver = version.getKey();
                try (Stream<Path> walk = Files.walk(version.getValue())) {
                    walk.filter(Files::isRegularFile).map(f -> "/" + version.getValue().relativize(f)).forEach(name -> files.put(name,
                            String.format("{\"name\":\"%s\",\"url\":\"http://%s/files/%d%s\"}", name,
                                    exchange.getRequestHeaders().getFirst("Host"), version.getKey(), name)));
                }
            }
            send(exchange, 200, "{\"lastver\":" + lastver + ",\"list\":[" + String.join(",", files.values()) + "]}");
        } else {
            send(exchange, 404, "{\"message\":\"not found\"}");
        }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
