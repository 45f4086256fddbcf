package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the video site and the parser server, which can't be reached here. Clients reach
 * it as their HTTP proxy (http.proxyHost, http.proxyPort), so the addresses in the code stay.
 * The folder holds one sub-folder a video id, one file a stream named by its itag (18.mp4), and
 * the parser scripts (*.lua) that the parser server hands out, the newest first.
 */
public class VideoSiteServer {
    private final File folder;
    private final HttpServer server;
    /** The error reports received, in order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public VideoSiteServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/get_video_info")) {
                answer(exchange, 200, videoInfo(param(query, "video_id")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/lua-ext-parser.ytb")) {
                File script = newestScript();
                answer(exchange, script == null ? 404 : 200, script == null ? new byte[0] : Files.readAllBytes(script.toPath()));
            } else if (path.equals("/lua-parser-error.ytb")) {
                String report = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
                System.out.println("parser error report: " + report);
                reports.add(report);
                answer(exchange, 200, new byte[0]);
            } else if (path.startsWith("/videos/") && !path.contains("..")
                    && new File(folder, path.substring(8)).isFile()) {
                answer(exchange, 200, Files.readAllBytes(new File(folder, path.substring(8)).toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private String videoInfo(String vid) {
        File[] streams = vid == null || vid.isEmpty() ? null : new File(folder, vid).listFiles();
        if (streams == null || streams.length == 0) {
            return "status=fail&errorcode=100&reason=" + encode("This video does not exist.");
        }
        StringBuilder map = new StringBuilder();
        for (File stream : streams) {
            String url = "http://localhost:" + port() + "/videos/" + vid + "/" + stream.getName();
            // Each entry holds only itag and url, as itag=18 for 18.mp4; the site's own map also
            // carries type and quality.
            map.append(map.length() == 0 ? "" : ",")
                    .append("itag=").append(stream.getName().replaceFirst("\\..*$", ""))
                    .append("&url=").append(encode(url));
        }
        return "status=ok&video_id=" + vid + "&url_encoded_fmt_stream_map=" + encode(map.toString());
    }

    private File newestScript() {
        File newest = null;
        File[] scripts = folder.listFiles((dir, name) -> name.endsWith(".lua"));
        for (File script : scripts == null ? new File[0] : scripts) {
            if (newest == null || script.lastModified() > newest.lastModified()) {
                newest = script;
            }
        }
        return newest;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Arguments: port, folder. */
    public static void main(String[] args) throws IOException {
        VideoSiteServer server = new VideoSiteServer(new File(args[1]), Integer.parseInt(args[0]));
        System.out.println("video site and parser server stand-in on localhost:" + server.port()
                + ", serving " + args[1] + "; point clients at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + server.port());
    }
}
