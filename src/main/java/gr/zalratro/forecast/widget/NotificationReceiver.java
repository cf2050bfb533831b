/*
 * Receives the 21:00 alarm that NativeNotifications.schedule21 sets with the DAILY action. It
 * checks the notification place off the main thread, which sends tomorrow's summary, and sets the
 * alarm again for the next evening. When the summary is still not out afterwards, for example
 * because the stored forecast was too old and there was no network, a one-off job retries it.
 */
package gr.zalratro.forecast.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;

public final class NotificationReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!NativeNotifications.DAILY.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        WeatherStore.EXEC.execute(() -> {
            try { NativeNotifications.check(app, true); } catch (Exception ignored) {}
            try {
                // publishDaily records the local date under "daily:" + place once the summary
                // is delivered.
                if (WeatherStore.prefs(app).getBoolean("notify21", true) && NotificationPlace.enabled(app)
                        && !LocalDate.now(NativeNotifications.zone(app)).toString().equals(WeatherStore.prefs(app)
                        .getString("daily:" + NotificationPlace.key(NotificationPlace.get(app)), "")))
                    NativeNotifications.retryDaily(app);
                NativeNotifications.schedule21(app);
            } finally { pending.finish(); }
        });
    }
}
