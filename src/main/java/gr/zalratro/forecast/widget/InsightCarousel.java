/*
 * Builds a swipeable panel of short forecast notes, showing one note at a time with a weather icon
 * and a row of position dots. The constructor reads the forecast JSON once. It scans upcoming
 * hourly entries, current conditions and daily maxima to fill the parallel lines and icons lists,
 * then shows the first note. After that, show() changes the visible note, and schedule() with the
 * advance runnable rotates notes every five seconds while the view is attached. The touch listener
 * steps through notes on a swipe, calls the activity's siteMore on a tap, and hands vertical drags
 * back to the parent.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class InsightCarousel extends LinearLayout {
    final MainActivity activity;
    final LinearLayout row;
    final TextView copy;
    final TextView dots;
    /**
     * Note texts. icons holds the JSON entry for each note at the same position, and add() is the
     * only place either list grows, so both always have equal length.
     */
    final ArrayList<String> lines = new ArrayList<>();
    final ArrayList<JSONObject> icons = new ArrayList<>();
    /**
     * Position of the visible note, kept in 0..lines.size()-1 by show().
     */
    int index;
    /**
     * Touch-down coordinates, compared on move and up to tell a swipe, a tap and a vertical scroll
     * apart.
     */
    float downX;
    float downY;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run shows the next note with animation and queues itself again. Notes keep rotating
     * until schedule() finds the view detached or the callbacks are removed.
     */
    final Runnable advance = () -> { show(index + 1, true); schedule(); };

    InsightCarousel(MainActivity context, JSONObject forecast) {
        super(context);
        activity = context;
        setOrientation(VERTICAL);
        setPadding(0, activity.dp(8), 0, activity.dp(4));
        JSONArray hours = forecast.optJSONArray("hourly");
        JSONObject current = forecast.optJSONObject("current");
        JSONObject rain = null, cold = null, wind = null;
        // Only the first 48 hourly entries are scanned, index 0 is skipped, and only hours that
        // isFuture() accepts count. For each condition the earliest matching hour is kept, because
        // the null checks stop later matches.
        int hourCount = Math.min(48, hours == null ? 0 : hours.length());
        for (int hourIndex = 1; hourIndex < hourCount; hourIndex++) {
            JSONObject hour = hours.optJSONObject(hourIndex);
            if (hour == null || !isFuture(hour, forecast.optString("timezone", "Europe/Athens"))) continue;
            if (rain == null && (hour.optDouble("precipitation", 0) > 0.1 || hour.optDouble("snowfall", 0) > .01 || hour.optInt("weatherCode", 0) >= 95)) rain = hour;
            // Cold means a temperature of 2° or below. Strong wind means a windSpeed of 39 or
            // more.
            if (cold == null && WeatherStore.has(hour,"temperature") && hour.optDouble("temperature") <= 2) cold = hour;
            if (wind == null && hour.optDouble("windSpeed", 0) >= 39) wind = hour;
        }
        Astro.Times sun = Astro.today(activity, forecast);
        // Notes are added in a fixed order: sunset, cold, wind, day-to-day change, heat at 37° or
        // more, then UV index 6 or more. The sunset note is skipped when its time is missing,
        // empty or a dash.
        if (sun != null && sun.set != null && !sun.set.isEmpty() && !"—".equals(sun.set)) { add("Ηλιοβασίλεμα · " + sun.set, current); }
        if (cold != null) add("Ντύσου ζεστά · " + WeatherStore.number(cold,"temperature",0) + "°" + when(cold, current), cold);
        if (wind != null) add("Ισχυρός άνεμος · " + WeatherStore.wind(wind) + when(wind, current), wind);
        String dayChange = dayTemperatureChange(forecast);
        if (dayChange != null) add(dayChange, current);
        // Occasionally (stable per city and day) append a light-hearted remark to the heat warning.
        if(current != null && current.optDouble("temperature",0)>=37) add("Καύσωνας · "+WeatherStore.number(current,"temperature",0)+"° · Νερό και σκιά"+(Math.floorMod((WeatherStore.city(activity)+java.time.LocalDate.now()).hashCode(),10)==0?" · Ο φούρνος ας μείνει στην κουζίνα.":""),current);
        if(current!=null&&current.optDouble("uv",0)>=6) add("Υψηλός δείκτης UV · αντηλιακή προστασία",current);
        // Fallback when no rule fired. It guarantees at least one note, so icons.get(0) below and
        // the modulo in show() never see an empty list.
        if (lines.isEmpty()) add("Ο καιρός τις επόμενες ώρες · " + WeatherStore.condition(current == null ? -1 : current.optInt("weatherCode",-1)), current);

        TextView heading = activity.text("Με μια ματιά", 20, true); heading.setTextColor(0xFFC7EFFF); addView(heading);
        row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        // This icon at position 0 of the row is replaced by show() on every update, so the copy
        // text must stay at position 1.
        row.addView(new WeatherIcon(activity, icons.get(0)), new LayoutParams(activity.dp(47.3f), activity.dp(47.3f))); row.setMinimumHeight(activity.dp(78));
        copy = activity.text("", 17, false); copy.setMaxLines(3); copy.setEllipsize(TextUtils.TruncateAt.END); copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setLineSpacing(activity.dp(3), 1); copy.setPadding(activity.dp(10), 0, 0, 0);
        row.addView(copy, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); addView(row);
        dots = activity.text("", 8, false); dots.setGravity(Gravity.CENTER); dots.setPadding(0, activity.dp(6), 0, activity.dp(4)); addView(dots);
        show(0, false);
        setOnTouchListener((view, event) -> {
            // On down, remember the start point, stop the parent from taking the gesture, and
            // pause auto-rotation until up or cancel reschedules it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); getParent().requestDisallowInterceptTouchEvent(true); handler.removeCallbacks(advance); return true; }
            // A mostly vertical drag beyond dp(14) is handed back to the parent so it can scroll.
            // The cancel that follows then restarts rotation.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY()-downY) > activity.dp(14) && Math.abs(event.getY()-downY) > Math.abs(event.getX()-downX)) getParent().requestDisallowInterceptTouchEvent(false);
            // A horizontal move over dp(25) that beats the vertical one is a swipe: dx < 0 shows
            // the next note and a positive dx the previous one. Movement under dp(9) on both axes
            // is a tap and calls siteMore("now"). Anything in between only restarts rotation.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) { float dx=event.getX()-downX, dy=event.getY()-downY; if (Math.abs(dx)>activity.dp(25)&&Math.abs(dx)>Math.abs(dy)) show(index+(dx<0?1:-1), true); else if (Math.abs(dx)<activity.dp(9)&&Math.abs(dy)<activity.dp(9)) activity.siteMore("now"); schedule(); getParent().requestDisallowInterceptTouchEvent(false); return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { schedule(); getParent().requestDisallowInterceptTouchEvent(false); }
            return true;
        });
    }
    /**
     * Builds the temperature-change note or returns null. Example: yesterday 30, today 33 and
     * tomorrow 29 give preceding 3 and following -4. Since |-4| > 3 it picks tomorrow, reporting a
     * fall of 4°C with a maximum of 29. A change under 2°, a missing today maximum or any
     * exception returns null.
     */
    static String dayTemperatureChange(JSONObject forecast) {
        try {
            JSONObject current = forecast.optJSONObject("current");
            String ct = current == null ? "" : current.optString("time");
            // Today's date comes from the first ten characters of the current time when present,
            // otherwise from the clock in the forecast time zone.
            java.time.LocalDate today = ct.length() >= 10
                    ? java.time.LocalDate.parse(ct.substring(0, 10))
                    : java.time.LocalDate.now(java.time.ZoneId.of(forecast.optString("timezone", "Europe/Athens")));
            JSONArray days = forecast.optJSONArray("days");
            double yesterday = Double.NaN, todayMax = Double.NaN, tomorrow = Double.NaN;
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i); if (d == null) continue;
                String date = d.optString("date"); double value = d.optDouble("max", Double.NaN);
                if (date.equals(today.toString())) todayMax = value;
                else if (date.equals(today.plusDays(1).toString())) tomorrow = value;
                else if (date.equals(today.minusDays(1).toString())) yesterday = value;
            }
            JSONObject prev = forecast.optJSONObject("previousDay");
            // previousDay fills yesterday only when days lacked it and its date matches. A side
            // that is still missing leaves NaN in preceding or following, which the isFinite
            // checks below exclude.
            if (!Double.isFinite(yesterday) && prev != null && today.minusDays(1).toString().equals(prev.optString("date"))) yesterday = prev.optDouble("max", Double.NaN);
            if (!Double.isFinite(todayMax)) return null;
            double preceding = todayMax - yesterday;
            double following = tomorrow - todayMax;
            // Report whichever change (yesterday→today or today→tomorrow) is larger.
            boolean next = Double.isFinite(following) && (!Double.isFinite(preceding) || Math.abs(following) > Math.abs(preceding));
            double delta = next ? following : preceding;
            if (!Double.isFinite(delta) || Math.abs(delta) < 2) return null;
            // Notes built here start with the rise or fall word that show() checks in order to
            // render them larger and bold.
            return (delta < 0 ? "Πτώση " : "Άνοδος ") + Math.round(Math.abs(delta)) + "°C · " + (next ? "αύριο σε σχέση με σήμερα" : "σήμερα σε σχέση με χθες") + "\nΜέγιστη: " + Math.round(next ? tomorrow : todayMax) + "°C";
        } catch (Exception e) { return null; }
    }
    /**
     * Arrow drawn in a 44×44 unit box scaled to the view size. It points down when down is true;
     * otherwise it is rotated 180° about the centre to point up, with its own colour for each
     * direction.
     */
    static final class TrendArrow extends android.view.View {
        final boolean down; final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG|android.graphics.Paint.FILTER_BITMAP_FLAG);
        TrendArrow(Context context, boolean down){ super(context); this.down=down; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(android.graphics.Canvas canvas){ canvas.save(); canvas.scale(getWidth()/44f,getHeight()/44f); if(!down)canvas.rotate(180f,22f,22f); paint.setColor(down?0xFFA4D7F3:0xFFEDC290); paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setStrokeCap(android.graphics.Paint.Cap.ROUND); paint.setStrokeJoin(android.graphics.Paint.Join.ROUND); paint.setStrokeWidth(3); canvas.drawLine(22,7,22,36,paint); canvas.drawLine(10,24,22,36,paint); canvas.drawLine(34,24,22,36,paint); canvas.restore(); }
    }
    @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); schedule(); }
    /**
     * Removing every queued callback stops the advance loop from touching a detached view.
     * Reattaching restarts it through onAttachedToWindow.
     */
    @Override protected void onDetachedFromWindow(){ handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }
    /**
     * Cancels any pending advance before posting, so only one is ever queued. With a single note
     * or while detached, nothing is posted.
     */
    void schedule(){ handler.removeCallbacks(advance); if(isAttachedToWindow()&&lines.size()>1) handler.postDelayed(advance,5000); }
    /**
     * Wraps any index into range: with 3 notes, next = -1 gives ((-1 % 3) + 3) % 3 = 2. An
     * animated change fades and slides the row out over 170 ms, swaps text, icon and dots, then
     * slides the row in from the left over 260 ms. A non-animated change swaps at once.
     */
    void show(int next, boolean animate){ index=((next%lines.size())+lines.size())%lines.size(); Runnable update=() -> { boolean change=lines.get(index).startsWith("Άνοδος")||lines.get(index).startsWith("Πτώση"); copy.setText(lines.get(index)); copy.setTextSize(change?23:17); copy.setTypeface(change?Typeface.create(activity.body,Typeface.BOLD):activity.body); row.removeViewAt(0); row.addView(new WeatherIcon(activity, icons.get(index)),0,new LayoutParams(activity.dp(47.3f),activity.dp(47.3f))); StringBuilder sb=new StringBuilder(); for(int i=0;i<lines.size();i++) sb.append(i==index?"●  ":"·  "); dots.setText(sb.toString()); }; if(animate) row.animate().alpha(0).translationX(activity.dp(20)).setDuration(170).withEndAction(()->{ update.run(); row.setTranslationX(-activity.dp(20)); row.animate().alpha(1).translationX(0).setDuration(260).start(); }).start(); else update.run(); }
    // Epoch values up to 1e11 are taken as seconds, larger ones as milliseconds.
    static boolean isFuture(JSONObject hour,String timezone){try{String time=hour.getString("time");long epoch=hour.optLong("epoch",0);if(epoch>0)return(epoch>100000000000L?epoch:epoch*1000)>System.currentTimeMillis();try{return OffsetDateTime.parse(time).toInstant().isAfter(Instant.now());}catch(DateTimeParseException ignored){return LocalDateTime.parse(time).atZone(ZoneId.of(timezone)).toInstant().isAfter(Instant.now());}}catch(Exception e){return false;}}
    /**
     * Returns a suffix starting with a space: a relative-day word for a day difference of 0, 1 or
     * 2 from the current date, otherwise a Greek day-and-month date, followed by the hour label.
     * If parsing fails it falls back to the hour label alone, or to an empty string when that
     * label is empty.
     */
    static String when(JSONObject hour, JSONObject current){
        String hourLabel=WeatherStore.time(hour);
        try{
            LocalDate day=LocalDate.parse(hour.getString("time").substring(0,10));
            // The base date falls back to today in a fixed zone, not the forecast's own zone, when
            // the current time is missing or too short.
            LocalDate base=current!=null&&current.optString("time").length()>=10?LocalDate.parse(current.getString("time").substring(0,10)):LocalDate.now(ZoneId.of("Europe/Athens"));
            long diff=java.time.temporal.ChronoUnit.DAYS.between(base,day);
            String prefix=diff==0?" σήμερα":diff==1?" αύριο":diff==2?" μεθαύριο":" "+day.format(java.time.format.DateTimeFormatter.ofPattern("d MMM",new java.util.Locale("el","GR")));
            return prefix+" στις "+hourLabel;
        }catch(Exception e){return hourLabel.isEmpty()?"":" στις "+hourLabel;}
    }
    void add(String line,JSONObject hour){lines.add(line);icons.add(hour);}
}
