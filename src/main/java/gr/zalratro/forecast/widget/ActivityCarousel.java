/*
 * Shows one activity at a time as a card with a scored glyph, a rating line and three forecast
 * panels, and moves through every ActivityScores.NAMES entry every five seconds or on a horizontal
 * swipe. show() sets index and rebuilds content through a bind step, which can be wrapped in a
 * fade-and-slide. tick and schedule form the auto-advance loop, which runs only while the view is
 * attached and pauses while a finger is down. Scores come from ActivityScores.calculate, fed
 * either the current conditions or a daytime summary from ActivityScores.daily.
 */
package gr.zalratro.forecast.widget;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivityCarousel extends FrameLayout {
    final MainActivity activity;
    final JSONObject data;
    final LinearLayout content;
    final TextView dots;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Position in NAMES, kept in 0..count-1 by show().
     */
    int index;
    float downX;
    float downY;
    boolean dragged;
    final int count = ActivityScores.NAMES.length;
    /**
     * While hidden, the visible change is skipped but the tick still re-posts itself, so the loop
     * lasts until detach.
     */
    final Runnable tick = () -> { if (isShown()) show(index + 1, true); schedule(); };
    void show(int next, boolean animate) {
        // Wraps in both directions: with six names, next = -1 gives 5 and next = 6 gives 0.
        index = (next + count) % count;
        Runnable bind = () -> {
            content.removeAllViews();
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            JSONArray hourly = data.optJSONArray("hourly");
            JSONObject current = data.optJSONObject("current");
            // Hiking, gardening and beach are scored on the daytime summary of the day
            int score = ActivityScores.calculate((index == 2 || index == 3 || index == 4) ? ActivityScores.daily(data, 0) : current)[index];
            header.addView(new ActivityGlyph(activity, index, score), new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
            TextView name = activity.text(ActivityScores.NAMES[index], 22, true);
            name.setPadding(activity.dp(10), 0, 0, 0);
            header.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(header);
            // The rating text uses thresholds of 75 and 45, and a negative score, which means
            // missing inputs, shows a dash.
            TextView summary = activity.text(score < 0 ? "—" : score >= 75 ? "Πολύ καλές συνθήκες" : score >= 45 ? "Μέτριες συνθήκες" : "Δύσκολες συνθήκες", 14, false);
            summary.setTextColor(score < 0 ? 0xffd5e3ef : score >= 75 ? 0xffb0e7c4 : score >= 45 ? 0xffffdf9b : 0xffffa0a7); content.addView(summary); activity.gap(content, 14);
            LinearLayout row = new LinearLayout(activity);
            for (int i = 0; i < 3; i++) {
                boolean daysCard = index == 2 || index == 3 || index == 4;
                // Day-based activities take summaries for today and the next two days. The others
                // take hourly entries 0, 3 and 6, or null when there is no hourly array.
                JSONObject card = daysCard ? ActivityScores.daily(data, i) : hourly == null ? null : hourly.optJSONObject(i * 3);
                LinearLayout panel = activity.newPanel(0xff21445b);
                panel.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                // The third day's label comes from the date part of current.time plus i days, or is a
                // dash without a current time.
                String period = daysCard ? i == 0 ? "Σήμερα" : i == 1 ? "Αύριο" : current == null || current.optString("time").length() < 10 ? "—" : WeatherStore.weekday(LocalDate.parse(current.optString("time").substring(0, 10)).plusDays(i).toString()) : WeatherStore.time(card);
                panel.addView(activity.text(period, 12, false));
                int s = ActivityScores.calculate(card)[index];
                TextView value = activity.text(s < 0 ? "—" : s + " / 100", 18, false); value.setTypeface(Typeface.create(activity.body, Typeface.BOLD)); value.setTextColor(s < 0 ? 0xffd5e3ef : s >= 75 ? 0xffb0e7c4 : s >= 45 ? 0xffffdf9b : 0xffffa0a7); panel.addView(value);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) params.leftMargin = activity.dp(5);
                row.addView(panel, params);
            }
            content.addView(row);
            StringBuilder indicator = new StringBuilder();
            // For example, index 2 of six gives "·  ·  ●  ·  ·  ·  ".
            for (int i = 0; i < count; i++) indicator.append(i == index ? "●  " : "·  ");
            dots.setText(indicator); setContentDescription(ActivityScores.NAMES[index]);
        };
        // Stops any fade already running so that animations do not stack on a quick second swipe.
        // index is already updated, so the bind that runs shows the latest choice.
        content.animate().cancel();
        // Fades out while sliding 12dp right over 150 ms, then rebinds. It then starts 12dp left
        // and slides back while fading in over 230 ms.
        if (animate) content.animate().alpha(0).translationX(activity.dp(12)).setDuration(150).withEndAction(() -> { bind.run(); content.setTranslationX(-activity.dp(12)); content.animate().alpha(1).translationX(0).setDuration(230).start(); }).start(); else bind.run();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); schedule(); }
    /**
     * Dropping every pending tick here, together with the attached check in schedule, stops the
     * loop on a detached view.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }
    /**
     * Removing first keeps at most one tick pending, however often schedule is called.
     */
    void schedule() { handler.removeCallbacks(tick); if (isAttachedToWindow()) handler.postDelayed(tick, 5000); }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) { return false; }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Claims the gesture from the parent and pauses auto-advance until the finger lifts or
            // the gesture is cancelled.
            case MotionEvent.ACTION_DOWN: downX = ev.getX(); downY = ev.getY(); dragged = false; handler.removeCallbacks(tick); getParent().requestDisallowInterceptTouchEvent(true); return true;
            // Hands the gesture back to the parent once the finger has moved more than 14dp
            // vertically, and more vertically than horizontally, so vertical scrolling still works
            // over the carousel.
            case MotionEvent.ACTION_MOVE: if (Math.abs(ev.getY() - downY) > activity.dp(14) && Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) getParent().requestDisallowInterceptTouchEvent(false); return true;
            case MotionEvent.ACTION_CANCEL: schedule(); getParent().requestDisallowInterceptTouchEvent(false); return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                // A left swipe (negative dx) past 30dp shows the next activity and a right swipe
                // shows the previous one. Shorter movements count as a tap.
                if (Math.abs(dx) > activity.dp(30)) show(index + (dx < 0 ? 1 : -1), true); else performClick();
                schedule(); getParent().requestDisallowInterceptTouchEvent(false); return true;
            default: return true;
        }
    }
    ActivityCarousel(MainActivity activity, JSONObject data) {
        super(activity); this.activity = activity; this.data = data;
        LinearLayout root = activity.column(); content = activity.column(); root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dots = activity.text("", 9, false); dots.setGravity(Gravity.CENTER); dots.setPadding(0, activity.dp(8), 0, activity.dp(5)); root.addView(dots); addView(root); setClipChildren(true);
        // bind already ran synchronously and set the description to the first name, so this line
        // replaces it with the swipe hint until the next change.
        show(0, false); setContentDescription("Δραστηριότητες. Σύρε για επόμενη.");
    }
}
