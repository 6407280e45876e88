// Stand-in for the app's backend server: replaces the HTTPS services at services.example that the
// app loads or posts to. /files/<name> serves the pictures and logos the server hands out,
// /upload takes the multipart uploads of HttpHelper.uploadFile (form field uploadToken, file field
// file), /terms_of_use/ and /appinfo/ answer the documents CustomizeController links to, and
// /api/extern/bugReport keeps the ACRA crash reports in target/stubserver/bugreports/.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

class Web {
    static Path filesDir;
    static final Path BUG_REPORTS = Paths.get("target/stubserver/bugreports");
    static final AtomicInteger reportCount = new AtomicInteger();
    static final Map<String, String> DOCUMENTS = Map.of(
            "privacy", "Datenschutzerklärung", "toc", "Nutzungsbedingungen",
            "consentDeclaration", "Einwilligungserklärung", "imprint", "Impressum");

    static void start(SSLContext tls, InetAddress address, int port, Path files) throws IOException {
        filesDir = files;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Web::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** A file from stubs/server/files, or null; names are plain (no paths). */
    static byte[] file(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".")) return null;
        try {
            return Files.readAllBytes(filesDir.resolve(name));
        } catch (IOException ex) {
            return null;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/files/")) {
                byte[] data = file(path.substring("/files/".length()));
                status = data == null ? reply(ex, 404, "text/plain", "not found") : reply(ex, 200, "image/png", data);
            } else if (method.equals("POST") && path.equals("/upload")) {
                status = upload(ex, body);
            } else if (method.equals("GET") && (path.equals("/terms_of_use/") || path.equals("/terms_of_use"))) {
                status = document(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (method.equals("GET") && (path.equals("/appinfo/") || path.equals("/appinfo"))) {
                status = appInfo(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (method.equals("POST") && path.equals("/api/extern/bugReport")) {
                status = bugReport(ex, body);
            } else {
                status = reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace(StubServer.OUT);
            status = reply(ex, 500, "text/plain", "internal error");
        }
        StubServer.log("[https] " + method + " " + path + " -> " + status);
    }

    static int reply(HttpExchange ex, int status, String type, String text) throws IOException {
        return reply(ex, status, type + (type.startsWith("text/") || type.endsWith("json") ? "; charset=utf-8" : ""), text.getBytes(StandardCharsets.UTF_8));
    }

    static int reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        return status;
    }

    // ---- uploads ----

    static int upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
        if (parts == null || !parts.containsKey("uploadToken") || !parts.containsKey("file"))
            return reply(ex, 400, "text/plain", "multipart body with uploadToken and file expected");
        String token = new String(parts.get("uploadToken"), StandardCharsets.UTF_8);
        try {
            JsonObject answer = StubServer.receiveUpload(token, parts.get("file"));
            return reply(ex, 200, "application/json", answer.toString());
        } catch (StubServer.Fail f) {
            return reply(ex, f.code, "text/plain", f.code == 404 ? "unknown upload token" : f.code == 409 ? "already uploaded" : "file size does not match");
        }
    }

    /** Parses multipart/form-data into field name -> bytes; null when it is not multipart. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        if (contentType == null) return null;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || !bm.find()) return null;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        Pattern namePattern = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int end = indexOf(body, nextDelimiter, start);
            if (end < 0) return null;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) return null;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                Matcher nm = namePattern.matcher(h.substring(h.indexOf(':') + 1));
                if (nm.find()) parts.put(nm.group(1), java.util.Arrays.copyOfRange(body, headerEnd + 4, end));
            }
            pos = end + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- documents ----

    static String page(String title, String... paragraphs) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>").append(Catalog.esc(title))
                .append("</title></head><body><h1>").append(Catalog.esc(title)).append("</h1>");
        for (String p : paragraphs) h.append("<p>").append(Catalog.esc(p)).append("</p>");
        return h.append("</body></html>").toString();
    }

    static int document(HttpExchange ex, Map<String, String> q) throws IOException {
        String type = q.get("type"), title = type == null ? null : DOCUMENTS.get(type);
        if (title == null) return reply(ex, 404, "text/plain", "unknown document type");
        String about = "Dieses Dokument gilt für die App.";
        if (q.containsKey("pharmacyId")) {
            JsonObject p;
            try {
                p = StubServer.catalog.pharmacy(Integer.parseInt(q.get("pharmacyId")));
            } catch (NumberFormatException e) {
                p = null;
            }
            if (p == null) return reply(ex, 404, "text/plain", "unknown pharmacy");
            about = "Dieses Dokument gilt für die " + Catalog.str(p, "name") + ", " + Catalog.str(p, "street") + ", "
                    + Catalog.str(p, "zip") + " " + Catalog.str(p, "city") + ".";
        }
        return reply(ex, 200, "text/html", page(title,
                "Dokumenttyp: " + type + (q.containsKey("mid") ? ", App-Variante (mid): " + q.get("mid") : ""),
                about,
                "Platzhalter des Test-Servers: der verbindliche Text wird vom Betreiber bereitgestellt."));
    }

    static int appInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject android = Catalog.obj(Catalog.obj(StubServer.catalog.settings, "appVersions"), "android");
        return reply(ex, 200, "text/html", page("App-Info",
                "Informationen zur App (Betriebssystem os=" + q.getOrDefault("os", "") + ", Typ type=" + q.getOrDefault("type", "") + ").",
                "Aktuelle Android-Version: " + Catalog.str(android, "current") + ", mindestens erforderlich: " + Catalog.str(android, "least") + ".",
                "Platzhalter des Test-Servers."));
    }

    // ---- crash reports ----

    static int bugReport(HttpExchange ex, byte[] body) throws IOException {
        JsonObject auth = Catalog.obj(StubServer.catalog.settings, "bugReport");
        if (auth != null) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (Catalog.str(auth, "login") + ":" + Catalog.str(auth, "password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return reply(ex, 401, "text/plain", "unauthorized");
        }
        Files.createDirectories(BUG_REPORTS);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Path file = BUG_REPORTS.resolve("bugreport-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + "-" + reportCount.incrementAndGet() + (type.contains("json") ? ".json" : ".txt"));
        Files.write(file, body);
        StubServer.log("[bugreport] saved " + file + " (" + body.length + " bytes)");
        return reply(ex, 200, "text/plain", "OK");
    }
}
