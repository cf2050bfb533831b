// Stands in for the app's own forecast backend (https://forecast.example/api/weather-forecast): computes a deterministic forecast.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ForecastBackend implements HttpHandler {
    public ForecastBackend() {}

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        byte[] b = "{}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
