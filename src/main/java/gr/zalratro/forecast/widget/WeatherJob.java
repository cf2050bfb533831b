/*
 * Runs the widget refresh off the main thread when the job scheduler starts this job, and reports
 * completion afterwards.
 */
package gr.zalratro.forecast.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class WeatherJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        WeatherStore.EXEC.execute(() -> {
            try {
                // A negative or missing widget67 extra means the job refreshes all places and
                // checks notifications, rather than refreshing one widget.
                int id = params.getExtras().getInt("widget67", -1);
                if (id < 0) {
                    if (params.getExtras().getBoolean("force", false)) WeatherStore.load(this, true);
                    WeatherWidget.refreshPlaces(this);
                    NativeNotifications.check(this, params.getExtras().getBoolean("daily", false));
                } else WeatherWidget.refreshOne(this, id, true);
            } catch (Exception ignored) { WeatherWidget.paintAll(this); }
            finally { jobFinished(params, false); }
        });
        // Returning true keeps the job running until jobFinished is called from the executor task.
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
