// Stand-in for the servers the app calls and that can't be had here: the video site
// (https://videosite.example), the media proxies (https://media-proxy.example,
// https://videoproxy.example) and a video CDN (https://v.lzcdn.example). One HTTPS server on
// 443 answers all of them from its own small data; the JVM that runs the app resolves those
// names to 127.0.0.1 (stubs/hosts) and trusts the certificate the build makes (target/stub.p12).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteStandIn {
    public static final String SITE = "https://videosite.example", CDN = "https://v.lzcdn.example";
    /** Series: vod id, source, then the episode names. Series 202 plays through master playlists. */
    static final String[][] SERIES = {{"101", "lz", "第1集", "第2集", "第3集"}, {"202", "ff", "上集", "下集"}};
    public static final int SEGMENTS = 3, SEGMENT_BYTES = 2048, APK_BYTES = 1_200_000;
    /** Each upd-log and play-log call, as path?query, in arrival order. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    private static HttpsServer server;

    /** Starts the server once; keystore and password are the JVM's javax.net.ssl.trustStore ones. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SiteStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
        server.start();
    }

    /** The playlist URL of an episode on the CDN. */
    public static String episodeUrl(String vid, String src, int idx) {
        return CDN + "/media/" + vid + "/" + src + "/" + idx + "/index.m3u8";
    }

    /** The bytes of one generated segment. */
    public static byte[] segment(String episodePath, int n) {
        byte[] seed = (episodePath + "#" + n + ";").getBytes(StandardCharsets.UTF_8), b = new byte[SEGMENT_BYTES];
        for (int i = 0; i < b.length; i++) b[i] = seed[i % seed.length];
        return b;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
        Map<String, String> p = query(q);
        try {
            if (path.equals("/video/api/upd-log") || path.equals("/video/api/play-log")) {
                LOG.add(path + "?" + q);
                System.out.println("[stand-in] " + path + "?" + q);
                send(ex, 200, "text/plain", "ok");
            } else if (path.equals("/video/api/live_ep")) {
                String[] s = series(p.get("vod_id"), p.get("src"));
                int idx = Integer.parseInt(p.get("idx"));
                boolean known = s != null && idx >= 0 && idx < s.length - 2;
                send(ex, 200, "application/json", known ? "{\"url\":\"" + episodeUrl(s[0], s[1], idx).replace("/", "\\/") + "\"}" : "{}");
            } else if (path.equals("/video/api/proxy_m3u8")) {
                proxy(ex, p.get("url"));
            } else if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", new byte[path.contains("small") ? 4096 : APK_BYTES]);
            } else {
                String html = page(path.split("/"));
                if (html == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** Site pages: start page, series pages /vod/<vid>/<src>, H5 pages /h5/<vid>/<src>/<idx>. */
    private static String page(String[] parts) {
        if (parts.length == 0) {
            StringBuilder b = new StringBuilder("<h1>影视</h1><ul>");
            for (String[] s : SERIES) b.append("<li><a href=\"/vod/").append(s[0]).append('/').append(s[1]).append("\">剧集 ").append(s[0]).append("</a></li>");
            return b.append("</ul><a href=\"").append(SITE).append("/play?url=").append(enc(episodeUrl("101", "lz", 0))).append("\">播放页</a>")
                    .append("<a href=\"/h5/101/lz/1\" onclick=\"CarBridge.playH5(this.href); return false;\">H5</a><a href=\"/download/CarPlayer-IJK.apk\">更新</a>").toString();
        }
        String[] s = parts.length >= 4 ? series(parts[2], parts[3]) : null;
        if (s == null) return null;
        if (parts[1].equals("vod") && parts.length == 4) {
            StringBuilder b = new StringBuilder("<ul class=\"ep-list\" data-vod=\"" + s[0] + "\" data-src=\"" + s[1] + "\">");
            for (int i = 2; i < s.length; i++) b.append("<li><a href=\"").append(episodeUrl(s[0], s[1], i - 2)).append("\">").append(s[i]).append("</a></li>");
            return b.append("</ul>").toString();
        }
        if (parts[1].equals("h5") && parts.length == 5)
            return "<div id=\"player\"></div><script>var cfg={\"url\":\"" + episodeUrl(s[0], s[1], Integer.parseInt(parts[4])) + "\"};</script>";
        return null;
    }

    /** /media/<vid>/<src>/<idx>/[hd/](index.m3u8|seg<n>.ts); series 202 starts with a master playlist. */
    private static void media(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        String[] s = parts.length >= 6 ? series(parts[2], parts[3]) : null;
        int idx = s == null ? -1 : Integer.parseInt(parts[4]), n;
        String file = parts[parts.length - 1];
        boolean hd = parts.length == 7 && parts[5].equals("hd"), master = s != null && s[0].equals("202");
        if (idx < 0 || idx >= s.length - 2 || parts.length > 7 || (parts.length == 7 && !hd) || (hd && !master)) { send(ex, 404, "text/plain", "no such media"); return; }
        if (file.equals("index.m3u8") && master && !hd) {
            send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhd/index.m3u8\n");
        } else if (file.equals("index.m3u8")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) b.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            send(ex, 200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
        } else if (file.matches("seg\\d+\\.ts") && (n = Integer.parseInt(file.substring(3, file.length() - 3))) < SEGMENTS) {
            send(ex, 200, "video/mp2t", segment(path.substring(0, path.lastIndexOf('/')), n));
        } else send(ex, 404, "text/plain", "no such media");
    }

    /**
     * Fetches url: a playlist comes back with every URI absolute (nested playlists through this
     * proxy again), a page is resolved to the first .m3u8 URL in it, anything else passes through.
     */
    private static void proxy(HttpExchange ex, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        if (code != 200) { send(ex, code, "text/plain", "upstream " + code); return; }
        String body;
        try (InputStream in = c.getInputStream()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        String self = "https://" + ex.getRequestHeaders().getFirst("Host") + "/video/api/proxy_m3u8?url=";
        if (body.trim().startsWith("#EXTM3U")) {
            StringBuilder b = new StringBuilder();
            for (String line : body.split("\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    line = new URL(new URL(url), line).toString();
                    if (line.contains(".m3u8")) line = self + enc(line);
                }
                b.append(line).append('\n');
            }
            send(ex, 200, "application/vnd.apple.mpegurl", b.toString());
            return;
        }
        Matcher m = Pattern.compile("https?://[^\\s\"'<>]+\\.m3u8[^\\s\"'<>]*").matcher(body);
        if (m.find()) proxy(ex, m.group());
        else send(ex, 200, c.getContentType(), body);
    }

    private static String[] series(String vid, String src) {
        for (String[] s : SERIES) if (s[0].equals(vid) && s[1].equals(src)) return s;
        return null;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
