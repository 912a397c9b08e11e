// Stand-in for the two push-token registration servers (https://push.example and
// https://www.cloudhost.example, path /regTokenApp.aspx), for tests and local runs.
// Usage: java stubs/push/PushServer.java KEYSTORE PORT LOGFILE
//   KEYSTORE: PKCS12 file made by stubs/push/keys.sh (password "changeit").
// GET /regTokenApp.aspx answers 200 when token, platform, deviceName, idProg and
// appNotification are all present and non-empty, else 400; other paths 404.
// Each registration is appended as one line to LOGFILE and printed to stdout.
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;

/**
 * Loads the keystore into a TLS context, binds the HTTPS server to the loopback address only, and
 * handles every path in one handler; the log line records the Host header without its port, a
 * repeated query key keeps its first value, and every answer is sent with no body.
 */
public class PushServer {
    static final String[] PARAMS = {"token", "platform", "deviceName", "idProg", "appNotification"};

    public static void main(String[] a) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        PrintWriter log = new PrintWriter(new FileWriter(a[2], StandardCharsets.UTF_8, true), true);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            int code = 404;
            if (ex.getRequestURI().getPath().equals("/regTokenApp.aspx")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                code = 200;
                StringBuilder line = new StringBuilder("host=").append(host(ex));
                for (String p : PARAMS) {
                    String v = q.get(p);
                    if (v == null || v.isEmpty()) code = 400;
                    line.append(' ').append(p).append('=').append(v == null ? "" : v);
                }
                line.append(" code=").append(code);
                synchronized (log) { log.println(line); }
                System.out.println(line);
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        System.out.println("PushServer listening on https://127.0.0.1:" + a[1]);
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
