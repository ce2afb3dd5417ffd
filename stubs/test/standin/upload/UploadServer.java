/*
 * Stand-in for the server that receives the self-service recording upload (RecUploadDialog's
 * multipart POST to Business.helpBean.url); not the real service: a small loopback HTTP server
 * that checks the Bearer token, parses the multipart body, keeps the file and answers with JSON
 * computed from what it received.
 *
 * POST /upload
 *   missing/wrong "Authorization: Bearer <token>" -> 401 {"code":401,"msg":"unauthorized"}
 *   no multipart file part                       -> 400 {"code":400,"msg":"..."}
 *   otherwise                                    -> 200 {"code":0,"msg":"ok",<text params>...,
 *                                                   "filename":..,"size":..}
 *
 * A part's name= and filename= are taken from anywhere in its header lines.
 */
package standin.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadServer {

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s:])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"[^\"]*\"|[^;\\s]+)");

    private final HttpServer server;
    private final String token;
    private final Path receivedDir;
    private final AtomicInteger requests = new AtomicInteger();

    private volatile Map<String, String> lastParams = Collections.emptyMap();
    private volatile String lastFileName;
    private volatile byte[] lastFile;

    private UploadServer(String token) throws IOException {
        this.token = token;
        this.receivedDir = Files.createDirectories(
                Files.createTempDirectory("upload-standin-").resolve("received"));
        this.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free loopback port, accepting "Authorization: Bearer " + token. */
    public static UploadServer start(String token) throws IOException {
        UploadServer s = new UploadServer(token);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL to hand to the app as the upload address. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/upload";
    }

    /** Number of POSTs to /upload so far, accepted or not. */
    public int requests() {
        return requests.get();
    }

    /** Text parts (name -> value, in order) of the last accepted upload; empty before any. */
    public Map<String, String> lastParams() {
        return lastParams;
    }

    /** filename= of the last accepted file part, as sent. */
    public String lastFileName() {
        return lastFileName;
    }

    /** Bytes of the last accepted file part, or null before any. */
    public byte[] lastFile() {
        return lastFile == null ? null : lastFile.clone();
    }

    /** Stops the server and deletes the received files. */
    public void stop() {
        server.stop(0);
        try (Stream<Path> paths = Files.walk(receivedDir.getParent())) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("/upload".equals(path) && "POST".equalsIgnoreCase(method)) {
                requests.incrementAndGet();
                upload(ex, body);
            } else {
                reply(ex, 404, "{\"code\":404,\"msg\":\"not found\"}", "application/json");
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.trim().regionMatches(true, 0, "Bearer ", 0, 7)
                || !auth.trim().substring(7).trim().equals(token)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            reply(ex, 401, "{\"code\":401,\"msg\":\"unauthorized\"}", "application/json");
            return;
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            reply(ex, 400, "{\"code\":400,\"msg\":\"no multipart boundary\"}", "application/json");
            return;
        }
        String boundary = bm.group(1).replace("\"", "");

        Map<String, String> params = new LinkedHashMap<>();
        String[] fileMeta = new String[2]; // field name, filename
        byte[][] fileBytes = new byte[1][];
        if (!parseMultipart(body, boundary, params, fileMeta, fileBytes) || fileBytes[0] == null) {
            reply(ex, 400, "{\"code\":400,\"msg\":\"no file part\"}", "application/json");
            return;
        }

        Path saved = receivedDir.resolve(safeName(fileMeta[1]));
        Files.write(saved, fileBytes[0]);
        lastParams = Collections.unmodifiableMap(params);
        lastFileName = fileMeta[1];
        lastFile = fileBytes[0];

        JSONObject json = new JSONObject();
        try {
            json.put("code", 0).put("msg", "ok");
            for (Map.Entry<String, String> e : params.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
            json.put("filename", fileMeta[1]).put("size", fileBytes[0].length);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, 200, json.toString(), "application/json");
    }

    /**
     * Splits the body on "--boundary" delimiters. Parts with a filename= go to the file slots
     * (the first one wins), the others to params. Returns false if no delimiter was found.
     */
    private static boolean parseMultipart(byte[] body, String boundary, Map<String, String> params,
            String[] fileMeta, byte[][] fileBytes) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            return false;
        }
        pos += delim.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return true; // closing delimiter
            }
            // skip transport padding and the CRLF after the delimiter
            while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) {
                pos++;
            }
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            } else {
                return true; // truncated; keep what we have
            }
            int end = indexOf(body, nextDelim, pos);
            if (end < 0) {
                return true; // no closing delimiter; drop the unterminated part
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            String headers;
            int contentStart;
            if (headerEnd < 0 || headerEnd > end) {
                headers = "";
                contentStart = pos;
            } else {
                headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
                contentStart = headerEnd + 4;
            }
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(java.util.Locale.ROOT).contains("content-disposition")) {
                    Matcher n = NAME.matcher(line);
                    if (n.find()) {
                        name = n.group(1);
                    }
                    Matcher f = FILENAME.matcher(line);
                    if (f.find()) {
                        filename = f.group(1);
                    }
                }
            }
            byte[] content = new byte[end - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            if (filename != null) {
                if (fileBytes[0] == null) {
                    fileMeta[0] = name;
                    fileMeta[1] = filename;
                    fileBytes[0] = content;
                }
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + nextDelim.length;
        }
    }

    /** Last path segment of the name, without anything that could leave receivedDir. */
    private static String safeName(String name) {
        String n = name == null ? "" : name;
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            n = "file";
        }
        return n;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int status, String body, String type)
            throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
