package gr.zalratro.forecast.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Widgets and notifications painted from the forecast that the stand-in in stubs/ computes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsNotificationsTest {
    final Application context = RuntimeEnvironment.getApplication();

    @Test public void everyWidgetKindPaintsTheSelectedPlace() throws Exception {
        JSONObject data = WeatherStore.load(context, true);
        String city = WeatherStore.city(context), temperature = WeatherStore.number(data.optJSONObject("current"), "temperature", 1);
        ViewGroup parent = new FrameLayout(context);
        for (int kind = 0; kind < 11; kind++) {
            ImageView canvas = WeatherWidget.view(context, 40 + kind, kind, 320, 180).apply(context, parent).findViewById(R.id.widget_canvas);
            assertEquals(WeatherWidget.LABELS[kind] + " · " + city + " · " + temperature, canvas.getContentDescription().toString().split(" βαθμοί")[0]);
            assertTrue(((BitmapDrawable) canvas.getDrawable()).getBitmap().getWidth() > 0);
        }
        View calendar = WeatherWidget.view(context, 51, 11, 320, 320).apply(context, parent);
        assertTrue(((TextView) calendar.findViewById(R.id.calendar_title)).getText().toString().endsWith(" · " + city));
        assertTrue(((ViewGroup) calendar.findViewById(R.id.calendar_weeks)).getChildCount() >= 4);
    }

    @Test public void theCheckPostsTheStatusAndOnlyUnexpiredAlerts() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NativeNotifications.setup(context);
        NativeNotifications.check(context, false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification status = shadowOf(manager).getNotification(9000);
        assertTrue(status.extras.getString(Notification.EXTRA_TITLE).startsWith(WeatherStore.city(context) + " · "));

        JSONObject weather = WeatherStore.load(context, false).put("alerts", new JSONArray()
                .put(new JSONObject().put("id", "a1").put("title", "Καύσωνας").put("level", "red").put("expiresAt", Instant.now().plusSeconds(3600).toString()))
                .put(new JSONObject().put("id", "a2").put("title", "Παγετός").put("expiresAt", Instant.now().minusSeconds(60).toString())));
        NativeNotifications.consume81(context, weather, NotificationPlace.get(context));
        assertEquals("Προειδοποίηση · Καύσωνας", shadowOf(manager).getNotification(9001).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(NativeNotifications.history(context).toString().contains("Παγετός"));
    }
}
