/*
 * Maps a numeric weather code and a day flag to an SVG asset file name. Most codes return separate
 * day and night files, while codes 3, 45 and 48 return the same file either way. Several codes
 * share a file; for example, 56 and 66 give the same pair, as do 71 and 77. Any code without a
 * case falls through to a single fallback file.
 */
package gr.zalratro.forecast.widget;

final class IconCatalog {
    /**
     * The day flag only matters for codes whose case tests it; false selects the night file.
     */
    static String name(int code, boolean day) {
        switch (code) {
        case 0: return day ? "01_day_01.svg" : "46_night_01.svg";
        case 1: return day ? "02_day_02.svg" : "47_night_02.svg";
        case 2: return day ? "03_day_03.svg" : "48_night_03.svg";
        case 3: return "05_day_05.svg";
        case 45: return "28_day_01.svg";
        case 48: return "30_day_03.svg";
        case 51: return day ? "drizzle-light-day.svg" : "drizzle-light-night.svg";
        case 53: return day ? "06_day_06.svg" : "night-drizzle.svg";
        case 55: return day ? "drizzle-heavy-day.svg" : "drizzle-heavy-night.svg";
        case 56: return day ? "19_day_02.svg" : "night-sleet.svg";
        case 57: return day ? "21_day_04.svg" : "night-sleet-alert.svg";
        case 61: return day ? "07_day_07.svg" : "50_night_05.svg";
        case 63: return day ? "08_day_08.svg" : "50_night_05.svg";
        case 65: return day ? "09_day_09.svg" : "night-heavy-rain.svg";
        case 66: return day ? "19_day_02.svg" : "night-sleet.svg";
        case 67: return day ? "20_day_03.svg" : "night-sleet-alert.svg";
        case 71: return day ? "23_day_06.svg" : "55_night_01.svg";
        case 73: return day ? "24_day_07.svg" : "54_night_09.svg";
        case 75: return day ? "25_day_08.svg" : "night-heavy-snow.svg";
        case 77: return day ? "23_day_06.svg" : "55_night_01.svg";
        case 80: return day ? "showers-light-day.svg" : "50_night_05.svg";
        case 81: return day ? "showers-day.svg" : "50_night_05.svg";
        case 82: return day ? "showers-heavy-day.svg" : "night-heavy-rain.svg";
        case 85: return day ? "22_day_05.svg" : "55_night_01.svg";
        case 86: return day ? "25_day_08.svg" : "night-heavy-snow.svg";
        case 95: return day ? "14_day_04.svg" : "52_night_07.svg";
        case 96: return day ? "storm-hail-day.svg" : "storm-hail-night.svg";
        case 97: return day ? "15_day_05.svg" : "52_night_07.svg";
        case 99: return day ? "17_day_07.svg" : "night-storm-alert.svg";
        // Covers every code without a case, including negative values, and ignores the day flag.
        default: return "44_day_07.svg";
        }
    }
}
