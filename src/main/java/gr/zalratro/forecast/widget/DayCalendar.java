/*
 * Builds the eight text lines shown for one calendar day by combining forecast JSON with a catalog
 * JSON read once from the app assets. The lines are the formatted date, names, moon phase, alert
 * status, planting advice, observance, international entry and national entry. catalog() memoizes
 * its result, so the asset is parsed only once. The shorter lines overloads supply today in the
 * data's time zone and the country from WeatherStore, then delegate to the four-argument version.
 * entry, national and observance look up month-day keys in catalog sections, and marked reports
 * whether a date has any highlighted entry.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DayCalendar {
    /**
     * Filled lazily by catalog() and shared by every caller; the synchronized accessor keeps
     * concurrent first calls from parsing twice.
     */
    private static JSONObject catalog;

    static synchronized JSONObject catalog(Context context) {
        // Once set, even to the empty fallback object, the asset is not read again for the life of
        // the class.
        if (catalog != null) return catalog;
        try (InputStream input = context.getAssets().open("day-v31.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects the whole stream before decoding, so a multi-byte UTF-8 character split
            // across two 8 KB reads is still decoded correctly.
            for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            catalog = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // A missing asset or malformed JSON both land here, so callers later see null sections
            // and empty strings rather than an exception.
            catalog = new JSONObject();
        }
        return catalog;
    }

    static LocalDate today(JSONObject data) {
        // An absent key falls back to Europe/Athens, and an unknown zone id makes ZoneId.of throw,
        // which also falls back.
        String zone = data.optString("timezone", "Europe/Athens");
        ZoneId id;
        try {
            id = ZoneId.of(zone);
        } catch (Exception ignored) {
            id = ZoneId.of("Europe/Athens");
        }
        return LocalDate.now(id);
    }

    static String[] lines(
            Context context, JSONObject data) { return lines(context, data, today(data)); }

    static String[] lines(Context context, JSONObject data, LocalDate selected) {
        return lines(context, data, selected, WeatherStore.country(context));
    }

    static String[] lines(
            Context context, JSONObject data, LocalDate selected, String country) {
        JSONObject catalog = catalog(context);
        String zone = data.optString("timezone", "Europe/Athens");
        // current decides whether alerts are shown and whether the moon is computed for the
        // present instant or for noon UTC of the selected date.
        boolean current = selected.equals(today(data));
        String date = selected.toString();
        // LocalDate.toString gives yyyy-MM-dd for four-digit years, so substring(5) is the MM-dd
        // catalog key; for example, 2024-03-25 gives 03-25.
        String monthDay = date.substring(5);
        JSONObject names = catalog.optJSONObject("names");
        JSONObject fixed = catalog.optJSONObject("fixed");
        // A list under the exact date in "names" overrides the recurring "fixed" list for that
        // month-day, and at most ten names are joined with commas.
        JSONArray nameList = names == null ? null : names.optJSONArray(date);
        if (nameList == null && fixed != null) nameList = fixed.optJSONArray(monthDay);
        StringBuilder nameText = new StringBuilder();
        if (nameList != null) {
            for (int i = 0; i < Math.min(10, nameList.length()); i++) {
                if (i > 0) nameText.append(", ");
                nameText.append(nameList.optString(i));
            }
        }
        // Days since a reference new moon, folded into one synodic month as a 0..1 phase.
        double days = Duration.between(Instant.parse("2000-01-06T18:14:00Z"), current
                             ? Instant.now()
                             : selected.atTime(12, 0).toInstant(ZoneOffset.UTC))
                              .toSeconds()
                / 86400.0;
        // Java's % keeps the dividend's sign, so adding the period and taking % again maps dates
        // before the reference into 0..29.53; for example, days = -1 gives 28.53.
        double phase = ((days % 29.530588853) + 29.530588853) % 29.530588853;
        phase /= 29.530588853;
        String[] moons = {"Νέα Σελήνη", "Αύξουσα Ημισέληνος", "Πρώτο Τέταρτο",
                "Αύξουσα Αμφίκυρτος", "Πανσέληνος", "Φθίνουσα Αμφίκυρτος", "Τελευταίο Τέταρτο",
                "Φθίνουσα Ημισέληνος"};
        // Rounding phase*8 picks one of eight names, and % 8 wraps a phase near 1 back to index 0.
        // Illumination is (1 - cos 2πphase)·50, so phase 0.5 gives 100% and 0.25 gives 50%.
        String moon =
                moons[(int) Math.round(phase * 8) % 8] + " · " + Math.round((1 - Math.cos(phase * 2 * Math.PI)) * 50) + "%";
        JSONArray alerts = data.optJSONArray("alerts");
        JSONObject alert = alerts == null ? null : alerts.optJSONObject(0);
        // For a day other than today a fixed notice is shown. For today, the first alert's title
        // wins; otherwise alertsAvailable chooses between the two fallback texts.
        String alertText = !current ? "Δεν εμφανίζονται προειδοποιήσεις άλλης ημέρας"
                               : alert != null
                ? alert.optString("title", "Ενεργή προειδοποίηση")
                : data.optBoolean("alertsAvailable") ? "Καμία ενεργή"
                                                     : "Αναμονή ελέγχου";

        JSONArray seasons = catalog.optJSONArray("planting");
        JSONArray planting =
                seasons == null ? null : seasons.optJSONArray(selected.getMonthValue() - 1);
        JSONArray forecast = data.optJSONArray("days");
        JSONObject day = null;
        if (forecast != null) {
            for (int i = 0; i < forecast.length(); i++) {
                JSONObject candidate = forecast.optJSONObject(i);
                // The first forecast entry whose date string equals the ISO date is used.
                if (candidate != null && date.equals(candidate.optString("date"))) {
                    day = candidate;
                    break;
                }
            }
        }
        String plantingText;
        // Only a timezone key that is present and differs from Athens blocks the advice. Missing
        // min, max or rain data comes next, and then a temperature outside the month's range or
        // rain of 5 or more rejects sowing.
        if (data.has("timezone") && !"Europe/Athens".equals(zone))
            plantingText = "Εποχικές ιδέες μόνο για την Ελλάδα";
        else if (planting == null || day == null || !WeatherStore.has(day, "min")
                || !WeatherStore.has(day, "max") || !WeatherStore.has(day, "rain"))
            plantingText = "Δεν υπάρχουν αρκετά τοπικά δεδομένα";
        else if (day.optDouble("min") < planting.optInt(1)
                || day.optDouble("max") > planting.optInt(2) || day.optDouble("rain") >= 5)
            plantingText = "Καλύτερα άλλη ημέρα για σπορά";
        else
            plantingText = planting.optString(0) + " · εποχική ιδέα";

        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.forLanguageTag("el-GR"));
        return new String[] {selected.format(formatter),
                nameText.length() == 0 ? "Καμία καταχώριση" : nameText.toString(), moon, alertText,
                plantingText, observance(catalog, selected, country),
                entry(catalog.optJSONObject("international"), monthDay),
                national(catalog, selected, country)};
    }

    static String entry(JSONObject container, String monthDay) {
        return container == null ? "" : container.optString(monthDay, "");
    }
    static String national(JSONObject catalog, LocalDate date, String country) {
        JSONObject container = catalog.optJSONObject("national");
        return entry(container == null ? null : container.optJSONObject(country),
                date.toString().substring(5));
    }
    static String observance(JSONObject catalog, LocalDate date, String country) {
        String key = date.toString().substring(5);
        String text = entry(catalog.optJSONObject("observances"), key);
        String international = entry(catalog.optJSONObject("international"), key);
        String nationalName = national(catalog, date, country);
        // Observance text identical to the international or national line is blanked so the same
        // entry is not shown twice.
        if (text.equals(international) || text.equals(nationalName)) return "";
        // Greece and Cyprus see the full observance entry, while any other country sees only the
        // majorGlobal entry for that day.
        if (country.equals("CY") || country.equals("GR")) return text;
        return entry(catalog.optJSONObject("majorGlobal"), key);
    }
    static boolean marked(Context context, LocalDate date, String country) {
        JSONObject catalog = catalog(context);
        String key = date.toString().substring(5);
        // True when any one of the three sources has a non-empty entry for the date.
        return !entry(catalog.optJSONObject("majorGlobal"), key).isEmpty()
                || !national(catalog, date, country).isEmpty()
                || !PublicHolidays.name(context, country, date).isEmpty();
    }
}
