// Stand-in for Google Drive's public folder view and file download, which can't be reached
// here. It serves YbDrive's requests on loopback from a local folder: each file and
// sub-folder gets an id made from its path, a folder is listed in the shape of Drive's
// embedded folder view, and a file over LARGE bytes sits behind a warning page whose form
// leads to the file, as Drive does for a file too large to scan (Drive's own limit is far
// higher; this one is small so the step can be tried).
//   java stubs/servers/DriveStub.java FOLDER [PORT]
// At start it prints its address and the id of FOLDER itself.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class DriveStub {
    static final long LARGE = 1 << 20;
    static Path root;
    static String address;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]).getCanonicalFile().toPath();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Drive stand-in on " + address + ", folder id " + id(root));
    }

    static void handle(HttpExchange x) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Optional<Path> found = find(q.getOrDefault("id", ""));
        String path = x.getRequestURI().getPath();
        if (path.equals("/embeddedfolderview") && found.isPresent() && Files.isDirectory(found.get())) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><div class=\"flip-entries\">");
            SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.ENGLISH);
            try (Stream<Path> entries = Files.list(found.get()).sorted()) {
                for (Path p : (Iterable<Path>) entries::iterator) {
                    String id = id(p);
                    String link = Files.isDirectory(p) ? address + "/drive/folders/" + id : address + "/file/d/" + id + "/view?usp=drive_web";
                    page.append("<div class=\"flip-entry\" id=\"entry-").append(id).append("\" tabindex=\"0\" role=\"link\">")
                        .append("<div class=\"flip-entry-info\"><a href=\"").append(link).append("\" target=\"_blank\">")
                        .append("<div class=\"flip-entry-title\">").append(escape(p.getFileName().toString())).append("</div></a></div>")
                        .append("<div class=\"flip-entry-last-modified\"><div>")
                        .append(day.format(new Date(Files.getLastModifiedTime(p).toMillis()))).append("</div></div></div>");
                }
            }
            reply(x, 200, "text/html; charset=utf-8", page.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if ((path.equals("/uc") || path.equals("/download")) && found.isPresent() && Files.isRegularFile(found.get())) {
            Path file = found.get();
            if (path.equals("/uc") && Files.size(file) > LARGE) {
                String page = "<!DOCTYPE html><html><body><p>" + escape(file.getFileName().toString())
                    + " is too large for Google Drive to scan for viruses.</p>"
                    + "<form id=\"download-form\" action=\"" + address + "/download\" method=\"get\">"
                    + "<input type=\"submit\" value=\"Download anyway\">"
                    + "<input type=\"hidden\" name=\"id\" value=\"" + q.get("id") + "\">"
                    + "<input type=\"hidden\" name=\"export\" value=\"download\">"
                    + "<input type=\"hidden\" name=\"confirm\" value=\"t\"></form></body></html>";
                reply(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download") && !"t".equals(q.get("confirm"))) {
                reply(x, 400, "text/plain", "not confirmed".getBytes(StandardCharsets.UTF_8));
            } else {
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
                reply(x, 200, "application/octet-stream", Files.readAllBytes(file));
            }
        } else {
            reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The id of a file or folder: a digest of its path below the root. */
    static String id(Path p) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(
            root.relativize(p).toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b & 0xff));
        return hex.substring(0, 33);
    }

    static Optional<Path> find(String id) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(p -> {
                try { return id(p).equals(id); } catch (Exception e) { return false; }
            }).findFirst();
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }
}
