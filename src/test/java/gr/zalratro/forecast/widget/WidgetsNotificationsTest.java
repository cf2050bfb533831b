/*
 * Drives the widget and notification code paths through Robolectric. The tests paint every widget
 * kind from RemoteViews, post the status and alert notifications, save a widget's place and
 * background through the configure screen, and run the job that a widget update schedules. Widgets
 * are registered on the shadow AppWidgetManager through place. They are then checked through the
 * content description of their widget_canvas view, which starts with the kind's label, the city
 * and the temperature. Places are added as favorites before a screen or job has to look them up.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Widgets and notifications painted from the forecast that the stand-in in stubs/ computes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsNotificationsTest {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager holds the widget infos and the views last set for each id.
     */
    final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * Map.of rejects nulls and duplicate keys. lat and lon stay doubles, so the fetched forecast's
     * latitude can be compared numerically.
     */
    final JSONObject heraklion = new JSONObject(Map.of("city", "Ηράκλειο", "lat", 35.3387, "lon", 25.1442, "region", "Κρήτη", "country", "GR"));

    /** Places a widget of the provider as a launcher does: bound to its provider's info. */
    int place(Class<?> provider, int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        // After this, getAppWidgetInfo(id) returns an info naming the given provider class.
        shadowOf(widgets).putWidgetInfo(id, info);
        // The id is returned so the call can be inlined into an intent extra, as the second
        // configure screen does.
        return id;
    }

    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so a
        // longer label that includes it also matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match in view order is clicked. With no match, get(0) throws and the test
        // fails.
        found.get(0).performClick();
    }

    CharSequence painted(int id) {
        // Reads the view that the shadow built from the RemoteViews last set for this id.
        return shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_canvas).getContentDescription();
    }

    @Test public void everyWidgetKindPaintsTheSelectedPlace() throws Exception {
        JSONObject data = WeatherStore.load(context, true);
        String city = WeatherStore.city(context), temperature = WeatherStore.number(data.optJSONObject("current"), "temperature", 1);
        ViewGroup parent = new FrameLayout(context);
        // Kinds 0 to 10 each get their own id, 40 + kind. Kind 11, the calendar, is checked
        // separately below.
        for (int kind = 0; kind < 11; kind++) {
            ImageView canvas = WeatherWidget.view(context, 40 + kind, kind, 320, 180).apply(context, parent).findViewById(R.id.widget_canvas);
            // The description goes on past " βαθμοί". Splitting at it keeps LABELS[kind] · city ·
            // temperature, with the temperature formatted by the same WeatherStore.number call.
            assertEquals(WeatherWidget.LABELS[kind] + " · " + city + " · " + temperature, canvas.getContentDescription().toString().split(" βαθμοί")[0]);
            // The drawable must be a bitmap of positive width. Any other drawable type fails the
            // cast.
            assertTrue(((BitmapDrawable) canvas.getDrawable()).getBitmap().getWidth() > 0);
        }
        // The settings are written under id 51 before the calendar is painted for that id.
        WidgetSettings.prefs(context, 51).edit().putString("mode", "light").putInt("opacity", 40).putInt("scale", 135).apply();
        View calendar = WeatherWidget.view(context, 51, 11, 320, 320).apply(context, parent);
        // 0xff16314a is an opaque ARGB color. As an int literal it is negative, like the int that
        // getCurrentTextColor returns.
        assertEquals(0xff16314a, ((TextView) calendar.findViewById(R.id.calendar_title)).getCurrentTextColor());
        assertTrue(((TextView) calendar.findViewById(R.id.calendar_title)).getText().toString().endsWith(" · " + city));
        // Every month spans at least four weeks, so fewer rows would mean weeks are missing.
        assertTrue(((ViewGroup) calendar.findViewById(R.id.calendar_weeks)).getChildCount() >= 4);
    }

    @Test public void theCheckPostsTheStatusAndOnlyUnexpiredAlerts() throws Exception {
        // Granted first because posting notifications needs this permission from Android 13 on.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeNotifications.setup(context);
        NativeNotifications.check(context, false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // 9000 is the id the status notification is posted under, and 9001 below is the alert's
        // id.
        Notification status = shadowOf(manager).getNotification(9000);
        assertTrue(status.extras.getString(Notification.EXTRA_TITLE).startsWith(WeatherStore.city(context) + " · "));

        // put replaces the alerts in the loaded weather. a1 expires an hour from now; a2 expired a
        // minute ago and has no level. Instant.toString writes ISO-8601 UTC.
        JSONObject weather = WeatherStore.load(context, false).put("alerts", new JSONArray()
                .put(new JSONObject().put("id", "a1").put("title", "Καύσωνας").put("level", "red").put("expiresAt", Instant.now().plusSeconds(3600).toString()))
                .put(new JSONObject().put("id", "a2").put("title", "Παγετός").put("expiresAt", Instant.now().minusSeconds(60).toString())));
        NativeNotifications.consume(context, weather, NotificationPlace.get(context));
        // Only the unexpired a1 is posted, titled with its alert title.
        assertEquals("Προειδοποίηση · Καύσωνας", shadowOf(manager).getNotification(9001).extras.getString(Notification.EXTRA_TITLE));
        // The expired a2 must not reach the history either.
        assertFalse(NativeNotifications.history(context).toString().contains("Παγετός"));
    }

    @Test public void theConfigureScreenSavesThePlaceAndBackgroundAndPaintsTheWidget() throws Exception {
        // Added as a favorite so the configure screen offers it as a choice to tap.
        WeatherStore.addFavorite(context, heraklion);
        int id = place(DailyWidget.class, 7);
        // setup() runs create, start and resume and makes the window visible, so its views can be
        // found by text.
        ActivityController<WidgetConfigureActivity> screen = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        tap(screen.get(), "Ηράκλειο");
        // Ανοιχτό selects the light background, which is checked as mode light below.
        tap(screen.get(), "Ανοιχτό");
        tap(screen.get(), "Αποθήκευση");
        // Launchers keep a newly placed widget only when its configure screen returns RESULT_OK
        // with the same EXTRA_APPWIDGET_ID.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals(id, shadowOf(screen.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        screen.pause().stop().destroy();
        assertEquals("Ηράκλειο", WidgetSettings.place(context, id).optString("city"));
        assertEquals("light", WidgetSettings.prefs(context, id).getString("mode", ""));
        // Waited on rather than asserted at once. The Heraklion cache must hold a current block,
        // and the canvas description must start with the daily widget's label, the city and that
        // cached temperature.
        MainActivityTest.await(() -> WeatherStore.readAt(context, heraklion).has("current") && painted(id).toString().startsWith("ΤΩΡΑ + ΗΜΕΡΗΣΙΑ · Ηράκλειο · "
                + WeatherStore.number(WeatherStore.readAt(context, heraklion).optJSONObject("current"), "temperature", 1) + " βαθμοί"));
        ActivityController<WidgetConfigureActivity> rotated = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, place(DailyWidget.class, 9))).setup();
        // Σκούρο picks the dark background. recreate then rebuilds the activity as a configuration
        // change such as rotation does.
        tap(rotated.get(), "Σκούρο");
        rotated.recreate();
        // The choice is already in widget 9's preferences after the rebuild, before any save.
        assertEquals("dark", WidgetSettings.prefs(context, 9).getString("mode", ""));
        rotated.pause().stop().destroy(); // closed without saving
        // Closing without saving leaves mode at auto instead of the dark choice.
        assertEquals("auto", WidgetSettings.prefs(context, 9).getString("mode", ""));
    }

    @Test public void theJobAnUpdateSchedulesRepaintsTheWidgetsAndPostsTheStatus() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WeatherStore.addFavorite(context, heraklion);
        int id = place(WeatherWidget.class, 8);
        // The key place67 is used as it stands. The fetch below shows it ties widget 8 to
        // Heraklion.
        WidgetSettings.prefs(context, id).edit().putString("place67", heraklion.toString()).apply();
        // This is an update broadcast without widget ids. The work it triggers is looked up as
        // pending job 2862 on the next line.
        new WeatherWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(2862);
        // The service class is read from the pending job, so the test runs whichever JobService
        // the widget scheduled.
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // JobParameters is built by hand with the job's id and extras. The remaining arguments are
        // null or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The shadow reports the job finished once the service calls jobFinished.
        MainActivityTest.await(() -> shadowOf(service).getIsJobFinished());
        JSONObject fetched = WeatherStore.readAt(context, heraklion);
        // The cached forecast's latitude matches Heraklion, so the job fetched for the widget's
        // place.
        assertEquals(heraklion.optDouble("lat"), fetched.optDouble("latitude"), 1e-9);
        assertTrue(painted(id).toString().startsWith("LIVE ΚΑΙΡΟΣ · Ηράκλειο · " + WeatherStore.number(fetched.optJSONObject("current"), "temperature", 1) + " βαθμοί"));
        Notification status = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(9000);
        // As in the check test, the status title starts with WeatherStore.city.
        assertTrue(status.extras.getString(Notification.EXTRA_TITLE).startsWith(WeatherStore.city(context) + " · "));
    }
}
