/*
 * Picks the monochrome status-bar icon for a notice from its weather code.
 */
package gr.zalratro.forecast.widget;

final class NotificationMark {
    /**
     * Alerts always get the alert mark; a code of -1 or one without a group, as app notices pass,
     * gets the app mark. Clear night shows the moon, partly cloudy the day or night variant.
     */
    static int small(int code, boolean day, boolean alert) {
        if (alert) return R.drawable.ic_stat_alert67;
        if (code >= 95) return R.drawable.ic_stat_storm67;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.drawable.ic_stat_snow67;
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return R.drawable.ic_stat_rain67;
        if (code == 45 || code == 48) return R.drawable.ic_stat_fog35;
        if (code == 3) return R.drawable.ic_stat_cloud35;
        if (code == 1 || code == 2) return day ? R.drawable.ic_stat_partly_day35 : R.drawable.ic_stat_partly_night35;
        if (code == 0) return day ? R.drawable.ic_stat_weather67 : R.drawable.ic_stat_moon67;
        return R.drawable.ic_stat_zalratro;
    }
}
