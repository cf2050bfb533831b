/*
 * Provider of the widget kind "Καιρός και ρολόι"; WeatherWidget does all the work, matching this class in
 * WeatherWidget.PROVIDERS to know the kind.
 */
package gr.zalratro.forecast.widget;

public final class ClockWidget extends WeatherWidget {}
