/*
 * Provider of the widget kind "Καιρός 2×2"; WeatherWidget does all the work, matching this class in
 * WeatherWidget.PROVIDERS to know the kind.
 */
package gr.zalratro.forecast.widget;

public final class CurrentSquareWidget extends WeatherWidget {}
