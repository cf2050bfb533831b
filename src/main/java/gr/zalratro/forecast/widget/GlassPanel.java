/*
 * Paints a rounded panel with a diagonal three-stop gradient fill and a thin vertical gradient
 * outline. onBoundsChange rebuilds both shaders because their coordinates are fixed to the bounds.
 * draw then reuses the one Paint and RectF for both passes.
 */
package gr.zalratro.forecast.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class GlassPanel extends Drawable {
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final RectF rect = new RectF();
	Shader fill;
	Shader edge;
	int alpha = 255;

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The gradients span absolute bound coordinates, so each resize needs new shaders. Before
		// bounds are set they are empty, and draw returns early instead of using a null shader.
		fill = new LinearGradient(
		        bounds.left, bounds.top, bounds.right, bounds.bottom,
		        new int[] {0x636a9ec2, 0x554783b5, 0x7026437b}, null,
		        Shader.TileMode.CLAMP);
		edge = new LinearGradient(0, bounds.top, 0, bounds.bottom,
		        new int[] {0x4de2f8ff, 0x0cb9e3f6}, null, Shader.TileMode.CLAMP);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (bounds.isEmpty()) return;
		// Density comes from the system metrics, so no context is needed; 23 and 1 are dp, and
		// density 3 gives 69 px corners and a 3 px stroke.
		float density = Resources.getSystem().getDisplayMetrics().density;
		float radius = 23 * density;
		rect.set(bounds);
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(fill);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// Insetting by half the stroke width keeps the outline fully inside the bounds instead of
		// half clipped.
		rect.inset(0.5f * density, 0.5f * density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setShader(edge);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setShader(null);
	}

	/**
	 * The value is applied to the paint only during draw.
	 */
	@Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
		invalidateSelf();
	}
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
