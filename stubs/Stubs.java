// Stands in for the internet: one HTTPS server on 127.0.0.1:443 that answers every web service the app
// calls, picking the stand-in class by the Host header. Usage: java Stubs KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpHandler updates = new Updates(), seasonal = new Seasonal(), tiles = new Tiles();
        HttpHandler grid = new ModelGrid(), backend = new ForecastBackend();
        HOSTS.put("updates.example", updates);
        HOSTS.put("portal.example", updates);
        HOSTS.put("geocoding-api.open-meteo.com", new Geocoding());
        HOSTS.put("date.nager.at", new Holidays());
        HOSTS.put("forecast-preview.example", seasonal);
        HOSTS.put("seasonal-api.open-meteo.com", seasonal);
        HOSTS.put("forecast.example", ex -> (ex.getRequestURI().getPath().equals("/api/weather-model-grid") ? grid : backend).handle(ex));
        HOSTS.put("api.rainviewer.com", tiles);
        HOSTS.put("tilecache.rainviewer.com", tiles);
        HOSTS.put("server.arcgisonline.com", tiles);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Stubs::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stubs listening on 127.0.0.1:443 for " + HOSTS.keySet());
    }

    static void dispatch(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        try {
            HttpHandler h = HOSTS.get(host);
            if (h == null) send(ex, 404, "text/plain", "unknown host " + host);
            else h.handle(ex);
        } catch (IllegalArgumentException | DateTimeException e) {
            // Open-Meteo answers bad parameters with 400 and this error/reason JSON; here every
            // host, not only Open-Meteo's, answers argument and date errors with that shape.
            send(ex, 400, "application/json", "{\"error\":true,\"reason\":\"" + e.getMessage().replace("\"", "'") + "\"}");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
        System.out.println(ex.getResponseCode() + " " + host + ex.getRequestURI());
        ex.close();
    }

    static void send(HttpExchange ex, int status, String type, String body) {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception ignored) {}
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static double num(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw new IllegalArgumentException("missing parameter " + name);
        return Double.parseDouble(v);
    }

    /** Repeatable number in [0, 1) for the given inputs. */
    static double noise(long... parts) {
        long seed = 1125899906842597L;
        for (long p : parts) seed = 31 * seed + p;
        return new SplittableRandom(seed).nextDouble();
    }

    /** Daily mean temperature (°C) of a simple climate: colder north, higher up and in late January. */
    static double climate(double lat, double elevation, int dayOfYear) {
        double season = Math.cos(2 * Math.PI * (dayOfYear - 21) / 365.25);
        return 18.5 - 0.75 * (lat - 37) - 0.0065 * elevation - (7.5 + 0.4 * (lat - 37)) * season;
    }

    /** Chance (0–1) of a wet day: wetter in winter and on the western side. */
    static double wetness(double lon, int dayOfYear) {
        return 0.25 + 0.15 * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) + (lon < 22 ? 0.08 : 0);
    }

    static double round1(double v) { return Math.round(v * 10) / 10.0; }
}
