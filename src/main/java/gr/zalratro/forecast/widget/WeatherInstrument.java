/*
 * Draws one metric from a weather JSON object as a small gauge: a compass dial for wind speed, a
 * 270° arc for pressure, or a horizontal bar for any other field. All drawing is scaled by screen
 * density, so coordinates and text sizes are in dp. Whenever animators are enabled at attach time,
 * a reveal animation drives progress from 0 to 1. This progress grows the pressure arc and moves
 * the bar's dot into place.
 */
package gr.zalratro.forecast.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.json.JSONObject;

final class WeatherInstrument extends View {
    final JSONObject current;
    final String field;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface font;
    final float density;
    ValueAnimator reveal;
    /**
     * Defaults to 1, so the gauge shows its full value at once when animators are disabled and no
     * reveal runs.
     */
    float progress = 1f;
    /**
     * Clamps a ratio into [0,1], so values beyond a gauge's range pin to its ends.
     */
    static float unit(double value) { return (float) Math.max(0, Math.min(1, value)); }
    WeatherInstrument(Context context, JSONObject weather, String metric) { super(context); current = weather; field = metric; density = getResources().getDisplayMetrics().density; font = Typeface.createFromAsset(context.getAssets(), "google.ttf"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        progress = 0;
        reveal = ValueAnimator.ofFloat(0, 1);
        reveal.setDuration(490);
        reveal.setInterpolator(new DecelerateInterpolator());
        // Each animation tick stores the eased value and redraws; onDetachedFromWindow cancels the
        // animator so ticks stop after detach.
        reveal.addUpdateListener(animation -> { progress = (float) animation.getAnimatedValue(); invalidate(); });
        reveal.start();
    }
    @Override protected void onDetachedFromWindow() { if (reveal != null) reveal.cancel(); super.onDetachedFromWindow(); }
    private void text(Canvas canvas, String value, float x, float y, float sp, int color) { paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(sp); paint.setTypeface(font); paint.setColor(color); canvas.drawText(value, x, y, paint); }
    /**
     * Clears any shader left by the UV gradient, so later strokes draw in plain colour.
     */
    private void stroke(float width, int color) { paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(width); paint.setColor(color); }
    @Override protected void onDraw(Canvas canvas) {
        canvas.save(); canvas.scale(density, density);
        float width = getWidth() / density, height = getHeight() / density, left = 7, rightEdge = width - 7, y = height * 0.55f;
        // The radius is the smaller of the two half-sizes after margins of 36 and 30 dp, with each
        // half-size first raised to at least 10. A 120×100 dp view gives min(42, 35) = 35.
        float cx = width / 2, cy = height / 2, radius = Math.min(Math.max(10, (width - 36) / 2), Math.max(10, (height - 30) / 2));
        boolean valid = WeatherStore.has(current, field);
        // A missing field yields NaN, and the branches below draw only the empty track and a dash.
        double value = valid ? current.optDouble(field) : Double.NaN;
        if ("windSpeed".equals(field)) {
            stroke(1.2f, 0x7cecf7ff); canvas.drawCircle(cx, cy, radius, paint);
            stroke(0.9f, 0x41ecf7ff); canvas.drawCircle(cx, cy, radius * 0.73f, paint);
            // 32 ticks, one every 11.25°; every eighth tick, one per quarter turn, is 6 dp long
            // instead of 3.
            for (int i = 0; i < 32; i++) { float angle = (float) (i * Math.PI / 16); float inner = radius - (i % 8 == 0 ? 6 : 3); canvas.drawLine(cx + (float) Math.sin(angle) * inner, cy - (float) Math.cos(angle) * inner, cx + (float) Math.sin(angle) * radius, cy - (float) Math.cos(angle) * radius, paint); }
            // Four single-letter labels sit just outside the ring at top, bottom, left and right.
            text(canvas, "Β", cx, cy - radius - 6, 10, 0xfff0faff); text(canvas, "Ν", cx, cy + radius + 14, 10, 0xfff0faff); text(canvas, "Δ", cx - radius - 9, cy + 3, 10, 0xfff0faff); text(canvas, "Α", cx + radius + 9, cy + 3, 10, 0xfff0faff);
            // The pointer is built at the top of the ring and rotated by windDirection in degrees
            // about the centre, so 90 points right. It is omitted for zero or missing speed.
            if (valid && value > 0 && WeatherStore.has(current, "windDirection")) { canvas.save(); canvas.rotate((float) current.optDouble("windDirection"), cx, cy); paint.setStyle(Paint.Style.FILL); paint.setColor(0xff6ee6ff); Path path = new Path(); path.moveTo(cx, cy - radius + 1); path.lineTo(cx - 5, cy - radius + 12); path.lineTo(cx + 5, cy - radius + 12); path.close(); canvas.drawPath(path, paint); canvas.restore(); }
            text(canvas, valid ? WeatherStore.number(current, "windSpeed", 0) : "—", cx, cy + 5, 18, 0xffffffff); text(canvas, "km/h", cx, cy + 18, 9, 0xffd2ecf8);
        } else if ("pressure".equals(field)) {
            RectF arc = new RectF(cx - radius, cy - radius, cx + radius, cy + radius); stroke(7, 0x4acfe8fa); canvas.drawArc(arc, 135, 270, false, paint);
            // The arc starts at 135° and sweeps up to 270°, scaled over 970 to 1050 hPa. A reading
            // of 1010 gives (1010 - 970) / 80 = 0.5, so 135° at full progress.
            if (valid) { stroke(7, 0xffcbf0ff); canvas.drawArc(arc, 135, 270 * unit((value - 970) / 80) * progress, false, paint); }
            text(canvas, valid ? WeatherStore.number(current, "pressure", 0) : "—", cx, cy + 5, 19, 0xffffffff); text(canvas, "hPa", cx, cy + 19, 10, 0xffd2ecf8); text(canvas, "970", cx - radius * 0.72f, cy + radius + 5, 8, 0xffd2ecf8); text(canvas, "1050", cx + radius * 0.72f, cy + radius + 5, 8, 0xffd2ecf8);
        } else {
            stroke(6, 0x45d7effa); canvas.drawLine(left, y, rightEdge, y, paint);
            if (valid) {
                // Field ranges used for scaling: UV 0 to 11, dew point -25 to 30, dust 0 to 200,
                // and any other field 0 to 100. A dew point of 5 gives 30 / 55 ≈ 0.55 of the bar.
                double source = "uv".equals(field) ? value / 11 : ("dewPoint".equals(field) ? (value + 25) / 55 : ("dust".equals(field) ? value / 200 : value / 100));
                float dot = left + (rightEdge - left) * unit(source) * progress;
                // The UV gradient covers the whole track regardless of progress; only the dot
                // moves with the reveal.
                if ("uv".equals(field)) { stroke(6, 0xffffffff); paint.setShader(new LinearGradient(left, 0, rightEdge, 0, new int[]{0xffb0eb6e, 0xfff9d661, 0xffff935f, 0xffd77ae5}, null, Shader.TileMode.CLAMP)); canvas.drawLine(left, y, rightEdge, y, paint); paint.setShader(null); }
                else { stroke(6, 0xffa7e7f8); canvas.drawLine(left, y, dot, y, paint); }
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff); canvas.drawCircle(dot, y, 4, paint);
            }
        }
        canvas.restore();
    }
}
