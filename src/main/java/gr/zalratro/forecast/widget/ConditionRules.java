/*
 * Refines the artwork for a weather entry from its measured values when they tell more than the
 * weather code alone: rain at or below freezing, snow that melts on the way down, a light-rain
 * code with a downpour's rate.
 * resolve returns null when no rule applies, so WeatherIcon falls back to its own choice.
 */
package gr.zalratro.forecast.widget;

import org.json.JSONObject;

final class ConditionRules {
    /**
     * file is an SVG name under assets/weather-artworks98 and label the Greek description.
     */
    static final class Result {
        final String file, label;
        Result(String file, String label) { this.file = file; this.label = label; }
    }

    /**
     * Rules are tried in order and the first match wins. A missing temperature or precipitation
     * never matches, so an entry holding only weatherCode and isDay always gives null.
     */
    static Result resolve(JSONObject w) {
        if (!WeatherStore.has(w, "weatherCode")) return null;
        int code = w.optInt("weatherCode", -1);
        boolean day = w.optInt("isDay", 1) != 0;
        double t = WeatherStore.has(w, "temperature") ? w.optDouble("temperature") : Double.NaN;
        double rate = WeatherStore.has(w, "precipitation") ? w.optDouble("precipitation") : Double.NaN;
        // Liquid codes only: 56, 57, 66 and 67 already name freezing drizzle or rain.
        boolean liquid = (code >= 51 && code <= 55) || (code >= 61 && code <= 65) || (code >= 80 && code <= 82);
        boolean snow = (code >= 71 && code <= 77) || code == 85 || code == 86;
        // Rain at 0° or below freezes on contact: the art of dense freezing drizzle (57).
        if (liquid && t <= 0) return new Result(day ? "21_day_04.svg" : "night-sleet-alert.svg", "Παγωμένη βροχή");
        // Snow at 2° or more mostly melts before it settles: the sleet art of 56 and 66.
        if (snow && t >= 2) return new Result(day ? "19_day_02.svg" : "night-sleet.svg", "Χιονόνερο");
        // 7.6 mm an hour or more is heavy rain whatever the code says: the art of 65. Daily rows
        // (with a date) hold the day's total, so the rule reads hourly and current entries only.
        if ((code == 61 || code == 63 || code == 80 || code == 81) && rate >= 7.6 && !w.has("date"))
            return new Result(day ? "09_day_09.svg" : "night-heavy-rain.svg", "Έντονη βροχή");
        return null;
    }
}
