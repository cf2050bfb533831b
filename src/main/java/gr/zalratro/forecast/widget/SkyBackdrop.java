/*
 * Draws an animated sky background for one day's weather entry. The constructor turns the entry's
 * weatherCode, isDay, cloud and windSpeed fields into condition flags, a clamped cloud percentage,
 * a wind factor and a three-stop base gradient. onSizeChanged paints a cloud texture once per
 * size. onDraw layers the sky, stars or sun, drifting clouds, fog, precipitation, lightning and a
 * bottom shade, with the sun placed from SolarPosition each frame. Redraws repeat every 50 ms
 * while animations are on and the view is shown, and the view recycles its bitmap on resize and
 * detach.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;

public final class SkyBackdrop extends View {

    /**
     * With a null entry the code is -1, which sets none of these flags, and day is true.
     */
    final boolean day, rain, snow, storm, fog, bright, heavy;
    final int cloud;
    float wind;
    /**
     * Top, middle and bottom gradient stops; onDraw tints a clone, so these stay unchanged.
     */
    int[] colors;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final long start = System.currentTimeMillis();
    Bitmap clouds;

    public SkyBackdrop(Context context, JSONObject daily) {
        super(context);
        int code = daily == null ? -1 : daily.optInt("weatherCode", -1);
        day = daily == null || daily.optInt("isDay", 1) != 0;
        // Rain also covers every code from 95 up, so each storm gets rain.
        rain = code >= 51 && code <= 67 || code >= 80 && code <= 82 || code >= 95;
        // Codes 66 and 67 set both rain and snow; snow is checked first for palette and particles,
        // while the particle count uses the rain value.
        snow = code >= 71 && code <= 77 || code == 85 || code == 86
                || code == 66 || code == 67;
        storm = code >= 95;
        fog = code == 45 || code == 48;
        bright = code >= 0 && code <= 1;
        heavy = storm || code == 65 || code == 82;
        // A supplied cloud value is used as is; without one the default follows the code, and a
        // null entry gives 20.
        int raw = daily == null ? 20 : daily.optInt("cloud",
                code == 3 ? 94 : code == 2 ? 45 : bright ? 10 : 85);
        int floor = code == 0 ? 0 : code == 1 ? 8 : code == 2 ? 28
                : code == 3 ? 88 : rain ? 68 : 0;
        int ceiling = code == 0 ? 6 : code == 1 ? 25 : code == 2 ? 58 : 100;
        // Clamps into the code's band: code 2 with cloud 80 gives min(58, 80) = 58, then max(28,
        // 58) = 58; code 0 with its default 10 gives 6.
        cloud = Math.max(floor, Math.min(ceiling, raw));
        // windSpeed / 18 clamped: 36 gives 2.0, 9 gives 0.5, 5 gives 0.28 raised to 0.45.
        wind = daily == null ? 1f : (float) Math.max(0.45, Math.min(
                2.4, daily.optDouble("windSpeed", 18) / 18));
        // First match wins: night, bright, snow, heavy, fog, then a default; at night only storm
        // and fog change the stops.
        colors = !day
                ? new int[]{storm ? 0xFF071225 : 0xFF081A36,
                        fog ? 0xFF132940 : 0xFF0D2546, 0xFF183858}
                : bright
                ? new int[]{0xFF176AAA, 0xFF56A9D8, 0xFFBEDFF0}
                : snow
                ? new int[]{0xFF718B9E, 0xFFA9BFCA, 0xFFDCE9EF}
                : heavy
                ? new int[]{0xFF19283B, 0xFF35485B, 0xFF657B8B}
                : fog
                ? new int[]{0xFF879AAA, 0xFFB0C0CA, 0xFFD0D9DF}
                : new int[]{0xFF365D7A, 0xFF6F94AA, 0xFFB7CED9};
        // Animated decoration: keep it out of the accessibility hierarchy.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The old texture is freed for every size change, including zero sizes, which return
        // without making a new one.
        if (clouds != null) { clouds.recycle(); clouds = null; }
        if (width <= 0 || height <= 0) return;
        // Cloud texture for the top half of the view, at most 720 px wide;
        // onDraw stretches it across the view.
        int textureWidth = Math.min(width, 720);
        // Same proportions as the top 52% of the view: 1080 x 600 gives a texture 720 wide and 208
        // high.
        int textureHeight = Math.max(1, (int) (height * 0.52 * textureWidth / width));
        clouds = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clouds);
        float dense = cloud / 100f;
        // Zero cover leaves the bitmap allocated but blank.
        if (dense <= 0) return;
        // Pixel sizes meant for the view (180 spacing, 110 offset, 82 radius, 22 wobble) are
        // scaled by textureWidth / width so puffs keep their size once stretched back.
        float low = (float) (textureWidth * 180) / Math.max(1, width);
        float spacing = Math.max(low, textureWidth / 5.5f);
        float puffScale = bright ? 0.58f : cloud > 80 ? 1.18f : cloud < 60 ? 0.78f : 1f;
        // Three layers of ten puffs starting left of the edge, each layer shifted sideways and 22%
        // of the height lower.
        for (int layer = 0; layer < 3; layer++)
            for (int x = -2; x < 8; x++) {
                float sx = x * spacing + layer * 110 * textureWidth / (float) width;
                float sy = textureHeight * (0.22f + layer * 0.22f)
                        + (float) Math.sin(x * 1.7 + layer) * 22 * textureWidth / width;
                float radius = Math.max(textureWidth * 82 / (float) width, textureWidth * 0.085f)
                        * (1f + layer * 0.12f) * puffScale;
                int color;
                if (heavy || cloud > 80) {
                    color = Color.rgb(62 + layer * 12, 72 + layer * 13, 83 + layer * 13);
                } else {
                    color = Color.rgb(220 - layer * 12, 233 - layer * 10, 241 - layer * 8);
                }
                // Opacity follows cover and fades per layer: at 100% cover layers get alpha 166,
                // 140 and 115.
                int alpha = Math.round(255 * dense * (0.65f - layer * 0.1f));
                paint.setShader(new RadialGradient(sx, sy, radius * 1.6f,
                        new int[]{(alpha << 24) | (color & 0xffffff),
                                (Math.round(alpha * 0.55f) << 24) | (color & 0xffffff),
                                color & 0xffffff},
                        new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
                // Each puff is a radial blob squashed vertically into a flat lobe.
                canvas.save();
                canvas.scale(1f, 0.32f, sx, sy);
                canvas.drawCircle(sx, sy, radius * 1.6f, paint);
                canvas.restore();
            }
        paint.setShader(null);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), density = getResources().getDisplayMetrics().density;
        float t = (System.currentTimeMillis() - start) / 1000f;
        SolarPosition sun = SolarPosition.at(WeatherStore.lat(getContext()),
                WeatherStore.lon(getContext()), System.currentTimeMillis());
        // -0.833° is the usual sunrise and sunset altitude allowing for refraction and the solar
        // disc.
        boolean solar = sun.altitude > -0.833;
        int[] sky = colors.clone();

        // Tint the sky toward twilight colours near sunrise and sunset and use a
        // deep night palette once the sun is below -12°. Heavy skies take a
        // weaker tint.
        if (sun.altitude < 9 && sun.altitude > -12) {
            // Strength is 1 with the sun 1° up and falls linearly with distance from there: -6°
            // gives 1 - 7/13 ≈ 0.46, -12° gives 0, and 9° still about 0.38.
            float strength = (float) (1 - Math.min(1,
                    Math.abs(sun.altitude - 1) / 13));
            for (int index = 0; index < sky.length; index++) {
                int twilight = index == 0 ? 0xFF3B466E
                        : index == 1 ? 0xFFB87F82 : 0xFFE7B995;
                sky[index] = blend(sky[index], twilight,
                        (heavy ? 0.35f : 0.72f) * strength);
            }
        } else if (sun.altitude <= -12) sky = new int[]{0xFF08172F, 0xFF122B49, 0xFF233C55};
        // An animator scale of 0 means system animations are off; lightning and the redraw loop
        // then stop.
        boolean animated = Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0;
        // Opaque again, since the last frame's stars, rain or snow left a translucent colour.
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, 0, 0, h, sky, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);

        // Star positions come from fixed multiples wrapped with %, so they stay put across frames
        // within the top 65%.
        if (!solar && cloud < 70) {
            paint.setColor(0xA8DCE8F3);
            for (int i = 0; i < 65; i++) {
                float px = (i * 127.31f) % w, py = (i * 63.17f) % (h * 0.65f);
                canvas.drawCircle(px, py, (i % 3 == 0 ? .7f : .4f) * density, paint);
            }
        }

        if (cloud < 82) {
            // Azimuth 90° maps to the left, 270° to the right and 180° to the centre, clamped to
            // 6%..94% of the width.
            float azimuth = (float) Math.max(0.06, Math.min(0.94,
                    (sun.azimuth - 90) / 180));
            // Height follows the sine of altitude: 0° puts the sun at 49% of the height, 90° at
            // 5%.
            float sx = solar ? azimuth * w : w * .8f, sy = solar
                    ? (float) (.49 - Math.sin(Math.toRadians(
                    Math.max(0, sun.altitude))) * .44) * h
                    : Math.max(36 * density, h * .043f);
            float radius = (solar ? 24 : 20) * density;
            paint.setShader(new RadialGradient(sx, sy, radius * 3.4f,
                    solar ? 0xBAFFF7C0 : 0x55BBDCFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawCircle(sx, sy, radius * 3.4f, paint); paint.setShader(null);
            if (solar) {
                paint.setShader(new RadialGradient(sx - radius * .18f, sy - radius * .2f,
                        radius * 1.3f, new int[]{0xFFFFFFF2, 0xFFFFE18E, 0xFFF5B94C},
                        new float[]{0, .52f, 1}, Shader.TileMode.CLAMP));
            } else paint.setColor(0xFFDCE8F3);
            canvas.drawCircle(sx, sy, radius, paint); paint.setShader(null);

            // Moon phase from the synodic cycle, counted from a new moon near
            // 2000-01-06.
            if (!solar) {
                double days = System.currentTimeMillis() / 86400000.0 - 10962.26;
                double fraction = (days / 29.530588853) % 1;
                AstroCard.moon(canvas, paint, sx, sy, radius,
                        (float) (fraction * 360), 0xFF081A36, 0xFFDCE8F3);
            }
        }

        if (clouds != null) {
            // Slow sway of up to 5% of the width times wind; the texture is drawn 16% wider than
            // the view and over its top half.
            float drift = (float) Math.sin(t * .02f) * w * .05f * wind;
            canvas.drawBitmap(clouds, null, new RectF(drift - w * .08f, 0, drift + w + w * .08f, h * .5f), paint);
        }

        if (fog) {
            paint.setShader(new LinearGradient(0, h * .2f, 0, h,
                    new int[]{0x00D7E4EB, 0x44D7E4EB, 0x88D7E4EB}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        }

        if (rain || snow) {
            int count = heavy ? 130 : rain ? 72 : 48;
            float speed = snow ? 38 : heavy ? 590 : 390;
            for (int i = 0; i < count; i++) {
                // Particles fall at speed dp per second and wrap with % h; the 181.3 multiple
                // spreads their starting heights.
                float x = (i * 93.13f) % w, y = (i * 181.3f + t * speed * density) % h;
                paint.setColor(snow ? 0xBBEAFAFF : 0x77A5D8F5);
                paint.setStrokeWidth((heavy ? 1.65f : 1.15f) * density);
                if (snow) canvas.drawCircle(x + (float) Math.sin(t + i) * 5 * density, y, (1 + i % 3 * .5f) * density, paint);
                else canvas.drawLine(x, y, x - 4 * density, y + (heavy ? 23 : 15) * density, paint);
            }
        }

        // Flashes during the first 160 ms of each 7 s cycle from start; with 50 ms redraws about
        // three frames land in it.
        if (storm && animated && (System.currentTimeMillis() - start) % 7000 < 160) {
            paint.setColor(0x35DBEFFF); canvas.drawRect(0, 0, w, h, paint);
            Path bolt = new Path(); bolt.moveTo(w * .8f, h * .08f);
            for (int j = 1; j <= 9; j++)
                bolt.lineTo(w * (.80f - j * .023f + (j % 2 == 0 ? .016f : -.015f)), h * (.08f + j * .039f));
            // The shared paint goes back to FILL afterwards because every later draw reuses it.
            paint.setColor(0xFFE2F4FF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density); canvas.drawPath(bolt, paint);
            Path branch = new Path(); branch.moveTo(w * .7f, h * .23f); branch.lineTo(w * .57f, h * .28f); branch.lineTo(w * .53f, h * .35f);
            paint.setStrokeWidth(1 * density); canvas.drawPath(branch, paint); paint.setStyle(Paint.Style.FILL);
        }

        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, 0, 0, h, new int[]{0, 0x18102740, 0x38102740}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        // The loop stops while detached or hidden and starts again only when the view is next
        // invalidated.
        if (animated && isAttachedToWindow() && isShown()) postInvalidateDelayed(50);
    }

    /**
     * Per-channel linear mix with an opaque result: fraction 0.5 between red 0 and red 200 gives
     * 100.
     */
    static int blend(int base, int overlay, float fraction) {
        int r = Math.round(Color.red(base) * (1 - fraction)
                + Color.red(overlay) * fraction);
        int g = Math.round(Color.green(base) * (1 - fraction)
                + Color.green(overlay) * fraction);
        int b = Math.round(Color.blue(base) * (1 - fraction)
                + Color.blue(overlay) * fraction);
        return Color.rgb(r, g, b);
    }

    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow();
        // Clearing the field keeps a later onSizeChanged from recycling the same bitmap again.
        if (clouds != null) { clouds.recycle(); clouds = null; } }
}
