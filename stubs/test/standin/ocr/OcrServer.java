/*
 * Stand-in for the ID card OCR web service the app posts to (IDCardOCRActivity's fixed OCR_URL);
 * not the real service: it runs the locally installed command-line OCR engine on the posted
 * image (upscaled 2x first) and reads plain "key: value" text lines from it.
 *
 * The app's URL is fixed (HTTPS), so the app reaches this server through the JVM's proxy settings:
 * start() points https.proxyHost/https.proxyPort at a small tunnel here, which answers the
 * client's "CONNECT <service host>:443" and passes the bytes on to this HTTPS server. Its
 * certificate is made for the service host on each start (keytool, self-signed) and trusted through
 * HttpsURLConnection's default socket factory, so the client's host check runs as usual. Loopback
 * URLs stay direct (default http.nonProxyHosts). stop() puts the properties and factory back.
 *
 * Request:  POST /id/ocr, JSON body {"idcard": "<base64 jpeg>"}.
 * Reply:    {"code":1,"result":{"name":"...",...}} with the fields read from the image, or
 *           {"code":0,"msg":"...","result":{}} when nothing was read or the request was bad.
 */
package standin.ocr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class OcrServer {

    /** The result fields the app knows, in the app's spelling. */
    private static final String[] KEYS = {
        "name", "address", "citizenId", "gender", "nation",
        "birthday", "agency", "validDateBegin", "validDateEnd"
    };

    private static final String PATH = "/id/ocr";
    /** The host of the app's OCR_URL, which the certificate is made for. */
    private static final String HOST = "openapi.situdata.com";

    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private OcrServer(HttpsServer server, ServerSocket tunnel) {
        this.server = server;
        this.tunnel = tunnel;
    }

    /** Starts on free loopback ports and points https.proxyHost/https.proxyPort at the tunnel. */
    public static OcrServer start() throws IOException {
        SSLContext tls = selfSignedTls();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        OcrServer s = new OcrServer(https, new ServerSocket(0, 50, loopback));
        https.createContext("/", s::handle);
        https.start();
        daemon(s::acceptTunnels);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.tunnel.getLocalPort()));
        return s;
    }

    /** Stops both servers and puts back the proxy properties and the socket factory. */
    public void stop() {
        if (String.valueOf(tunnel.getLocalPort()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    /** A key pair and self-signed certificate for HOST, as server key and as the only trusted root. */
    private static SSLContext selfSignedTls() throws IOException {
        Path store = Files.createTempFile("ocr-standin-", ".p12");
        Files.delete(store);   // keytool makes it
        String pass = "standin";
        try {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "ocr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", pass)
                    .redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, pass.toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, pass.toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ocr-standin-tunnel");
        t.setDaemon(true);
        t.start();
    }

    private void acceptTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> relay(client));
        }
    }

    /** Answers the client's CONNECT, then passes bytes both ways between it and the HTTPS server. */
    private void relay(Socket client) {
        try (Socket c = client; Socket https = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> {
                try {
                    in.transferTo(https.getOutputStream());
                    https.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            https.getInputStream().transferTo(out);
        } catch (IOException ignored) {
            // either side closed
        }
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
