// Stands in for the forecast model grid (https://forecast.example/api/weather-model-grid?domain=greece&...):
// mode=frame&field=F&hour=H gives one 22×30 grid of points over Greece, mode=mobile-series&field=F gives
// the grids for hours 0–48 every 3 hours. Values are computed from place and valid time (smooth waves on
// top of the climate in Stubs), for the latest 6-hourly run.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

/**
 * Answers grid requests with values computed by formulas from place and valid time rather than
 * from any model run; the domain must be greece, a frame request gives one 22 by 30 grid for one
 * hour, and a mobile-series request gives every third hour from 0 to 48, all stamped with a run
 * time that is the current time rounded down to a multiple of 6 hours.
 */
public class ModelGrid implements HttpHandler {
    static final double W = 18.931443040269865, E = 29.226158432751884, S = 34.87549585784992, N = 42.52623124808412;
    static final int ROWS = 22, COLS = 30;

    /** Precipitation (mm) at a place and time (hours since 1970); also drawn by the radar tiles. */
    static double rain(double lat, double lon, double t) {
        int doy = Instant.ofEpochSecond((long) (t * 3600)).atZone(ZoneOffset.UTC).getDayOfYear();
        double s = Math.sin(1.3 * lat + t / 17) * Math.cos(1.1 * lon - t / 23) + 0.3 * Math.sin(0.5 * (lat + lon) + t / 11);
        return Math.max(0, s - 0.55) * 40 * Stubs.wetness(lon, doy);
    }

    /** {value, direction or NaN} of a field at a place and time (hours since 1970). */
    static double[] value(String field, double lat, double lon, double t) {
        double hour = t % 24, day = Math.cos(2 * Math.PI * (hour - 12) / 24);
        int doy = Instant.ofEpochSecond((long) (t * 3600)).atZone(ZoneOffset.UTC).getDayOfYear();
        switch (field) {
            case "temperature": return new double[] {Stubs.climate(lat, 0, doy) + 4.5 * day + 2 * Math.sin(0.8 * lon + t / 40), Double.NaN};
            case "precipitation": return new double[] {rain(lat, lon, t), Double.NaN};
            case "humidity": return new double[] {Math.max(10, Math.min(100, 65 - 20 * day + 12 * Math.sin(0.9 * lat - t / 30) + 8 * Math.cos(0.8 * lon + t / 25))), Double.NaN};
            case "wind":
                double u = 3 * Math.sin(0.6 * lat + t / 29) + 1, v = 3 * Math.cos(0.7 * lon - t / 31);
                return new double[] {Math.min(12, Math.hypot(u, v) * 1.2), (Math.toDegrees(Math.atan2(-u, -v)) + 360) % 360};
            default: throw new IllegalArgumentException("unknown field " + field);
        }
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = Stubs.query(ex);
        String field = q.getOrDefault("field", ""), mode = q.getOrDefault("mode", "");
        if (!"greece".equals(q.get("domain"))) throw new IllegalArgumentException("unknown domain");
        value(field, 0, 0, 0);
        long run = Instant.now().getEpochSecond() / 21600 * 6;
        StringBuilder out = new StringBuilder("{\"domain\":\"greece\",\"field\":\"" + field + "\",\"run\":\""
                + Instant.ofEpochSecond(run * 3600) + "\",\"rows\":" + ROWS + ",\"cols\":" + COLS);
        if (mode.equals("frame")) {
            int hour = (int) Stubs.num(q, "hour");
            if (hour < 0 || hour > 180) throw new IllegalArgumentException("hour out of range");
            out.append(",\"hour\":").append(hour).append(",\"validTime\":\"").append(Instant.ofEpochSecond((run + hour) * 3600)).append("\",\"points\":[");
            for (int i = 0; i < ROWS * COLS; i++) {
                double lat = lat(i), lon = lon(i), v[] = value(field, lat, lon, run + hour);
                out.append(i > 0 ? "," : "").append("{\"lat\":").append(lat).append(",\"lon\":").append(lon)
                        .append(",\"value\":").append(Stubs.round1(v[0])).append(Double.isNaN(v[1]) ? "" : ",\"direction\":" + Math.round(v[1])).append('}');
            }
            out.append("]}");
        } else if (mode.equals("mobile-series")) {
            out.append(",\"complete\":true,\"coordinates\":[");
            for (int i = 0; i < ROWS * COLS; i++) out.append(i > 0 ? "," : "").append("{\"lat\":").append(lat(i)).append(",\"lon\":").append(lon(i)).append('}');
            out.append("],\"frames\":[");
            for (int hour = 0; hour <= 48; hour += 3) {
                StringBuilder values = new StringBuilder(), dirs = new StringBuilder();
                for (int i = 0; i < ROWS * COLS; i++) {
                    double[] v = value(field, lat(i), lon(i), run + hour);
                    values.append(i > 0 ? "," : "").append(Stubs.round1(v[0]));
                    dirs.append(i > 0 ? "," : "").append(Double.isNaN(v[1]) ? "null" : String.valueOf(Math.round(v[1])));
                }
                out.append(hour > 0 ? "," : "").append("{\"hour\":").append(hour).append(",\"validTime\":\"").append(Instant.ofEpochSecond((run + hour) * 3600))
                        .append("\",\"values\":{\"").append(field).append("\":[").append(values).append(field.equals("wind") ? "],\"direction\":[" + dirs : "").append("]}}");
            }
            out.append("]}");
        } else throw new IllegalArgumentException("unknown mode " + mode);
        Stubs.send(ex, 200, "application/json", out.toString());
    }

    static double lat(int i) { return Math.round((S + (N - S) * (i / COLS) / (ROWS - 1)) * 1e4) / 1e4; }
    static double lon(int i) { return Math.round((W + (E - W) * (i % COLS) / (COLS - 1)) * 1e4) / 1e4; }
}
