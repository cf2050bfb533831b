/*
 * Paints a layered weather scene on every draw: sky gradient, optional sun glow, cloud bitmaps,
 * sea with ripple strokes, a grassy shore, then fog, rain or snow and lightning on top. The
 * constructor turns the JSON weather record, the stored location and the computed sun altitude
 * into flags and colours. onSizeChanged then builds the gradient shaders, and onDraw draws nothing
 * until they exist. Cloud textures are synthesized once per process on a background thread into
 * static arrays that every instance shares. Animation continues because onDraw schedules its own
 * next redraw while the view is attached, focused and shown.
 */
package gr.zalratro.forecast.widget;

import android.animation.ValueAnimator;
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
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

/**
 * Animated weather backdrop: a sky gradient with sun glow, drifting cloud sprites,
 * a rippling sea, a wind-swept grassy shore and rain, snow, fog or lightning.
 */
final class WeatherScene extends View {
    /**
     * Written by the texture thread and read in onDraw; dayPuffs is assigned last, so a non-null
     * dayPuffs means the other two arrays are already set.
     */
    static volatile Bitmap[] darkPuffs, dayPuffs, nightPuffs;
    /**
     * Guarded by the class lock in startTextures and never cleared, so at most one synthesis
     * thread is started per process.
     */
    static boolean preparing;
    /**
     * Shared by every drawing step, so each step restores shader, alpha or style after changing
     * them.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused across frames and reset before each use, which avoids allocating paths while drawing.
     */
    final Path wave = new Path(), shore = new Path(), blade = new Path(), bolt = new Path();
    final RectF sprite = new RectF();
    final long born = SystemClock.uptimeMillis();
    final int code, cover, seed, skyTop, skyBottom, seaTop, seaBottom, grassTop, grassBottom;
    final float wind, direction, sunX, sunlight;
    final boolean rain, snow, storm, fog, day, motion;
    float horizon, seaFloor;
    LinearGradient skyShade, seaShade, landShade;
    RadialGradient sunGlow;

    WeatherScene(Context context, JSONObject data) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        // A missing code gives -1, which sets none of the storm, rain, snow or fog flags.
        code = data.optInt("weatherCode", -1);
        storm = code >= 95;
        rain = (code >= 51 && code <= 67) || (code >= 80 && code <= 82) || storm;
        snow = (code >= 71 && code <= 77) || code == 85 || code == 86;
        fog = code == 45 || code == 48;
        // Prefers "cloud", then "cloudCover", else estimates from the code (2 gives 52, 61 gives
        // 87, -1 gives 10), clamped to 0..100.
        cover = Math.max(0, Math.min(100, data.optInt("cloud", data.optInt("cloudCover", code <= 0 ? 10 : code == 1 ? 25 : code == 2 ? 52 : code == 3 ? 94 : 87))));
        wind = (float) Math.max(0.0, Math.min(85.0, data.optDouble("windSpeed", 6.0)));
        direction = (float) Math.toRadians(data.optDouble("windDirection", 270));

        double lat = WeatherStore.lat(context), lon = WeatherStore.lon(context);
        // Depends only on location, so cloud and ripple layout stays the same for one place; lat
        // 10, lon 20 gives 270 + 940 = 1210.
        seed = (int) Math.round(lat * 27 + lon * 47);
        SolarPosition sky = SolarPosition.at(lat, lon, System.currentTimeMillis());
        day = data.optInt("isDay", sky.altitude >= -0.83 ? 1 : 0) != 0;
        // By day light peaks at altitude 2 and reaches zero at -11 or 15 (altitude 8 gives 1 -
        // 6/13 ≈ .54); at night it peaks at -2, reaches zero at ±10 from there and is scaled by
        // .42 (altitude -6 gives .252).
        sunlight = day
                ? Math.max(0, 1 - Math.abs((float) sky.altitude - 2) / 13f)
                : Math.max(0, 1 - Math.abs((float) sky.altitude + 2) / 10f) * .42f;
        sunX = sky.altitude > 0 ? .72f : .29f;
        motion = ValueAnimator.areAnimatorsEnabled();
        // Overcast weight for the colour blends: fixed for precipitation and fog, otherwise zero
        // up to 65 % cover and 35/72 ≈ .49 at 100 %.
        float overcast = storm ? .79f : rain || snow ? .53f : fog ? .62f : Math.max(0, cover - 65) / 72f;

        // Night colours ignore the overcast weight; only the horizon colour warms with sunlight.
        skyTop = day ? blend(0xff2764ab, 0xff40586e, overcast) : 0xff101b37;
        skyBottom = day ? blend(blend(0xff88b7db, 0xffedab83, sunlight), 0xff8da2af, overcast)
                : blend(0xff2c476b, 0xffb77878, sunlight);

