/*
 * With no push service configured, alerts reach the app only through WeatherJob's checks. ensure
 * keeps the periodic job in place even before a place is selected or a widget exists, which is
 * when NativeNotifications.schedule skips it, and runs one forced check right away so alerts
 * already in force arrive without waiting for the first period.
 */
package gr.zalratro.forecast.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

final class AlertMonitor {
    static void ensure(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName job = new ComponentName(context, WeatherJob.class);
        // Same period as schedule's job 2860; an existing one is left alone so its period does not
        // restart.
        if (scheduler.getPendingJob(NativeNotifications.JOB) == null)
            scheduler.schedule(new JobInfo.Builder(NativeNotifications.JOB, job).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000, 5 * 60_000).setPersisted(true).build());
        // One-off job 2882: force reloads the selected place; no widget67 extra, so it checks
        // notifications.
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("force", true);
        scheduler.schedule(new JobInfo.Builder(NativeNotifications.JOB + 22, job).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000).setExtras(extras).build());
    }
}
