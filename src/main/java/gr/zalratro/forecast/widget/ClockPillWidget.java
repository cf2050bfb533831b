/*
 * Provider of the widget kind "Ρολόι και καιρός 4×1"; WeatherWidget does all the work, matching this class in
 * WeatherWidget.PROVIDERS to know the kind.
 */
package gr.zalratro.forecast.widget;

public final class ClockPillWidget extends WeatherWidget {}
