/*
 * Fetches gridded forecast frames for one of four fields, renders each frame into an 1800×1338
 * bitmap by bilinear interpolation and a field palette, and draws it with coastline outlines,
 * optional wind arrows and a legend. A call to load clamps the request and either reuses the shown
 * frame or submits a task to the single-thread DRAW executor. That task fetches through the static
 * caches, normalises the frame into a points/rows/cols object, renders it and posts the result to
 * the UI thread. The sequence counter is shared by load, the task and onDetachedFromWindow, so any
 * result whose id is no longer current is dropped.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherMap extends View {
    /**
     * Longitude (W, E) and latitude (S, N) bounds of the map; x() and y() map coordinates linearly
     * between them onto the view.
     */
    static final double W = 18.931443040269865, E = 29.226158432751884, S = 34.87549585784992, N = 42.52623124808412;
    /**
     * Lower edges of the precipitation classes; RAIN holds one colour per class, so both arrays
     * must keep the same length (20).
     */
    static final double[] BINS = {0, .1, .5, 1, 3, 5, 10, 15, 20, 25, 30, 40, 50, 60, 80, 100, 130, 160, 200, 300};
    static final int[] RAIN = {0xffffffff, 0xffd3f9fa, 0xff8feeef, 0xff6ed8ed, 0xff61b8e8, 0xff5b8fe8, 0xff4771ee, 0xff4848ef, 0xff3d35e0, 0xff3220c2, 0xff2707a5, 0xff8619b3, 0xffc125bc, 0xffff31c4, 0xffe427ae, 0xffc8218a, 0xffb41c76, 0xff9f1962, 0xff8b154f, 0xff000000};
    static final int[] THERMAL = {0xff5210a3, 0xff1739ca, 0xff0e9fe0, 0xff27e3d2, 0xff68e84c, 0xffffe835, 0xffff9b21, 0xfff23b22, 0xffa60052};
    static final int[] HUMIDITY = {0xfff8cf69, 0xffd4ee83, 0xff5bcfbb, 0xff2996bd, 0xff264ba0};
    static final int[] WIND = {0xff0a4ca3, 0xff03a7d9, 0xff19dbc0, 0xff74e541, 0xffffe333, 0xffff8d20, 0xffd71e39, 0xff8b0f74};
    /**
     * Coastline features parsed once from assets and shared by all instances; they stay null until
     * the first successful render task loads them.
     */
    static JSONArray coastlines;
    /**
     * Cache state for series; savedAt and failedAt are millisecond timestamps.
     */
    static JSONObject saved; static long savedAt, failedAt;
    static synchronized JSONObject series(Context c) throws Exception {
        long now = System.currentTimeMillis();
        // A saved grid younger than 30 minutes is returned without a request.
        if (saved != null && now - savedAt < 30 * 60_000) return saved;
        // Within 5 minutes of a failure this throws even when an older saved grid exists, because
        // the 6-hour fallback below only applies inside the catch.
        if (now - failedAt < 5 * 60_000) throw new IOException("Προσωρινή αναμονή παρόχου");
        try {
            JSONObject d = WeatherStore.request("https://forecast.example/api/weather-model-grid?domain=greece&field=temperature&mode=mobile-series", true);
            // Only a response marked complete with a frames array is cached; anything else goes
            // through the failure path.
            if (d.optBoolean("complete", false) && d.optJSONArray("frames") != null) {
                saved = d; savedAt = now; failedAt = 0; return d;
            }
            throw new IOException("Ελλιπής χάρτης");
        } catch (Exception e) {
            failedAt = now;
            // On failure, a saved grid up to 6 hours old is returned instead of the error, but
            // failedAt still starts the 5-minute backoff.
            if (saved != null && now - savedAt < 6 * 60 * 60_000) return saved;
            throw e;
        }
    }
    /**
     * With one thread and a one-slot queue under DiscardOldestPolicy, at most one task runs and
     * one waits; a newer submission replaces the waiting one.
     */
    static final ThreadPoolExecutor DRAW = new ThreadPoolExecutor(1,1,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(1),new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * frameCache is insertion-ordered so its first key is the oldest entry; frameFailures records
     * the time of the last failure per key.
     */
    static final Map<String,Long> frameFailures = new HashMap<>(); static final LinkedHashMap<String,JSONObject> frameCache = new LinkedHashMap<>();
    static synchronized JSONObject fetchFrame(Context c, String field, int hour) throws Exception {
        // The key includes the current hour since epoch, so cached frames expire at each
        // clock-hour boundary. For example "wind:6:…" fetched at 10:59 misses at 11:00.
        String key = field + ':' + hour + ':' + (System.currentTimeMillis() / 3_600_000L); JSONObject cached = frameCache.get(key); if (cached != null) return cached;
        // The same key is not retried for 20 seconds after a failure.
        if (System.currentTimeMillis() - frameFailures.getOrDefault(key, 0L) < 20_000) throw new IOException("Προσωρινή αναμονή παρόχου");
        try {
            String url="https://forecast.example/api/weather-model-grid?domain=greece&mode=frame&field="+field+"&hour="+hour;
            // Splits each raw point into parallel coordinate, value and direction arrays; missing
            // values become null entries rather than shifting indexes.
            JSONObject r=WeatherStore.request(url,true); JSONArray raw=r.getJSONArray("points"); JSONArray coords=new JSONArray(), values=new JSONArray(), dirs=new JSONArray();
            for(int i=0;i<raw.length();i++){JSONObject p=raw.getJSONObject(i); coords.put(new JSONObject().put("lat",p.getDouble("lat")).put("lon",p.getDouble("lon"))); values.put(p.opt("value")); dirs.put(p.opt("direction"));}
            // Reshapes the single-frame response into the same coordinates/frames layout as the
            // series response, which is what load expects.
            JSONObject out=new JSONObject(r.toString()); out.put("coordinates",coords); out.put("frames",new JSONArray().put(new JSONObject().put("hour",hour).put("validTime",r.optString("validTime")).put("values",new JSONObject().put(field,values).put("direction",dirs))));
            while(frameCache.size()>=8)frameCache.remove(frameCache.keySet().iterator().next()); frameCache.put(key,out); frameFailures.remove(key); return out;
        } catch (Exception e) { frameFailures.put(key, System.currentTimeMillis()); if(frameFailures.size()>16)frameFailures.clear(); throw e; }
    }
    /**
     * Formats an ISO instant as a Greek weekday, date and time in the Athens zone; unparsable
     * input is returned unchanged.
     */
    static String time(String s){try{return Instant.parse(s).atZone(ZoneId.of("Europe/Athens")).format(DateTimeFormatter.ofPattern("EEE dd/MM · HH:mm",Locale.forLanguageTag("el-GR")));}catch(Exception e){return s;}}
    /**
     * Linear interpolation across evenly spaced colour stops; t is clamped below 1 so stops[i+1]
     * always exists. For THERMAL (9 stops), t=0.5 gives p=4.0, i=4, u=0, exactly stops[4].
     */
    static int mix(int[] stops,double t){double p=Math.max(0,Math.min(.999999,t))*(stops.length-1);int i=(int)p;float u=(float)(p-i);return Color.rgb((int)(Color.red(stops[i])*(1-u)+Color.red(stops[i+1])*u),(int)(Color.green(stops[i])*(1-u)+Color.green(stops[i+1])*u),(int)(Color.blue(stops[i])*(1-u)+Color.blue(stops[i+1])*u));}
    static int color(double v, boolean rain) { return colorField(v, rain ? "precipitation" : "temperature"); }
    /**
     * Precipitation uses discrete classes; the other fields use continuous gradients over 0–100,
     * 0–12 and −30–45 respectively.
     */
    static int colorField(double v, String field) {
        if (field.equals("precipitation")) {
            // Advances while v reaches the next class edge. For v=4: edges .1, .5, 1 and 3 are
            // passed and 5 is not, so i=4. Negative values stay in class 0, and values of 300 or
            // more reach the last class.
            int i = 0; while (i < BINS.length - 1 && v >= BINS[i + 1]) i++; return RAIN[i];
        }
        if (field.equals("humidity")) return mix(HUMIDITY, v / 100);
        if (field.equals("wind")) return mix(WIND, v / 12);
        // Any field other than the three above is coloured as temperature.
        return mix(THERMAL, (v + 30) / 75);
    }
    static Bitmap render(JSONObject frame, boolean rain) { return renderField(frame, rain ? "precipitation" : "temperature"); }
    static Bitmap renderField(JSONObject frame, String field) {
        // Values are read row-major from points; a missing point or value becomes NaN, and
        // rows/cols default to 22×30.
        int rows = frame.optInt("rows", 22), cols = frame.optInt("cols", 30); JSONArray pts = frame.optJSONArray("points"); double[] values = new double[rows * cols];
        for (int i = 0; i < values.length; i++) { JSONObject p = pts == null ? null : pts.optJSONObject(i); values[i] = WeatherStore.has(p,"value") ? p.optDouble("value") : Double.NaN; }
        // Column interpolation indexes and weights are precomputed once per render because they
        // are the same for every row.
        int[] data = new int[1800 * 1338]; int[] palette=new int[2048]; int[] lo=new int[1800], hi=new int[1800]; double[] frac=new double[1800];
        // Example with cols=30: x=900 gives cx=900/1799·29≈14.51, so lo=14, hi=15, frac≈0.51.
        for(int x=0;x<1800;x++){double cx=x/1799d*(cols-1); lo[x]=(int)cx; hi[x]=Math.min(cols-1,lo[x]+1); frac[x]=cx-lo[x];}
        // The palette range must match colorField's scaling so a palette index maps back to the
        // same value.
        double min=field.equals("temperature")?-30:0, max=field.equals("precipitation")?300:field.equals("humidity")?100:field.equals("wind")?12:45;
        for(int i=0;i<palette.length;i++)palette[i]=colorField(min+(max-min)*i/2047,field);
        for (int y = 0; y < 1338; y++) {
            // Rows are flipped, so the top pixel row samples the last grid row and the bottom
            // pixel row samples row 0.
            double fy = (1 - y / 1337d) * (rows - 1); int r0 = (int) fy, r1 = Math.min(rows - 1, r0 + 1); double wy = fy - r0;
            for (int x = 0; x < 1800; x++) {
                // Bilinear blend of the four surrounding cells; a NaN in any one of them makes v
                // NaN.
                int a = lo[x], b = hi[x]; double wx=frac[x]; double v00=values[r0*cols+a],v01=values[r0*cols+b],v10=values[r1*cols+a],v11=values[r1*cols+b]; double v=v00*(1-wx)*(1-wy)+v01*wx*(1-wy)+v10*(1-wx)*wy+v11*wx*wy;
                // Quantises into the 2048-entry palette. Temperature 7.5 gives
                // (37.5/75)·2047≈1023.5, so index 1023. Non-finite pixels get a flat background
                // colour.
                data[y * 1800 + x] = Double.isFinite(v)?palette[(int)Math.max(0,Math.min(2047,(v-min)/(max-min)*2047))]:0xFFDAE7EE;
            }
        }
        return Bitmap.createBitmap(data, 1800, 1338, Bitmap.Config.ARGB_8888);
    }
    final Typeface font;
    JSONObject frame; Bitmap raster; Picture borders; // recorded coastline drawing, rebuilt after a resize
    long displayedAt;
    Consumer<Boolean> completed;
    String message = "Φόρτωση χάρτη…";
    String field = "temperature";
    int hour;
    /**
     * Incremented by every load call and on detach; tasks and posted callbacks compare their
     * captured id against it and stop if it has changed.
     */
    volatile int sequence;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public WeatherMap(Context c){super(c);font=Typeface.createFromAsset(c.getAssets(),"google.ttf");setContentDescription("Προγνωστικός χάρτης Ελλάδας Zalratro Model");}
    /**
     * Equirectangular projection of the W/E/S/N box onto a view of width w or height h; y grows
     * southward.
     */
    float x(double lon,float w){return (float)((lon-W)/(E-W)*w);} float y(double lat,float h){return (float)((N-lat)/(N-S)*h);} 
    void load(String requestedField, int requestedHour, TextView status){
        // Unknown fields are ignored without updating the status or calling completed.
        if(!Arrays.asList("temperature","precipitation","humidity","wind").contains(requestedField))return;
        final String layer=requestedField; final int selected=Math.max(0,Math.min(180,requestedHour)); final int id=++sequence; final TextView view=status;
        // Reuses the current bitmap when the field and hour match and it was displayed less than
        // 10 minutes ago.
        if(raster!=null&&frame!=null&&layer.equals(field)&&selected==hour&&System.currentTimeMillis()-displayedAt<10*60_000){view.setText(time(frame.optString("validTime"))+" · +"+selected+"h");if(completed!=null)completed.accept(true);return;}
        view.setText("Φόρτωση χάρτη…"); DRAW.execute(()->{try{
            // Checks before the network call so a task superseded while queued does no work.
            if(id!=sequence)return; JSONObject r=fetchFrame(getContext(),layer,selected);
            JSONObject f=null; JSONArray frames=r.getJSONArray("frames"); for(int i=0;i<frames.length();i++)if(frames.getJSONObject(i).optInt("hour")==selected){f=frames.getJSONObject(i);break;}
            // Rebuilds one point per cell by merging coordinates with the value and direction at
            // the same index. The frame is rejected unless every cell has a non-null value, so
            // renderField never sees a partial grid.
            if(f==null)throw new IOException("Μη διαθέσιμη ώρα"); JSONObject v=f.getJSONObject("values"); JSONArray coords=r.getJSONArray("coordinates"), values=v.optJSONArray(layer); int cells=r.optInt("rows")*r.optInt("cols"); int real=0; JSONArray pts=new JSONArray(); for(int i=0;i<cells;i++){JSONObject p=new JSONObject(coords.getJSONObject(i).toString()); Object value=values==null?JSONObject.NULL:values.opt(i); p.put("value",value); p.put("direction",v.optJSONArray("direction")==null?JSONObject.NULL:v.getJSONArray("direction").opt(i)); if(value!=null&&value!=JSONObject.NULL)real++; pts.put(p);} if(real<cells)throw new IOException("Δεν υπάρχουν πλήρη δεδομένα για αυτή την ώρα"); JSONObject norm=new JSONObject().put("points",pts).put("rows",r.getInt("rows")).put("cols",r.getInt("cols")).put("validTime",f.optString("validTime"));
            // The bitmap is rendered off the UI thread; coastlines load here on first use, and a
            // load failure leaves them null.
            if (id != sequence) return; Bitmap next = renderField(norm, layer); if(coastlines==null)try(InputStream in=getContext().getAssets().open("coastlines.json");ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[]chunk=new byte[8192];int read;while((read=in.read(chunk))!=-1)buffer.write(chunk,0,read);coastlines=new JSONObject(buffer.toString("UTF-8")).optJSONArray("features");}catch(Exception ignored){/* the map is still shown without coastlines */}
            // On the UI thread the new bitmap is discarded if stale; otherwise it is swapped in
            // before the old one is recycled, so onDraw never draws a recycled bitmap.
            post(()->{ if (id != sequence) { next.recycle(); return; } Bitmap old = raster; raster = next; frame = norm; displayedAt=System.currentTimeMillis(); field=layer; hour=selected; message=""; view.setText(time(norm.optString("validTime"))+" · +"+selected+"h"); if (old != null) old.recycle(); invalidate(); if(completed!=null)completed.accept(true); });
        } catch (Exception e) { post(()->{ if(id!=sequence)return; message="Προσωρινά μη διαθέσιμα δεδομένα"; view.setText(message); invalidate(); if(completed!=null)completed.accept(false);}); } });
    }
    /**
     * Map height is the width at the raster's aspect ratio, capped so the legend space below
     * (104dp for precipitation, 46dp otherwise) still fits, and never below 1.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),d=getResources().getDisplayMetrics().density,extra=(field.equals("precipitation")?104:46)*d,h=Math.max(1,Math.min(getHeight()-extra,w*1338f/1800));c.save();c.clipRect(0,0,w,h);c.drawColor(0xFFDBE7EE);
        if(raster!=null){paint.setFilterBitmap(true);c.drawBitmap(raster,null,new RectF(0,0,w,h),paint);}
        // Coastlines are recorded into a Picture once at the current size and replayed on later
        // draws; onSizeChanged clears it so the outlines are re-projected.
        if(borders==null&&coastlines!=null){borders=new Picture();Canvas canvas=borders.beginRecording((int)w,(int)h);paint.setColor(0xFF294253);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.6f*d);for(int i=0;i<coastlines.length();i++){JSONObject geom=coastlines.optJSONObject(i).optJSONObject("geometry");if(geom==null)continue;JSONArray coords=geom.optJSONArray("coordinates");if("Polygon".equals(geom.optString("type")))polygon(canvas,coords,w,h);else if("MultiPolygon".equals(geom.optString("type")))for(int j=0;coords!=null&&j<coords.length();j++)polygon(canvas,coords.optJSONArray(j),w,h);}borders.endRecording();paint.setStyle(Paint.Style.FILL);}if(borders!=null)c.drawPicture(borders);
        // Draws an arrow at every third row and every third column, rotated by direction plus
        // 180°, so a direction of 0 points the head downward.
        if(raster!=null&&field.equals("wind")&&frame!=null){JSONArray pts=frame.optJSONArray("points");int cols=frame.optInt("cols");paint.setColor(0xFF17364C);paint.setStrokeWidth(1.5f*d);paint.setStyle(Paint.Style.STROKE);for(int i=0;pts!=null&&i<pts.length();i++){if(i/cols%3!=0||i%cols%3!=0)continue;JSONObject p=pts.optJSONObject(i);if(!WeatherStore.has(p,"direction"))continue;float fx=x(p.optDouble("lon"),w),fy=y(p.optDouble("lat"),h);c.save();c.rotate((float)p.optDouble("direction")+180,fx,fy);c.drawLine(fx,fy-6*d,fx,fy+6*d,paint);c.drawLine(fx,fy-6*d,fx-3*d,fy-2*d,paint);c.drawLine(fx,fy-6*d,fx+3*d,fy-2*d,paint);c.restore();}paint.setStyle(Paint.Style.FILL);}
        c.restore();paint.setTypeface(font);paint.setTextSize(9*d);
        // Without a bitmap, only the status message is drawn centred in a rounded box, and the
        // legend is skipped.
        if(raster==null){paint.setColor(0xeaffffff);c.drawRoundRect(8*d,h/2-24*d,w-8*d,h/2+24*d,14*d,14*d,paint);paint.setColor(0xff26465b);paint.setTextSize(12*d);c.drawText(message,(w-paint.measureText(message))/2,h/2+4*d,paint);return;}
        // Twenty classes in four columns, which gives five rows of 18dp; each label shows the
        // class range, and the last one shows its lower edge with a plus sign.
        if(field.equals("precipitation")){float block=w/4f;for(int i=0;i<BINS.length;i++){float lx=i%4*block,ly=h+i/4*18*d;paint.setColor(RAIN[i]);c.drawRect(lx,ly+4*d,lx+11*d,ly+13*d,paint);paint.setColor(0xffe4f2fa);c.drawText(BINS[i]+(i==BINS.length-1?"+":"–"+BINS[i+1]),lx+14*d,ly+12*d,paint);}}
        else{double min=field.equals("temperature")?-30:0,max=field.equals("temperature")?45:field.equals("humidity")?100:12;for(int i=0;i<w;i++){paint.setColor(colorField(min+i/w*(max-min),field));c.drawRect(i,h+8*d,i+1,h+20*d,paint);}for(int i=0;i<6;i++){paint.setColor(0xffe4f2fa);c.drawText(Math.round(min+(max-min)*i/5)+(field.equals("humidity")?"%":field.equals("wind")?" Bft":"°"),i*(w-36*d)/5,h+35*d,paint);}}
        // Attribution text is right-aligned at the bottom of the whole view, below the legend.
        paint.setTextSize(8*d);paint.setColor(0xffd4e8f7);c.drawText("© ZalratroForecast",w-paint.measureText("© ZalratroForecast"),getHeight()-2*d,paint);}
    /**
     * Only invalidates the recorded outlines, which were recorded at the old size.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){borders=null;}
    /**
     * Bumping sequence makes any in-flight task or pending post discard its result before the
     * bitmap is released.
     */
    @Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();sequence++;if(raster!=null){raster.recycle();raster=null;}}
    /**
     * Each ring becomes its own closed path, with index 0 read as longitude and index 1 as
     * latitude; null points are skipped, and drawing uses the paint's current stroke settings.
     */
    void polygon(Canvas c,JSONArray rings,float w,float h){for(int r=0;rings!=null&&r<rings.length();r++){JSONArray ring=rings.optJSONArray(r);Path path=new Path();boolean first=true;for(int i=0;ring!=null&&i<ring.length();i++){JSONArray p=ring.optJSONArray(i);if(p==null)continue;float fx=x(p.optDouble(0),w),fy=y(p.optDouble(1),h);if(first){path.moveTo(fx,fy);first=false;}else path.lineTo(fx,fy);}path.close();c.drawPath(path,paint);}}
}
