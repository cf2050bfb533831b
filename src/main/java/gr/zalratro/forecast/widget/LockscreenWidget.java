/*
 * Provider of the widget kind "Κλείδωμα οθόνης"; WeatherWidget does all the work, matching this class in
 * WeatherWidget.PROVIDERS to know the kind.
 */
package gr.zalratro.forecast.widget;

public final class LockscreenWidget extends WeatherWidget {}
