/*
 * Provider of the widget kind "Ημερολόγιο", the one kind WeatherWidget does not paint as a single
 * bitmap: calendarViews builds a month grid in RemoteViews, with a title between previous and next
 * arrows and one row per week holding a cell per day with its number, a forecast icon when the
 * forecast or the seasonal cache has that day, and a marker on days DayCalendar.marked reports.
 * The month shown is kept per widget under "month" in WidgetSettings; the arrows send PREVIOUS
 * or NEXT back here, which moves it, repaints and calls loadVisibleMonth for the new month.
 */
package gr.zalratro.forecast.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public final class CalendarWidget extends WeatherWidget {
  static final String PREVIOUS = "gr.zalratro.forecast.CALENDAR_PREVIOUS";
  static final String NEXT = "gr.zalratro.forecast.CALENDAR_NEXT";

  /**
   * The arrows' broadcasts move the stored month by one; everything else goes to WeatherWidget.
   */
  @Override public void onReceive(Context c, Intent i) {
    int id = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    if (id >= 0 && (PREVIOUS.equals(i.getAction()) || NEXT.equals(i.getAction()))) {
      YearMonth month = month(c, id, WidgetSettings.data(c, id))
          .plusMonths(NEXT.equals(i.getAction()) ? 1 : -1);
      WidgetSettings.prefs(c, id).edit().putString("month", month.toString()).apply();
      paint(c, AppWidgetManager.getInstance(c), id, 11);
      loadVisibleMonth(c, id);
    } else super.onReceive(c, i);
  }

  /**
   * The stored month, or, before any arrow was tapped, the month of DayCalendar's today.
   */
  static YearMonth month(Context c, int id, JSONObject data) {
    try {
      return YearMonth.parse(WidgetSettings.prefs(c, id).getString("month", ""));
    } catch (Exception ignored) {
      return YearMonth.from(DayCalendar.today(data));
    }
  }

  /**
   * Fetches the public holidays and seasonal days of the visible month when their caches are due;
   * each finished fetch repaints this widget.
   */
  static void loadVisibleMonth(Context c, int id) {
    Context app = c.getApplicationContext();
    JSONObject place = WidgetSettings.place(app, id), data = WidgetSettings.data(app, id);
    YearMonth month = month(app, id, data);
    Runnable repaint = () -> paint(app, AppWidgetManager.getInstance(app), id, 11);
    PublicHolidays.refresh(app, place.optString("country", WeatherStore.country(app)),
        month.getYear(), repaint);
    SeasonalDays.refreshMonth(app, place, data, month, repaint);
  }

  static RemoteViews calendarViews(Context c, int id, JSONObject place, JSONObject data) {
    YearMonth month = month(c, id, data);
    LocalDate today = DayCalendar.today(data), first = month.atDay(1);
    String country = place.optString("country", WeatherStore.country(c));
    RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.weather_widget_calendar);
    views.setTextViewText(R.id.calendar_title, first.format(DateTimeFormatter.ofPattern(
        "LLLL yyyy", WeatherStore.GREEK)) + " · " + place.optString("city"));
    // The configure screen's mode, opacity and scale, applied as the preview (calendarDesign) draws
    // them: mode and opacity give the background and the ink, scale the text sizes.
    WidgetSettings.enter(c, id);
    int back = WidgetSettings.colors(c, data)[0], ink = WidgetSettings.ink(0xffffffff),
        weekday = WidgetSettings.ink(0xfff2f6ff);
    back = (back >>> 24) * WidgetSettings.opacity() / 255 << 24 | back & 0xffffff;
    WidgetSettings.leave();
    float scale = WidgetSettings.prefs(c, id).getInt("scale", 100) / 100f;
    // From API 31 the tint keeps the rounded background shape.
    if (Build.VERSION.SDK_INT >= 31) {
      views.setColorStateList(R.id.widget_root, "setBackgroundTintList", ColorStateList.valueOf(back));
      views.setBlendMode(R.id.widget_root, "setBackgroundTintBlendMode", BlendMode.SRC);
    } else views.setInt(R.id.widget_root, "setBackgroundColor", back);
    for (int[] text : new int[][]{{R.id.calendar_previous, 22, ink}, {R.id.calendar_title, 14, ink},
        {R.id.calendar_next, 22, ink}, {R.id.calendar_weekday0, 10, weekday},
        {R.id.calendar_weekday1, 10, weekday}, {R.id.calendar_weekday2, 10, weekday},
        {R.id.calendar_weekday3, 10, weekday}, {R.id.calendar_weekday4, 10, weekday},
        {R.id.calendar_weekday5, 10, weekday}, {R.id.calendar_weekday6, 10, weekday}}) {
      views.setTextColor(text[0], text[2]);
      views.setTextViewTextSize(text[0], TypedValue.COMPLEX_UNIT_SP, text[1] * scale);
    }
    views.removeAllViews(R.id.calendar_weeks);
    // Weeks start on Monday, and the rows are the cells needed rounded up to whole weeks.
    int lead = first.getDayOfWeek().getValue() - 1,
        rows = (lead + month.lengthOfMonth() + 6) / 7;
    for (int row = 0; row < rows; row++) {
      RemoteViews week = new RemoteViews(c.getPackageName(), R.layout.weather_widget_calendar_week);
      for (int column = 0; column < 7; column++) {
        LocalDate date = first.plusDays(row * 7 + column - lead);
        RemoteViews day = new RemoteViews(c.getPackageName(), R.layout.weather_widget_calendar_day);
        // Cells of the neighbouring months stay empty.
        if (YearMonth.from(date).equals(month)) {
          day.setTextViewText(R.id.calendar_day_number, String.valueOf(date.getDayOfMonth()));
          day.setTextColor(R.id.calendar_day_number, ink);
          day.setTextViewTextSize(R.id.calendar_day_number, TypedValue.COMPLEX_UNIT_SP, 11 * scale);
          day.setTextViewTextSize(R.id.calendar_day_marker, TypedValue.COMPLEX_UNIT_SP, 10 * scale);
          if (date.equals(today)) day.setInt(R.id.calendar_day, "setBackgroundColor", 0xaa408cae);
          if (DayCalendar.marked(c, date, country))
            day.setViewVisibility(R.id.calendar_day_marker, View.VISIBLE);
          JSONObject forecast = SeasonalDays.forecastDay(c, place, data, date);
          if (forecast != null) {
            Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon(c, new Canvas(image), WeatherStore.dayPart(data, forecast, true), 0, 0, 48);
            day.setImageViewBitmap(R.id.calendar_day_icon, image);
          }
        }
        week.addView(R.id.calendar_week, day);
      }
      views.addView(R.id.calendar_weeks, week);
    }
    views.setOnClickPendingIntent(R.id.calendar_previous, step(c, id, PREVIOUS));
    views.setOnClickPendingIntent(R.id.calendar_next, step(c, id, NEXT));
    // The rest of the widget opens the app's calendar section on this widget's place.
    Intent launch = new Intent(c, MainActivity.class)
        .putExtra("section", "calendar")
        .putExtra("widget_place67", place.toString())
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(c, id, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return views;
  }

  /**
   * The two actions differ, so the previous and next PendingIntents of one widget id stay apart.
   */
  static PendingIntent step(Context c, int id, String action) {
    Intent intent = new Intent(c, CalendarWidget.class).setAction(action)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    return PendingIntent.getBroadcast(c, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
