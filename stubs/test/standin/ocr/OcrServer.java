/*
 * Stand-in for the ID card OCR web service the app posts to (IDCardOCRActivity's fixed OCR_URL);
 * not the real service: it runs the locally installed command-line OCR engine on the posted
 * image (upscaled 2x first) and reads plain "key: value" text lines from it.
 *
 * The app's URL is fixed, so the app reaches this server through the JVM's HTTP proxy settings:
 * start() sets http.proxyHost/http.proxyPort to this server, and HttpURLConnection then sends
 * "POST http://<service host>/id/ocr HTTP/1.1" here. Loopback URLs stay direct (default
 * http.nonProxyHosts). stop() clears the two properties again.
 *
 * Request:  POST /id/ocr, JSON body {"idcard": "<base64 jpeg>"}.
 * Reply:    {"code":1,"result":{"name":"...",...}} with the fields read from the image, or
 *           {"code":0,"msg":"...","result":{}} when nothing was read or the request was bad.
 */
package standin.ocr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class OcrServer {

    /** The result fields the app knows, in the app's spelling. */
    public static final String[] KEYS = {
        "name", "address", "citizenId", "gender", "nation",
        "birthday", "agency", "validDateBegin", "validDateEnd"
    };

    private static final String PATH = "/id/ocr";

    private final HttpServer server;

    private OcrServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port and points http.proxyHost/http.proxyPort at it. */
    public static OcrServer start() throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        OcrServer s = new OcrServer(http);
        http.createContext("/", s::handle);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and clears the proxy properties if they still point at it. */
    public void stop() {
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (!PATH.equals(path)) {
                reply(ex, 404, fail("no such path: " + path));
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 405, fail("POST required"));
            } else {
                reply(ex, 200, recognize(new String(body, StandardCharsets.UTF_8)));
            }
        } finally {
            ex.close();
        }
    }

    /** Turns the JSON request body into the JSON reply. */
    static String recognize(String requestJson) {
        String b64 = jsonStringField(requestJson, "idcard");
        if (b64 == null || b64.isEmpty()) {
            return fail("missing idcard");
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return fail("idcard is not base64");
        }
        String text;
        try {
            text = runTesseract(image);
        } catch (IOException e) {
            return fail("ocr failed: " + e.getMessage());
        }
        Map<String, String> fields = parseFields(text);
        if (fields.isEmpty()) {
            return fail("no fields recognized");
        }
        StringBuilder sb = new StringBuilder("{\"code\":1,\"result\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append("}}").toString();
    }

    /**
     * Runs "tesseract <file> stdout" on the image and returns its text. The image is first
     * upscaled 2x in grey (the app sends 640 px wide images; the engine misreads fewer
     * characters at the larger size); bytes the JVM cannot decode are passed on unchanged.
     */
    static String runTesseract(byte[] image) throws IOException {
        Path tmp = Files.createTempFile("ocr-standin-", ".img");
        try {
            Files.write(tmp, upscale(image));
            ProcessBuilder pb = new ProcessBuilder("tesseract", tmp.toString(), "stdout");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            byte[] out = readAll(p.getInputStream());
            try {
                if (!p.waitFor(60, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    throw new IOException("tesseract timed out");
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
            if (p.exitValue() != 0) {
                throw new IOException("tesseract exit " + p.exitValue());
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static byte[] upscale(byte[] image) throws IOException {
        BufferedImage src;
        try {
            src = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException | RuntimeException e) {
            src = null;
        }
        if (src == null) {
            return image;
        }
        BufferedImage dst = new BufferedImage(src.getWidth() * 2, src.getHeight() * 2,
                BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads "key: value" lines. Keys are matched to KEYS ignoring case, spaces and punctuation,
     * with the letters I/l and the digit 1 treated alike (a common OCR slip); values are kept as
     * read, trimmed. The first line for a key wins; empty values are skipped.
     */
    public static Map<String, String> parseFields(String text) {
        Map<String, String> byNorm = new LinkedHashMap<>();
        for (String k : KEYS) {
            byNorm.put(normKey(k), k);
        }
        Map<String, String> found = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = byNorm.get(normKey(line.substring(0, colon)));
            String value = line.substring(colon + 1).trim();
            if (key != null && !value.isEmpty() && !found.containsKey(key)) {
                found.put(key, value);
            }
        }
        // Keep the app's key order in the reply.
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String k : KEYS) {
            if (found.containsKey(k)) {
                ordered.put(k, found.get(k));
            }
        }
        return ordered;
    }

    private static String normKey(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == 'l' || c == '1' || c == '|') {
                sb.append('i');
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Finds "key": "<string>" in a flat JSON object and returns the unescaped string, or null. */
    static String jsonStringField(String json, String key) {
        String needle = "\"" + key + "\"";
        int from = 0;
        while (true) {
            int at = json.indexOf(needle, from);
            if (at < 0) {
                return null;
            }
            int i = skipWs(json, at + needle.length());
            if (i < json.length() && json.charAt(i) == ':') {
                i = skipWs(json, i + 1);
                if (i < json.length() && json.charAt(i) == '"') {
                    return readJsonString(json, i + 1);
                }
                return null;
            }
            from = at + 1;
        }
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Reads a JSON string body starting just after the opening quote; null if malformed. */
    private static String readJsonString(String s, int i) {
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= s.length()) {
                return null;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) {
                        return null;
                    }
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                    i += 4;
                    break;
                default: sb.append(e); // \" \\ \/
            }
        }
        return null;
    }

    private static String fail(String msg) {
        return "{\"code\":0,\"msg\":" + quote(msg) + ",\"result\":{}}";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
