/*
 * Provider of the widget kind "Καιρός 4×1"; WeatherWidget does all the work, matching this class in
 * WeatherWidget.PROVIDERS to know the kind.
 */
package gr.zalratro.forecast.widget;

public final class CurrentWideWidget extends WeatherWidget {}
