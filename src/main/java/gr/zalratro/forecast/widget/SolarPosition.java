/*
 * Computes the sun's altitude and azimuth from a UTC instant and a location, returning an
 * immutable value.
 */
package gr.zalratro.forecast.widget;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Approximate solar altitude and azimuth, in degrees, for a single moment and
 * location, from the fractional-year equation-of-time and declination series.
 */
final class SolarPosition {
    /**
     * Degrees: altitude -90..90, azimuth 0..360 clockwise from north.
     */
    final double altitude, azimuth;
    SolarPosition(double altitude, double azimuth) {
        this.altitude = altitude; this.azimuth = azimuth;
    }

    static SolarPosition at(double lat, double lon, long millis) {
        ZonedDateTime utc = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        double hour = utc.getHour() + utc.getMinute() / 60.0 + utc.getSecond() / 3600.0;
        double days = utc.toLocalDate().isLeapYear() ? 366 : 365;
        // Fractional year in radians; day 1 at 12:00 UTC gives 0.
        double g = 2 * Math.PI / days * (utc.getDayOfYear() - 1 + (hour - 12) / 24);
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(g)
                - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g)
                - 0.040849 * Math.sin(2 * g));
        double declination = 0.006918 - .399912 * Math.cos(g) + .070257 * Math.sin(g)
                - .006758 * Math.cos(2 * g) + .000907 * Math.sin(2 * g)
                - .002697 * Math.cos(3 * g) + .00148 * Math.sin(3 * g);

        // True solar time in minutes: four minutes per degree of longitude east plus the equation
        // of time.
        double minutes = hour * 60 + equation + 4 * lon;
        // Wraps into 0..1440 even for negative sums: -30 becomes 1410.
        minutes = (minutes % 1440 + 1440) % 1440;
        // Hour angle in radians, 0 at solar noon (720 minutes), positive after it.
        double hourAngle = (minutes / 4 - 180) * Math.PI / 180;
        double latitude = lat * Math.PI / 180;
        double sinAltitude = Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle);
        double altitude = Math.asin(sinAltitude);
        double azimuth = Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle)
                * Math.sin(latitude) - Math.tan(declination) * Math.cos(latitude));

        // atan2 gives an angle from south; adding 180 counts from north, so a noon sun due south
        // gives 180.
        return new SolarPosition(Math.toDegrees(altitude), (Math.toDegrees(azimuth) + 180) % 360);
    }
}
