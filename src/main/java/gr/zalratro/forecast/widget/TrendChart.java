/*
 * Draws a 30-day chart of daily max and min temperatures from a JSON array, and lets the user pick
 * a day by touching or dragging across it. onDraw first scans the days for the value range and the
 * first seasonal day. It then paints the seasonal shading, the grid, the axis labels, the
 * selection line and the two series. onTouchEvent maps the touch x to a day index, stores it in
 * selected, reports it through the IntConsumer and redraws; update swaps the data and redraws.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interactive canvas chart showing daily max/min temperature trends. */
final class TrendChart extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final IntConsumer selection;

    private JSONArray days;
    private final LocalDate start;

    /**
     * Day index under the cursor, kept within 0..29 by onTouchEvent and read by onDraw for the
     * vertical marker and the larger dot.
     */
    private int selected;

    TrendChart(Context context, LocalDate start, JSONArray days, IntConsumer selection) {
        super(context);

        this.start = start;
        this.days = days;
        this.selection = selection;

        setContentDescription("\u0393\u03c1\u03ac\u03c6\u03b7\u03bc\u03b1 30 \u03b7\u03bc\u03b5\u03c1\u03ce\u03bd. \u0391\u03b3\u03b3\u03af\u03be\u03c4\u03b5 \u03b3\u03b9\u03b1 \u03bb\u03b5\u03c0\u03c4\u03bf\u03bc\u03ad\u03c1\u03b5\u03b9\u03b5\u03c2 \u03b7\u03bc\u03ad\u03c1\u03b1\u03c2.");
        setFocusable(true);
        setClickable(true);
        p.setTypeface(Typeface.createFromAsset(context.getAssets(), "google.ttf"));
    }

    void update(JSONArray days) {
        this.days = days;
        invalidate();
    }

    int selectedDay() {
        return selected;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);

        // Plot bounds in pixels: a 35dp left margin for temperature labels, 30dp at the bottom for
        // dates and 12dp elsewhere. onTouchEvent relies on the same 35dp left margin and the 47dp
        // total horizontal margin.
        float l = dp(35), t = dp(12), r = getWidth() - dp(12), b = getHeight() - dp(30);

        // A view too small to hold the plot draws nothing.
        if (r <= l || b <= t) {
            return;
        }

        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        int season = -1;

        for (int i = 0; i < 30; i++) {
            JSONObject d = days.optJSONObject(i);

            if (d != null && d.optBoolean("seasonal") && season < 0) {
                season = i;
            }
            if (WeatherStore.has(d, "min")) {
                min = Math.min(min, d.optDouble("min"));
            }
            if (WeatherStore.has(d, "max")) {
                max = Math.max(max, d.optDouble("max"));
            }
        }

        // An infinite extreme means no day had a min, or no day had a max, so a notice is drawn
        // instead of a chart.
        if (!Double.isFinite(min) || !Double.isFinite(max)) {
            p.setColor(0xFFC4DAE9);
            p.setTextSize(dp(13));
            c.drawText("\u0394\u03b5\u03bd \u03c5\u03c0\u03ac\u03c1\u03c7\u03bf\u03c5\u03bd \u03b4\u03b9\u03b1\u03b8\u03ad\u03c3\u03b9\u03bc\u03b5\u03c2 \u03b8\u03b5\u03c1\u03bc\u03bf\u03ba\u03c1\u03b1\u03c3\u03af\u03b5\u03c2", l, t + dp(35), p);
            return;
        }

        // Pads the range by 2 degrees and snaps it outward to multiples of 5, so 12.3..27.1
        // becomes 10..30 with grid labels 30, 25, 20, 15, 10. The padding keeps max above min even
        // when every value is equal.
        min = Math.floor((min - 2) / 5) * 5;
        max = Math.ceil((max + 2) / 5) * 5;

        // Thirty days span 29 intervals, so day i sits at l + i * step and day 29 lands on r.
        float step = (r - l) / 29f;

        if (season >= 0) {
            p.setColor(0x305D55A8);
            // Shading starts half a step before the first seasonal day and runs to the right edge;
            // for day 0 the offset is clamped to the plot's left edge.
            c.drawRect(l + Math.max(0, season - .5f) * step, t, r, b, p);
        }

        p.setTextSize(dp(10));

        for (int i = 0; i <= 4; i++) {
            float y = t + (b - t) * i / 4f;

            p.setColor(0x426295B4);
            c.drawLine(l, y, r, y, p);

            p.setColor(0xFFC9E1F2);
            c.drawText(Math.round(max - (max - min) * i / 4) + "\u00b0", dp(2), y + dp(4), p);
        }

        for (int idx : new int[] { 0, 7, 14, 21, 29 }) {
            LocalDate date = start.plusDays(idx);

            p.setColor(0xFFC9E1F2);
            // Labels sit under days 0, 7, 14, 21 and 29; capping x at r - 20dp keeps the last
            // label inside the view.
            c.drawText(date.getDayOfMonth() + "/" + date.getMonthValue(),
                    Math.min(l + idx * step - dp(9), r - dp(20)), b + dp(19), p);
        }

        p.setColor(0x9BD3EDF9);
        p.setStrokeWidth(dp(1));
        c.drawLine(l + selected * step, t, l + selected * step, b, p);

        for (String key : new String[] { "max", "min" }) {
            p.setColor(key.equals("max") ? 0xFFFFB575 : 0xFF79D4FB);
            p.setStrokeWidth(dp(2.1f));
            p.setStrokeCap(Paint.Cap.ROUND);

            float py = Float.NaN;
            boolean pseasonal = false;

            for (int i = 0; i < 30; i++) {
                JSONObject d = days.optJSONObject(i);

                if (!WeatherStore.has(d, key)) {
                    py = Float.NaN;
                    continue;
                }

                boolean seasonal = d.optBoolean("seasonal");
                float x = l + i * step;
                // Maps values linearly, so min lands on b and max lands on t.
                float y = b - (float) ((d.optDouble(key) - min) / (max - min)) * (b - t);

                // A segment joins consecutive days only when both have a value and share the same
                // seasonal flag, so a switch into seasonal data leaves a gap. Seasonal segments
                // are dashed, and the effect is cleared afterwards so the dots stay solid.
                if (Float.isFinite(py) && seasonal == pseasonal) {
                    if (seasonal) {
                        p.setPathEffect(new DashPathEffect(new float[] { dp(2), dp(2) }, 0));
                    }

                    c.drawLine(x - step, py, x, y, p);
                    p.setPathEffect(null);
                }

                // Dots mark the selected day at 4dp and, at 2dp, any point whose previous day had
                // no value, so isolated days stay visible.
                if (i == selected || !Float.isFinite(py)) {
                    c.drawCircle(x, y, dp(i == selected ? 4 : 2), p);
                }

                py = y;
                pseasonal = seasonal;
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();

        if (a == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the drag while the user scrubs; the hold
            // is released on up or cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        if (a == MotionEvent.ACTION_DOWN
                || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP) {

            float width = getWidth() - dp(47);
            // Inverts the x mapping used by onDraw. With a 290dp-wide plot, a touch 100dp right of
            // its left edge gives 100 / 290 * 29 = 10, which is day 10; touches outside the plot
            // are clamped to 0 or 29.
            int idx = Math.round((e.getX() - dp(35)) / Math.max(1, width) * 29);

            selected = Math.max(0, Math.min(29, idx));
            selection.accept(selected);
            invalidate();
        }

        if (a == MotionEvent.ACTION_UP) {
            // Sends the finished tap through performClick so accessibility services see a click.
            performClick();
        }

        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
