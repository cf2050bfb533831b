/*
 * The launcher screen. A sky backdrop sits behind a LocationScroll whose root column holds one
 * card per section (current, hourly, daily, alerts, trend, calendar, activities, map), built from
 * the forecast of the selected place in WeatherStore. The "section" extra scrolls to its card and
 * "widget_place67" selects the widget's place first. Pulling down refreshes, a sideways swipe steps
 * through LocationPages, and the place name opens the LocationPicker. The small builders (text,
 * button, column, card, bg, gap, newPanel) are shared with the dialogs and carousels.
 */
package gr.zalratro.forecast.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * data is the forecast on screen and render rebuilds the whole column from it and from
 * LocationPages.current, so a new place, a refresh, a month arrow or a tapped calendar day all end
 * in one full render.
 */
public class MainActivity extends Activity {
    FrameLayout frame;
    LocationScroll scroll;
    /** The content column that the scroll gestures drag and slide. */
    LinearLayout root;
    TextView status;
    Typeface body;
    /**
     * loading is true from the start of refresh until its result or failure reaches the UI thread,
     * so a render in between still shows "Ανανέωση…"; pageAnimating is true from the start of
     * swipeLocation's slide-out until its slide-in ends.
     */
    boolean loading, pageAnimating;
    JSONObject data;
    /**
     * open overwrites this with the intent's "section" extra, which is null when the extra is
     * absent; render scrolls to the card of that name once and then clears it.
     */
    String section = "current";
    LoadingIntro intro;
    /**
     * The day picked in the calendar card; null until the first calendar build sets it to today,
     * and kept across renders so the chosen month and day survive refreshes.
     */
    LocalDate calendarDay;
    /**
     * Card per section name, cleared and refilled by every render; render looks up the scroll
     * target here.
     */
    final Map<String, View> sections = new HashMap<>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Every label made by text uses this typeface, so it must be loaded before the first text
        // call, status included.
        body = Typeface.createFromAsset(getAssets(), "google.ttf");
        NativeNotifications.setup(this);
        frame = new FrameLayout(this);
        scroll = new LocationScroll(this);
        root = column();
        root.setClickable(true); // takes the touch-down, so LocationScroll sees the moves of a pull or swipe
        scroll.addView(root);
        frame.addView(scroll);
        setContentView(frame);
        SafeInsets.content(frame, root, dp(16), dp(12), dp(24));
        // Created before open so refresh and render can write to it; render detaches it and places
        // it under the place header on each rebuild.
        status = text("", 13, false);
        open(getIntent());
        // With live location switched on, each creation asks for a fresh position, which on
        // success becomes the selected place.
        if (WeatherStore.prefs(this).getBoolean("liveLocation62", false)) requestGps();
        AppUpdates.check(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        open(intent);
    }

    /** Takes the widget's place and the section from the intent, then shows the cache and loads. */
    void open(Intent intent) {
        // JSON of the place a widget was showing; null for a plain launch.
        String place = intent.getStringExtra("widget_place67");
        section = intent.getStringExtra("section");
        if ("update".equals(section)) AppUpdates.check(this, true);
        try {
            JSONObject target = place == null ? null : new JSONObject(place);
            // Only a valid place that differs from the current one switches places; select shows
            // its own cache and starts its own refresh, so the return prevents a second load.
            if (target != null && LocationPages.valid(target) && !LocationPages.same(target, LocationPages.current(this))) {
                select(target, false);
                return;
            }
        } catch (Exception ignored) {}
        // Any cached forecast with current conditions is shown at once; refresh(false) then loads
        // without forcing, and a parse failure above also ends here on the current place.
        JSONObject cached = WeatherStore.readAt(this, LocationPages.current(this));
        if (cached.has("current")) { data = cached; render(); }
        refresh(false);
    }

