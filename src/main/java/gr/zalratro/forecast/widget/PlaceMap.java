/*
 * Shows an interactive Web Mercator tile map in which the user drags, pinch-zooms and taps to pick
 * a coordinate, which is reported through the Choice callback. cx and cy hold the view centre in
 * world pixels at the current level. onDraw walks the visible tiles, drawing cached bitmaps or
 * calling load, which reads the disk cache or downloads on a two-thread pool. Results are posted
 * back to the UI thread, so the caches and the pending and failed sets are only changed there. An
 * optional radar overlay gets its newest frame path from setRadar and its tiles from drawRadar.
 * close must be called last: it sets closed, and every posted callback checks that flag.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaceMap extends View {
    /**
     * Called on a tap release with the tapped latitude and a longitude normalised by onTouchEvent.
     */
    interface Choice {
        void picked(double latitude, double longitude);
    }

    /**
     * Tile edge is 256 dp in pixels, so at density 2 it is 512 px and the world at level 5 is 512
     * × 32 = 16384 px.
     */
    final float tileSize = getResources().getDisplayMetrics().density * 256;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Access-ordered (third argument true), so the first key in iteration is the least recently
     * used one, which load evicts.
     */
    final LinkedHashMap<String, Bitmap> memory = new LinkedHashMap<String, Bitmap>(48, .75f, true);
    /**
     * pending holds keys being fetched; failed holds keys that are skipped until their 30-second
     * retry. Both are touched only on the UI thread.
     */
    final Set<String> pending = new HashSet<String>(), failed = new HashSet<String>();
    /**
     * Shared by base tiles, the radar index and radar tiles; close calls shutdownNow on it.
     */
    final ExecutorService downloads = Executors.newFixedThreadPool(2);
    final File folder;
    final ScaleGestureDetector pinch;
    final Choice choice;
    /**
     * cx and cy are world-pixel coordinates at the current level and must be rescaled whenever
     * level changes; selectedLat and selectedLon place the marker.
     */
    double cx, cy, selectedLat, selectedLon;
    int level = 5;
    /**
     * scaleProgress multiplies pinch factors since the last level step; startX and startY are the
     * touch-down point, lastX and lastY the previous move.
     */
    float startX, startY, lastX, lastY, scaleProgress = 1f;
    boolean moved, closed;
    private boolean radar;
    /**
     * An empty path means no radar frame is known yet; radarAt is when the frame was accepted, in
     * milliseconds.
     */
    private String radarFrame = "";
    private long radarAt;
    private final LinkedHashMap<String, Bitmap> echoes =
        new LinkedHashMap<String, Bitmap>(40, .75f, true);
    private final Set<String> radarPending = new HashSet<String>();
    private final Set<String> radarFailed = new HashSet<String>();

    PlaceMap(Context c, double lat, double lon, Choice picked) {
        super(c);
        choice = picked;
        pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                moved = true;
                scaleProgress *= detector.getScaleFactor();
                // Steps one level once the product passes 1.24 or drops below 0.81, then resets.
                // For example 1.15 × 1.1 = 1.265 zooms in one level.
                if (scaleProgress > 1.24f) zoomAt(1, detector.getFocusX(), detector.getFocusY());
                else if (scaleProgress < .81f) zoomAt(-1, detector.getFocusX(), detector.getFocusY());
                else return true;
                scaleProgress = 1f;
                return true;
            }
        });
        // Disk cache for base tiles; close prunes files older than seven days.
        folder = new File(c.getCacheDir(), "location-topo66");
        folder.mkdirs();
        center(lat, lon, 5);
        setContentDescription("Χάρτης επιλογής τοποθεσίας. Σύρε για μετακίνηση και πάτησε για επιλογή σημείου.");
        paint.setFilterBitmap(true);
    }
