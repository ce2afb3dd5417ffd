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

import org.json.JSONException;
import org.json.JSONObject;

public final class OcrServer {

    /** The result fields the app knows, in the app's spelling. */
    private static final String[] KEYS = {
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
            byte[] body = ex.getRequestBody().readAllBytes();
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
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(new JSONObject(requestJson).getString("idcard"));
        } catch (JSONException | IllegalArgumentException e) {
            return fail("no base64 idcard: " + e.getMessage());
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
        return reply(1, null, new JSONObject(fields));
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
            byte[] out = p.getInputStream().readAllBytes();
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
    private static Map<String, String> parseFields(String text) {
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

    private static String fail(String msg) {
        return reply(0, msg, new JSONObject());
    }

    private static String reply(int code, String msg, JSONObject result) {
        try {
            return new JSONObject().put("code", code).putOpt("msg", msg).put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
