// Stands in for the geocoding search (https://geocoding-api.open-meteo.com/v1/search): places from
// stubs/places.tsv whose Latin or Greek name starts with ?name= (case and accents ignored), largest first.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Geocoding implements HttpHandler {
    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replace('ς', 'σ').trim();
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        if (!ex.getRequestURI().getPath().equals("/v1/search")) { Stubs.send(ex, 404, "text/plain", "not found"); return; }
        Map<String, String> q = Stubs.query(ex);
        String name = plain(q.getOrDefault("name", ""));
        int count = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("count", "10"))));
        boolean greek = "el".equals(q.get("language"));
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/places.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            // Only prefix matches count here. The real search also matches fuzzily from three
            // letters on.
            if (name.length() >= 2 && f.length == 8 && !line.startsWith("#") && (plain(f[0]).startsWith(name) || plain(f[1]).startsWith(name))) found.add(f);
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b[7]), Long.parseLong(a[7])));
        StringBuilder out = new StringBuilder("{\"generationtime_ms\":0.1");
        for (int i = 0; i < found.size() && i < count; i++) {
            String[] f = found.get(i);
            // The real search gives each place its own feature code, timezone and country. Here
            // every result gets PPL, Europe/Athens and Greece.
            out.append(i == 0 ? ",\"results\":[" : ",").append("{\"id\":").append(Math.abs((f[0] + f[2]).hashCode()))
                    .append(",\"name\":\"").append(greek ? f[1] : f[0]).append("\",\"latitude\":").append(f[2])
                    .append(",\"longitude\":").append(f[3]).append(",\"elevation\":").append(f[4])
                    .append(",\"feature_code\":\"PPL\",\"country_code\":\"").append(f[6])
                    .append("\",\"timezone\":\"Europe/Athens\",\"population\":").append(f[7])
                    .append(",\"country\":\"").append(greek ? "Ελλάδα" : "Greece").append("\",\"admin1\":\"").append(f[5]).append("\"}");
        }
        Stubs.send(ex, 200, "application/json", out.append(found.isEmpty() ? "}" : "]}").toString());
    }
}
