/*
 * Renders every home-screen and lock-screen widget of the app as one bitmap inside RemoteViews,
 * and drives their refresh. Broadcasts reach onReceive or the other callbacks, which call
 * paintAll; paintAll runs paint for each placed widget id with its kind, which is the index of its
 * provider class in PROVIDERS. view builds the layout, clock text and tap intents, then asks draw
 * for the bitmap; draw hands off to a design method per kind, and all of them place text through
 * fit. Per-widget place, data and look come from WidgetSettings keyed by widget id, while the
 * two typefaces are static and loaded once for all widgets. A tap on refresh sends REFRESH back to
 * the provider, which repaints from stored data and schedules WeatherJob.
 */
package gr.zalratro.forecast.widget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each widget kind in PROVIDERS is declared as its own provider class, and all of them paint
 * through the static methods here; instance behaviour only differs where onReceive tests for
 * CalendarWidget.
 */
public class WeatherWidget extends AppWidgetProvider {
  /**
   * Custom broadcast action that the refresh button sends; onReceive treats it like a system
   * update but marks the scheduled job as forced.
   */
  static final String REFRESH = "gr.zalratro.forecast.REFRESH";
  /**
   * The index in this array is the widget "kind" used throughout the file (for example 10 is the
   * lock-screen design and 11 the calendar), so entries must keep their order and stay parallel
   * with LABELS.
   */
  static final Class<?>[] PROVIDERS = {
      WeatherWidget.class, DailyWidget.class, HourlyWidget.class,
      AlertsWidget.class, TrendWidget.class, ClockWidget.class,
      CurrentSquareWidget.class, CurrentWideWidget.class, ClockSquareWidget.class,
      ClockPillWidget.class, LockscreenWidget.class,
      CalendarWidget.class};
  /**
   * Accessibility labels indexed by kind, the same order and count (twelve) as PROVIDERS; view
   * puts one at the start of the bitmap's content description.
   */
  static final String[] LABELS = {"LIVE ΚΑΙΡΟΣ", "ΤΩΡΑ + ΗΜΕΡΗΣΙΑ",
      "ΤΩΡΑ + ΩΡΙΑΙΑ", "ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ", "ΤΑΣΗ ΘΕΡΜΟΚΡΑΣΙΑΣ",
      "ΚΑΙΡΟΣ ΚΑΙ ΡΟΛΟΪ", "ΚΑΙΡΟΣ 2×2", "ΚΑΙΡΟΣ 4×1",
      "ΡΟΛΟΪ ΚΑΙ ΚΑΙΡΟΣ 2×2", "ΡΟΛΟΪ ΚΑΙ ΚΑΙΡΟΣ 4×1",
      "ΚΛΕΙΔΩΜΑ ΟΘΟΝΗΣ", "ΗΜΕΡΟΛΟΓΙΟ"};
  /**
   * Shared by every widget and loaded lazily from assets by the design methods; fit and txt only
   * read body, so body must be set before any text is drawn.
   */
  static Typeface heading;
  static Typeface body;

