// Stands in for the update server (https://updates.example and https://portal.example): the release JSON
// /forecast/app-release-stable.json is computed from stubs/release.properties, and /forecast/app-release-CODE.apk
// serves the package it names. No signed APK can be built here, so the package is a short plain file; its sha256
// is the real hash of those bytes, so the app's download passes the hash check and its package check rejects it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

public class Updates implements HttpHandler {
    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        Properties p = new Properties();
        try (FileReader in = new FileReader("stubs/release.properties", StandardCharsets.UTF_8)) { p.load(in); }
        long code = Long.parseLong(p.getProperty("versionCode").trim());
        String name = p.getProperty("versionName", String.valueOf(code)).trim();
        byte[] pkg = ("ZalratroForecast " + name + " (" + code + "): no signed package is built in stubs\n")
                .getBytes(StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/forecast/app-release-" + code + ".apk")) {
            Stubs.send(ex, 200, "application/octet-stream", pkg);
        } else if (path.equals("/forecast/app-release-stable.json")) {
            StringBuilder sha = new StringBuilder(), changes = new StringBuilder();
            for (byte b : sha256(pkg)) sha.append(String.format("%02x", b & 255));
            for (String c : p.getProperty("changes", "").split("\\|"))
                if (!c.isBlank()) changes.append(changes.length() == 0 ? "" : ",").append('"').append(c.trim().replace("\"", "'")).append('"');
            Stubs.send(ex, 200, "application/json", "{\"versionCode\":" + code + ",\"versionName\":\"" + name
                    + "\",\"apkUrl\":\"https://updates.example/forecast/app-release-" + code + ".apk\",\"sha256\":\""
                    + sha + "\",\"size\":" + pkg.length + ",\"changes\":[" + changes + "]}");
        } else Stubs.send(ex, 404, "text/plain", "not found");
    }

    static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
