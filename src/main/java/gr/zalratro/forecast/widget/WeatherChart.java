/*
 * Draws an animated 15-day chart of max and min temperature curves over daily rain bars, or only
 * the rain bars when rainOnly is set. The first draw while the view is shown starts an animator
 * that moves reveal from 0 to 1. Each frame grows the bars by that fraction and widens a clip that
 * uncovers the curves from left to right. All coordinates are in dp because the canvas is scaled
 * by the screen density.
 */
package gr.zalratro.forecast.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherChart extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final JSONArray days;
    final Typeface font;
    final boolean rainOnly;
    float reveal;
    boolean began;

    public WeatherChart(Context context, JSONArray days, boolean rainOnly) {
        super(context);
        // A null array is replaced by an empty one, which leads to the no-data message.
        this.days = days == null ? new JSONArray() : days;
        this.rainOnly = rainOnly;
        font = Typeface.createFromAsset(context.getAssets(), "google.ttf");
        setContentDescription(
                "Τάση 15 ημερών: μέγιστη, ελάχιστη θερμοκρασία και υετός");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // began ensures the animation runs only once per view; until it starts, reveal is 0, so
        // the bars and curves are hidden.
        if (!began && isShown()) {
            began = true;
            ValueAnimator a = ValueAnimator.ofFloat(0, 1);
            a.setDuration(850);
            a.addUpdateListener(v -> { reveal = (float) v.getAnimatedValue(); invalidate(); });
            a.start();
        }
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.scale(density, density);

        float w = getWidth() / density, h = getHeight() / density;
        float left = 28, top = 42, right = w - 29, bottom = h - 29;
        // Only the first 15 days are drawn, even when the array holds more.
        int total = Math.min(15, days.length());
        if (total == 0) {
            paint.setTypeface(font);
            paint.setTextSize(12);
            paint.setColor(0xFFD6E9F5);
            canvas.drawText("Δεν υπάρχουν ακόμη διαθέσιμα δεδομένα.", 14, 32, paint);
            canvas.restore();
            return;
        }

        // rainMax starts at 1 so that the rain scale never divides by zero on dry days.
        double minT = Double.POSITIVE_INFINITY, maxT = Double.NEGATIVE_INFINITY, rainMax = 1;
        for (int i = 0; i < total; i++) {
            JSONObject day = days.optJSONObject(i);
            if (WeatherStore.has(day, "min")) minT = Math.min(minT, day.optDouble("min"));
            if (WeatherStore.has(day, "max")) maxT = Math.max(maxT, day.optDouble("max"));
            if (WeatherStore.has(day, "rain")) rainMax = Math.max(rainMax, day.optDouble("rain"));
        }
        // With no temperatures at all, the axis falls back to 0..10, which the padding below turns
        // into -5..15.
        if (!Double.isFinite(minT) || !Double.isFinite(maxT)) {
            minT = 0; maxT = 10;
        }

        // Pads by 1 degree and snaps outward to multiples of 5, so 3.2..17.8 becomes 0..20.
        minT = Math.floor((minT - 1) / 5) * 5;
        maxT = Math.ceil((maxT + 1) / 5) * 5;
        // Adds 10% headroom and rounds up. A wettest day of 12.4 mm gives a 14 mm top, labelled 0,
        // 4, 7, 11 and 14 after each quarter is rounded.
        rainMax = Math.ceil(rainMax * 1.1);
        float plotWidth = right - left;
        // Points are spread over total - 1 intervals; a single day still gets a step of plotWidth.
        float step = plotWidth / Math.max(1, total - 1);

        paint.setTypeface(font);
        paint.setTextSize(10);
        String[] labels = { "Μέγιστη", "Ελάχιστη", "Υετός" };
        int[] chartColors = { 0xFFFFBC70, 0xFF8CE4FD, 0xFF639DF3 };
        // With rainOnly set, only the third legend entry is drawn, and it is placed at the left.
        for (int i = rainOnly ? 2 : 0; i < 3; i++) {
            float sx = rainOnly ? 28 : 28 + i * plotWidth / 3;
            paint.setColor(chartColors[i]);
            paint.setStrokeWidth(2);
            canvas.drawLine(sx, 9, sx + 10, 9, paint);
            paint.setColor(0xFFD8E8F3);
            canvas.drawText(labels[i], sx + 14, 12, paint);
        }

        for (int i = 0; i <= 4; i++) {
            float y = bottom - (bottom - top) * i / 4;
            paint.setColor(0x4960869E);
            paint.setStrokeWidth(.7f);
            paint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
            canvas.drawLine(left, y, right, y, paint);
            paint.setPathEffect(null);
            paint.setColor(0xFFAAC5D5);
            // Temperature labels go on the left and rain labels on the right, rising in quarters
            // from the bottom line.
            if (!rainOnly) canvas.drawText(String.valueOf(Math.round(minT + (maxT - minT) * i / 4)), 0, y + 3, paint);
            paint.setColor(0xFF66BAFF);
            canvas.drawText(String.valueOf(Math.round(rainMax * i / 4)), right + 4, y + 3, paint);
        }

        // Picks every n-th day so date labels stay roughly 29dp apart: a step of 20dp gives
        // ceil(1.45) = 2, so every other day is labelled.
        int labelEvery = Math.max(1, (int) Math.ceil(29f / Math.max(1, step)));
        for (int i = 0; i < total; i++) {
            JSONObject day = days.optJSONObject(i);
            if (day == null) continue;
            float x = 28 + i * step;
            if (WeatherStore.has(day, "rain")) {
                paint.setColor(0x9C639DF3);
                // Bar height scales with reveal, so the bars grow up from the bottom line as the
                // animation runs.
                float rainTop = (float) (bottom - day.optDouble("rain") / rainMax * (bottom - top) * reveal);
                canvas.drawRoundRect(x - Math.min(4, step * .32f), rainTop, x + Math.min(4, step * .32f), bottom, 2, 2, paint);
            }
            // The last day is always labelled, and a regular label is skipped when it would fall
            // within 29dp of it, which keeps the two from overlapping.
            if (i % labelEvery == 0 && (i == 0 || (total - 1 - i) * step >= 29) || i == total - 1) {
                paint.setColor(0xFFAAC5D5);
                String date = day.optString("date");
                // Takes the day and month from a yyyy-MM-dd string as dd/MM; strings shorter than
                // 10 characters give an empty label.
                String label = date.length() > 9 ? date.substring(8) + "/" + date.substring(5, 7) : "";
                paint.setTextSize(8);
                canvas.drawText(label, x - paint.measureText(label) / 2, bottom + 16, paint);
                paint.setTextSize(9);
            }
        }

        canvas.save();
        // The clip widens with reveal, uncovering curves and dots from left to right.
        canvas.clipRect(left - 4, top - 5, left + plotWidth * reveal + 4, bottom + 4);
        // Series 0 is max and 1 is min; starting at 2 under rainOnly skips the loop entirely.
        for (int series = rainOnly ? 2 : 0; series < 2; series++) {
            String key = series == 0 ? "max" : "min";
            Path path = new Path();
            float px = 0, py = 0;
            boolean has = false;
            for (int i = 0; i < total; i++) {
                JSONObject day = days.optJSONObject(i);
                // A missing value breaks the curve, and the next day that has a value starts a new
                // subpath with moveTo.
                if (!WeatherStore.has(day, key)) { has = false; continue; }
                float x = left + i * step;
                float y = (float) (bottom - (day.optDouble(key) - minT) / (maxT - minT) * (bottom - top));
                if (has) {
                    // Control points sit a third of a step from each end, at the heights of the
                    // endpoints. This gives flat tangents at every data point and keeps each curve
                    // between its two values.
                    float c = step * .33f;
                    path.cubicTo(px + c, py, x - c, y, x, y);
                } else {
                    path.moveTo(x, y);
                }
                px = x; py = y; has = true;
            }
            paint.setColor(chartColors[series]);
            paint.setStrokeWidth(2);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < total; i++) {
                JSONObject day = days.optJSONObject(i);
                if (WeatherStore.has(day, key))
                    canvas.drawCircle(left + i * step,
                            (float) (bottom - (day.optDouble(key) - minT) / (maxT - minT) * (bottom - top)),
                            1.6f, paint);
            }
        }
        // Ends the reveal clip; the final restore undoes the density scale.
        canvas.restore();
        paint.setTextSize(8);
        paint.setColor(0xFFAAC5D5);
        if (!rainOnly) canvas.drawText("°C", 0, 34, paint);
        paint.setColor(0xFF66BAFF);
        canvas.drawText("mm", right, 34, paint);
        canvas.restore();
    }
}