  /**
   * Handles refresh and system update broadcasts itself; every other action goes to the base
   * class, which dispatches to onDeleted, onEnabled, onAppWidgetOptionsChanged and onRestored.
   */
  @Override public void onReceive(Context c, Intent i) {
    // Because the update action is handled here, the base dispatch that would call onUpdate is
    // skipped for it, so this branch must do the same work: repaint, then schedule notifications.
    if (REFRESH.equals(i.getAction())
        || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) {
      // Repaints at once from whatever data is already stored, so the widgets show something
      // before the network job finishes.
      paintAll(c);
      // Only a CalendarWidget instance reloads the visible month, and then for every calendar
      // widget id, not only the one in the intent.
      if (this instanceof CalendarWidget) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        for (int id : manager.getAppWidgetIds(
            new ComponentName(c, CalendarWidget.class)))
          CalendarWidget.loadVisibleMonth(c, id);
      }
      NativeNotifications.schedule(c);
      // Extras handed to WeatherJob: "force" is true only for a user refresh tap, and "widget67"
      // carries the tapped widget id, or -1 when the broadcast had no id.
      PersistableBundle extras = new PersistableBundle();
      extras.putBoolean("force", REFRESH.equals(i.getAction()));
      extras.putInt("widget67", i.getIntExtra(
          AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
      JobScheduler scheduler = c.getSystemService(JobScheduler.class);
      // The job id is fixed, so scheduling again replaces a job still pending with that id rather
      // than queueing a second fetch; the short minimum latency lets it start almost at once when
      // any network is available.
      scheduler.schedule(new JobInfo.Builder(2862,
          new ComponentName(c, WeatherJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setMinimumLatency(100)
          .setExtras(extras).build());
    } else super.onReceive(c, i);
  }

  /**
   * Per-widget settings live in a preferences file per id; clearing it on delete stops stale
   * settings reaching a later widget that is given the same id.
   */
  @Override public void onDeleted(Context c, int[] ids) {
    for (int id : ids)
      WidgetSettings.prefs(c, id).edit().clear().apply();
    super.onDeleted(c, ids);
  }

  @Override public void onEnabled(Context c) {
    NativeNotifications.schedule(c);
  }

  /**
   * A resize of one widget repaints every widget, not only the one whose options changed.
   */
  @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m,
      int id, Bundle o) {
    paintAll(c);
  }

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ignored) {
    paintAll(c);
    NativeNotifications.schedule(c);
  }

  /**
   * Walks PROVIDERS in order, so the loop index is exactly the kind that paint and view expect for
   * that provider's ids.
   */
  static void paintAll(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    for (int kind = 0; kind < PROVIDERS.length; kind++)
      for (int id : m.getAppWidgetIds(new ComponentName(c, PROVIDERS[kind])))
        paint(c, m, id, kind);
  }

  /**
   * On API 31 and up the launcher reports every size the widget may take, and one RemoteViews per
   * size lets it pick the right one without a repaint; older systems get a landscape and portrait
   * pair.
   */
  static void paint(Context c, AppWidgetManager m, int id, int kind) {
    Bundle opt = m.getAppWidgetOptions(id);
    if (Build.VERSION.SDK_INT >= 31) {
      ArrayList<SizeF> sizes = opt.getParcelableArrayList(
          AppWidgetManager.OPTION_APPWIDGET_SIZES);
      if (sizes != null && !sizes.isEmpty()) {
        LinkedHashMap<SizeF, RemoteViews> views = new LinkedHashMap<>();
        // At most six sizes are rendered, in the order the launcher lists them; further sizes are
        // dropped and the launcher picks from these.
        for (SizeF size : sizes)
          if (views.size() < 6)
            views.put(size, view(c, id, kind,
                Math.round(size.getWidth()), Math.round(size.getHeight())));
        m.updateAppWidget(id, new RemoteViews(views));
        return;
      }
    }
    // Defaults of 320 by 150 apply when the host has not reported sizes, and each max falls back
    // to its min, so both orientations then render the same size.
    int minW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
    int minH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
    int maxW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW);
    int maxH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minH);
    // Landscape uses the widest cell, portrait the tallest.
    m.updateAppWidget(id, new RemoteViews(
        view(c, id, kind, maxW, minH),
        view(c, id, kind, minW, maxH)));
  }

  /**
   * Builds the complete RemoteViews for one widget at one size in dp. The calendar kind is handed
   * to CalendarWidget whole; every other kind gets a layout, a drawn bitmap, a content description
   * and tap intents.
   */
  static RemoteViews view(Context c, int id, int kind, int width, int height) {
    if (kind == 11)
      return CalendarWidget.calendarViews(c, id, WidgetSettings.place(c, id),
          WidgetSettings.data(c, id));
    // Clamps the size before computing the bitmap, so tiny or huge reports still give a usable
    // image: width is kept in 130 to 900 and height in 55 to 900.
    width = Math.max(130, Math.min(900, width));
    height = Math.max(55, Math.min(900, height));
    // Bitmap of about 230000 pixels, never more than twice the widget size.
    float side = (float) Math.sqrt(230000f / ((float) width * height));
    // Worked example: 320 by 150 gives sqrt(230000 / 48000) about 2.19, capped to 2, so the bitmap
    // is 640 by 300; 900 by 450 gives about 0.754, so 678 by 339, near 230000 pixels.
    side = Math.min(2f, side);
    int bitmapWidth = Math.max(1, Math.round(width * side));
    int bitmapHeight = Math.max(1, Math.round(height * side));
    JSONObject place = WidgetSettings.place(c, id);
    JSONObject snapshot = WidgetSettings.data(c, id);
    // Kinds 5, 8 and 9 share the clock layout (type 5); kinds 0 to 4 keep their own number; 6, 7
    // and 10 use type 0 and the plain layout. The calendar kind never gets here.
    int type = kind == 5 || kind == 8 || kind == 9 ? 5 : kind < 5 ? kind : 0;
    // Clock layout choice: under 125 high gives the pill layout, otherwise under 230 wide the tall
    // layout, otherwise the wide one; every other type uses the single weather_widget layout.
    int layout = type == 5
        ? height < 125 ? R.layout.weather_widget_clock_pill
        : width < 230 ? R.layout.weather_widget_clock_tall
        : R.layout.weather_widget_clock_wide
        : R.layout.weather_widget;
    RemoteViews views = new RemoteViews(c.getPackageName(), layout);
    if (type == 5) {
      ZonedDateTime now = ZonedDateTime.now(NativeNotifications.zone(c));
      views.setTextViewText(R.id.widget_clock_date, now.format(
          DateTimeFormatter.ofPattern("EEE, d MMM",
              Locale.forLanguageTag("el-GR"))));
      views.setTextViewText(R.id.widget_clock_time, now.format(
          DateTimeFormatter.ofPattern("HH:mm")));
      // Passes the same zone id to each clock view's setTimeZone method, matching the zone used to
      // format the static text above.
      views.setString(R.id.widget_clock_date, "setTimeZone", now.getZone().getId());
      views.setString(R.id.widget_clock_time, "setTimeZone", now.getZone().getId());
    }
    if (type == 5) {
      // Only the stored mode "light" switches the clock text to the dark ink; "auto", the default,
      // and any other value keep it white.
      boolean light = WidgetSettings.prefs(c, id).getString(
          "mode", "auto").equals("light");
      views.setTextColor(R.id.widget_clock_time, light ? 0xff19334a : 0xffffffff);
      views.setTextColor(R.id.widget_clock_date, light ? 0xff19334a : 0xffffffff);
      // The "scale" setting is a percentage: the default 100 keeps 40 sp for the time, 24 sp on
      // pills, while 150 gives 60 sp, or 36 sp on pills; the date scales from 12 sp the same way.
      float scale = WidgetSettings.prefs(c, id).getInt("scale", 100) / 100f;
      float time = height < 125 ? 24f : 40f;
      views.setTextViewTextSize(R.id.widget_clock_time,
          TypedValue.COMPLEX_UNIT_SP, time * scale);
      views.setTextViewTextSize(R.id.widget_clock_date,
          TypedValue.COMPLEX_UNIT_SP, 12f * scale);
    }
    // enter and leave bracket the drawing for this widget id; the finally block keeps them paired
    // even when drawing throws, and the exception still leaves view.
    WidgetSettings.enter(c, id);
    Bitmap image;
    try {
      // Dividing the dp size by the zoom from settings gives the virtual canvas the designs lay
      // out in, so a larger zoom means fewer virtual units and so larger drawn content.
      float zoom = WidgetSettings.scale(c, id, kind, width, height);
      image = draw(c, snapshot, kind, bitmapWidth, bitmapHeight,
          width / zoom, height / zoom);
    } finally { WidgetSettings.leave(); }
    views.setImageViewBitmap(R.id.widget_canvas, image);
    views.setContentDescription(R.id.widget_canvas, LABELS[kind] + " · "
        + place.optString("city") + " · "
        + WeatherStore.number(snapshot.optJSONObject("current"), "temperature", 1)
        + " βαθμοί · " + WeatherStore.alertLabel(snapshot)
        + " προειδοποιήσεις");
    // Section name the app opens on tap; only kinds 1 to 4 and 11 have their own section, all
    // others open "current".
    String open = kind == 1 ? "daily" : kind == 2 ? "hourly"
        : kind == 3 ? "alerts" : kind == 4 ? "trend"
        : kind == 11 ? "calendar" : "current";
    Intent launch = new Intent(c, MainActivity.class)
        .putExtra("section", open)
        .putExtra("widget_place67", place.toString())
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The widget id is the request code, so each widget keeps its own PendingIntent;
    // FLAG_UPDATE_CURRENT swaps in the latest place extra.
    PendingIntent activity = PendingIntent.getActivity(c, id, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_canvas, activity);
    views.setOnClickPendingIntent(R.id.widget_root, activity);
    // The refresh broadcast targets this kind's own provider class and carries the id, which
    // onReceive passes on to the job as "widget67".
    Intent refresh = new Intent(c, PROVIDERS[kind])
        .setAction(REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(c,
        id, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return views;
  }

  /**
   * Shorthand that lays the design out on a virtual canvas half the bitmap size in each direction,
   * so one layout unit is two pixels.
   */
  static Bitmap draw(Context c, JSONObject data, int kind, int w, int h) {
    return draw(c, data, kind, w, h, w / 2f, h / 2f);
  }

  /**
   * Draws the bitmap for every kind but the clock text layout pieces; virtualW and virtualH are
   * the layout units the design uses, and the canvas scale maps them onto the w by h pixels.
   */
  static Bitmap draw(Context c, JSONObject data, int kind, int w, int h,
      float virtualW, float virtualH) {
    if (kind == 11) return calendarDesign(c, data, w, h, virtualW, virtualH);
    if (kind == 10) return lockDesign(c, data, w, h, virtualW, virtualH);
    // 6 and 7 draw like the live widget, 8 and 9 like the clock widget.
    int palette = kind >= 8 ? 5 : kind >= 6 ? 0 : kind;
    if (palette == 3) return alertDesign(c, data, w, h, virtualW, virtualH);
    if (palette == 4) return legacy(c, data, palette, w, h, virtualW, virtualH);
    if (heading == null) {
      heading = Typeface.createFromAsset(c.getAssets(), "advent.ttf");
      body = Typeface.createFromAsset(c.getAssets(), "google.ttf");
    }
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    // Scales each axis separately, so a virtual size with another aspect ratio than the bitmap
    // stretches the drawing.
    g.scale(w / virtualW, h / virtualH);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    JSONObject cur = data.optJSONObject("current");
    boolean night = cur != null && cur.optInt("isDay", 1) == 0;
    // Slim widgets, under 125 units high, get a pill shape with radius half the height; others get
    // 20% of the shorter side, at most 32. For 160 by 75 that is 37.5, for 300 by 200 it is 32.
    float r = virtualH < 125 ? virtualH / 2f : Math.min(32, Math.min(virtualW, virtualH) * .2f);
    // Margin is 4.5% of the width, kept between 12 and 20: width 200 gives 12, 320 gives 14.4, 500
    // gives 20.
    float m = Math.min(20, Math.max(12, virtualW * .045f));
    p.setShader(new LinearGradient(0, 0, virtualW, virtualH,
        WidgetSettings.colors(c, data), null, Shader.TileMode.CLAMP));
    // Only the background takes the user's opacity; alpha is put back to 255 and the shader
    // cleared so text and icons are drawn opaque.
    p.setAlpha(WidgetSettings.opacity());
    g.drawRoundRect(0, 0, virtualW, virtualH, r, r, p);
    p.setAlpha(255);
    p.setShader(null);
    // With no current conditions in the data only a prompt is drawn over the background, whatever
    // the kind.
    if (cur == null) {
      fit(g, p, "Επίλεξε τοποθεσία", m, virtualH / 2f + 5, 15,
          true, 0xffffffff, virtualW - m * 2);
      return out;
    }
    String city = WidgetSettings.city(c);
    String temp = WeatherStore.number(cur, "temperature", 0) + "°";
    String condition = WeatherStore.condition(cur.optInt("weatherCode", -1));
    boolean slim = virtualH < 125;
    // The four clock designs are tried by size: narrow and slim, narrow only, slim only, then the
    // full one.
    if (palette == 5 && virtualW < 230 && virtualH < 125) {
      fit(g, p, temp, m, virtualH * .45f, 26, false, 0xffffffff, virtualW * .45f - m);
      fit(g, p, city, m, virtualH * .74f, 10, true, 0xffffffff, virtualW * .45f - m);
    } else if (palette == 5 && virtualW < 230) {
      icon(c, g, cur, virtualW - m - 48, m - 2, 48);
      fit(g, p, temp, m, 55, 38, false, 0xffffffff, virtualW - 70);
      fit(g, p, city, m, 80, 14, true, 0xffffffff, virtualW - m * 2);
    } else if (palette == 5 && slim) {
      float side = Math.min(virtualH - 20, 52f);
      icon(c, g, cur, m, (virtualH - side) / 2f, (int) side);
      float left = m + side + 9, width = virtualW * .42f - side - m;
      fit(g, p, temp, left, virtualH * .48f, 30, false, 0xffffffff, width);
      fit(g, p, city, left, virtualH * .72f, 12, true, 0xffffffff, width);
    } else if (palette == 5) {
      icon(c, g, cur, virtualW * .37f, m, 54);
      fit(g, p, temp, m, 65, 48, false, 0xffffffff,
          virtualW * .36f - m);
      fit(g, p, city, m, 89, 15, true, 0xffffffff,
          virtualW * .50f - m);
      fit(g, p, condition, m, virtualH - 22, 12, false,
          0xffffffff, virtualW * .49f - m);
    } else if (palette == 0 && slim) {
      // Slim live layout: the icon is at most 58 units and leaves 8 above and below it;
      // temperature and city go to its right, and from 300 units wide a condition and humidity
      // column starts at 57% of the width.
      float ic = Math.min(58f, virtualH - 16f);
      icon(c, g, cur, m, (virtualH - ic) / 2f, (int) ic);
      float x = m + ic + 9f;
      int tempSize = Math.min(38, (int) (virtualH * .42f));
      fit(g, p, temp, x, virtualH * .53f, tempSize, false,
          0xffffffff, virtualW - x - m);
      fit(g, p, city, x, virtualH * .78f, 13, true, 0xffffffff, virtualW - x - m);
      if (virtualW >= 300) {
        fit(g, p, condition, virtualW * .57f, virtualH * .42f, 13,
            true, 0xffffffff, virtualW - virtualW * .57f - m);
        fit(g, p, "Υγρ. " + WeatherStore.number(cur, "humidity", 0) + "% · ! "
            + WeatherStore.alertLabel(data), virtualW * .57f, virtualH * .70f, 11,
            false, 0xfff2f6ff, virtualW - virtualW * .57f - m);
      }
      return out;
    } else if (palette == 0) {
      // Full live layout: icon at the top right, at most 72 units and 40% of the width;
      // temperature size follows height, 29% of it, capped at 58.
      float ic = Math.min(72f, virtualW * .40f);
      icon(c, g, cur, virtualW - m - ic, m - 3, (int) ic);
      int tempSize = Math.min(58, (int) (virtualH * .29f));
      fit(g, p, temp, m, virtualH * .52f, tempSize, false, 0xffffffff, virtualW - m * 2);
      fit(g, p, condition, m, virtualH * .68f, 14, true, 0xffffffff, virtualW - m * 2);
      fit(g, p, city, m, virtualH * .81f, 14, true, 0xffffffff, virtualW - m * 2);
      fit(g, p, "Υγρ. " + WeatherStore.number(cur, "humidity", 0) + "% · ! "
          + WeatherStore.alertLabel(data), m, virtualH - 12, 10,
          false, 0xfff2f6ff, virtualW - m * 2);
    } else {
      // Kinds 1 and 2, the daily and hourly designs: from 250 by 112 the current block narrows to
      // 38% of the width and a row list fills the rest; smaller widgets show only icon,
      // temperature and city.
      boolean withList = virtualW >= 250 && virtualH >= 112;
      float textW = withList ? virtualW * .38f : virtualW;
      icon(c, g, cur, m, m - 3, (int) (withList ? Math.min(60, virtualH * .35f) : 40));
      fit(g, p, temp, m, withList ? virtualH * .66f : 70, withList ? 42 : 30, false,
          0xffffffff, textW - m * 2);
      fit(g, p, city, m, virtualH - 15, 13, true, 0xffffffff, textW - m * 1.3f);
      if (withList && virtualH > 155)
        fit(g, p, condition, m, virtualH * .81f, 11, false, 0xfff2f6ff, textW - m * 1.3f);
      if (!withList) return out;
      JSONArray rows = data.optJSONArray(kind == 1 ? "days" : "hourly");
      int count = Math.min(4, rows == null ? 0 : rows.length());
      // The list area starts just past the current block, and the height minus 12 units at top and
      // bottom is split into four equal rows even when fewer rows exist.
      float left = textW + 3,
          availableW = virtualW - left - m,
          y,
          rowH = (virtualH - 24f) / 4f;
      for (int i = 0; i < count; i++) {
        JSONObject row = rows.optJSONObject(i);
        // Baseline sits 5 units below the row centre; for height 150 the row height is 31.5, so
        // row 0 is at 32.75 and its divider at 43.5.
        y = 12 + rowH * (i + .5f) + 5;
        // The first daily row uses a fixed label; later ones take the first word of the formatted
        // date, and hourly rows use the row's time.
        String label = kind == 1
            ? (i == 0 ? "Σήμ." : WeatherStore.date(row.optString("date"), false).split(" ")[0])
            : WeatherStore.time(row);
        fit(g, p, label, left, y, 11, true, 0xfff2f6ff, availableW * .23f);
        if (kind == 1) {
          // Daily rows draw two icons, from the day part and the night part of the row, then max
          // and min temperatures in fixed shares of the list width.
          int s = (int) Math.min(26, rowH - 5);
          JSONObject dayPart = WeatherStore.dayPart(data, row, true);
          icon(c, g, dayPart, left + availableW * .24f, y - s * .75f, s);
          JSONObject nightPart = WeatherStore.dayPart(data, row, false);
          icon(c, g, nightPart, left + availableW * .43f, y - s * .75f, s);
          fit(g, p, WeatherStore.number(row, "max", 0) + "°", left + availableW * .66f, y,
              13, false, 0xffffffff, availableW * .17f);
          fit(g, p, WeatherStore.number(row, "min", 0) + "°", left + availableW * .84f, y,
              13, false, 0xfff2f6ff, availableW * .16f);
        } else {
          int s = (int) Math.min(29, rowH - 4);
          fit(g, p, WeatherStore.number(row, "probability", 0) + "%", left + availableW * .25f, y,
              10, false, 0xfff2f6ff, availableW * .25f);
          icon(c, g, row, left + availableW * .51f, y - s * .75f, s);
          fit(g, p, WeatherStore.number(row, "temperature", 0) + "°", left + availableW * .82f, y,
              14, false, 0xffffffff, availableW * .18f);
        }
        // Dividers are drawn only after the first three rows, at the top edge of the next slot, so
        // none is drawn below the last possible row.
        if (i < 3) {
          p.setColor(0x35ffffff);
          p.setStrokeWidth(.5f);
          float lineY = 12 + rowH * (i + 1);
          g.drawLine(left, lineY, virtualW - m, lineY, p);
        }
      }
      return out;
    }
    return out;
  }

  /**
   * Month grid design used for the calendar kind: header with the first DayCalendar line and
   * city, weekday initials, one cell per day with today highlighted, and a footer built on the
   * third line.
   */
  static Bitmap calendarDesign(Context c, JSONObject data, int w, int h,
      float vw, float vh) {
    if (body == null) {
      heading = Typeface.createFromAsset(c.getAssets(), "advent.ttf");
      body = Typeface.createFromAsset(c.getAssets(), "google.ttf");
    }
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    g.scale(w / vw, h / vh);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setShader(new LinearGradient(0, 0, vw, vh,
        WidgetSettings.colors(c, data), null, Shader.TileMode.CLAMP));
    p.setAlpha(WidgetSettings.opacity());
    // Fixed 24-unit corners here, unlike the size-based radius of the other designs.
    g.drawRoundRect(0, 0, vw, vh, 24, 24, p);
    p.setAlpha(255);
    p.setShader(null);
    String[] local = DayCalendar.lines(c, data);
    JSONObject cur = data.optJSONObject("current");
    fit(g, p, "ΗΜΕΡΟΛΟΓΙΟ", 13, 21, 15, true, 0xffffffff, vw - 72);
    fit(g, p, local[0] + " · " + WidgetSettings.city(c), 13, 39, 11, false,
        0xffffffff, vw - 72);
    if (cur != null) icon(c, g, cur, vw - 51, 4, 40);
    // The month shown is the one containing the date DayCalendar reports as today for this data,
    // which may differ from the device date.
    LocalDate today = DayCalendar.today(data),
        first = today.withDayOfMonth(1);
    // Weeks start on Monday.
    int lead = first.getDayOfWeek().getValue() - 1,
        total = first.lengthOfMonth(),
        rows = (lead + total + 6) / 7;
    float left = 13,
        width = (vw - 26) / 7f,
        top = 59;
    // Rows are the cells needed rounded up to whole weeks; a month of 31 days starting on
    // Wednesday has lead 2 and (2 + 31 + 6) / 7 = 5 rows. Row height shares the space under the
    // header among rows plus one, at most 28 units.
    float rowH = Math.min(28, (vh - 86) / (rows + 1));
    String[] names = {"Δ", "Τ", "Τ", "Π", "Π", "Σ", "Κ"};
    for (int i = 0; i < 7; i++)
      fit(g, p, names[i], left + i * width + 4, 56, 10, true, 0xfff2f6ff, width - 6);
    // Each day's cell index counts from the first Monday column: day 1 in that example is cell 2,
    // column 2 of row 0, and day 31 is cell 32, column 4 of row 4.
    for (int day = 1; day <= total; day++) {
      int cell = lead + day - 1,
          column = cell % 7,
          row = cell / 7;
      float x = left + column * width,
          y = top + row * rowH;
      // Today's cell gets a translucent rounded fill drawn before its number, which is also drawn
      // bold.
      if (day == today.getDayOfMonth()) {
        p.setColor(0xaa408cae);
        g.drawRoundRect(x, y, x + width - 3, y + rowH - 1, 6, 6, p);
      }
      fit(g, p, String.valueOf(day), x + 4, y + rowH * .72f, 11, day == today.getDayOfMonth(),
          0xffffffff, width - 6);
    }
    fit(g, p, "Σελήνη · " + local[2], left, vh - 17, 10, false, 0xffffffff, vw - 26);
    return out;
  }

  /**
   * Alert list design: city and alert count at the top, then as many alerts as fit, each with a
   * tinted icon, title and, when there is room, a summary.
   */
  static Bitmap alertDesign(Context c, JSONObject data, int w, int h,
      float vw, float vh) {
    if (heading == null) {
      heading = Typeface.createFromAsset(c.getAssets(), "advent.ttf");
      body = Typeface.createFromAsset(c.getAssets(), "google.ttf");
    }
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    g.scale(w / vw, h / vh);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setShader(new LinearGradient(0, 0, vw, vh,
        WidgetSettings.colors(c, data), null, Shader.TileMode.CLAMP));
    p.setAlpha(WidgetSettings.opacity());
    g.drawRoundRect(0, 0, vw, vh, vh < 125 ? vh / 2f : 29, vh < 125 ? vh / 2f : 29, p);
    p.setAlpha(255);
    p.setShader(null);
    JSONArray alerts = data.optJSONArray("alerts");
    int total = alerts == null ? 0 : alerts.length();
    fit(g, p, WidgetSettings.city(c), 16, 27, 16, true, 0xffffffff, vw - 32);
    fit(g, p, "ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ · " + total, 16, 50, 12, true, 0xfff5f7ff,
        vw - 32);
    // With no alerts, the alertsAvailable flag picks between the no-alerts message and the waiting
    // message; slim widgets put that line near the bottom.
    if (total == 0) {
      fit(g, p, data.optBoolean("alertsAvailable")
          ? "Δεν υπάρχουν ενεργές προειδοποιήσεις"
          : "Αναμονή ελέγχου προειδοποιήσεων", 16, vh < 125 ? vh - 17 : 82, 13,
          false, 0xffffffff, vw - 32);
      return out;
    }
    // Slim widgets show one alert; taller ones fit one per 49 units below a 68-unit header, at
    // least one. Height 200 gives 132 / 49 = 2 alerts.
    int limit = vh < 125 ? 1 : Math.max(1, (int) ((vh - 68f) / 49f));
    for (int i = 0; i < Math.min(total, limit); i++) {
      JSONObject alert = alerts.optJSONObject(i);
      float y = vh < 125 ? vh - 20 : 79 + i * 49;
      // Alert icons are drawables; mutate makes tinting this copy leave other uses of the same
      // resource untouched, and save and restore undo the translate so later drawing keeps its
      // coordinates.
      Drawable icon = c.getDrawable(WeatherStore.alertIcon(c, alert));
      if (icon != null) {
        icon = icon.mutate();
        icon.setTint(WeatherStore.alertColor(alert));
        g.save();
        g.translate(16, y - 19);
        icon.setBounds(0, 0, 23, 23);
        icon.draw(g);
        g.restore();
      }
      fit(g, p, alert.optString("title"), 47, y, 15, true, 0xffffffff, vw - 63);
      // The summary line goes under the title only on non-slim widgets and only when it stays at
      // least 9 units above the bottom edge.
      if (vh >= 125 && y + 19 < vh - 9)
        fit(g, p, WeatherStore.summary(alert), 47, y + 18, 11, false, 0xfff5f7ff, vw - 63);
    }
    return out;
  }

  /**
   * Older design, reached from draw for the trend kind, with branches for kinds 0 to 4: city at
   * the top, a current block, and per kind a footer, alert list, trend graph or row list.
   */
  static Bitmap legacy(Context c, JSONObject data, int kind, int w, int h,
      float vw, float vh) {
    if (heading == null) {
      heading = Typeface.createFromAsset(c.getAssets(), "advent.ttf");
      body = Typeface.createFromAsset(c.getAssets(), "google.ttf");
    }
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    // Unlike the other designs this scales both axes by the smaller ratio, so the layout keeps its
    // shape and any leftover bitmap area stays empty.
    float side = Math.min(w / vw, h / vh);
    g.scale(side, side);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setShader(new LinearGradient(0, 0, vw, vh,
        WidgetSettings.colors(c, data), null, Shader.TileMode.CLAMP));
    p.setAlpha(WidgetSettings.opacity());
    g.drawRoundRect(0, 0, vw, vh, vh < 125 ? vh / 2f : 30,
        vh < 125 ? vh / 2f : 30, p);
    p.setAlpha(255);
    p.setShader(null);
    String city = WidgetSettings.city(c);
    // The city leaves 65 units at the right, room for the weather icon drawn there by the compact
    // branches.
    float contentW = vw - 65f;
    fit(g, p, city, 16, 25, 17, true, 0xffffffff, contentW);
    JSONObject cur = data.optJSONObject("current");
    if (cur == null) {
      fit(g, p, "Άνοιξε την εφαρμογή", 16, vh / 2f, 16, false,
          0xffdbeaf7, vw - 32);
      return out;
    }

    // cap marks slim widgets under 125 units high, and stamp is the footer baseline 12 units above
    // the bottom that later rows must stay above.
    boolean cap = vh < 125;
    float stamp = vh - 12;
    // Narrow slim daily or hourly widgets show only temperature, icon and one summary line from
    // the first row, then stop.
    if ((kind == 1 || kind == 2) && vw < 260 && cap) {
      fit(g, p, WeatherStore.number(cur, "temperature", 0) + "°", 16, 61, 30,
          true, 0xffffffff, contentW);
      icon(c, g, cur, vw - 16 - 34, 31, 34);
      JSONArray rows = data.optJSONArray(kind == 1 ? "days" : "hourly");
      JSONObject row = rows == null ? null : rows.optJSONObject(0);
      if (row != null) fit(g, p, (kind == 1
              ? "Σήμ. " + WeatherStore.number(row, "max", 0) + "°/"
              + WeatherStore.number(row, "min", 0) + "° · "
              + WeatherStore.number(cur, "humidity", 0)
              : WeatherStore.time(row) + " " + WeatherStore.number(row, "temperature", 0)
              + "° · " + WeatherStore.number(row, "humidity", 0)) + "%", 16, vh - 10,
          10, false, 0xffc5daee, vw - 32);
      return out;
    }
    // The footer depends on kind: humidity and alerts for 0, humidity and time for 1 and 2, and
    // for 3 and 4 only when 140 or more high, a time prefixed when WeatherStore.age exceeds 45
    // minutes, 2,700,000 ms.
    if (kind < 3 || vh >= 140) {
      String footer;
      if (kind == 0)
        footer = cap
            ? "Υγρ. " + WeatherStore.number(cur, "humidity", 0) + "% · !"
            + WeatherStore.alertLabel(data)
            : "Υγρ. " + WeatherStore.number(cur, "humidity", 0) + "% · "
            + WeatherStore.alertCount(data) + " alerts";
      else if (kind != 1 && kind != 2)
        footer = (WeatherStore.age(c) > 45 * 60_000L ? "Αποθηκευμένα · " : "")
            + WeatherStore.time(cur);
      else
        footer = "Υγρασία " + WeatherStore.number(cur, "humidity", 0) + "% · "
            + WeatherStore.time(cur);
      fit(g, p, footer, 16, stamp, 10, false, 0xffacc6df, vw - 32);
    }
    // Alert branch: one alert per 49 units below an 86-unit header, at least one; height 200 gives
    // 114 / 49 = 2 alerts, starting at baseline 80.
    if (kind == 3) {
      JSONArray alerts = data.optJSONArray("alerts");
      int total = alerts == null ? 0 : alerts.length();
      fit(g, p, (vw < 220 ? "ALERTS · "
          : "ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ · ") + total, 16, 53, 14, true, 0xffe8d38f,
          vw - 32);
      if (total == 0) {
        fit(g, p, data.optBoolean("alertsAvailable")
            ? "Δεν υπάρχουν ενεργές προειδοποιήσεις"
            : "Ο έλεγχος δεν ολοκληρώθηκε", 16, 80, 14, false,
            0xffdbe7f6, vw - 32);
        return out;
      }
      float y = 80;
      for (int i = 0; i < Math.min(total, Math.max(1, (int) ((vh - 86f) / 49f))); i++) {
        JSONObject alert = alerts.optJSONObject(i);
        // Here the icon is decoded as a bitmap and tinted with SRC_IN, which keeps its shape and
        // replaces its colour with the alert colour; it is recycled once drawn.
        Bitmap icon = BitmapFactory.decodeResource(c.getResources(), WeatherStore.alertIcon(c, alert));
        if (icon != null) {
          Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
          iconPaint.setColorFilter(new PorterDuffColorFilter(
              WeatherStore.alertColor(alert), PorterDuff.Mode.SRC_IN));
          g.drawBitmap(icon, null, new RectF(16, y - 17, 38, y + 5), iconPaint);
          icon.recycle();
        }
        fit(g, p, alert.optString("title"), 46, y, 16, true,
            WeatherStore.alertColor(alert), vw - 62);
        // The summary is drawn only when it ends at least 9 units above the footer baseline, so it
        // never overlaps the footer.
        if (y + 19 < stamp - 9) fit(g, p, WeatherStore.summary(alert), 46, y + 19,
            11, false, 0xffdbe7f6, vw - 62);
        y += 49;
      }
      return out;
    }
    // Current-weather branch: icon size steps with space (36 slim, 50 narrow, 70 otherwise); extra
    // lines are added at heights above 160, 180 and 208.
    if (kind == 0) {
      float ic = cap ? 36 : vw < 260 ? 50 : 70;
      icon(c, g, cur, vw - 16 - ic, cap ? 31 : 40, (int) ic);
      fit(g, p, WeatherStore.number(cur, "temperature", 0) + "°", 16,
          cap ? Math.min(80, vh - 30) : 105, cap ? 30 : 60, true, 0xffffffff, vw - ic - 32);
      if (!cap && vh >= 160) {
        String condition = WeatherStore.condition(cur.optInt("weatherCode", -1));
        fit(g, p, condition, 16, 133, 16, true, 0xffe8f1fa, vw - 32);
        if (vh > 180)
          fit(g, p, "Υγρασία " + WeatherStore.number(cur, "humidity", 0) + "% · "
              + WeatherStore.wind(cur), 16, 158, 12, false, 0xffc4d9ee, vw - 32);
        if (vh > 208)
          fit(g, p, WeatherStore.alertCount(data) + " ενεργές προειδοποιήσεις",
              16, 183, 14, true, 0xffffd681, vw - 32);
      }
      return out;
    }
    // Trend branch: lines for max and min over up to seven days, scaled between the lowest min and
    // highest max with 2 degrees of headroom on each side.
    if (kind == 4) {
      JSONArray days = data.optJSONArray("days");
      float graphW = vw - 32;
      fit(g, p, "ΤΑΣΗ ΘΕΡΜΟΚΡΑΣΙΑΣ", 16, 49, 14, true, 0xffd9e8f6, graphW);
      int count = days == null ? 0 : Math.min(7, days.length());
      double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < count; i++) {
        JSONObject row = days.optJSONObject(i);
        if (WeatherStore.has(row, "min")) low = Math.min(low, row.optDouble("min"));
        if (WeatherStore.has(row, "max")) high = Math.max(high, row.optDouble("max"));
      }
      // The graph needs at least one min value and more than 125 units of height; otherwise only
      // the current temperature is shown.
      if (Double.isFinite(low) && vh > 125) {
        double min = low - 2, max = high + 2;
        float graphBottom = vh - 42;
        for (String key : new String[]{"max", "min"}) {
          p.setColor(key.equals("max") ? 0xffffbd86 : 0xff87dbff);
          p.setStyle(Paint.Style.STROKE);
          p.setStrokeWidth(2);
          Path path = new Path();
          boolean started = false;
          for (int i = 0; i < count; i++) {
            JSONObject row = days.optJSONObject(i);
            // A day lacking the value ends the current stroke, so the next present day starts a
            // new segment instead of bridging the gap.
            if (!WeatherStore.has(row, key)) { started = false; continue; }
            // Points spread evenly from x 16 to 16 plus graphW; Math.max keeps a single day from
            // dividing by zero.
            float x = i * graphW / Math.max(1, count - 1) + 16;
            // The value maps linearly from graphBottom at min to y 66 at max: lows 10 and highs 20
            // give range 8 to 22, so 15 lands halfway; at height 200 that is 158 - 0.5 * 92 = 112.
            float y = (float) (graphBottom - (row.optDouble(key) - min) / (max - min) * (graphBottom - 66));
            if (started) path.lineTo(x, y); else path.moveTo(x, y);
            started = true;
          }
          g.drawPath(path, p);
          p.setStyle(Paint.Style.FILL);
        }
        // Each day's label is the date string from index 8 on, placed in equal columns of graphW /
        // count.
        for (int i = 0; i < count; i++)
          fit(g, p, days.optJSONObject(i).optString("date").substring(8),
              16 + i * graphW / Math.max(1, count), vh - 26,
              10, false, 0xffc4d7ea, graphW / Math.max(1, count));
        return out;
      }
      fit(g, p, WeatherStore.number(cur, "temperature", 0)
          + "° τώρα", 16, Math.min(86, vh - 15), 24, true, 0xffffffff, graphW);
      return out;
    }
    // Daily and hourly list branch: wide widgets put up to four rows beside the temperature,
    // narrow ones below it.
    JSONArray rows = data.optJSONArray(kind == 1 ? "days" : "hourly");
    boolean wide = vw >= 260;
    float rightX = wide ? cap ? Math.max(110, vw * .34f) : vw * .34f : vw;
    float iconSize = cap ? 28 : 40;
    icon(c, g, cur, 16, 32, (int) iconSize);
    String big = WeatherStore.number(cur, "temperature", 0) + "°";
    float titleX = 16 + iconSize + 5, titleW = rightX - 16 - iconSize - 10, titleY = 62;
    int titleSize = 26;
    if (wide && !cap) {
      titleW = rightX - 16 - 8; titleSize = 36; titleY = 106; titleX = 16;
    }
    fit(g, p, big, titleX, titleY, titleSize, true, 0xffffffff, titleW);
    if (!wide) rightX = 16;
    // Wide widgets list rows beside the temperature, narrow ones below it.
    float startY = wide ? 44 : cap ? vh - 32 : 99,
        rowH = wide && cap ? 19 : 28;
    // Rows are capped by the space above the footer: narrow, not slim, 200 high gives stamp 188
    // and (188 - 99 - 4) / 28 + 1 = 4 rows; the break below also stops any row within 18 units of
    // the footer.
    int maxRows = Math.max(1, (int) ((stamp - startY - 4) / rowH) + 1);
    for (int i = 0; i < Math.min(Math.min(4, rows == null ? 0 : rows.length()), maxRows); i++) {
      JSONObject row = rows.optJSONObject(i);
      float rowY = startY + rowH * i;
      float textW = vw - rightX - 16;
      if (rowY > stamp - 18) break;
      String label = kind == 1 ? (i == 0 ? "Σήμ." : WeatherStore.date(row.optString("date"), false).split(" ")[0]) : WeatherStore.time(row);
      fit(g, p, label, rightX, rowY, textW < 170 ? 10 : 12, false, 0xffd1e2f4, textW * .26f);
      icon(c, g, row, rightX + textW * .27f, rowY - 16, cap ? 18 : 23);
      String value = kind == 1
          ? WeatherStore.number(row, "max", 0) + "° " + WeatherStore.number(row, "min", 0) + "°"
          : WeatherStore.number(row, "temperature", 0) + "° · " + WeatherStore.number(row, "humidity", 0) + "%";
      fit(g, p, value, rightX + textW * .49f, rowY, textW < 160 ? 10 : 13,
          true, 0xffffffff, textW * .51f);
    }
    return out;
  }

  /**
   * Draws one line in the body typeface, bold when heavy, with colour passed through
   * WidgetSettings.ink, cutting text that overflows maxWidth and ending it with an ellipsis.
   */
  static void fit(Canvas g, Paint p, String text, float x, float y, int size,
      boolean heavy, int argb, float maxWidth) {
    p.setTypeface(heavy ? Typeface.create(body, Typeface.BOLD) : body);
    p.setTextSize(size);
    p.setColor(WidgetSettings.ink(argb));
    p.setStyle(Paint.Style.FILL);
    // breakText counts how many characters fit; a negative width is treated as zero, so then
    // nothing fits.
    int count = p.breakText(text, true, Math.max(0, maxWidth), null);
    // When truncating, room for the ellipsis is taken off before measuring again; if one character
    // or none fits, an empty string is drawn instead.
    if (count < text.length())
      text = count > 1 ? text.substring(0, Math.max(0, p.breakText(text, true,
          Math.max(0, maxWidth - p.measureText("…")), null))) + "…" : "";
    g.drawText(text, x, y, p);
  }

  /**
   * Same text set-up as fit but without any width limit or truncation.
   */
  static void txt(Canvas g, Paint p, String text, float x, float y, int size,
      boolean heavy, int argb) {
    p.setTypeface(heavy ? Typeface.create(body, Typeface.BOLD) : body);
    p.setTextSize(size); p.setColor(WidgetSettings.ink(argb));
    p.setStyle(Paint.Style.FILL);
    g.drawText(text, x, y, p);
  }

  /**
   * Picks a two-colour gradient from current conditions: night first, then weather code bands of
   * 95 and up, 51 and up, 3 and up, else the default pair. Code 61 by day gives the third pair;
   * with no current block it counts as day with code 0.
   */
  static int[] widgetColors(JSONObject data) {
    JSONObject c = data.optJSONObject("current");
    boolean day = c == null || c.optInt("isDay", 1) != 0;
    int code = c == null ? 0 : c.optInt("weatherCode", 0);
    return !day ? new int[]{0xff1e2e48, 0xff344963} :
        code >= 95 ? new int[]{0xff263246, 0xff4a5268} :
        code >= 51 ? new int[]{0xff344b5b, 0xff617a8b} :
        code >= 3 ? new int[]{0xff3c5e73, 0xff68899c} :
        new int[]{0xff28597d, 0xff5986a4};
  }


  /**
   * Lock-screen design with no background: a vertically centred icon at most 43 units, the
   * temperature beside it, and city and humidity lines from 43% of the width.
   */
  static Bitmap lockDesign(Context c, JSONObject data, int w, int h,
      float vw, float vh) {
    if (body == null)
      body = Typeface.createFromAsset(c.getAssets(), "google.ttf");
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas g = new Canvas(out);
    g.scale(w / vw, h / vh);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    JSONObject cur = data.optJSONObject("current");
    float icon = Math.min(43, vh - 10);
    icon(c, g, cur, 8, (vh - icon) / 2, (int) icon);
    fit(g, p, WeatherStore.number(cur, "temperature", 0) + "°",
        icon + 14, vh * .58f, 25, false, 0xffffffff, vw * .45f);
    fit(g, p, WidgetSettings.city(c), vw * .43f, vh * .43f, 12,
        false, 0xffffffff, vw * .52f - 10);
    fit(g, p, "Υγρ. " + WeatherStore.number(cur, "humidity", 0) + "% · ! "
        + WeatherStore.alertLabel(data), vw * .43f, vh * .77f, 11,
        false, 0xffdceaf6, vw * .52f - 10);
    return out;
  }

  /**
   * All designs draw weather icons through this one call to WeatherIcon.draw, always passing 0 as
   * its last argument.
   */
  static void icon(Context c, Canvas g, JSONObject cur, float x, float y, int size) {
    WeatherIcon.draw(c, g, cur, x, y, size, 0);
  }

  /**
   * Keeps at most size characters counting the ellipsis: a 12-character name with size 8 becomes
   * its first 7 characters plus the ellipsis.
   */
  static String shorten(String text, int size) {
    return text.length() > size ? text.substring(0, size - 1) + "…" : text;
  }

  /**
   * Refreshes one widget's place data and repaints just that widget; network true first writes 0
   * under the "at60:" key for the place's lat:lon in WeatherStore prefs, then calls preview.
   */
  static void refreshOne(Context c, int id, boolean network) {
    // Negative ids, such as the -1 used when a broadcast carried no id, are ignored.
    if (id < 0) return;
    try {
      JSONObject place = WidgetSettings.place(c, id);
      String cache = place.optDouble("lat") + ":" + place.optDouble("lon");
      if (network)
        WeatherStore.prefs(c).edit().putLong("at60:" + cache, 0).apply();
      WeatherStore.preview(c, place);
    } catch (Exception ignored) {}
    // Any failure in loading place data is swallowed above, so the widget is still repainted with
    // what it has.
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    AppWidgetProviderInfo info = m.getAppWidgetInfo(id);
    if (info == null) return;
    // The kind is recovered by matching the widget's provider class name to PROVIDERS; an id whose
    // provider is not listed is not painted.
    for (int kind = 0; kind < PROVIDERS.length; kind++)
      if (PROVIDERS[kind].getName().equals(info.provider.getClassName())) {
        paint(c, m, id, kind);
        return;
      }
  }

  /**
   * True as soon as any provider in PROVIDERS has at least one placed widget.
   */
  static boolean hasWidgets(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    for (Class<?> type : PROVIDERS)
      if (m.getAppWidgetIds(new ComponentName(c, type)).length > 0) return true;
    return false;
  }

  /**
   * Calls preview once per distinct place, keyed by lat:lon, even when several widgets share it,
   * then repaints every widget.
   */
  static void refreshPlaces(Context c) {
    HashSet<String> seen = new HashSet<>();
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    for (Class<?> type : PROVIDERS)
      for (int id : m.getAppWidgetIds(new ComponentName(c, type))) {
        JSONObject place = WidgetSettings.place(c, id);
        String key = place.optDouble("lat") + ":" + place.optDouble("lon");
        if (seen.add(key))
          try {
            WeatherStore.preview(c, place);
          } catch (Exception ignored) {}
      }
    paintAll(c);
  }

  /**
   * After a restore, settings move from each old id to the new id at the same position; only
   * String and Integer values are copied, and the old file is cleared afterwards.
   */
  @Override public void onRestored(Context c, int[] oldIds, int[] newIds) {
    // Every old file is read before any copy, since an old id can also be a later new id.
    List<Map<String, ?>> old = new ArrayList<>();
    for (int id : oldIds) old.add(WidgetSettings.prefs(c, id).getAll());
    // Pairs only up to the shorter array, so any extra ids on either side are left unchanged.
    for (int i = 0; i < Math.min(oldIds.length, newIds.length); i++) {
      SharedPreferences.Editor copy =
          WidgetSettings.prefs(c, newIds[i]).edit().clear();
      for (Map.Entry<String, ?> item :
          old.get(i).entrySet())
        if (item.getValue() instanceof String)
          copy.putString(item.getKey(), (String) item.getValue());
        else if (item.getValue() instanceof Integer)
          copy.putInt(item.getKey(), (Integer) item.getValue());
      copy.apply();
      // An old file that an earlier pair has just filled as its new id is kept.
      int gone = oldIds[i];
      if (Arrays.stream(newIds, 0, i).noneMatch(id -> id == gone))
        WidgetSettings.prefs(c, oldIds[i]).edit().clear().apply();
    }
    // Repaints after all copies are applied so restored widgets show their carried-over settings.
    paintAll(c);
  }
}