    /** Makes place the selected one; chosen marks a choice by the user, which starts notifications. */
    void select(JSONObject place, boolean chosen) {
        // commit writes synchronously, so the preferences already hold the new place when refresh
        // starts; locationSelected61 stays true once any chosen select has set it.
        WeatherStore.prefs(this).edit().putString("city", place.optString("city", "Τοποθεσία"))
                .putString("lat", String.valueOf(place.optDouble("lat"))).putString("lon", String.valueOf(place.optDouble("lon")))
                .putString("region", place.optString("region")).putString("country", place.optString("country", "GR"))
                .putBoolean("locationSelected61", chosen || WeatherStore.prefs(this).getBoolean("locationSelected61", false)).commit();
        // Only a user's choice moves the notification place and registers notifications; widget
        // taps and swipes pass false.
        if (chosen) {
            NotificationPlace.set(this, place);
            NativeNotifications.register(this);
        }
        // Cleared first so a place without cache never shows the previous place's forecast; the
        // LoadingIntro overlay covers the screen until render removes it.
        data = null;
        JSONObject cached = WeatherStore.readAt(this, place);
        if (cached.has("current")) { data = cached; render(); }
        else {
            intro = new LoadingIntro(this, place.optString("city"));
            frame.addView(intro);
        }
        refresh(false);
    }

    void swipeLocation(int step) {
        JSONArray pages = LocationPages.all(this);
        if (pages.length() < 2) return;
        // Wraps in both directions: with 3 pages, selected 0 and step -1, (0 - 1) % 3 is -1, plus
        // 3 is 2, mod 3 is 2, the last page.
        int next = ((LocationPages.selected(this, pages) + step) % pages.length() + pages.length()) % pages.length();
        pageAnimating = true;
        // Slides out 60dp against the swipe while fading, switches place at the end, jumps to the
        // other side, then slides back in.
        root.animate().translationX(-step * dp(60)).alpha(0).setDuration(140).withEndAction(() -> {
            select(pages.optJSONObject(next), false);
            root.setTranslationX(step * dp(60));
            root.animate().translationX(0).alpha(1).setDuration(200).withEndAction(() -> pageAnimating = false).start();
        }).start();
    }

    void performRefresh() { refresh(true); }

    void setRefreshing(boolean on) {
        // Integer division turns the age into whole minutes: 150000 gives "Ενημέρωση πριν από 2′".
        status.setText(on ? "Ανανέωση…" : data == null ? "" : "Ενημέρωση πριν από " + WeatherStore.age(this) / 60_000 + "′");
    }

    void refresh(boolean force) {
        loading = true;
        setRefreshing(true);
        // The load and the widget repaint run on WeatherStore.EXEC, off the UI thread; fields and
        // views change only inside runOnUiThread.
        WeatherStore.EXEC.execute(() -> {
            try {
                JSONObject fresh = WeatherStore.load(this, force);
                WeatherWidget.paintAll(this);
                runOnUiThread(() -> { loading = false; data = fresh; render(); });
            } catch (Exception e) {
                // On failure the shown forecast stays; render runs only when nothing is shown so
                // the header exists, and the error text is set after it because render's
                // setRefreshing would overwrite it.
                runOnUiThread(() -> {
                    loading = false;
                    if (data == null) render();
                    status.setText("Η πρόγνωση δεν φορτώθηκε: " + e.getMessage());
                });
            }
        });
    }

