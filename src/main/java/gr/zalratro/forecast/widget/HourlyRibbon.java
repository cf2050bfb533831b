/*
 * Draws up to 24 hourly cells side by side, each with a time label, weather icon, precipitation
 * text and a temperature point on a shared curve. The constructor precomputes each hour's curve
 * height and a Path broken at missing temperatures. onDraw paints only the cells inside the clip
 * and fades the curve in through a reveal animation started on attach. While animations run and
 * the view is on screen, onDraw reschedules itself about every 62 ms so icons animate. A short tap
 * forwards the touched hour to MainActivity.
 */
package gr.zalratro.forecast.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class HourlyRibbon extends View {
	/**
	 * Both sizes are in dp; onDraw scales the canvas by density, so all drawing coordinates below
	 * are dp.
	 */
	static final int CELL = 56;
	static final int HEIGHT = 151;
	final JSONArray hours;
	final int count;
	final float density;
	final Typeface regular;
	final Typeface bold;
	/**
	 * Holds the dp y of each hour's temperature point; NaN marks a missing reading and is tested
	 * in onDraw.
	 */
	final float[] height;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	final Rect clip = new Rect();
	final Rect visible = new Rect();
	final Path curve = new Path();
	/**
	 * Reference point for the elapsed seconds passed to WeatherIcon for animation.
	 */
	final long start = SystemClock.uptimeMillis();
	float tapX;
	float tapY;
	float reveal = 1f;
	ValueAnimator animator;

	HourlyRibbon(Context context, JSONArray source) {
		super(context);
		hours = source == null ? new JSONArray() : source;
		// Only the first 24 entries are used, and the height array and measured width follow this
		// count.
		count = Math.min(24, hours.length());
		density = getResources().getDisplayMetrics().density;
		regular = Typeface.createFromAsset(context.getAssets(), "google.ttf");
		bold = Typeface.create(regular, Typeface.BOLD);
		height = new float[count];
		Arrays.fill(height, Float.NaN);
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			JSONObject hour = hours.optJSONObject(i);
			if (WeatherStore.has(hour, "temperature")) {
				double temp = hour.optDouble("temperature");
				minimum = Math.min(minimum, temp);
				maximum = Math.max(maximum, temp);
			}
		}
		boolean started = false;
		for (int i = 0; i < count; i++) {
			JSONObject hour = hours.optJSONObject(i);
			if (!WeatherStore.has(hour, "temperature")) {
				started = false;
				continue;
			}
			float x = x(i);
			// Fits temperature into a 24 dp band ending at y=117, with warmer readings higher. The
			// range is at least 4 degrees, so with min 10 and max 12, 12° sits at 117 - 2/4·24 =
			// 105.
			float y = 117f - (float) ((hour.optDouble("temperature") - minimum)
			                         / Math.max(4, maximum - minimum)) * 24f;
			height[i] = y;
			// Control points half a cell back, at the previous and new heights, give a smooth
			// join. A missing hour resets started, so the next point begins with moveTo and no
			// segment bridges the gap.
			if (started)
				curve.cubicTo(x - 28f, height[i - 1], x - 28f, y, x, y);
			else
				curve.moveTo(x, y);
			started = true;
		}
		setContentDescription("Ωριαία πρόγνωση: ώρα, φαινόμενα, υετός και θερμοκρασία");
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With animations off, reveal stays 1 and the curve appears fully at once.
		if (!ValueAnimator.areAnimatorsEnabled()) return;
		reveal = 0f;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(420);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(value -> {
			reveal = (Float) value.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	@Override protected void onDetachedFromWindow() {
		// Cancelling stops update callbacks from invalidating a detached view.
		if (animator != null) animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		// The width is at least one cell even when there are no hours.
		setMeasuredDimension(Math.round(Math.max(1, count) * CELL * density),
		        resolveSize(Math.round(HEIGHT * density), heightSpec));
	}

	private float x(int index) { return index * CELL + CELL / 2f; }

	private void label(Canvas canvas, String value, float x, float y, float size, boolean strong, int color) {
		paint.setTypeface(strong ? bold : regular);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(color);
		canvas.drawText(value, x, y, paint);
	}

	@Override protected void onDraw(Canvas canvas) {
		if (count == 0) return;
		canvas.save();
		canvas.scale(density, density);
		canvas.getClipBounds(clip);
		// Adds one cell of margin on each side so icons and labels overlapping neighbouring cells
		// still draw; a clip of 100..300 dp gives cells 0 up to min(count, 7).
		int first = Math.max(0, clip.left / CELL - 1);
		int last = Math.min(count, clip.right / CELL + 2);
		float elapsed = (SystemClock.uptimeMillis() - start) / 1000f;
		paint.setStyle(Paint.Style.FILL);
		for (int index = first; index < last; index++) {
			JSONObject hour = hours.optJSONObject(index);
			if (hour == null) continue;
			float x = x(index);
			if (index == 0) {
				paint.setColor(0x26ecfaff);
				canvas.drawRoundRect(x - 22, 1, x + 22, 84, 17, 17, paint);
			}
			label(canvas, index == 0 ? "Τώρα" : WeatherStore.time(hour), x, 17f,
			        11f, index == 0, 0xffeef7fb);
			WeatherIcon.draw(getContext(), canvas, hour, x - 20f, 22f, 40f, elapsed);
			String probability = "";
			// The three probability keys are tried in order, and the first one present wins.
			if (WeatherStore.has(hour, "probability"))
				probability = WeatherStore.number(hour, "probability", 0) + "%";
			else if (WeatherStore.has(hour, "precipProbability"))
				probability = WeatherStore.number(hour, "precipProbability", 0) + "%";
			else if (WeatherStore.has(hour, "precipitationProbability"))
				probability = WeatherStore.number(hour, "precipitationProbability", 0) + "%";
			// Snowfall above 0.01 takes precedence, and rain text appears only above 0.05.
			String amount = hour.optDouble("snowfall", 0) > 0.01
			                        ? WeatherStore.number(hour, "snowfall", 1) + " cm"
			                        : hour.optDouble("precipitation", 0) > 0.05
			                        ? "☂ " + rainLabel(hour) : "";
			if (!amount.isEmpty()) label(canvas, amount, x, 70f, 9f, true, 0xffd6f2ff);
			if (!probability.isEmpty())
				label(canvas, probability, x, 81f, 9f, false, 0xffd6f2ff);
		}
		paint.setAlpha(Math.round(reveal * 255));
		paint.setColor(0xffd7f3ff);
		// The curve's opacity follows reveal, up to 235.
		paint.setAlpha(Math.round(reveal * 235));
		paint.setStrokeWidth(1.7f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(curve, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int index = first; index < last; index++) {
			JSONObject hour = hours.optJSONObject(index);
			// Hours without a temperature show a dash on the value row instead of a point.
			if (!Float.isFinite(height[index]))
				label(canvas, "—", x(index), 137f, 12f, false, 0xffd6f2ff);
			else {
				paint.setColor(0xffeffbff);
				canvas.drawCircle(x(index), height[index], 2.6f, paint);
				label(canvas, WeatherStore.number(hour, "temperature", 0) + "°",
				        x(index), height[index] + 18f, 14f, true, 0xffffffff);
			}
		}
		canvas.restore();
		// The redraw loop continues only while animations are enabled, the view is attached and
		// part of it is on screen.
		if (ValueAnimator.areAnimatorsEnabled() && isAttachedToWindow()
		        && getGlobalVisibleRect(visible)) postInvalidateDelayed(62);
	}

	static String rainLabel(JSONObject hour) {
		if (!WeatherStore.has(hour, "precipitation")) return "—";
		return WeatherStore.number(hour, "precipitation", 1) + " mm";
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tapX = event.getX();
			tapY = event.getY();
			return true;
		}
		// Only a release within 8 dp of the press on both axes counts as a tap, so drags are
		// ignored.
		if (event.getActionMasked() == MotionEvent.ACTION_UP
		        && Math.abs(event.getX() - tapX) < 8 * density
		        && Math.abs(event.getY() - tapY) < 8 * density) {
			// Divides pixel x by the cell width in pixels; with density 2, x 250 gives cell 2.
			// With no hours the index is -1, optJSONObject returns null, and nothing opens.
			int index = Math.min(count - 1, Math.max(0,
			        (int) (event.getX() / (CELL * density))));
			JSONObject hour = hours.optJSONObject(index);
			if (hour != null && getContext() instanceof MainActivity)
				((MainActivity) getContext()).siteMore(
				        "hourly", "hour", hour.optString("time"));
			performClick();
		}
		// Consuming every event, including ACTION_DOWN, keeps the later ACTION_UP coming to this
		// view.
		return true;
	}

	@Override public boolean performClick() {
		super.performClick();
		return true;
	}
}
