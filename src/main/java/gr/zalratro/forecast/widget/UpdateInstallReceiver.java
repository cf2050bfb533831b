/*
 * Handles two events that follow a self-update: the system's package-replaced broadcast and status
 * callbacks from PackageInstaller. On a replaced package or a success status, the main screen is
 * relaunched only when the reopenAfterUpdate35 preference is set. A pending-user-action status
 * opens the system confirmation screen. Any other status clears the flag and shows a failure
 * toast.
 */
package gr.zalratro.forecast.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Handles package installer status callbacks and relaunches the app after a
 * self-update, also posting a notification about the new version.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (WeatherStore.prefs(context).getBoolean("reopenAfterUpdate35", false)) {
                reopen(context);
            }
            return;
        }

        // A missing status extra counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no activity task, so the confirmation screen must be
                // started in a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            if (WeatherStore.prefs(context).getBoolean("reopenAfterUpdate35", false)) {
                reopen(context);
            }
        } else {
            WeatherStore.prefs(context).edit().remove("reopenAfterUpdate35").apply();
            Toast.makeText(context,
                    "Η ενημέρωση δεν εγκαταστάθηκε. Μπορείς να δοκιμάσεις ξανά από τη Λήψη στο site.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void reopen(Context context) {
        // Both update flags are cleared before the relaunch is attempted, so they are removed even
        // if starting the activity fails.
        WeatherStore.prefs(context).edit()
                .remove("reopenAfterUpdate35")
                .remove("updatePending89")
                .apply();

        Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            // A launch failure is ignored so that the notification is still posted.
            context.startActivity(launch);
        } catch (RuntimeException ignored) {
        }

        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The notification key includes the installed version code, so each version gets its
            // own key.
            NativeNotifications.send(
                    context,
                    "updated35:" + info.versionCode,
                    "Το Zalratro Forecast ενημερώθηκε",
                    "Άνοιξε τη νέα έκδοση.",
                    "home",
                    1);
        } catch (Exception ignored) {}
    }
}
