// Stands in for the app's own forecast backend (https://forecast.example/api/weather-forecast?lat=&lon=):
// a 15-day forecast for the place, computed from its position and the time with the same weather fields as
// ModelGrid (climate, rain waves, humidity, wind), in the shape that WeatherStore caches: timezone,
// elevation, current, hourly (from the current hour), previousDay, days, alerts and alertsAvailable.
// Alerts follow from the computed days.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

public class ForecastBackend implements HttpHandler {
    static final ZoneId ATHENS = ZoneId.of("Europe/Athens");

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        if (!ex.getRequestURI().getPath().equals("/api/weather-forecast")) { Stubs.send(ex, 404, "text/plain", "not found"); return; }
        Map<String, String> q = Stubs.query(ex);
        double lat = Stubs.num(q, "lat"), lon = Stubs.num(q, "lon");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("place out of range");
        Stubs.send(ex, 200, "application/json", forecast(lat, lon, ZonedDateTime.now(ATHENS)));
    }

    static String forecast(double lat, double lon, ZonedDateTime now) {
        double elevation = Math.round(600 * Stubs.noise(Math.round(lat * 50), Math.round(lon * 50)));
        long start = now.toLocalDate().atStartOfDay(ATHENS).toEpochSecond() / 3600, nowHour = now.toEpochSecond() / 3600;
        StringBuilder hourly = new StringBuilder(), days = new StringBuilder(), alerts = new StringBuilder();
        String current = null, previous = null;
        for (int d = -1; d < 15; d++) {
            double max = -99, min = 99, rain = 0, snow = 0, gust = 0, wind = 0, uv = 0, chance = 0, cloud = 0;
            int dayCode = 0, nightCode = 0, code = 0, direction = 0;
            LocalDate date = now.toLocalDate().plusDays(d);
            for (int h = 0; h < 24; h++) {
                long t = start + d * 24 + h;
                double[] w = hour(lat, lon, elevation, t);
                String row = row(t, w);
                if (t >= nowHour) hourly.append(hourly.length() > 0 ? "," : "").append(row);
                if (t == nowHour) current = row;
                max = Math.max(max, w[0]); min = Math.min(min, w[0]); rain += w[3]; snow += w[4]; cloud += w[8] / 24;
                if (w[5] > wind) { wind = w[5]; direction = (int) w[6]; }
                gust = Math.max(gust, w[7]); uv = Math.max(uv, w[9]); chance = Math.max(chance, w[10]);
                int c = (int) w[11];
                if (rank(c) > rank(code)) code = c;
                if (w[12] == 1 && rank(c) > rank(dayCode)) dayCode = c;
                if (w[12] == 0 && rank(c) > rank(nightCode)) nightCode = c;
            }
            if (d < 0) { previous = String.format(java.util.Locale.ROOT, "{\"date\":\"%s\",\"max\":%.1f}", date, max); continue; }
            days.append(d > 0 ? "," : "").append(String.format(java.util.Locale.ROOT,
                    "{\"date\":\"%s\",\"max\":%.1f,\"min\":%.1f,\"weatherCode\":%d,\"dayWeatherCode\":%d,\"nightWeatherCode\":%d,"
                    + "\"rain\":%.1f,\"snowfall\":%.1f,\"precipitation\":%.1f,\"precipitationProbability\":%.0f,\"windSpeed\":%.0f,"
                    + "\"windDirection\":%d,\"windGust\":%.0f,\"uv\":%.1f,\"cloud\":%.0f}",
                    date, max, min, code, dayCode, nightCode, rain, snow, rain + snow, chance, wind, direction, gust, uv, cloud));
            String end = date.plusDays(1).atStartOfDay(ATHENS).toInstant().toString(), id = date + ":" + Math.round(lat * 100) + ":" + Math.round(lon * 100);
            if (max >= 37) alert(alerts, "heat:" + id, "Καύσωνας", max >= 40 ? "red" : "orange", "thermometer-sun", String.format(java.util.Locale.ROOT, "Έως %.0f° στις %s", max, date), end);
            if (min <= -5) alert(alerts, "frost:" + id, "Παγετός", "yellow", "thermometer-snowflake", String.format(java.util.Locale.ROOT, "Έως %.0f° στις %s", min, date), end);
            if (rain >= 20) alert(alerts, "rain:" + id, "Ισχυρές βροχές", rain >= 40 ? "red" : "orange", code >= 95 ? "cloud-lightning" : "cloud-rain", String.format(java.util.Locale.ROOT, "%.0f mm στις %s", rain, date), end);
            if (snow >= 5) alert(alerts, "snow:" + id, "Χιονόπτωση", "orange", "snowflake", String.format(java.util.Locale.ROOT, "%.0f cm στις %s", snow, date), end);
            if (gust >= 60) alert(alerts, "wind:" + id, "Θυελλώδεις άνεμοι", gust >= 80 ? "red" : "yellow", "wind", String.format(java.util.Locale.ROOT, "Ριπές %.0f km/h στις %s", gust, date), end);
        }
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"timezone\":\"Europe/Athens\",\"elevation\":" + elevation
                + ",\"current\":" + current + ",\"previousDay\":" + previous + ",\"hourly\":[" + hourly + "],\"days\":[" + days + "],\"alerts\":[" + alerts + "],\"alertsAvailable\":true}";
    }

    /** temperature, apparent, humidity, rain, snow, wind, direction, gust, cloud, uv, probability, code, isDay, pressure at hour t. */
    static double[] hour(double lat, double lon, double elevation, long t) {
        ZonedDateTime local = Instant.ofEpochSecond(t * 3600).atZone(ATHENS);
        double temperature = ModelGrid.value("temperature", lat, lon, t)[0] - 0.0065 * elevation;
        double humidity = ModelGrid.value("humidity", lat, lon, t)[0];
        double[] w = ModelGrid.value("wind", lat, lon, t);
        double wind = w[0] * 3.6 * (1 + 3 * Stubs.noise(t / 24, Math.round(lat), Math.round(lon)) * Stubs.noise(t / 24, 7));
        double wet = ModelGrid.rain(lat, lon, t), rain = temperature > 1 ? wet : 0, snow = temperature > 1 ? 0 : wet * 0.8;
        double wetNear = Math.max(ModelGrid.rain(lat, lon, t - 2), ModelGrid.rain(lat, lon, t + 2));
        double cloud = Math.max(0, Math.min(100, humidity - 25 + 60 * Math.min(1, wetNear + wet) + 15 * Math.sin(lat + t / 9.0)));
        // Sun height from the day of year and the hour angle.
        double decl = 23.44 * Math.sin(2 * Math.PI * (local.getDayOfYear() - 81) / 365.0);
        double hourAngle = 15 * (Instant.ofEpochSecond(t * 3600).atZone(ZoneId.of("UTC")).getHour() + 0.5 + lon / 15 - 12);
        double sun = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(decl))
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(decl)) * Math.cos(Math.toRadians(hourAngle))));
        double uv = Math.max(0, 11 * Math.sin(Math.toRadians(Math.max(0, sun))) * (1 - cloud / 140));
        int code = snow > 0 ? (snow > 2 ? 75 : snow > 0.6 ? 73 : 71)
                : rain > 6 && temperature > 18 ? 95 : rain > 4 ? 65 : rain > 1.2 ? 63 : rain > 0.3 ? 61 : rain > 0 ? 51
                : humidity > 92 && wind < 8 ? 45 : cloud < 20 ? 0 : cloud < 45 ? 1 : cloud < 75 ? 2 : 3;
        double apparent = temperature + (temperature > 26 ? (humidity - 40) / 10 : 0) - (temperature < 12 ? wind / 12 : 0);
        return new double[] {temperature, apparent, humidity, rain, snow, wind, w[1], wind * 1.6, cloud, uv,
                Math.min(100, Math.round(100 * Math.min(1, wetNear + wet) * 0.9)), code, sun > -0.8 ? 1 : 0,
                1013 + 9 * Math.sin(lat / 3 + t / 50.0) - 2 * wet};
    }

    static String row(long t, double[] w) {
        return String.format(java.util.Locale.ROOT, "{\"time\":\"%s\",\"epoch\":%d,\"temperature\":%.1f,\"apparentTemperature\":%.1f,\"humidity\":%.0f,"
                + "\"precipitation\":%.1f,\"rain\":%.1f,\"snowfall\":%.1f,\"windSpeed\":%.0f,\"windDirection\":%.0f,\"windGust\":%.0f,"
                + "\"cloud\":%.0f,\"uv\":%.1f,\"probability\":%.0f,\"weatherCode\":%d,\"isDay\":%d,\"pressure\":%.0f}",
                Instant.ofEpochSecond(t * 3600).atZone(ATHENS).toLocalDateTime().toString(), t * 3600, w[0], w[1], w[2], w[3] + w[4], w[3], w[4],
                w[5], w[6], w[7], w[8], w[9], w[10], (int) w[11], (int) w[12], w[13]);
    }

    static void alert(StringBuilder out, String id, String title, String level, String icon, String text, String end) {
        out.append(out.length() > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"title\":\"").append(title)
                .append("\",\"level\":\"").append(level).append("\",\"icon\":\"").append(icon).append("\",\"description\":\"")
                .append(text).append("\",\"expiresAt\":\"").append(end).append("\",\"linkedAlertId\":null}");
    }

    // In the order of WeatherStore.severity for the codes hour() gives: heavy rain above the other rain.
    static int rank(int code) { return code >= 95 ? 9 : code >= 71 && code <= 77 ? 8 : code == 65 ? 7 : code >= 61 ? 6 : code >= 51 ? 5 : code == 45 ? 4 : code; }
}
