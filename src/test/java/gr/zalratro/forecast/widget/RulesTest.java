/*
 * Robolectric tests of rules the widget code has to keep. They cover which icon asset a forecast
 * hour picks, sunrise and sunset times, how the notification place is seeded from the selected
 * place, and that the hourly ribbon starts at the current hour.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Android framework on the JVM, so Context, SharedPreferences
 * and asset lookup work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric builds a new application for each test, so preferences written in one test start
     * empty in the next.
     */
    final Context context = RuntimeEnvironment.getApplication();

    String key(String json) throws Exception {
        // The test JSON uses unquoted keys, which the lenient org.json parser accepts.
        String key = WeatherIcon.key(new JSONObject(json));
        WeatherIcon.source(context, key); // every chosen file must be a real asset
        return key;
    }

    @Test public void measuredValuesRefineTheArtwork() throws Exception {
        // Code 63 by day at -1° with 0.4 mm gives a different asset than the same code at 12° with
        // 2 mm below, so here the measured values decide.
        assertEquals("original:21_day_04.svg", key("{weatherCode:63,isDay:1,temperature:-1,precipitation:0.4}"));
        assertEquals("original:night-heavy-rain.svg", key("{weatherCode:61,isDay:0,temperature:14,precipitation:9}"));
        assertEquals("original:night-sleet.svg", key("{weatherCode:73,isDay:0,temperature:3}"));
        // No rule: the catalog, and the wind override, decide as before.
        assertEquals("original:08_day_08.svg", key("{weatherCode:63,isDay:1,temperature:12,precipitation:2}"));
        // A windSpeed of 45 overrides the catalog artwork for the same code 63 at 12°.
        assertEquals("original:36_day_09.svg", key("{weatherCode:63,isDay:1,temperature:12,windSpeed:45}"));
        assertEquals("original:01_day_01.svg", key("{weatherCode:0,isDay:1}"));
        // The content description follows the measured values as well, here for code 73 at 3° by
        // day.
        assertEquals("Χιονόνερο", new WeatherIcon(context, new JSONObject("{weatherCode:73,isDay:1,temperature:3}")).getContentDescription());
    }

    @Test public void athensSunriseAndSunset() {
        ZoneId athens = ZoneId.of("Europe/Athens");
        // Astro.at gives rise and set as local HH:mm strings for the zone, and near accepts two
        // minutes either way. For example, 06:02 against 06:04 passes and 06:05 fails.
        near("06:02", Astro.at(37.9838, 23.7275, LocalDate.of(2024, 6, 21), athens).rise);
        near("20:51", Astro.at(37.9838, 23.7275, LocalDate.of(2024, 6, 21), athens).set);
        near("07:37", Astro.at(37.9838, 23.7275, LocalDate.of(2024, 12, 21), athens).rise);
        near("17:10", Astro.at(37.9838, 23.7275, LocalDate.of(2024, 12, 21), athens).set);
        // At 78.2° N on the June solstice the sun does not set, and Astro reports the missing time
        // as a dash instead of a clock string.
        assertEquals("—", Astro.at(78.2, 15.6, LocalDate.of(2024, 6, 21), ZoneId.of("Arctic/Longyearbyen")).set);
    }

    static void near(String expected, String actual) {
        // LocalTime.parse needs HH:mm input, so a dash here fails the test with a parse error. The
        // difference is taken between two times of one day.
        long minutes = Math.abs(Duration.between(LocalTime.parse(expected), LocalTime.parse(actual)).toMinutes());
        assertTrue(expected + " vs " + actual, minutes <= 2);
    }

    @Test public void notificationPlaceStartsAtTheSelectedPlaceOnce() {
        // apply() updates the in-memory preferences at once, so initialize sees this place right
        // away.
        WeatherStore.prefs(context).edit().putString("city", "Πάτρα").putString("lat", "38.2466").putString("lon", "21.7346").apply();
        NotificationPlace.initialize(context);
        JSONObject place = NotificationPlace.get(context);
        assertTrue(NotificationPlace.enabled(context));
        assertEquals("Πάτρα", place.optString("city"));
        assertTrue(LocationPages.same(place, LocationPages.current(context)));
        // The notification place and the current page give the same WeatherStore cache key.
        assertEquals(WeatherStore.key(LocationPages.current(context)), NotificationPlace.key(place));
        // A later selection does not move it; a place switched off stays off.
        WeatherStore.prefs(context).edit().putString("city", "Βόλος").putString("lat", "39.36").putString("lon", "22.94").apply();
        NotificationPlace.initialize(context);
        assertEquals("Πάτρα", NotificationPlace.get(context).optString("city"));
        // An empty JSON object under notificationPlace marks the place as switched off, and
        // initialize must not seed it again.
        WeatherStore.prefs(context).edit().putString("notificationPlace", "{}").apply();
        NotificationPlace.initialize(context);
        assertFalse(NotificationPlace.enabled(context));
    }

    @Test public void theHourlyRibbonsNowIsTheCurrentHour() throws Exception {
        JSONObject data = WeatherStore.load(context, true);
        HourlyRibbon ribbon = new HourlyRibbon(context, data.optJSONArray("hourly"));
        // LocalDateTime.toString drops zero seconds and gives a yyyy-MM-ddTHH:00 form, which the
        // first ribbon row's time must match exactly.
        String hour = LocalDateTime.now(ZoneId.of("Europe/Athens")).truncatedTo(ChronoUnit.HOURS).toString();
        assertEquals(hour, ribbon.hours.optJSONObject(0).optString("time")); // index 0 is drawn as "Τώρα"
    }
}
