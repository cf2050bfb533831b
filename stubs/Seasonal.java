// Stands in for two long-range services: the seasonal point calendar
// (https://forecast-preview.example/api/weather-seasonal?mode=point-calendar&lat&lon&month&slice[&elevation])
// and the 30-day trend (https://seasonal-api.open-meteo.com/v1/seasonal?latitude&longitude&timezone&forecast_days&daily).
// Each day is computed from place and date with the simple climate in Stubs.climate plus repeatable noise.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Map;

/**
 * Builds each day from Stubs.climate, Stubs.wetness and seeded noise, so one place and date always
 * give the same numbers, and serves them as a week slice of a month calendar or as daily columns.
 */
public class Seasonal implements HttpHandler {
    /** {max, min, rain mm, weather code} for one place and day. */
    static double[] day(double lat, double lon, double elevation, LocalDate date) {
        int doy = date.getDayOfYear();
        long la = Math.round(lat * 100), lo = Math.round(lon * 100), d = date.toEpochDay();
        double mean = Stubs.climate(lat, elevation, doy) + 4 * (Stubs.noise(la, lo, d, 1) - 0.5);
        double range = 8 + 2 * Math.sin(2 * Math.PI * (doy - 110) / 365.25);
        double wet = Stubs.wetness(lon, doy), r = Stubs.noise(la, lo, d, 2);
        double rain = r < wet ? Stubs.round1((wet - r) / wet * 12) : 0;
        double max = Stubs.round1(mean + range / 2 - (rain > 0 ? 2 : 0)), min = Stubs.round1(mean - range / 2);
        int code = rain == 0 ? (r < wet + 0.15 ? 3 : r < wet + 0.35 ? 2 : 0)
                : max < 2 ? (rain < 4 ? 71 : 73) : rain < 2 ? 61 : rain < 7 ? 63 : 65;
        return new double[] {max, min, rain, code};
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = Stubs.query(ex);
        String path = ex.getRequestURI().getPath();
        StringBuilder out = new StringBuilder();
        if (path.equals("/api/weather-seasonal") && "point-calendar".equals(q.get("mode"))) {
            double lat = Stubs.num(q, "lat"), lon = Stubs.num(q, "lon"), elevation = q.containsKey("elevation") ? Stubs.num(q, "elevation") : 0;
            YearMonth month = YearMonth.parse(q.getOrDefault("month", ""));
            int slice = (int) Stubs.num(q, "slice");
            LocalDate today = LocalDate.now(ZoneId.of("Europe/Athens"));
            out.append("{\"lat\":").append(lat).append(",\"lon\":").append(lon).append(",\"month\":\"").append(month)
                    .append("\",\"slice\":").append(slice).append(",\"days\":[");
            for (int dom = slice * 7 + 1; dom <= Math.min(slice * 7 + 7, month.lengthOfMonth()); dom++) {
                LocalDate date = month.atDay(dom);
                double[] v = day(lat, lon, elevation, date);
                out.append(dom > slice * 7 + 1 ? "," : "").append("{\"date\":\"").append(date).append("\",\"available\":")
                        .append(!date.isBefore(today)).append(",\"temperatureMax\":").append(v[0]).append(",\"temperatureMin\":")
                        .append(v[1]).append(",\"rain\":").append(v[2]).append(",\"code\":").append((int) v[3]).append("}");
            }
            out.append("]}");
        } else if (path.equals("/v1/seasonal")) {
            double lat = Stubs.num(q, "latitude"), lon = Stubs.num(q, "longitude");
            String tz = q.getOrDefault("timezone", "GMT");
            // Open-Meteo resolves timezone=auto from the coordinates, but this stub always uses
            // Europe/Athens.
            ZoneId zone = ZoneId.of(tz.equals("auto") ? "Europe/Athens" : tz);
            int days = (int) Math.min(46, q.containsKey("forecast_days") ? Stubs.num(q, "forecast_days") : 45);
            String[] vars = q.getOrDefault("daily", "").split(",");
            LocalDate first = LocalDate.now(zone);
            StringBuilder time = new StringBuilder(), units = new StringBuilder("\"time\":\"iso8601\"");
            StringBuilder[] cols = new StringBuilder[vars.length];
            for (int i = 0; i < days; i++) {
                LocalDate date = first.plusDays(i);
                double[] v = day(lat, lon, 0, date);
                time.append(i > 0 ? "," : "").append('"').append(date).append('"');
                for (int k = 0; k < vars.length; k++) {
                    int idx = vars[k].equals("temperature_2m_max") ? 0 : vars[k].equals("temperature_2m_min") ? 1 : vars[k].equals("precipitation_sum") ? 2 : -1;
                    if (idx < 0) throw new IllegalArgumentException("Cannot initialize variable from invalid String value " + vars[k]);
                    if (cols[k] == null) cols[k] = new StringBuilder();
                    cols[k].append(i > 0 ? "," : "").append(v[idx]);
                }
            }
            StringBuilder daily = new StringBuilder("\"time\":[" + time + "]");
            for (int k = 0; k < vars.length; k++) {
                units.append(",\"").append(vars[k]).append("\":\"").append(vars[k].startsWith("precip") ? "mm" : "°C").append('"');
                daily.append(",\"").append(vars[k]).append("\":[").append(cols[k]).append(']');
            }
            // generationtime_ms and elevation are fixed, and latitude and longitude echo the
            // request, whereas Open-Meteo reports its real timing, the elevation it used and its
            // grid cell's coordinates.
            out.append("{\"latitude\":").append(lat).append(",\"longitude\":").append(lon).append(",\"generationtime_ms\":0.1")
                    .append(",\"utc_offset_seconds\":").append(zone.getRules().getOffset(java.time.Instant.now()).getTotalSeconds())
                    .append(",\"timezone\":\"").append(zone.getId()).append("\",\"elevation\":0")
                    .append(",\"daily_units\":{").append(units).append("},\"daily\":{").append(daily).append("}}");
        } else {
            Stubs.send(ex, 404, "text/plain", "not found");
            return;
        }
        Stubs.send(ex, 200, "application/json", out.toString());
    }
}