    /** Asks for location access, then selects the last known position, or else a current fix, as the GPS page. */
    void requestGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 61 makes onRequestPermissionsResult call requestGps again once access
            // is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 61);
            return;
        }
        LocationManager manager = getSystemService(LocationManager.class);
        Location best = null;
        // Keeps the newest last known fix by time among the enabled providers.
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        String provider = manager.getBestProvider(new Criteria(), true);
        // A single live update is asked for only when no last fix exists; when neither exists
        // selectGps gets null and reports that no location was found.
        if (best == null && provider != null) manager.requestSingleUpdate(provider, this::selectGps, getMainLooper());
        else selectGps(best);
    }

    void selectGps(Location fix) {
        if (fix == null) { status.setText("Η τοποθεσία δεν βρέθηκε"); return; }
        try {
            // Passes chosen as true, so the GPS place also becomes the notification place; the
            // country is always "GR".
            select(new JSONObject().put("city", "Η τοποθεσία μου").put("lat", fix.getLatitude()).put("lon", fix.getLongitude())
                    .put("region", "").put("country", "GR"), true);
            LocationPages.saveGps(this);
        } catch (Exception ignored) {}
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result is read, which for request 61 is coarse location.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == 61 && granted) requestGps();
        if (code == 60 && granted) NativeNotifications.register(this);
    }

    /** Opens the web forecast on route for the selected place. */
    void siteMore(String route) { siteMore(route, null, null); }

    /**
     * City and the optional value are URL encoded; latitude and longitude are appended as stored,
     * and key is left out entirely when null.
     */
    void siteMore(String route, String key, String value) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://weather-site.example/forecast/?route=" + route
                + "&lat=" + WeatherStore.lat(this) + "&lon=" + WeatherStore.lon(this) + "&city=" + Uri.encode(WeatherStore.city(this))
                + (key == null ? "" : "&" + key + "=" + Uri.encode(value)))));
    }

    void render() {
        // The first render after a load removes the LoadingIntro overlay and stops it.
        if (intro != null) { intro.stop(); frame.removeView(intro); intro = null; }
        root.removeAllViews();
        sections.clear();
        // A view can have only one parent, so status is detached before being added again below
        // the header.
        if (status.getParent() != null) ((LinearLayout) status.getParent()).removeView(status);
        JSONObject place = LocationPages.current(this);
        TextView city = text(place.optString("city"), 30, true);
        city.setOnClickListener(v -> new LocationPicker(this).show());
        root.addView(city);
        root.addView(text(place.optString("region"), 14, false));
        root.addView(status);
        setRefreshing(loading);
        // Without current conditions the page keeps only the header and status line.
        if (data == null || !data.has("current")) return;
        JSONObject current = data.optJSONObject("current");
        // The backdrop is swapped at index 0 so it stays behind the scroll; the type check keeps
        // the first render from removing the scroll itself.
        if (frame.getChildAt(0) instanceof SkyBackdrop) frame.removeViewAt(0);
        frame.addView(new SkyBackdrop(this, current), 0);

        LinearLayout now = section("current", "Τώρα");
        now.addView(new WeatherScene(this, current), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new WeatherIcon(this, current), new LinearLayout.LayoutParams(dp(72), dp(72)));
        row.addView(text(WeatherStore.number(current, "temperature", 0) + "°  " + WeatherStore.condition(current.optInt("weatherCode", -1)), 24, true));
        now.addView(row);
        now.addView(text("Αίσθηση " + WeatherStore.number(current, "apparentTemperature", 0) + "° · " + WeatherStore.wind(current), 14, false));
        LinearLayout gauges = new LinearLayout(this);
        // Four gauges of equal weight share the row width.
        for (String metric : new String[]{"windSpeed", "pressure", "humidity", "uv"})
            gauges.addView(new WeatherInstrument(this, current, metric), new LinearLayout.LayoutParams(0, dp(110), 1));
        now.addView(gauges);
        now.addView(new InsightCarousel(this, data));

        JSONArray hourly = data.optJSONArray("hourly");
        HorizontalScrollView hours = new HorizontalScrollView(this);
        // A forecast without hourly rows still gets an empty ribbon.
        hours.addView(new HourlyRibbon(this, hourly == null ? new JSONArray() : hourly));
        section("hourly", "Ωριαία").addView(hours);

        JSONArray days = data.optJSONArray("days");
        if (days == null) days = new JSONArray();
        LinearLayout daily = section("daily", "Ημερήσια");
        daily.addView(new WeatherChart(this, days, false), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the date take the spare space, pushing the icon and
            // temperatures to the right.
            line.addView(text(WeatherStore.date(day.optString("date"), false), 15, false), new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(new WeatherIcon(this, WeatherStore.dayPart(data, day, true)), new LinearLayout.LayoutParams(dp(36), dp(36)));
            line.addView(text(WeatherStore.number(day, "max", 0) + "° / " + WeatherStore.number(day, "min", 0) + "°", 15, true));
            daily.addView(line);
        }

        LinearLayout alerts = section("alerts", "Προειδοποιήσεις");
        JSONArray list = data.optJSONArray("alerts");
        // When alerts are unavailable or none are active, a line says so; any alerts in the list
        // are drawn either way by the loop below.
        if (!data.optBoolean("alertsAvailable")) alerts.addView(text("Οι προειδοποιήσεις δεν είναι διαθέσιμες", 15, false));
        else if (list == null || list.length() == 0) alerts.addView(text("Καμία ενεργή προειδοποίηση", 15, false));
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject alert = list.optJSONObject(i);
            LinearLayout line = newPanel(0x33000000);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this);
            icon.setImageResource(WeatherStore.alertIcon(this, alert));
            icon.setColorFilter(WeatherStore.alertColor(alert));
            line.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
            TextView label = text(alert.optString("title") + "\n" + WeatherStore.summary(alert), 15, false);
            label.setPadding(dp(10), 0, 0, 0);
            line.addView(label);
            alerts.addView(line);
            gap(alerts, 6);
        }
        JSONArray history = NativeNotifications.history(this);
        if (history.length() > 0) alerts.addView(text("Ιστορικό ειδοποιήσεων", 17, true));
        for (int i = 0; i < history.length(); i++) {
            JSONObject notice = history.optJSONObject(i);
            TextView line = text(notice.optString("time") + " · " + notice.optString("title") + "\n" + notice.optString("body"), 14, false);
            // Opens with a bare intent carrying the notice's section, so the page scrolls there
            // after showing the cache and starting an unforced refresh.
            line.setOnClickListener(v -> open(new Intent().putExtra("section", notice.optString("section"))));
            alerts.addView(line);
        }

        LinearLayout trend = section("trend", "Τάση 30 ημερών");
        TextView picked = text("", 14, false);
        // The callback reads the trend again at tap time, so a tap after chart.update picks from
        // the refreshed list.
        TrendChart chart = new TrendChart(this, DayCalendar.today(data), SeasonalDays.trend(this, place, data), index -> {
            JSONObject day = SeasonalDays.trend(this, place, data).optJSONObject(index);
            if (day != null) picked.setText(WeatherStore.date(day.optString("date"), true) + " · " + WeatherStore.number(day, "max", 0)
                    + "° / " + WeatherStore.number(day, "min", 0) + "°");
        });
        trend.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));
        trend.addView(picked);
        // Captured so the refresh callback reads the trend for this render's forecast even if data
        // changes meanwhile.
        JSONObject forecast = data;
        SeasonalDays.refreshTrend(this, place, data, () -> runOnUiThread(() -> chart.update(SeasonalDays.trend(this, place, forecast))));

        calendar(section("calendar", "Ημερολόγιο"), place);

        section("activities", "Δραστηριότητες").addView(new ActivityCarousel(this, data));

        LinearLayout maps = section("map", "Χάρτης");
        WeatherMap map = new WeatherMap(this);
        TextView mapStatus = text("", 13, false);
        LinearLayout fields = new LinearLayout(this);
        fields.setBaselineAligned(false);
        String[][] names = {{"temperature", "Θερμοκρασία"}, {"precipitation", "Βροχή"}, {"humidity", "Υγρασία"}, {"wind", "Άνεμος"}};
        // One-element arrays let the lambdas share the chosen field and hour: field buttons keep
        // the current hour and the seek bar keeps the current field.
        String[] chosen = {"temperature"};
        int[] hour = {0};
        for (String[] field : names) {
            TextView pick = button(field[1], () -> map.load(chosen[0] = field[0], hour[0], mapStatus));
            pick.setPadding(dp(4), 0, dp(4), 0);
            pick.setMaxLines(1);
            pick.setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, TypedValue.COMPLEX_UNIT_SP);
            fields.addView(pick, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        maps.addView(fields);
        maps.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        // Steps through the model's frame hours once WeatherMap.series has them.
        SeekBar steps = new SeekBar(this);
        // With max 0 the bar has one position until the frames arrive; then each progress index
        // maps to that frame's hour.
        steps.setMax(0);
        WeatherStore.EXEC.execute(() -> {
            try {
                JSONArray frames = WeatherMap.series(this).getJSONArray("frames");
                runOnUiThread(() -> {
                    steps.setMax(frames.length() - 1);
                    steps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                            map.load(chosen[0], hour[0] = frames.optJSONObject(progress).optInt("hour"), mapStatus);
                        }
                        @Override public void onStartTrackingTouch(SeekBar bar) {}
                        @Override public void onStopTrackingTouch(SeekBar bar) {}
                    });
                });
            } catch (Exception ignored) {}
        });
        maps.addView(steps);
        maps.addView(mapStatus);
        // The first map shows temperature at hour 0, matching the initial chosen and hour.
        map.load("temperature", 0, mapStatus);

        LinearLayout settings = section("settings", "Ρυθμίσεις");
        settings.addView(button("Ειδοποιήσεις", () -> NativeNotifications.requestPermission(this)));
        settings.addView(button("Ακριβής ώρα ειδοποιήσεων", () -> NativeNotifications.exactPermission(this)));
        settings.addView(button("Έλεγχος ενημέρωσης", () -> AppUpdates.check(this, true)));

        // Only a section asked for by an intent moves the page, once.
        View target = sections.get(section);
        // Posted so the scroll runs after layout has given the card its top; clearing section
        // stops later renders from jumping again.
        if (target != null) { section = null; scroll.post(() -> scroll.scrollTo(0, target.getTop())); }
    }

    /** A month of day cells; the chosen day's DayCalendar lines sit below it. */
    void calendar(LinearLayout card, JSONObject place) {
        LocalDate today = DayCalendar.today(data);
        // calendarDay survives renders; only the first build starts it at today.
        if (calendarDay == null) calendarDay = today;
        String country = WeatherStore.country(this);
        LocalDate first = calendarDay.withDayOfMonth(1);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The arrows select the first day of the neighbouring month, so its lines show below the
        // grid.
        head.addView(button("‹", () -> { calendarDay = first.minusMonths(1); render(); }));
        TextView title = text(first.getMonth().getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, WeatherStore.GREEK) + " " + first.getYear(), 18, true);
        title.setGravity(Gravity.CENTER);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button("›", () -> { calendarDay = first.plusMonths(1); render(); }));
        card.addView(head);
        LinearLayout week = null;
        // Weeks start on Monday: a month starting on Wednesday has getValue 3, so offset 2 blank
        // cells come first.
        for (int cell = 0, offset = first.getDayOfWeek().getValue() - 1; cell < offset + first.lengthOfMonth(); cell++) {
            if (cell % 7 == 0) { week = new LinearLayout(this); card.addView(week); }
            if (cell < offset) { week.addView(new Space(this), new LinearLayout.LayoutParams(0, dp(38), 1)); continue; }
            LocalDate date = first.plusDays(cell - offset);
            TextView day = button(String.valueOf(date.getDayOfMonth()), () -> { calendarDay = date; render(); });
            day.setMinWidth(0);
            day.setPadding(0, 0, 0, 0);
            // The picked day gets the solid blue, today a faint blue, every other day a faint
            // white.
            day.setBackground(bg(date.equals(calendarDay) ? 0xff2f80c0 : date.equals(today) ? 0x552f80c0 : 0x22ffffff, 10));
            if (DayCalendar.marked(this, date, country)) day.setTextColor(0xffffd27a);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(38), 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            week.addView(day, params);
        }
        // Pads the last week with spaces so its cells keep a seventh of the width like full weeks.
        if (week != null) for (int rest = week.getChildCount(); rest < 7; rest++) week.addView(new Space(this), new LinearLayout.LayoutParams(0, dp(38), 1));
        gap(card, 8);
        for (String line : DayCalendar.lines(this, data, calendarDay, country))
            if (line != null && !line.isEmpty()) card.addView(text(line, 15, false));
        JSONObject forecast = data;
        int year = calendarDay.getYear();
        // Seasonal days load only for months inRange reports; the empty callback means they appear
        // on a later render.
        if (SeasonalDays.inRange(java.time.YearMonth.from(calendarDay), today))
            SeasonalDays.refreshMonth(this, place, forecast, java.time.YearMonth.from(calendarDay), () -> {});
        // Repaints only while data is still the forecast this calendar was built from, so a
        // finished holiday fetch does not re-render after a newer load or place change.
        PublicHolidays.refresh(this, country, year, () -> runOnUiThread(() -> { if (data == forecast) render(); }));
    }

    /** A titled card registered under name, so the "section" extra can scroll to it. */
    LinearLayout section(String name, String title) {
        // Each section is a glass card with a 20sp bold title and 14dp above it.
        LinearLayout card = card();
        card.addView(text(title, 20, true));
        gap(card, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        root.addView(card, params);
        sections.put(name, card);
        return card;
    }

    /**
     * Rounds the density-scaled value: at density 2.75, 16dp gives 44 pixels.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(0xffffffff);
        view.setTypeface(bold ? Typeface.create(body, Typeface.BOLD) : body);
        return view;
    }

    /**
     * At least 44dp square, with a translucent blue 14dp-rounded background.
     */
    TextView button(String label, Runnable action) {
        TextView view = text(label, 15, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setMinWidth(dp(44));
        view.setPadding(dp(14), 0, dp(14), 0);
        view.setBackground(bg(0x332f80c0, 14));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout card() {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        view.setBackground(new GlassPanel());
        return view;
    }

    /**
     * Vertical panel with 10dp padding on a rounded fill of the given colour.
     */
    LinearLayout newPanel(int color) {
        LinearLayout view = column();
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        view.setBackground(bg(color, 14));
        return view;
    }

    Drawable bg(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * A 1-pixel-wide spacer adds only vertical space.
     */
    void gap(LinearLayout parent, int height) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height))); }
}