        seaTop = day ? blend(0xff498fac, 0xff476375, overcast) : 0xff283c59;
        seaBottom = day ? blend(0xff3f777f, 0xff374c58, overcast) : 0xff22394c;

        grassTop = day ? blend(0xff587c55, 0xff51645c, overcast) : 0xff304952;
        grassBottom = day ? blend(0xff3b735e, 0xff3f5b55, overcast) : 0xff20394c;

        startTextures();
    }

    /**
     * Interpolates each channel linearly and truncates, with alpha forced opaque; halfway between
     * red 0 and red 200 gives 100.
     */
    static int blend(int a, int b, float p) {
        return Color.rgb(
                (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * p),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * p),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * p)
        );
    }

    /**
     * Eases v in 0..1 with zero slope at both ends, so interpolated noise has no visible creases
     * at lattice lines.
     */
    static float smoothstep(float v) { return v * v * (3 - 2 * v); }

    /**
     * Mixes two integers into a repeatable value in 0..1; the products wrap on overflow as Java
     * int arithmetic does.
     */
    static float hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffff) / 65535f;
    }

    /**
     * Value noise: blends hashed values at the four surrounding lattice corners with eased
     * weights, giving a continuous field.
     */
    static float noise(float x, float y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = smoothstep(x - ix), fy = smoothstep(y - iy);
        float top = hash(ix, iy) * (1 - fx) + hash(ix + 1, iy) * fx;
        float bottom = hash(ix, iy + 1) * (1 - fx) + hash(ix + 1, iy + 1) * fx;
        return top + (bottom - top) * fy;
    }

    /**
     * Sums five octaves, each at about double frequency and half the amplitude; the maximum total
     * is .55 × 1.9375 ≈ 1.066, and the offsets keep octaves from lining up.
     */
    static float fbm(float x, float y) {
        float total = 0, amp = .55f;
        for (int i = 0; i < 5; i++) {
            total += noise(x, y) * amp;
            x = x * 2.04f + 3f;
            y = y * 2.03f - 7f;
            amp *= .5f;
        }
        return total;
    }

    static synchronized void startTextures() {
        if (dayPuffs != null || preparing) return;
        preparing = true;
        Thread textureThread = new Thread(() -> {
            Bitmap[] white = new Bitmap[3], dark = new Bitmap[3], night = new Bitmap[3];
            for (int i = 0; i < white.length; i++) {
                white[i] = cloud(i, 0);
                dark[i] = cloud(i, 1);
                night[i] = cloud(i, 2);
            }
            // The other arrays are published before dayPuffs because readers test only dayPuffs.
            darkPuffs = dark;
            nightPuffs = night;
            dayPuffs = white;
        }, "Zalratro cloud synthesis");
        // A daemon thread does not keep the process alive if synthesis is still running.
        textureThread.setDaemon(true);
        textureThread.start();
    }

    // Builds a cloud texture from fractal noise over a few elliptical puffs; mode 0 is day, 1 overcast, 2 night.
    static Bitmap cloud(int form, int mode) {
        // A 240 × 112 texture; the cloud is later stretched into each sprite rectangle.
        int w = 240, h = 112, pixels[] = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float u = x / (float) (w - 1), v = y / (float) (h - 1);
            // Each form shifts the noise origin, so the three textures look different.
            float n = fbm(u * 7 + form * 9, v * 5 + form * 13), a = 0;
            for (int i = 0; i < 5; i++) {
                // Five ellipses centred at u = .17, .335, .5, .665 and .83 with heights varied by
                // form; a is 1 at an ellipse centre and 0 on its rim.
                float cv = .55f + (hash(i, form + 9) - .5f) * .28f;
                float dx = (u - (.17f + i * .165f)) / (.19f + hash(i, form) * .06f);
                float dy = (v - cv) / (.29f + hash(i + 3, form) * .15f);
                a = Math.max(a, 1 - (dx * dx + dy * dy));
            }
            // Noise roughens the puff outline; a = .5 and n = .5 give (.5 + .44 - .59) × 2.9 ≈
            // 1.02, clamped to fully solid.
            float shape = (a + .88f * n - .59f) * 2.9f;
            shape = Math.max(0, Math.min(1, shape));
            // Fades alpha to zero in the outer sixteenth horizontally and tenth vertically so no
            // hard border shows; u = .03 keeps .48.
            shape *= Math.min(1, Math.min(Math.min(u, 1 - u) * 16, Math.min(v, 1 - v) * 10));
            // Shading runs brighter toward the top and is modulated by the same noise.
            float light = Math.max(0, Math.min(1, .97f - v * 0.59f + (n - .45f) * 0.63f));
            int dusk = mode == 0 ? 0xff8eabbf : mode == 1 ? 0xff41566d : 0xff26364e;
            int peak = mode == 0 ? 0xfff7fbff : mode == 1 ? 0xffa2b1bf : 0xff5e718b;
            // Alpha tops out at 244 so even solid cloud stays slightly translucent; the RGB comes
            // from the shade blend with its own alpha masked off.
            pixels[y * w + x] = (Math.round(shape * 244) << 24) | (blend(dusk, peak, light) & 0x00ffffff);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero size leaves the shaders null, so onDraw keeps returning early.
        if (width < 1 || height < 1) return;
        // With height 1000 the sky ends at 660 and the sea band at 810.
        horizon = height * .66f;
        seaFloor = height * .81f;
        skyShade = new LinearGradient(0, 0, 0, horizon, skyTop, skyBottom, Shader.TileMode.CLAMP);
        seaShade = new LinearGradient(0, horizon, 0, seaFloor, seaTop, seaBottom, Shader.TileMode.CLAMP);
        landShade = new LinearGradient(0, seaFloor, 0, height, grassTop, grassBottom, Shader.TileMode.CLAMP);
        // Glow is centred at 48 % height with a radius of at least 42 % of width or 30 % of
        // height.
        sunGlow = new RadialGradient(width * sunX, height * .48f, Math.max(width * .42f, height * .3f),
                new int[]{0x87ffe0a1, 0x15ffe2b4, 0x00ffe2b4}, null, Shader.TileMode.CLAMP);
    }

    private void fill(Canvas canvas, Shader shader, float left, float top, float right, float bottom) {
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setShader(shader);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setShader(null);
    }

    /**
     * Regaining focus restarts the redraw loop, which onDraw stops scheduling while unfocused.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (skyShade == null) return;
        // With system animations off, time stays 0 and the scene is a still frame.
        float time = motion ? (SystemClock.uptimeMillis() - born) / 1000f : 0f;
        // The extra pixel overlaps the sea so no seam shows at the horizon.
        fill(canvas, skyShade, 0, 0, width, horizon + 1);

        if (sunlight > .17f && cover < 86 && !fog) {
            paint.setShader(sunGlow);
            // Sunlight .54 gives alpha 103.
            paint.setAlpha(Math.round(190 * sunlight));
            canvas.drawRect(0, 0, width, horizon, paint);
            paint.setShader(null);
            paint.setAlpha(255);
        }

        // Null until textures are published; night always uses night clouds, and storms or cover
        // above 84 use dark ones.
        Bitmap[] textures = dayPuffs == null ? null : !day ? nightPuffs : storm || cover > 84 ? darkPuffs : dayPuffs;
        if (textures != null && cover > 3) {
            // Cover 52 gives five sprites, cover 90 gives eleven.
            int count = cover > 83 ? 11 : cover > 60 ? 8 : cover > 30 ? 5 : 3;
            // Components of the wind direction; 270° gives drift 1 (moving right) and fall close
            // to 0.
            float drift = (float) -Math.sin(direction), fall = (float) -Math.cos(direction);
            for (int i = 0; i < count; i++) {
                float offset = hash(seed + i, 3);
                // Speed rises with wind and each of three sprites in turn is faster; wind 6 gives
                // .0043, .0086 and .0129.
                float speed = (.0028f + wind * .00025f) * ((i % 3) + 1);
                // x wraps over 0..1.42 so sprites move from 32 % off the left edge to past the
                // right; Java's % keeps the sign, hence the correction below.
                float x = (.19f + i * .352f + time * drift * speed) % 1.42f;
                if (x < 0) x += 1.42f;
                // The double modulo keeps y in 0..1 even when fall is negative.
                float y = ((offset + time * fall * speed * .65f) % 1f + 1f) % 1f;
                // Sprites higher on screen (larger y) get depth up to 1.29, and size is at least
                // 55 % of height.
                float depth = .76f + y * .53f;
                float size = Math.max(width * (.22f + hash(i, seed) * .21f) * depth, height * .55f);
                float left = width * (x - .32f), top = height * (.22f - y * .32f) + (float) Math.sin(time * .11f + i) * height * .013f;
                sprite.set(left, top, left + size, top + size * .43f);
                // Opacity is .48, .70 or .94 by cover.
                paint.setAlpha(Math.round(255 * (cover < 25 ? .48f : cover < 58 ? .70f : .94f)));
                canvas.drawBitmap(textures[i % textures.length], null, sprite, paint);
            }
            paint.setAlpha(255);
        }

        fill(canvas, seaShade, 0, horizon, width, seaFloor + 4);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, height * .0024f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 48; i++) {
            // level cycles through 13 steps and is squared, so ripples crowd toward the horizon; i
            // = 6 puts one at .293 of the sea band.
            float level = (i % 13) / 13f, y = horizon + (seaFloor - horizon) * (.08f + level * level);
            float x = ((hash(i, seed) + (float) Math.sin(time * .25f + i) * .021f) * width);
            float length = width * (.014f + hash(i, 3) * .071f) * (.38f + level * .62f);
            paint.setColor(day ? 0xffb5d7d7 : 0xff8ba2b9);
            // Ripple alpha pulses between 12 and 36.
            paint.setAlpha(12 + (int) (24 * (.5 + .5 * Math.sin(time * 1.12 + i * 2))));
            wave.reset();
            wave.moveTo(x - length * .5f, y);
            wave.quadTo(x, y - height * .004f, x + length * .5f, y + .5f);
            canvas.drawPath(wave, paint);
        }
        paint.setAlpha(255);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(landShade);
        shore.reset();
        // The shore edge runs from 2.5 % below the sea floor on the left to 5 % above on the
        // right, then closes along the bottom.
        shore.moveTo(0, seaFloor + height * .025f);
        shore.cubicTo(width * .35f, seaFloor + height * .020f, width * .56f, seaFloor + height * .080f, width, seaFloor - height * .050f);
        shore.lineTo(width, height);
        shore.lineTo(0, height);
        shore.close();
        canvas.drawPath(shore, paint);
        paint.setShader(null);

        canvas.save();
        // Clipping to the shore hides blade tips that would poke over the sea; restore removes the
        // clip.
        canvas.clipPath(shore);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 105; i++) {
            float x = hash(i, 4) * width;
            // Blade roots lie from 1.4 % above to 15.6 % below the sea floor.
            float y = seaFloor + (hash(i, 8) * .170f - .014f) * height;
            float length = height * (.008f + hash(i, 12) * .019f);
            // Wind raises sway frequency and reach; wind 6 gives frequency 1.33 and amplitude .192
            // of blade length.
            float sway = (float) Math.sin(time * (1 + wind * .055f) + i * .39f) * length * (.15f + wind * .007f);
            paint.setStrokeWidth(Math.max(1, height * .0018f));
            paint.setColor(day ? ((i % 3 == 0) ? 0x9b9aac76 : 0x8d385841) : 0x634b695f);
            blade.reset();
            blade.moveTo(x, y);
            blade.quadTo(x + sway * .32f, y - length * .63f, x + sway, y - length);
            canvas.drawPath(blade, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);

        if (fog) {
            // A translucent veil covers everything from 24 % height down.
            paint.setColor(0x4bd1dce2);
            canvas.drawRect(0, height * .24f, width, height, paint);
        }

        if (rain || snow) {
            paint.setStrokeWidth(Math.max(1, height * .0028f));
            paint.setColor(snow ? 0x9cf7fbff : 0x68c4e7f7);
            // Slant follows the same sign convention as cloud drift and grows with wind.
            float sx = -(float) Math.sin(direction) * wind * .022f;
            float sy = snow ? (.11f) : storm ? 1.29f : .86f;
            for (int i = 0; i < (storm ? 93 : 62); i++) {
                // x wraps in both directions; y needs one modulo because the hash, time and sy are
                // non-negative.
                float x = (((hash(i, 37) + time * sx * .06f) % 1f + 1f) % 1f) * width;
                float y = ((hash(i, 67) + time * sy * (.8f + hash(i, 49) * .4f)) % 1f) * height;
                if (snow) canvas.drawCircle(x, y, 1 + hash(i, 31) * height * .0042f, paint);
                else canvas.drawLine(x, y, x + sx * height * .016f, y + height * .039f, paint);
            }
        }

        // A flash shows after the first 3 seconds, for the last .14 seconds of each 12-second
        // cycle.
        if (storm && motion && time > 3 && (time % 12) > 11.86f) {
            paint.setColor(0x21d9efff);
            canvas.drawRect(0, 0, width, horizon, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, height * .005f));
            paint.setColor(0x98eef4ff);
            bolt.reset();
            bolt.moveTo(width * .79f, height * .09f);
            bolt.lineTo(width * .72f, height * .20f);
            bolt.lineTo(width * .755f, height * .19f);
            bolt.lineTo(width * .68f, height * .35f);
            canvas.drawPath(bolt, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // About 31 redraws per second when animating; without animations it polls every 100 ms
        // only until cloud textures become available.
        if (isAttachedToWindow() && hasWindowFocus() && isShown() && (motion || (textures == null && cover > 3)))
            postInvalidateDelayed(motion ? 32 : 100);
    }
}
