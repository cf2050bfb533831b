/*
 * Builds day-by-day weather entries beyond the regular forecast from two caches in WeatherStore
 * preferences: 7-day slices of a month from a seasonal point-calendar endpoint, and a 30-day daily
 * trend. The refresh methods fetch on WeatherStore.EXEC and store the JSON plus an ":at" timestamp
 * under a key built from the point key. They run done after each request ends, even on failure.
 * forecastDay and trend only read those caches and never fetch, so a caller refreshes and re-reads
 * from done. IN_FLIGHT is shared by slice and trend keys so the same request is not started twice.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonalDays {
    private static final String PATH = "/api/weather-seasonal?mode=point-calendar";
    /**
     * Six hours in milliseconds; a younger slice is not refetched, while forecastDay still reads
     * slices up to twelve hours old.
     */
    private static final long CACHE_TIME = 6L * 3600000L;
    /**
     * Keys of queued or running requests; a concurrent set because executor tasks remove keys
     * while caller threads add them.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    /**
     * Accepts the current month and the six after it: offset 6 passes, offset 7 or any past month
     * (negative offset) fails.
     */
    static boolean inRange(YearMonth month, LocalDate today) {
        long offset = ChronoUnit.MONTHS.between(YearMonth.from(today), month);
        return offset >= 0 && offset < 7;
    }

    private static String key(JSONObject target, YearMonth month, int slice) {
        return "seasonal:" + WeatherStore.pointKey(target) + ":" + month + ":" + slice;
    }

    static JSONObject forecastDay(Context context, JSONObject target, JSONObject forecast, LocalDate day) {
        JSONArray days = forecast.optJSONArray("days");
        for (int index = 0; days != null && index < days.length(); index++) {
            JSONObject item = days.optJSONObject(index);
            if (item != null && item.optString("date").equals(day.toString())) return item;
        }
        // Slice index for the day: day 15 gives (15 - 1) / 7 = 2, the block holding days 15 to 21.
        String cacheKey = key(target, YearMonth.from(day), (day.getDayOfMonth() - 1) / 7);
        // A missing timestamp reads as 0, so an uncached slice counts as stale and returns null
        // before any parsing.
        if (System.currentTimeMillis() - WeatherStore.prefs(context).getLong(cacheKey + ":at", 0L) > 12L * 3600000L) return null;
        try {
            JSONArray weekly = new JSONArray(WeatherStore.prefs(context).getString(cacheKey, "[]"));
            for (int index = 0; index < weekly.length(); index++) {
                JSONObject item = weekly.optJSONObject(index);
                // Only entries flagged available are used; they are reshaped into regular forecast
                // day fields, marked seasonal, with isDay fixed at 1.
                if (item != null && item.optBoolean("available") && item.optString("date").equals(day.toString())) {
                    return new JSONObject().put("date", day.toString()).put("seasonal", true)
                            .put("max", item.opt("temperatureMax")).put("min", item.opt("temperatureMin"))
                            .put("rain", item.opt("rain")).put("weatherCode", item.opt("code"))
                            .put("dayWeatherCode", item.opt("code")).put("isDay", 1);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static void refreshMonth(Context context, JSONObject target, JSONObject forecast, YearMonth month, Runnable done) {
        Context app = context.getApplicationContext();
        LocalDate today = DayCalendar.today(forecast);
        if (!inRange(month, today)) return;
        // Number of 7-day blocks, rounded up: 31 days give (31 + 6) / 7 = 5, 28 days give 4.
        int slices = (month.lengthOfMonth() + 6) / 7;
        for (int slice = 0; slice < slices; slice++) {
            int last = slice * 7 + 7;
            // Skips blocks that are wholly past; the last block ends at the month end, e.g. slice
            // 4 of a 31-day month gives last = 35, checked as day 31.
            if (month.atDay(Math.min(month.lengthOfMonth(), last)).isBefore(today)) continue;
            String cacheKey = key(target, month, slice);
            if (System.currentTimeMillis() - WeatherStore.prefs(app).getLong(cacheKey + ":at", 0L) < CACHE_TIME) continue;
            // add returns false when the key is already in flight; the task's finally removes it
            // again.
            if (!IN_FLIGHT.add(cacheKey)) continue;
            String url = "https://forecast-preview.example" + PATH
                    + "&lat=" + target.optDouble("lat") + "&lon=" + target.optDouble("lon")
                    + "&month=" + month + "&slice=" + slice;
            if (WeatherStore.has(forecast, "elevation")) url += "&elevation=" + forecast.optDouble("elevation");
            // Effectively final copy for the lambda, since url is reassigned above.
            String requestUrl = url;
            WeatherStore.EXEC.execute(() -> {
                try {
                    JSONArray days = WeatherStore.request(requestUrl, false).optJSONArray("days");
                    // Only a response with a days array is stored; otherwise the timestamp stays
                    // old, so the slice stays due and the next call retries.
                    if (days != null) WeatherStore.prefs(app).edit().putString(cacheKey, days.toString())
                            .putLong(cacheKey + ":at", System.currentTimeMillis()).apply();
                } catch (Exception ignored) {
                } finally {
                    IN_FLIGHT.remove(cacheKey);
                    // done runs once per started slice, on the executor thread, so one call may
                    // trigger it several times.
                    if (done != null) done.run();
                }
            });
        }
    }

    private static String trendKey(JSONObject target) {
        return "trend30:" + WeatherStore.pointKey(target);
    }

    static void refreshTrend(Context context, JSONObject target, JSONObject forecast, Runnable done) {
        Context app = context.getApplicationContext();
        String cacheKey = trendKey(target);
        // The trend is refetched after three hours, while trend() accepts a cache up to six hours
        // old.
        if (System.currentTimeMillis() - WeatherStore.prefs(app).getLong(cacheKey + ":at", 0L) < 3L * 3600000L) return;
        if (!IN_FLIGHT.add(cacheKey)) return;
        String timezone = WeatherStore.enc(forecast.optString("timezone", "auto"));
        String url = "https://seasonal-api.open-meteo.com/v1/seasonal"
                + "?latitude=" + target.optDouble("lat") + "&longitude=" + target.optDouble("lon")
                + "&timezone=" + timezone + "&models=ecmwf_ec46_ensemble_mean&forecast_days=30"
                + "&daily=temperature_2m_min,temperature_2m_max,precipitation_sum";
        WeatherStore.EXEC.execute(() -> {
            try {
                JSONObject daily = WeatherStore.request(url, false).optJSONObject("daily");
                JSONArray dates = daily == null ? null : daily.optJSONArray("time");
                // An empty or absent time array returns early; finally still clears the key and
                // runs done, and the old cache stays.
                if (dates == null || dates.length() <= 0) return;
                JSONObject byDate = new JSONObject();
                // Parallel arrays: source[i] in the response is stored as keys[i] in each day.
                String[] source = {"temperature_2m_min", "temperature_2m_max", "precipitation_sum"};
                String[] keys = {"min", "max", "rain"};
                for (int index = 0; index < dates.length(); index++) {
                    String date = dates.optString(index);
                    if (date.isEmpty()) continue;
                    JSONObject day = new JSONObject().put("date", date).put("seasonal", true);
                    for (int field = 0; field < source.length; field++) {
                        JSONArray values = daily.optJSONArray(source[field]);
                        // Null values are left out, so a stored day may lack min, max or rain.
                        if (values != null && !values.isNull(index)) {
                            day.put(keys[field], values.opt(index));
                        }
                    }
                    byDate.put(date, day);
                }
                WeatherStore.prefs(app).edit().putString(cacheKey, byDate.toString())
                        .putLong(cacheKey + ":at", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {
            } finally {
                IN_FLIGHT.remove(cacheKey);
                if (done != null) done.run();
            }
        });
    }

    static JSONArray trend(Context context, JSONObject target, JSONObject forecast) {
        LocalDate today = DayCalendar.today(forecast);
        JSONObject cached = new JSONObject();
        try {
            String cacheKey = trendKey(target);
            // A cache older than six hours or one that fails to parse leaves cached empty.
            if (System.currentTimeMillis() - WeatherStore.prefs(context).getLong(cacheKey + ":at", 0L) <= 6L * 3600000L)
                cached = new JSONObject(WeatherStore.prefs(context).getString(cacheKey, "{}"));
        } catch (Exception ignored) {
        }
        JSONArray result = new JSONArray();
        for (int index = 0; index < 30; index++) {
            LocalDate day = today.plusDays(index);
            Object value = cached.optJSONObject(day.toString());
            // Falls back to forecastDay only when the whole trend cache is empty; if the cache
            // exists but lacks a date, that day stays null.
            if (value == null && cached.length() == 0) {
                value = forecastDay(context, target, forecast, day);
                // Entries built from the month-slice cache are dropped, so the fallback only adds
                // days from the regular forecast.
                if (value != null && ((JSONObject) value).optBoolean("seasonal")) value = null;
            }
            result.put(value != null ? value : JSONObject.NULL);
        }
        return result;
    }
}