//=== Web Mercator projection
    double world() { return tileSize * Math.pow(2, level); }
    /**
     * Linear in longitude, so longitude 0 maps to half the world width.
     */
    double x(double longitude) { return (longitude + 180) / 360 * world(); }
    double y(double latitude) {
        // Clamped near the Mercator limit; at ±90 the tangent and secant diverge.
        double radians = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
        // Mercator formula: latitude 0 gives world/2 and higher northern latitudes give smaller y.
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * world();
    }
    double longitude(double mapX) { return mapX / world() * 360 - 180; }
    double latitude(double mapY) {
        // Inverse of y(); mapY 0 returns about 85.05 degrees.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mapY / world()))));
    }
    /**
     * Moves the view centre and the marker together.
     */
    void center(double latitude, double longitude, int zoom) {
        level = zoom;
        cx = x(longitude);
        cy = y(latitude);
        selectedLat = latitude;
        selectedLon = longitude;
        invalidate();
    }
    /**
     * Keeps the world point under the focus fixed on screen. Going from level 5 to 6 gives ratio
     * 2; with cx 1000 and dx 100 the focus is at 1100, so the new cx is 2200 − 100 = 2100. At a
     * clamp limit the ratio is 1 and nothing moves.
     */
    void zoomAt(int delta, float screenX, float screenY) {
        int next = Math.max(2, Math.min(15, level + delta));
        double ratio = Math.pow(2, next - level);
        double dx = screenX - getWidth() / 2.0, dy = screenY - getHeight() / 2.0;
        cx = (cx + dx) * ratio - dx;
        cy = (cy + dy) * ratio - dy;
        level = next;
        invalidate();
    }
    /**
     * Same level clamp as zoomAt, but the centre stays fixed.
     */
    void zoom(int delta) {
        int next = Math.max(2, Math.min(15, level + delta));
        double ratio = Math.pow(2, next - level);
        cx *= ratio; cy *= ratio;
        level = next;
        invalidate();
    }
