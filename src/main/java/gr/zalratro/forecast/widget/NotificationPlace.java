/*
 * The place notifications follow, kept as JSON (city, lat, lon, region, country) under
 * "notificationPlace" in the weather preferences. It starts as the selected place and then
 * follows each place the user chooses; an entry without valid coordinates, such as "{}", means
 * notifications follow no place.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import org.json.JSONObject;

final class NotificationPlace {
    /**
     * Stores the selected place once, the first time; an existing entry, even a disabled one, is
     * kept.
     */
    static void initialize(Context context) {
        if (!WeatherStore.prefs(context).contains("notificationPlace"))
            WeatherStore.prefs(context).edit().putString("notificationPlace", LocationPages.current(context).toString()).apply();
    }
    /** A place the user chooses becomes the one notifications follow. */
    static void set(Context context, JSONObject place) {
        WeatherStore.prefs(context).edit().putString("notificationPlace", place.toString()).apply();
    }
    /**
     * Unparseable or missing data gives an empty object, which enabled() rejects.
     */
    static JSONObject get(Context context) {
        try { return new JSONObject(WeatherStore.prefs(context).getString("notificationPlace", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    /**
     * The same lat:lon key WeatherStore caches the place's forecast under, so "at60:" + key is the
     * time that forecast was fetched.
     */
    static String key(JSONObject place) { return WeatherStore.key(place); }
    static boolean enabled(Context context) { return LocationPages.valid(get(context)); }
}
