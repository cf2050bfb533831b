/*
 * Sunrise and sunset for a place and a local date from the NOAA solar equations (mean longitude
 * and anomaly, equation of centre, obliquity, equation of time), evaluated once at the place's
 * approximate solar noon, which keeps the times within about a minute away from the poles.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class Astro {
    /**
     * Local "HH:mm" times; "—" when the sun stays up or down all day.
     */
    static final class Times {
        final String rise, set;
        Times(String rise, String set) { this.rise = rise; this.set = set; }
    }

    /**
     * Today in the forecast's timezone, for the forecast's place, or the selected place when the
     * forecast carries none. A null forecast gives null.
     */
    static Times today(Context context, JSONObject forecast) {
        if (forecast == null) return null;
        JSONObject place = forecast.optJSONObject("place");
        double lat = WeatherStore.has(place, "lat") ? place.optDouble("lat") : WeatherStore.lat(context);
        double lon = WeatherStore.has(place, "lon") ? place.optDouble("lon") : WeatherStore.lon(context);
        ZoneId zone = ZoneId.of(forecast.optString("timezone", "Europe/Athens"));
        return at(lat, lon, LocalDate.now(zone), zone);
    }

    static Times at(double lat, double lon, LocalDate date, ZoneId zone) {
        // Julian day at 12:00 UTC of the date, moved by longitude to the local solar noon, then
        // Julian centuries since J2000.
        double t = (date.toEpochDay() + 2440588.0 - lon / 360 - 2451545.0) / 36525;
        double mean = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360;
        double anomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double centre = Math.sin(anomaly) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * anomaly) * (0.019993 - 0.000101 * t) + Math.sin(3 * anomaly) * 0.000289;
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double apparent = Math.toRadians(mean + centre - 0.00569 - 0.00478 * Math.sin(omega));
        double obliquity = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                + 0.00256 * Math.cos(omega));
        double declination = Math.asin(Math.sin(obliquity) * Math.sin(apparent));
        double y = Math.pow(Math.tan(obliquity / 2), 2), l = Math.toRadians(mean);
        // Equation of time in minutes.
        double equation = 4 * Math.toDegrees(y * Math.sin(2 * l) - 2 * e * Math.sin(anomaly)
                + 4 * e * y * Math.sin(anomaly) * Math.cos(2 * l) - 0.5 * y * y * Math.sin(4 * l)
                - 1.25 * e * e * Math.sin(2 * anomaly));
        double phi = Math.toRadians(lat);
        // Zenith 90.833° allows for refraction and the sun's radius; outside -1..1 the sun never
        // crosses the horizon that day.
        double cos = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(declination)) - Math.tan(phi) * Math.tan(declination);
        if (cos > 1 || cos < -1) return new Times("—", "—");
        double hour = Math.toDegrees(Math.acos(cos));
        // Solar noon in minutes after 00:00 UTC; four minutes per degree of hour angle either side.
        double noon = 720 - 4 * lon - equation;
        return new Times(clock(date, noon - 4 * hour, zone), clock(date, noon + 4 * hour, zone));
    }

    static String clock(LocalDate date, double minutesUtc, ZoneId zone) {
        return date.atStartOfDay(ZoneOffset.UTC).plusSeconds(Math.round(minutesUtc * 60))
                .withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