//=== Rendering tiles and the selected marker
    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xffdce9e7);
        // Tile indices from the floor of the left and top visible edges through the floor of the
        // right and bottom edges.
        int first = (int) Math.floor((cx - getWidth() / 2.0) / tileSize);
        int firstY = (int) Math.floor((cy - getHeight() / 2.0) / tileSize);
        int tileCount = 1 << level;
        for (int tx = first; tx <= Math.floor((cx + getWidth() / 2.0) / tileSize); tx++)
            for (int ty = firstY; ty <= Math.floor((cy + getHeight() / 2.0) / tileSize); ty++) {
                // Rows above or below the map are skipped; columns wrap instead.
                if (ty < 0 || ty >= tileCount) continue;
                // Double modulo handles negative columns: at level 2, tx −1 gives ((−1 % 4) + 4) %
                // 4 = 3.
                int wrapped = ((tx % tileCount) + tileCount) % tileCount;
                // The key also names the disk cache file.
                String key = level + "-" + wrapped + "-" + ty;
                // Screen position uses the unwrapped tx, so repeated copies of the world sit side
                // by side.
                float left = (float) (tx * tileSize - cx + getWidth() / 2.0);
                float top = (float) (ty * tileSize - cy + getHeight() / 2.0);
                Bitmap tile = memory.get(key);
                if (tile != null) c.drawBitmap(tile, null,
                    new RectF(left, top, left + tileSize, top + tileSize), paint);
                else {
                    // A faint line marks a missing tile while load queues it.
                    paint.setColor(0xffccd9db);
                    paint.setStrokeWidth(1);
                    c.drawLine(left, top, left + tileSize, top, paint);
                    load(key, level, wrapped, ty);
                }
                drawRadar(c, wrapped, ty, left, top);
            }
        // The marker goes in the copy of the world nearest the view centre.
        float markerX = (float) (x(selectedLon) + Math.round((cx - x(selectedLon)) / world()) * world() - cx + getWidth() / 2.0);
        float markerY = (float) (y(selectedLat) - cy + getHeight() / 2.0);
        paint.setColor(0xff0d6086);
        c.drawCircle(markerX, markerY, 12, paint);
        paint.setColor(0xffffffff);
        c.drawCircle(markerX, markerY, 5, paint);
        // The fallback text shows only when at least one tile failed and none are held in memory.
        if (!failed.isEmpty() && memory.isEmpty()) {
            paint.setColor(0xff284d61);
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
            c.drawText("Χάρτης προσωρινά μη διαθέσιμος", 12, getHeight() / 2f, paint);
        }
    }
    /**
     * Enabling reuses a frame accepted less than five minutes ago; otherwise it fetches the frame
     * index on the pool.
     */
    void setRadar(boolean enabled) {
        radar = enabled;
        if (!enabled) { invalidate(); return; }
        if (!radarFrame.isEmpty() && System.currentTimeMillis() - radarAt < 300000) { invalidate(); return; }
        downloads.execute(() -> {
            try {
                JSONObject index = WeatherStore.request("https://api.rainviewer.com/public/weather-maps.json", false);
                // drawRadar builds URLs with this fixed host, so an index that names another host
                // is ignored.
                if (!"https://tilecache.rainviewer.com".equals(index.optString("host"))) return;
                JSONArray frames = index.getJSONObject("radar").getJSONArray("past");
                // The last entry of the past frames is taken as the newest.
                JSONObject latest = frames.getJSONObject(frames.length() - 1);
                String path = latest.getString("path");
                // The path must match this character pattern before it goes into a URL, and frames
                // whose time is more than 30 minutes from now are rejected.
                if (!path.matches("/v2/radar/[a-zA-Z0-9/_-]+")
                    || Math.abs(System.currentTimeMillis() / 1000 - latest.getLong("time")) > 1800) return;
                post(() -> {
                    if (closed) return;
                    // Keys include the frame path, so when the frame changes, clearing frees old
                    // echoes and lets failed keys be tried again.
                    if (!path.equals(radarFrame)) { echoes.clear(); radarFailed.clear(); }
                    radarFrame = path;
                    radarAt = System.currentTimeMillis();
                    invalidate();
                });
            } catch (Exception ignored) {}
        });
    }
    void drawRadar(Canvas c, int x, int y, float left, float top) {
        if (!radar || radarFrame.isEmpty()) return;
        // Radar tiles stop at zoom 6; deeper levels crop and scale the parent tile.
        int zoom = Math.min(level, 6);
        // Levels above 6 use a parent tile: at level 8, x 203 has shift 2, parent 50 and
        // sub-position 203 & 3 = 3.
        int shift = level - zoom, tx = x >> shift, ty = y >> shift;
        String frame = radarFrame;
        String key = frame + ":" + zoom + ":" + tx + ":" + ty;
        Bitmap echo = echoes.get(key);
        if (echo != null) {
            // Pixel width of this tile's sub-square in the parent: a 256-px parent at shift 2
            // gives 64, so sx = 3 × 64 = 192.
            int source = echo.getWidth() / (1 << shift);
            int mask = (1 << shift) - 1;
            if (source >= 1) {
                int sx = (x & mask) * source, sy = (y & mask) * source;
                // Alpha 185 of 255 lets the base map show through; it is reset so later draws are
                // opaque.
                paint.setAlpha(185);
                c.drawBitmap(echo, new Rect(sx, sy, sx + source, sy + source),
                    new RectF(left, top, left + tileSize, top + tileSize), paint);
                paint.setAlpha(255);
            } else {
                // Used when a sub-square is under one pixel. The clip limits drawing to this tile,
                // and the translate and scale spread the whole parent over 2^shift tiles, so
                // sub-position (x & mask) starts at left and top.
                float sourceSize = (float) echo.getWidth() / (1 << shift);
                c.save();
                c.clipRect(left, top, left + tileSize, top + tileSize);
                c.translate(left - (x & mask) * sourceSize * tileSize / sourceSize,
                    top - (y & mask) * sourceSize * tileSize / sourceSize);
                c.scale(tileSize / sourceSize, tileSize / sourceSize);
                paint.setAlpha(185);
                c.drawBitmap(echo, 0, 0, paint);
                paint.setAlpha(255);
                c.restore();
            }
            return;
        }
        // At most four radar fetches run at once, failed keys for this frame are not retried, and
        // add returning false rejects a duplicate.
        if (closed || radarPending.size() >= 4 || radarFailed.contains(key)
            || !radarPending.add(key)) return;
        downloads.execute(() -> {
            Bitmap image = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("https://tilecache.rainviewer.com"
                    + frame + "/256/" + zoom + "/" + tx + "/" + ty + "/2/0_1.png").openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                try { if (connection.getResponseCode() == 200)
                    try (InputStream input = connection.getInputStream()) {
                        image = BitmapFactory.decodeStream(input);
                    } } finally { connection.disconnect(); }
            } catch (Exception ignored) {}
            Bitmap result = image;
            post(() -> {
                radarPending.remove(key);
                // A result is dropped if the view closed or the frame changed during the download.
                if (closed || !frame.equals(radarFrame)) return;
                if (result == null) radarFailed.add(key);
                else {
                    // Evicts the least recently used echo, so at most 40 are kept.
                    if (echoes.size() >= 40) echoes.remove(echoes.keySet().iterator().next());
                    echoes.put(key, result);
                }
                invalidate();
            });
        });
    }
    void load(String key, int zoom, int x, int y) {
        // Runs on the UI thread from onDraw, with at most 12 downloads in flight.
        if (closed || pending.size() >= 12 || pending.contains(key) || failed.contains(key)) return;
        pending.add(key);
        downloads.execute(() -> {
            Bitmap image = null;
            File cache = new File(folder, key + ".png");
            try {
                // A disk copy younger than seven days (604,800,000 ms) is decoded without a
                // network request.
                if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 604800000L)
                    image = BitmapFactory.decodeFile(cache.getPath());
                else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/"
                        + zoom + "/" + y + "/" + x).openConnection();
                    connection.setRequestProperty("User-Agent",
                        "WeatherApp/28.64 (Android; https://weather-app.example/forecast/)");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    try {
                        // A non-200 response becomes an IOException, which the outer catch turns
                        // into a failure.
                        if (connection.getResponseCode() != 200) throw new IOException();
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                bytes.write(buffer, 0, read);
                                // The download is aborted once it passes 1.5 MB.
                                if (bytes.size() > 1_500_000) throw new IOException();
                            }
                            byte[] data = bytes.toByteArray();
                            image = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Bytes are written to disk only if they decode, so the cache holds
                            // only decodable images.
                            if (image != null) try (FileOutputStream output = new FileOutputStream(cache)) {
                                output.write(data);
                            }
                        }
                    } finally { connection.disconnect(); }
                }
            } catch (Exception ignored) {}
            Bitmap result = image;
            post(() -> {
                pending.remove(key);
                // After close no one will draw the bitmap, so it is recycled.
                if (closed) { if (result != null) result.recycle(); return; }
                else if (result != null) {
                    // Evicts the least recently used tile when more than 40 are held, so up to 41
                    // remain.
                    if (memory.size() > 40) memory.remove(memory.keySet().iterator().next());
                    memory.put(key, result);
                }
                else {
                    failed.add(key);
                    // A failed tile becomes eligible again after 30 seconds, and the redraw lets
                    // onDraw request it again.
                    postDelayed(() -> {
                        if (!closed) { failed.remove(key); invalidate(); }
                    }, 30000);
                }
                invalidate();
            });
        });
    }
