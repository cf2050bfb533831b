/*
 * Caches each country's national holidays per year in preferences as JSON mapping ISO dates to
 * local names. name reads that cache synchronously and gives an empty string when nothing matches.
 * refresh fetches on the shared executor at most once a week per key and runs the callback only
 * after saving.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicHolidays {
    /**
     * Holds keys with a fetch running; the finally block removes them even on failure, so a later
     * refresh can retry.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static String key(String country, int year) { return "public-holidays:" + country + ":" + year; }
    static String name(Context context, String country, LocalDate date) {
        try { return new JSONObject(WeatherStore.prefs(context).getString(key(country, date.getYear()), "{}")).optString(date.toString(), ""); }
        catch (Exception ignored) { return ""; }
    }
    static void refresh(Context context, String country, int year, Runnable done) {
        // Country codes that are not two upper-case letters, and years outside 2020 through next
        // year, are ignored without any callback.
        if (!country.matches("[A-Z]{2}") || year < 2020 || year > LocalDate.now().getYear() + 1) return;
        Context app = context.getApplicationContext(); String k = key(country, year);
        // The age test runs first, so a key is only claimed when the cache is stale; a false add
        // means another fetch for it is running.
        if (System.currentTimeMillis() - WeatherStore.prefs(app).getLong(k + ":at", 0) < TimeUnit.DAYS.toMillis(7) || !IN_FLIGHT.add(k)) return;
        WeatherStore.EXEC.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://date.nager.at/api/v3/PublicHolidays/" + year + "/" + country).openConnection();
                // A non-OK status or an oversized body exits without touching the timestamp, so
                // the next refresh tries again.
                c.setConnectTimeout(3500); c.setReadTimeout(4500); if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                try (InputStream stream = c.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
                    // Give up on responses larger than 256 KiB.
                    while ((n = stream.read(buffer)) != -1) { if (body.size() + n > 262_144) return; body.write(buffer, 0, n); }
                    JSONArray items = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
                    JSONObject names = new JSONObject();
                    // Only entries flagged global are kept, with localName preferred over name; a
                    // later entry on the same date overwrites an earlier one.
                    for (int i = 0; i < items.length(); i++) { JSONObject h = items.optJSONObject(i); if (h == null || !h.optBoolean("global")) continue; String d = h.optString("date"), n2 = h.optString("localName", h.optString("name")); if (!d.isEmpty() && !n2.isEmpty()) names.put(d, n2); }
                    // The callback runs on the executor thread, not the caller's.
                    WeatherStore.prefs(app).edit().putString(k, names.toString()).putLong(k + ":at", System.currentTimeMillis()).apply(); if (done != null) done.run();
                }
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); IN_FLIGHT.remove(k); }
        });
    }
}
