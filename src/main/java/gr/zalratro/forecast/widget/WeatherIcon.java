/*
 * Draws animated weather artwork from SVG assets, either inside this view or onto any canvas
 * through the static draw method. The key method maps a weather JSON object to an asset name. The
 * picture method loads that asset, renders its first frame straight away and caches it in ART,
 * then renders the other 23 phases on a single background thread. Each later phase comes from
 * phaseSVG rewriting the animated groups of the SVG. The draw method picks the phase from elapsed
 * time and falls back to frame 0 while later phases are still missing. The onDraw method keeps the
 * animation going by scheduling the next redraw itself.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class WeatherIcon extends View {
    /**
     * Frame arrays per asset key, shared by all instances; the background task fills in slots 1 to
     * 23 of the same array that picture stored.
     */
    static final Map<String, Picture[]> ART = new ConcurrentHashMap<>();
    /**
     * Keys whose background rendering is pending, so a key gets only one render task while its
     * task is outstanding.
     */
    static final Set<String> queued = ConcurrentHashMap.newKeySet();
    static final ExecutorService VECTORS = Executors.newSingleThreadExecutor();
    static final int phases = 24;
    final JSONObject weather;
    final long start = System.currentTimeMillis();
    final Rect visible = new Rect();
    /**
     * The accessibility description prefers the resolved rule's label; otherwise it uses the
     * condition name for weatherCode, with -1 when the object or field is missing.
     */
    WeatherIcon(Context context, JSONObject object) {
        super(context);
        weather = object;
        ConditionRules.Result rule = ConditionRules.resolve(object);
        setContentDescription(rule != null ? rule.label : WeatherStore.condition(object != null ? object.optInt("weatherCode", -1) : -1));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * A resolved rule wins first, then the strong-wind overrides, then the mostly-cloudy art, and
     * finally the catalog entry for code and day. Every result carries the "original:" prefix that
     * source strips.
     */
    static String key(JSONObject weather) {
        ConditionRules.Result original = ConditionRules.resolve(weather);
        if (original != null) return "original:" + original.file;
        int code = weather.optInt("weatherCode", -1);
        boolean day = weather.optInt("isDay", 1) != 0;
        // Strong wind picks a windy variant of the artwork.
        String override = null;
        if (weather.optDouble("windSpeed", 0) >= 39) {
            // Wind of 62 or more picks the stronger variant only for this first group of codes;
            // codes in none of these groups keep no override and fall through.
            if ((code >= 71 && code <= 77) || code == 85 || code == 86) override = weather.optDouble("windSpeed", 0) >= 62 ? "39_day_02.svg" : "38_day_01.svg";
            else if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) override = code == 65 || code == 82 ? "37_day_10.svg" : "36_day_09.svg";
            else if (code < 2 && code >= 0) override = day ? "32_day_05.svg" : "33_day_06.svg";
            else if (code == 2 || code == 3) override = day ? "34_day_07.svg" : "35_day_08.svg";
        }
        if (override != null) return "original:" + override;
        String file = mostlyCloudy(weather) ? (day ? "04_day_04.svg" : "49_night_04.svg") : IconCatalog.name(code, day);
        return "original:" + file;
    }
    static boolean mostlyCloudy(JSONObject w) {
        int c = w.optInt("weatherCode", -1);
        double cloud = w.optDouble("cloud", Double.NaN);
        // The cloud value must be finite and in the range 60 to under 85, so a cloud of 85 or a
        // missing cloud field gives false.
        return (c == 2 || c == 3) && Double.isFinite(cloud) && cloud >= 60 && cloud < 85;
    }
    static String source(Context context, String key) throws Exception {
        // The substring at 9 drops the nine characters of "original:", so "original:04_day_04.svg"
        // reads "weather-artworks98/04_day_04.svg".
        String path = key.startsWith("original:") ? "weather-artworks98/" + key.substring(9) : "weather-icons/" + key + ".svg";
        try (InputStream in = context.getAssets().open(path); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            // The stream is copied in 8 KB chunks and then decoded as UTF-8 in one step, so a
            // multi-byte character split across chunks is still decoded whole.
            return out.toString("UTF-8");
        }
    }
    // Rewrites every animated group with the offset and opacity of the given animation phase.
    static String phaseSVG(String svg, int phase) {
        Pattern groups = Pattern.compile("<g\\b([^>]*class=\"[^\"]*animated[^\"]*\"[^>]*)>");
        Matcher matcher = groups.matcher(svg);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String attributes = matcher.group(1);
            // A self-closing animated group is copied unchanged.
            if (attributes.trim().endsWith("/")) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            double t = phase / (double) phases;
            double delay = 0;
            Matcher matchedDelay = Pattern.compile("--delay:([-0-9.]+)s").matcher(attributes);
            if (matchedDelay.find()) try { delay = Double.parseDouble(matchedDelay.group(1)); } catch (Exception ignored) {}
            // Shifts the phase by the group's --delay and wraps it into [0,1). With phase 6 and
            // delay 0.5: 0.25 - 0.5 = -0.25, and ((-0.25 % 1) + 1) % 1 = 0.75.
            t = (((t - delay) % 1) + 1) % 1;
            double x = 0, y = 0, opacity = 1;
            // Only the first matching class word applies, in this order. Rain at t 0.75 gives x
            // -2, y 4.75 and opacity 1, because opacity fades in below 0.15 and fades out above
            // 0.8.
            if (attributes.contains("rain")) {
                x = 1 - 4 * t;
                y = -5 + 13 * t;
                opacity = t < 0.15 ? t / 0.15 : (t > 0.8 ? (1 - t) / 0.2 : 1);
            } else if (attributes.contains("snow")) {
                x = Math.sin(t * Math.PI * 2) * 2;
                y = -3 + t * 6;
                opacity = 0.6 + Math.sin(t * Math.PI) * 0.4;
            } else if (attributes.contains("hail")) {
                y = -4 + t * 11;
                opacity = 0.6 + Math.sin(t * Math.PI) * 0.4;
            } else if (attributes.contains("bolt")) {
                // The bolt flash follows the raw phase rather than t, so --delay has no effect on
                // it.
                opacity = phase == 5 || phase == 6 ? 1 : (phase == 7 ? 0.25 : 0.9);
            } else if (attributes.contains("cloud")) {
                x = Math.sin(t * Math.PI * 2) * 0.6;
                y = -Math.sin(t * Math.PI) * 0.6;
            } else if (attributes.contains("wind") || attributes.contains("fog")) {
                x = Math.sin(t * Math.PI * 2) * 2;
            } else if (attributes.contains("sun") || attributes.contains("warning")) {
                opacity = 0.9 + Math.cos(t * Math.PI * 2) * 0.1;
            }
            Matcher transformMatch = Pattern.compile("transform=\"([^\"]*)\"").matcher(attributes);
            String originalTransform = transformMatch.find() ? transformMatch.group(1) : "";
            // Any existing transform is kept and the translate is appended to it, while any
            // existing opacity is dropped and replaced.
            String replacement = "<g" + attributes.replaceAll("\\s+transform=\"[^\"]*\"", "").replaceAll("\\s+opacity=\"[^\"]*\"", "")
                    + " transform=\"" + originalTransform + " translate(" + x + " " + y + ")\" opacity=\"" + opacity + "\">";
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
    static Picture render(String source) throws Exception {
        SVG svg = SVG.getFromString(source);
        // Forces a 128 by 128 document so each frame shares the coordinate space that draw scales
        // from.
        svg.setDocumentWidth(128);
        svg.setDocumentHeight(128);
        return svg.renderToPicture(128, 128);
    }

    /**
     * Synchronized, so two callers cannot both render frame 0 and queue the same key. Returns null
     * when weatherCode is absent or the asset fails to load or render.
     */
    static synchronized Picture picture(Context context, JSONObject weather) {
        if (!WeatherStore.has(weather, "weatherCode")) return null;
        String key = key(weather);
        Picture[] frames = ART.get(key);
        if (frames == null) try {
            String source = source(context, key);
            frames = new Picture[phases];
            frames[0] = render(source);
            ART.put(key, frames);
            if (queued.add(key)) {
                // The remaining phases are rendered in the background.
                Picture[] pending = frames;
                VECTORS.execute(() -> {
                    // A failed phase stops the loop, and the slots after it stay null for good;
                    // draw shows frame 0 in their place.
                    for (int i = 1; i < phases; i++) try { pending[i] = render(phaseSVG(source, i)); } catch (Exception ignored) { break; }
                    ART.put(key, pending);
                    queued.remove(key);
                });
            }
        } catch (Exception ignored) { return null; }
        return frames[0];
    }

    static void draw(Context context, Canvas canvas, JSONObject weather, float x, float y, float size, float elapsed) {
        Picture first = picture(context, weather);
        if (first == null) return;
        Picture[] frames = ART.get(key(weather));
        // Gives 16 phases per second, wrapping every 24. At 2.0 seconds the phase is 32 % 24 = 8.
        int phase = (int) (elapsed * 16) % phases;
        if (phase < 0) phase = 0;
        Picture frame = frames != null && frames[phase] != null ? frames[phase] : first;
        canvas.save();
        canvas.translate(x, y);
        float scale = size / 128;
        canvas.scale(scale, scale);
        canvas.drawPicture(frame);
        canvas.restore();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Draws the art as the largest square that fits, centred on both axes.
        draw(getContext(), canvas, weather, (getWidth() - size) / 2f, (getHeight() - size) / 2f, size, (System.currentTimeMillis() - start) / 1000f);
        // The next frame is scheduled about 62 ms later, roughly matching the 16 phases per
        // second, but only while the view is attached, shown and partly on screen, and the system
        // animator scale is above zero.
        if (isAttachedToWindow() && isShown() && getGlobalVisibleRect(visible)
                && Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f) postInvalidateDelayed(62);
    }
}