//=== Dragging, map clicks, and controls
    @Override public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first; multi-touch marks the gesture as moved so
        // lifting does not select.
        pinch.onTouchEvent(event);
        if (event.getPointerCount() > 1 || pinch.isInProgress()) {
            moved = true;
            // The finger that stays after a lift is where the next drag step starts from.
            int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(stays);
            lastY = event.getY(stays);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = lastX = event.getX();
                startY = lastY = event.getY();
                moved = false;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A gesture counts as a tap only while it stays within 12 px of the down point.
                if (Math.hypot(event.getX() - startX, event.getY() - startY) > 12) moved = true;
                cx -= event.getX() - lastX;
                // Horizontal panning is unbounded because columns wrap; vertical is clamped to [0,
                // world()].
                cy = Math.max(0, Math.min(world(), cy - event.getY() + lastY));
                lastX = event.getX();
                lastY = event.getY();
                postInvalidateOnAnimation();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // The tap's offset from the screen centre is added to the world centre before
                    // being unprojected.
                    selectedLat = latitude(cy + event.getY() - getHeight() / 2.0);
                    selectedLon = longitude(cx + event.getX() - getWidth() / 2.0);
                    // Folds wrapped longitude back into range with a double modulo: 200 gives
                    // ((740 % 360) + 360) % 360 − 180 = −160, and −560 gives 160.
                    selectedLon = ((selectedLon + 540) % 360 + 360) % 360 - 180;
                    choice.picked(selectedLat, selectedLon);
                    performClick();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                postInvalidateOnAnimation();
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default: return true;
        }
    }
    /**
     * Returns true after the base click handling, which onTouchEvent calls on a tap.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * After close, posted callbacks do nothing, shutdownNow interrupts running downloads, and disk
     * pruning runs on WeatherStore.EXEC.
     */
    void close() {
        closed = true;
        downloads.shutdownNow();
        memory.clear();
        echoes.clear();
        WeatherStore.EXEC.execute(() -> {
            File[] files = folder.listFiles();
            if (files != null) for (File file : files)
                if (System.currentTimeMillis() - file.lastModified() > 604800000L) file.delete();
        });
    }
}
