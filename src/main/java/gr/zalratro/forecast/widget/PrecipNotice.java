/*
 * Warns about rain or snow starting within five hours when none is falling now. Hourly entries are
 * scanned in order and only the first qualifying one is acted on. A per-kind, per-place timestamp
 * in preferences works as a six-hour cooldown and is written only after a successful send.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrecipNotice {
    static void check(Context context, JSONObject result, String place) throws Exception {
        if (!WeatherStore.prefs(context).getBoolean("notifyChange", true)) return;
        JSONObject current = result.optJSONObject("current");
        if (current != null && (current.optDouble("precipitation", 0) > 0.05 || current.optDouble("snowfall", 0) > 0.01)) return;
        long now = System.currentTimeMillis();
        JSONArray hourly = result.optJSONArray("hourly");
        for (int index = 0; hourly != null && index < hourly.length(); index++) {
            JSONObject hour = hourly.optJSONObject(index); if (hour == null) continue;
            long time;
            // Time comes from an epoch in seconds when present, else from a local ISO time read in
            // the result's timezone (Europe/Athens by default); hours that fail to parse are
            // skipped.
            try { time = hour.has("epoch") ? hour.getLong("epoch") * 1000L : LocalDateTime.parse(hour.getString("time")).atZone(ZoneId.of(result.optString("timezone", "Europe/Athens"))).toInstant().toEpochMilli(); }
            catch (Exception ignored) { continue; }
            // Only look at the next five hours.
            long delay = time - now; if (delay <= 0 || delay > 5 * 3600000L) continue;
            boolean snow = hour.optDouble("snowfall", 0) > .01;
            if (!snow && hour.optDouble("precipitation", 0) <= .05) continue;
            String key = "precip78:" + (snow ? "snow" : "rain") + ":" + place;
            // A recent alert of the same kind ends the whole check rather than moving on to later
            // hours.
            if (now - WeatherStore.prefs(context).getLong(key, 0) < 6 * 3600000L) return;
            // For example a delay of 90 minutes gives ceil(1.5) = 2 hours, and anything under one
            // hour is worded as soon.
            String eta = delay < 3600000L ? "σε λίγο" : "σε " + (int) Math.ceil(delay / 3600000d) + " ώρες";
            if (NativeNotifications.send(context, key + ":" + time,
                    snow ? "Έρχεται χιόνι" : "Πάρε ομπρέλα",
                    (snow ? "Η χιονόπτωση" : "Η βροχή") + " ξεκινάει " + eta + ".",
                    "hourly", snow ? 71 : 61)) {
                WeatherStore.prefs(context).edit().putLong(key, now).apply();
            }
            // Stops after the first qualifying hour even if sending failed; the cooldown then
            // stays unset, so the next check can try again.
            return;
        }
    }
}
