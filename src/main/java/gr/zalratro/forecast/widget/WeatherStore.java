/*
 * The app's weather store: the selected place and favourites in preferences, forecasts fetched
 * from the app's backend and cached per place under "data60:" and "at60:" keys (lat:lon), and the
 * Greek text helpers that views, widgets and notifications use to show forecast values.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every read and write goes through one private preferences file, so the cache, the chosen place
 * and the favourites share one store with the notification and widget code. preview is the only
 * method that fetches: it reuses the forecast under "data60:" + key while the paired "at60:"
 * timestamp is younger than FRESH, and otherwise requests, checks and writes both keys together.
 * load adds the selected place and a forced refresh on top of it. The text helpers turn forecast
 * JSON into display strings and show a dash when a value is missing.
 */
final class WeatherStore {
    /**
     * A shared pool of four threads; NotificationReceiver runs its checks here, and the network
     * calls in request and preview belong on such a thread because Android forbids network access
     * on the main thread.
     */
    static final ExecutorService EXEC = Executors.newFixedThreadPool(4);
    static final Locale GREEK = new Locale("el", "GR");
    // A cached forecast younger than this is reused instead of fetched again.
    static final long FRESH = 30 * 60_000L;

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("weather", Context.MODE_PRIVATE); }

    /**
     * True only for a key that is present, not JSON null and readable as a finite number; a
     * non-numeric string reads as NaN through optDouble and so counts as missing.
     */
    static boolean has(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return false;
        double v = o.optDouble(key);
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /**
     * Zero decimals rounds half up with Math.round, so 21.5 gives "22" and -0.5 gives "0";
     * otherwise Locale.ROOT keeps a dot separator, so 3.14159 with 1 decimal gives "3.1".
     */
    static String number(JSONObject o, String key, int decimals) {
        if (!has(o, key)) return "–";
        double v = o.optDouble(key);
        if (decimals == 0) return String.valueOf(Math.round(v));
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /**
     * Any code not listed, including -1 from a row without a code, falls to the unknown-conditions
     * text.
     */
    static String condition(int code) {
        switch (code) {
            case 0: return "Αίθριος";
            case 1: return "Κυρίως αίθριος";
            case 2: return "Λίγα σύννεφα";
            case 3: return "Συννεφιά";
            case 45: case 48: return "Ομίχλη";
            case 51: case 53: case 55: return "Ψιχάλα";
            case 56: case 57: return "Παγωμένη ψιχάλα";
            case 61: return "Ασθενής βροχή";
            case 63: return "Βροχή";
            case 65: return "Ισχυρή βροχή";
            case 66: case 67: return "Παγωμένη βροχή";
            case 71: return "Ασθενής χιονόπτωση";
            case 73: return "Χιονόπτωση";
            case 75: return "Ισχυρή χιονόπτωση";
            case 77: return "Χιονόκοκκοι";
            case 80: case 81: return "Μπόρες";
            case 82: return "Ισχυρές μπόρες";
            case 85: case 86: return "Χιονοπτώσεις κατά διαστήματα";
            case 95: return "Καταιγίδα";
            case 96: case 99: return "Καταιγίδα με χαλάζι";
            default: return "Άγνωστες συνθήκες";
        }
    }

    // Ranks codes by how much they matter to the day: storms, then snow, rain, drizzle, fog and
    // clouds, with clear sky lowest.
    static int severity(int code) {
        // Worked ranks: 82 gives 7, 80 or 81 gives 6 through the code >= 80 test, 67 gives 7 but
        // 66 gives 6, and 85 and 86 share snow's 8.
        if (code >= 95) return 9;
        if (code >= 85 || (code >= 71 && code <= 77)) return 8;
        if (code == 82 || code == 65 || code == 67) return 7;
        if (code >= 80 || (code >= 61 && code <= 66)) return 6;
        if (code >= 51 && code <= 57) return 5;
        if (code == 45 || code == 48) return 4;
        // Codes 0 to 3 rank as themselves, so overcast outranks partly cloudy; every other code,
        // -1 included, scores 0 and ties with clear sky.
        return code >= 0 && code <= 3 ? code : 0;
    }

    static String time(JSONObject row) {
        String t = row == null ? "" : row.optString("time");
        // An ISO timestamp of at least 16 characters yields its HH:mm part (characters 11 to 15);
        // a shorter string comes back whole, and a null row gives an empty string.
        return t.length() >= 16 ? t.substring(11, 16) : t;
    }

    static String weekday(String iso) {
        // Throws on a string shorter than 10 characters or an invalid date; date() catches that,
        // but other callers get the exception.
        return LocalDate.parse(iso.substring(0, 10)).getDayOfWeek().getDisplayName(TextStyle.FULL, GREEK);
    }

    // Short form "Τρί 24/12"; long form "Τρίτη 24 Δεκεμβρίου".
    static String date(String iso, boolean longForm) {
        // If any step fails to parse, the input string is returned unchanged.
        try {
            LocalDate d = LocalDate.parse(iso.substring(0, 10));
            if (longForm) return weekday(iso) + " " + d.getDayOfMonth() + " " + d.getMonth().getDisplayName(TextStyle.FULL, GREEK);
            return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, GREEK) + " " + d.getDayOfMonth() + "/" + d.getMonthValue();
        } catch (Exception e) { return iso; }
    }

    static String wind(JSONObject row) {
        if (!has(row, "windSpeed")) return "Άνεμος –";
        String[] points = {"Β", "ΒΑ", "Α", "ΝΑ", "Ν", "ΝΔ", "Δ", "ΒΔ"};
        // The direction is divided by 45, rounded to the nearest of eight points and wrapped with
        // floorMod: 350° gives 7.78, which rounds to 8 and wraps to 0, "Β"; -30° gives -0.67,
        // which rounds to -1 and wraps to 7, "ΒΔ".
        String dir = has(row, "windDirection") ? " " + points[(int) Math.floorMod(Math.round(row.optDouble("windDirection") / 45), 8)] : "";
        return number(row, "windSpeed", 0) + " km/h" + dir;
    }

    /**
     * The day or night half of a daily row: the most severe hourly code of that date among hours
     * with the matching isDay flag, with their mean cloud cover. Without hourly data the row's own
     * dayWeatherCode or nightWeatherCode is used.
     */
    static JSONObject dayPart(JSONObject data, JSONObject day, boolean daytime) {
        JSONObject out = new JSONObject();
        try {
            String date = day.optString("date");
            JSONArray hourly = data == null ? null : data.optJSONArray("hourly");
            int code = -1, count = 0; double cloud = 0;
            for (int i = 0; hourly != null && i < hourly.length(); i++) {
                JSONObject h = hourly.optJSONObject(i);
                // Only hours of the same date whose isDay flag matches the requested half are
                // counted.
                if (h == null || !h.optString("time").startsWith(date) || (h.optInt("isDay") == 1) != daytime) continue;
                int c = h.optInt("weatherCode", -1);
                // The first matching hour sets the code, and a later hour replaces it only with a
                // strictly higher severity, so ties keep the earliest hour.
                if (code < 0 || severity(c) > severity(code)) code = c;
                if (has(h, "cloud")) { cloud += h.optDouble("cloud"); count++; }
            }
            // When no hour matched, the fallback order is the half's own code, then the row's
            // weatherCode, then -1.
            if (code < 0) code = day.optInt(daytime ? "dayWeatherCode" : "nightWeatherCode", day.optInt("weatherCode", -1));
            out.put("weatherCode", code).put("isDay", daytime ? 1 : 0);
            // The cloud key is left out when no matching hour had a finite cloud value; a JSON
            // failure returns whatever had been put so far.
            if (count > 0) out.put("cloud", cloud / count);
        } catch (Exception ignored) {}
        return out;
    }

    static String summary(JSONObject alert) {
        // The level comes from "level", then "severity", then yellow; any value other than red or
        // orange gets the yellow label.
        String level = alert.optString("level", alert.optString("severity", "yellow"));
        String label = level.equals("red") ? "Κόκκινη" : level.equals("orange") ? "Πορτοκαλί" : "Κίτρινη";
        String text = alert.optString("description");
        // Without a description, the expiry instant is shown as Athens local time "έως HH:mm"; if
        // parsing fails the text stays empty and only the label with "προειδοποίηση" is shown.
        if (text.isEmpty() && !alert.optString("expiresAt").isEmpty())
            try { text = "έως " + Instant.parse(alert.optString("expiresAt")).atZone(ZoneId.of("Europe/Athens")).toLocalTime().toString().substring(0, 5); }
            catch (Exception ignored) {}
        return text.isEmpty() ? label + " προειδοποίηση" : label + " · " + text;
    }

    static int alertCount(JSONObject data) {
        JSONArray alerts = data == null ? null : data.optJSONArray("alerts");
        return alerts == null ? 0 : alerts.length();
    }

    // The count of alerts, or a dash while the backend has not said whether alerts are available.
    static String alertLabel(JSONObject data) {
        // Missing data, or an alertsAvailable flag that is false or absent, gives the dash even
        // when an alerts array is present.
        return data != null && data.optBoolean("alertsAvailable") ? String.valueOf(alertCount(data)) : "–";
    }

    static int alertIcon(Context c, JSONObject alert) {
        // The icon name has its dashes turned into underscores, so "cloud-rain" looks up
        // alert_cloud_rain; getIdentifier returns 0 when no such drawable exists, and the triangle
        // is used instead.
        int id = c.getResources().getIdentifier("alert_" + alert.optString("icon", "triangle-alert").replace('-', '_'), "drawable", c.getPackageName());
        return id == 0 ? R.drawable.alert_triangle_alert : id;
    }

    static int alertColor(JSONObject alert) {
        String level = alert.optString("level", alert.optString("severity", "yellow"));
        // The level is resolved the same way as in summary, so label and colour always agree.
        return level.equals("red") ? 0xffe5484d : level.equals("orange") ? 0xfff28c28 : 0xffffdf3d;
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    static String enc(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    // Places that differ by less than about a kilometre share cached seasonal data.
    static String pointKey(JSONObject place) {
        // Rounding to two decimals: 37.9838, 23.7275 gives "37.98:23.73"; Locale.ROOT keeps the
        // dot inside the key.
        return String.format(Locale.ROOT, "%.2f:%.2f", place.optDouble("lat"), place.optDouble("lon"));
    }

    /**
     * With nothing stored, these getters give Athens; lat and lon are stored as strings, and
     * parseDouble throws on a non-numeric value.
     */
    static String city(Context c) { return prefs(c).getString("city", "Αθήνα"); }
    static double lat(Context c) { return Double.parseDouble(prefs(c).getString("lat", "37.9838")); }
    static double lon(Context c) { return Double.parseDouble(prefs(c).getString("lon", "23.7275")); }
    static String region(Context c) { return prefs(c).getString("region", "Αττική"); }
    static String country(Context c) { return prefs(c).getString("country", "GR"); }

    static JSONArray favorites(Context c) {
        // Unparseable stored JSON reads as an empty list.
        try { return new JSONArray(prefs(c).getString("favorites", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static void addFavorite(Context c, JSONObject place) {
        JSONArray all = favorites(c);
        // A place that LocationPages.same matches to an existing favourite is ignored; any other
        // place is appended at the end.
        for (int i = 0; i < all.length(); i++) if (LocationPages.same(all.optJSONObject(i), place)) return;
        prefs(c).edit().putString("favorites", all.put(place).toString()).apply();
    }

    // The second flag marks the app's own backend, whose grid answers are large and get longer to
    // arrive.
    static JSONObject request(String url, boolean large) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10_000);
            // The connection timeout is 10 seconds whatever the flag; only the read timeout grows.
            c.setReadTimeout(large ? 30_000 : 15_000);
            c.setRequestProperty("Accept", "application/json");
            // Any status other than 200, redirects included, fails the call before the body is
            // read.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // The whole body is buffered, then parsed as UTF-8; a body that is not a JSON
                // object throws.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Uses Double's own text, so 38.2466, 21.7346 gives "38.2466:21.7346", unlike pointKey's
     * rounded form; a place without coordinates gives "NaN:NaN".
     */
    static String key(JSONObject place) { return place.optDouble("lat") + ":" + place.optDouble("lon"); }

    static JSONObject readAt(Context c, JSONObject place) {
        // A place never cached gives an empty object, and so does unparseable data.
        try { return new JSONObject(prefs(c).getString("data60:" + key(place), "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static long age(Context c) {
        // A place never fetched has a stored time of 0, so the age is the whole current epoch time
        // and always exceeds FRESH.
        return System.currentTimeMillis() - prefs(c).getLong("at60:" + key(LocationPages.current(c)), 0L);
    }

    // The forecast of any place: the cached one while fresh, otherwise fetched and cached.
    static JSONObject preview(Context c, JSONObject place) throws Exception {
        String key = key(place);
        // Example: a forecast cached 20 minutes ago is 1,200,000 ms old, under FRESH's 1,800,000,
        // so it is reused if it holds "current"; a cached entry without "current" falls through to
        // a fetch.
        if (System.currentTimeMillis() - prefs(c).getLong("at60:" + key, 0L) < FRESH) {
            JSONObject saved = readAt(c, place);
            if (saved.has("current")) return saved;
        }
        JSONObject data = request("https://forecast.example/api/weather-forecast?lat=" + place.optDouble("lat")
                + "&lon=" + place.optDouble("lon"), false);
        // An answer without "current" is not cached, so the older cached forecast survives.
        if (data.optJSONObject("current") == null) throw new IOException("Ελλιπής πρόγνωση");
        // Data and time are written in one edit, so the timestamp always describes the stored
        // forecast.
        prefs(c).edit().putString("data60:" + key, data.toString()).putLong("at60:" + key, System.currentTimeMillis()).apply();
        return data;
    }

    // The forecast of the selected place; force skips the cache.
    static JSONObject load(Context c, boolean force) throws Exception {
        JSONObject place = LocationPages.current(c);
        // Zeroing the time makes preview fetch; if that fetch fails the time stays 0, so the next
        // call fetches again, while readAt still returns the old data.
        if (force) prefs(c).edit().putLong("at60:" + key(place), 0).apply();
        return preview(c, place);
    }
}
