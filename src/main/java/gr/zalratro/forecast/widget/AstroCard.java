/*
 * Paints the moon's phase onto a disc: the whole disc in the dark colour, then the lit part in the
 * light colour, bounded by the lit half's rim and the terminator, an ellipse whose half-width is
 * the radius times the cosine of the phase angle.
 */
package gr.zalratro.forecast.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class AstroCard {
    /**
     * phase is the angle in degrees since new moon: 0 new, 90 first quarter, 180 full, 270 last
     * quarter. A waxing moon is lit on the right, a waning one on the left, as seen from the
     * northern hemisphere. The paint's colour and style are restored afterwards.
     */
    static void moon(Canvas canvas, Paint paint, float cx, float cy, float radius, float phase, int dark, int light) {
        int color = paint.getColor(); Paint.Style style = paint.getStyle();
        double angle = Math.toRadians(((phase % 360) + 360) % 360);
        boolean waxing = angle < Math.PI;
        float half = (float) (radius * Math.cos(angle));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark);
        canvas.drawCircle(cx, cy, radius, paint);
        // From the top, along the lit rim to the bottom (clockwise on the right when waxing), then
        // back up along the terminator: towards the lit side while crescent (cos > 0), across the
        // centre while gibbous.
        Path lit = new Path();
        lit.arcTo(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, waxing ? 180 : -180, true);
        boolean towardsRight = waxing == half > 0;
        lit.arcTo(new RectF(cx - Math.abs(half), cy - radius, cx + Math.abs(half), cy + radius), 90, towardsRight ? -180 : 180, false);
        lit.close();
        paint.setColor(light);
        canvas.drawPath(lit, paint);
        paint.setColor(color); paint.setStyle(style);
    }
}
