/*
 * Sets up the app's notification channels, schedules the background refresh job and an evening
 * alarm, and turns weather JSON into Android notifications. check loads weather for the
 * notification place, falling back to a stored copy when refreshing throws, and passes it to
 * consume. consume repaints widgets, updates the ongoing status notification 9000, then sends
 * alerts, tomorrow's summary, periodic updates and condition-change notices through send. send
 * records each id in shared preferences, keeps a rolling history, and returns early for ids
 * already marked delivered, so a given notice is posted at most once. A static timestamp of the
 * last audible notice makes notices that follow within four seconds join a quiet group.
 */
package gr.zalratro.forecast.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeNotifications {
    static final String CHANNEL = "zalratro_weather_sound_v60";
    static final String STATUS = "zalratro_live_weather_v60";
    static final String DAILY="gr.zalratro.forecast.DAILY21";
    static final String ALERT_SOUND="zalratro_alert310";
    static final String CHANGE_SOUND="zalratro_change310";
    static final int JOB=2860;
    /**
     * Elapsed-realtime millis of the last notice that could make a sound. Starting at -10000 means
     * the first send sees a gap of at least 10000 ms, which exceeds the 4000 ms window, so it is
     * never grouped.
     */
    private static long lastAudible=-10_000L;
    static void setup(Context context){
        NotificationPlace.initialize(context);
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        // Main high-importance channel with the bundled raw sound. Later notices use it when no
        // more specific channel matches in send.
        NotificationChannel weather=new NotificationChannel(CHANNEL,
                "Καιρός και προειδοποιήσεις",NotificationManager.IMPORTANCE_HIGH);
        weather.setDescription("Ενημερώσεις Zalratro με τον ήχο μας");
        weather.enableVibration(true);
        weather.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/weather_notification"),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(weather);
        // The change channel inherits its settings from CHANNEL. The alert channel inherits from
        // the older zalratro_alert305 channel when present, otherwise from CHANNEL.
        createSound(context,manager,CHANGE_SOUND,"Μεταβολή καιρού","weather_change310",CHANNEL);
        createSound(context,manager,ALERT_SOUND,"Έκτακτες προειδοποιήσεις","weather_alert310","zalratro_alert305");
        manager.createNotificationChannel(new NotificationChannel(STATUS,"Καιρός στην πάνω μπάρα",
                NotificationManager.IMPORTANCE_LOW));
        // One-time migration guarded by a flag. It cancels every active notification except the
        // status notification 9000 and resets the periodic interval to 360 minutes.
        if(!WeatherStore.prefs(context).getBoolean("notice_migrated65",false)){
            for(StatusBarNotification old:manager.getActiveNotifications())if(old.getId()!=9000)manager.cancel(old.getId());
            WeatherStore.prefs(context).edit().putBoolean("notice_migrated65",true).putInt("notify_minutes63",360).apply();
        }
        // Creates one channel per precipitation type. The ids precip91_rain and precip91_snow are
        // the names send chooses for ids starting with precip78:rain: and precip78:snow:.
        for(String type:new String[]{"rain","snow"}){
            NotificationChannel precip=new NotificationChannel("precip91_"+type,
                    type.equals("rain")?"Έρχεται βροχή":"Έρχεται χιόνι",
                    NotificationManager.IMPORTANCE_HIGH);
            precip.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/precip91_"+type),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(precip);
        }
        schedule(context);
        // Registering also re-runs schedule and starts the alert monitor, but only after the user
        // has selected a location.
        if(WeatherStore.prefs(context).getBoolean("locationSelected61",false))register(context);
    }
    /**
     * Android lets users change a channel's importance and vibration after creation. Copying them
     * from the migrate channel, or else from CHANNEL, keeps the user's earlier choice; with
     * neither present the defaults are high importance with vibration. Once a channel with this id
     * exists, Android keeps its existing importance, so later calls do not reset what the user
     * chose.
     */
    private static void createSound(Context context,NotificationManager manager,String id,String label,String sound,String migrate){
        NotificationChannel old=manager.getNotificationChannel(migrate);
        if(old==null)old=manager.getNotificationChannel(CHANNEL);
        int importance=old==null?NotificationManager.IMPORTANCE_HIGH:old.getImportance();
        NotificationChannel channel=new NotificationChannel(id,label,importance);
        channel.enableVibration(old==null||old.shouldVibrate());
        channel.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+sound),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are always
     * treated as permitted.
     */
    static boolean permitted(Context context){return Build.VERSION.SDK_INT<33||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;}
    /**
     * Requests the permission with request code 60 when it is missing. Otherwise it registers the
     * background work right away and confirms with a toast.
     */
    static void requestPermission(Activity activity){
        if(Build.VERSION.SDK_INT>=33&&!permitted(activity))activity.requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},60);
        else{register(activity);Toast.makeText(activity,"Ειδοποιήσεις ενεργές",Toast.LENGTH_SHORT).show();}
    }
    static boolean pushConfigured(Context context){return false;}
    static ZoneId zone(Context context){return ZoneId.systemDefault();}
    /**
     * Does nothing unless a location has been selected or a home-screen widget exists.
     */
    static void schedule(Context context){
        if(!WeatherStore.prefs(context).getBoolean("locationSelected61",false)&&
                !WeatherWidget.hasWidgets(context))return;
        JobScheduler scheduler=context.getSystemService(JobScheduler.class);
        JobInfo current=scheduler.getPendingJob(JOB);
        // Only reschedules when the job is missing or its period is not 15 minutes. Rescheduling
        // an unchanged job on every call would restart its period. The job runs every 15 minutes
        // with a 5-minute flex and survives reboots.
        if(current==null||current.getIntervalMillis()!=15*60_000){
            scheduler.schedule(new JobInfo.Builder(JOB,new ComponentName(context,WeatherJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60_000,5*60_000)
                    .setPersisted(true).build());
        }
        schedule21(context);
    }
    /**
     * Request code 21 with the DAILY action yields the same PendingIntent each time, so cancel
     * removes any earlier alarm before a new one is set. When the daily notice or the notification
     * place is disabled, the alarm simply stays cancelled.
     */
    static void schedule21(Context context){
        AlarmManager alarms=context.getSystemService(AlarmManager.class);
        PendingIntent pending=PendingIntent.getBroadcast(context,21,new Intent(context,NotificationReceiver.class)
                .setAction(DAILY),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(pending);
        if(!WeatherStore.prefs(context).getBoolean("notify21",true)||!NotificationPlace.enabled(context))return;
        long at=next21At(System.currentTimeMillis(),zone(context));
        try{
            // From API 31, exact alarms need user permission. Without it, and also if the exact
            // call throws SecurityException, an inexact idle-allowed alarm is used, which may fire
            // after 21:00.
            if(Build.VERSION.SDK_INT>=31&&!alarms.canScheduleExactAlarms())
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending);
            else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending);
        }catch(SecurityException ignored){alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending);}
    }
    /**
     * When exact alarms are not allowed, this opens the system page for this package and returns
     * without a toast. Only if that launch throws does it show the long instruction toast. When
     * exact alarms are allowed, it shows a short confirmation.
     */
    static void exactPermission(Activity activity){
        String message="Η ακριβής ώρα είναι διαθέσιμη.";boolean failed=false;
        if(Build.VERSION.SDK_INT>=31&&!activity.getSystemService(AlarmManager.class).canScheduleExactAlarms()){
            message="Άνοιξε τις ρυθμίσεις Android για ξυπνητήρια και υπενθυμίσεις.";
            failed=true;
            try{activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:"+activity.getPackageName())));return;}
            catch(Exception ignored){}
        }
        Toast.makeText(activity,message,failed?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }
    /**
     * Unparseable stored history yields an empty array, so the next first-time send replaces it
     * with a fresh list.
     */
    static synchronized JSONArray history(Context context){try{
            return new JSONArray(WeatherStore.prefs(context).getString("notice_history","[]"));
        }catch(Exception ignored){return new JSONArray();}}
    /**
     * Shorthand for a non-alert notice: no alert icon, and level yellow.
     */
    static boolean send(Context context,String id,String title,String body,String section,
                        int weatherCode){return send(context,id,title,body,section,weatherCode,null);}
    static boolean send(Context context,String id,String title,String body,String section,
                        int weatherCode,String alertIcon){return send(context,id,title,body,section,
                        weatherCode,alertIcon,"yellow");}
    /**
     * Returns true when the notice is posted now or was delivered before. Returns false when
     * permission, app-wide settings or a channel at IMPORTANCE_NONE block it, or when posting
     * throws SecurityException. Blocked notices still get their history entry, so history can list
     * notices that never appeared.
     */
    static synchronized boolean send(Context context,String id,String title,String body,String section,
                        int weatherCode,String alertIcon,String level){
        String key="notice:"+id;
        if(WeatherStore.prefs(context).contains("delivered67:"+id))return true;
        boolean wasSent=WeatherStore.prefs(context).contains(key);long now=System.currentTimeMillis();
        JSONArray previous=history(context);
        // The new entry goes first, then at most 49 older ones, so the history keeps the 50 newest
        // entries.
        JSONArray updated=new JSONArray();
        try{updated.put(new JSONObject().put("id",id).put("title",title).put("body",body).put("section",section)
                .put("icon",alertIcon).put("level",level)
                .put("time",ZonedDateTime.now(zone(context)).format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))));}
        catch(Exception ignored){}
        for(int i=0;i<Math.min(49,previous.length());i++)updated.put(previous.optJSONObject(i));
        SharedPreferences.Editor editor=WeatherStore.prefs(context).edit().putLong(key,now)
                .putString("notice_history",updated.toString());
        // Drops notice: keys older than 30 days (2,592,000,000 ms). The 30L keeps the product in
        // long arithmetic.
        for(String old:WeatherStore.prefs(context).getAll().keySet())
            if(old.startsWith("notice:")&&now-WeatherStore.prefs(context).getLong(old,now)>30L*24*60*60*1000)editor.remove(old);
        // The notice key, the history entry and the pruning are only saved the first time an id is
        // seen, so a retried send does not add a duplicate history row.
        if(!wasSent) editor.apply();
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        // For example, id precip78:snow:x uses precip91_snow, any notice in section alerts uses
        // ALERT_SOUND, an id starting with change: uses CHANGE_SOUND, and everything else uses
        // CHANNEL.
        String channelName=id.startsWith("precip78:rain:")?"precip91_rain":id.startsWith("precip78:snow:")?"precip91_snow":section.equals("alerts")?ALERT_SOUND:id.startsWith("change:")?CHANGE_SOUND:CHANNEL;
        NotificationChannel channel=manager.getNotificationChannel(channelName);
        if(!permitted(context)||!manager.areNotificationsEnabled()||
                channel!=null&&channel.getImportance()==NotificationManager.IMPORTANCE_NONE)return false;
        Intent intent=new Intent(context,MainActivity.class).putExtra("section",section)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder builder=new Notification.Builder(context,channelName)
                .setSmallIcon(NotificationMark.small(weatherCode,true,section.equals("alerts")))
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setCategory(Notification.CATEGORY_EVENT)
                .setContentIntent(PendingIntent.getActivity(context,id.hashCode(),intent,
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        // Only non-alert notices get the weather illustration, rendered as daytime into a 128x128
        // bitmap. Any failure just leaves the large icon unset.
        if(alertIcon==null)try{
            Picture illustration=WeatherIcon.picture(context,new JSONObject().put("weatherCode",
                    weatherCode).put("isDay",1));
            if(illustration!=null){
                Bitmap bitmap=Bitmap.createBitmap(128,128,Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawPicture(illustration,new RectF(0,0,128,128));
                builder.setLargeIcon(bitmap);
            }
        }catch(Exception ignored){}
        int resource;
        // Resource 0 means no alert icon, which skips the bitmap block below.
        if(alertIcon==null)resource=0;
        else try{resource=WeatherStore.alertIcon(context,new JSONObject().put("icon",alertIcon));}
        catch(Exception ignored){resource=0;}
        if(resource!=0){
            Bitmap icon=BitmapFactory.decodeResource(context.getResources(),resource);
            if(icon!=null){
                if(alertIcon!=null){
                    // Falls back to a fixed colour when the level cannot be mapped. SRC_IN keeps
                    // the icon's alpha shape but paints it entirely in that colour, and the same
                    // colour tints the notification accent.
                    int color=-8327;try{color=WeatherStore.alertColor(new JSONObject().put("level",level));}catch(Exception ignored){}
                    Bitmap tinted=Bitmap.createBitmap(icon.getWidth(),icon.getHeight(),Bitmap.Config.ARGB_8888);
                    Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
                    paint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN));
                    new Canvas(tinted).drawBitmap(icon,0,0,paint);builder.setColor(color).setLargeIcon(tinted);icon.recycle();
                }else builder.setLargeIcon(icon);
            }
        }
        try{
            // A notice within 4000 ms of the last audible one is placed in a group whose alert
            // behaviour is SUMMARY, so as a child it does not sound again.
            long instant=SystemClock.elapsedRealtime();boolean grouped=instant-lastAudible<4000L;
            if(grouped)builder.setGroup("zalratro_quiet_31").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            // Alerts share id 9001 and all other notices share 9002. A newer notice therefore
            // replaces the previous one of its kind instead of stacking.
            manager.notify(section.equals("alerts")?9001:9002,builder.build());
            // Only ungrouped notices on a channel that can sound (at least default importance and
            // with a sound) reset the timestamp. In a burst at 0 s, 2 s and 5 s, the 2 s notice is
            // quiet and the 5 s notice sounds again.
            if(!grouped&&channel!=null&&channel.getImportance()>=NotificationManager.IMPORTANCE_DEFAULT&&
                    channel.getSound()!=null)lastAudible=instant;
            // Marking the id delivered makes later calls with the same id return true immediately.
            WeatherStore.prefs(context).edit().putLong("delivered67:"+id,now).apply();return true;
        }catch(SecurityException ignored){return false;}
    }
    static void weatherStatus(Context context,JSONObject weather){
        // Uses the notification place's city, or the stored city when the place has none.
        weatherStatus(context,weather,NotificationPlace.get(context).optString("city",WeatherStore.city(context)));
    }
    /**
     * Removes the status notification when permission, the weatherStatus setting or the
     * notification place is off. Data without a current block leaves any existing status
     * notification unchanged.
     */
    static void weatherStatus(Context context,JSONObject weather,String place){
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        if(!permitted(context)||!WeatherStore.prefs(context).getBoolean("weatherStatus",true)||!NotificationPlace.enabled(context)){
            manager.cancel(9000);return;
        }
        JSONObject current=weather.optJSONObject("current");if(current==null)return;
        Intent intent=new Intent(context,MainActivity.class);
        Notification.Builder builder=new Notification.Builder(context,STATUS)
                .setSmallIcon(NotificationMark.small(current.optInt("weatherCode",0),
                        current.optInt("isDay",1)>0,false))
                .setContentTitle(place+" · "+WeatherStore.number(current,"temperature",1)+"°")
                .setContentText(WeatherStore.condition(current.optInt("weatherCode",-1))+" · "+
                        WeatherStore.wind(current)+" · Υγρασία "+WeatherStore.number(current,"humidity",0)+"%"+
                        (WeatherStore.age(context)>45*60*1000L?" · Παλαιότερη πρόγνωση":""))
                .setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_STATUS)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context,9000,intent,
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        try{
            Picture illustration=WeatherIcon.picture(context,current);
            if(illustration!=null){
                Bitmap bitmap=Bitmap.createBitmap(128,128,Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawPicture(illustration,new RectF(0,0,128,128));
                builder.setLargeIcon(bitmap);
            }
        }catch(Exception ignored){}
        manager.notify(9000,builder.build());
    }
    static void check(Context context,boolean daily)throws Exception{
        NotificationPlace.initialize(context);JSONObject place=NotificationPlace.get(context);
        if(!NotificationPlace.enabled(context)){context.getSystemService(NotificationManager.class).cancel(9000);return;}
        JSONObject weather;
        try{
            // When the notification place is the current location page, the normal load path is
            // used; otherwise a preview is fetched for that place. Any failure falls back to the
            // stored data for the place.
            weather=LocationPages.same(place,LocationPages.current(context))
                    ?WeatherStore.load(context,false):WeatherStore.preview(context,place);
        }
        catch(Exception refreshFailure){weather=WeatherStore.readAt(context,place);}
        consume(context,weather,place);
    }
    static void consume(Context context,JSONObject weather,JSONObject target){
        // Ignores data for any place other than the current notification place, so results fetched
        // for another page never produce notifications.
        if(!NotificationPlace.enabled(context)||!LocationPages.same(target,NotificationPlace.get(context)))return;
        WeatherWidget.paintAll(context);
        String place=target.optString("city"),placeId=NotificationPlace.key(target);
        weatherStatus(context,weather,place);
        if(WeatherStore.prefs(context).getBoolean("notifyAlerts",true)){
            JSONArray alerts=weather.optJSONArray("alerts");
            for(int a=0;alerts!=null&&a<alerts.length();a++){
                JSONObject alert=alerts.optJSONObject(a);if(alert==null)continue;
                // Skips alerts whose expiresAt is already past. If the timestamp fails to parse,
                // the alert is still sent.
                try{if(alert.has("expiresAt")&&!alert.isNull("expiresAt")&&
                        Instant.parse(alert.getString("expiresAt")).toEpochMilli()<=System.currentTimeMillis())continue;}catch(Exception ignored){}
                if(send(context,"alert:"+alert.optString("id"),"Προειδοποίηση · "+alert.optString("title"),
                        WeatherStore.summary(alert),"alerts",-1,alert.optString("icon","triangle-alert"),
                        alert.optString("level",alert.optString("severity","yellow")))&&
                        !alert.isNull("linkedAlertId")&&!alert.optString("linkedAlertId").isEmpty()){
                    WeatherStore.prefs(context).edit().putLong("delivered67:alert:"+alert.optString("linkedAlertId"),
                            System.currentTimeMillis()).apply();
                }
            }
        }
        // The daily summary is tried before the freshness check, so it can still go out from data
        // up to 24 hours old.
        publishDaily(context,weather);
        // Periodic, precipitation and change notices need data fetched within the last 45 minutes
        // for this place.
        if(System.currentTimeMillis()-
                WeatherStore.prefs(context).getLong("at60:"+placeId,0)>45*60_000)return;
        JSONObject current=weather.optJSONObject("current");if(current==null)return;
        long now=System.currentTimeMillis();SharedPreferences prefs=WeatherStore.prefs(context);
        try{PrecipNotice.check(context,weather,placeId);}catch(Exception ignored){}
        // Clamps the stored interval to 30..360 minutes; a stored 10 becomes 30, which is
        // 1,800,000 ms.
        long interval=Math.max(30,Math.min(360,prefs.getInt("notify_minutes63",360)))*60_000L;
        // The default of now minus interval makes the first periodic check pass for a new place.
        if(prefs.getBoolean("notifyPeriodic63",true)&&now-prefs.getLong("periodic63:"+placeId,now-interval)>=interval){
            // The bucket now/interval gives each window its own id. For example, with 360 minutes
            // (21,600,000 ms), every now in the same 21.6-million-ms span yields the same suffix,
            // so retries inside the window are deduplicated.
            String id="periodic63:"+placeId+":"+(now/interval);
            if(send(context,id,"Καιρός · "+place,
                    WeatherStore.number(current,"temperature",1)+"° · "+
                            WeatherStore.condition(current.optInt("weatherCode",-1))+" · "+WeatherStore.wind(current),
                    "current",current.optInt("weatherCode",-1)))
                prefs.edit().putLong("periodic63:"+placeId,now).apply();
        }
        // Once a summary has been recorded for today's date, this second call returns false
        // without sending.
        publishDaily(context,weather);
        String condition=WeatherStore.condition(current.optInt("weatherCode",-1));
        String previous=prefs.getString("condition:"+placeId,"");
        // No notice on the first run for a place, because no previous condition is stored yet. The
        // id includes the data epoch and new condition, so the same change from the same data is
        // sent once.
        if(prefs.getBoolean("notifyChange",true)&&!previous.isEmpty()&&!previous.equals(condition)){
            send(context,"change:"+placeId+":"+current.optLong("epoch")+":"+condition,
                    "Μεταβολή καιρού · "+place,condition+" · "+
                            WeatherStore.number(current,"temperature",1)+"° · "+WeatherStore.wind(current),
                    "current",current.optInt("weatherCode",-1));
        }
        // Saved on every pass, so the next comparison is always against the latest condition.
        prefs.edit().putString("condition:"+placeId,condition).apply();
    }
    static void register(Context context){schedule(context);AlertMonitor.ensure(context);}
    static void syncToken(Context context,String token){}
    static boolean publishDaily(Context context,JSONObject weather){
        return publishDaily(context,weather,System.currentTimeMillis());
    }
    /**
     * Sends tomorrow's summary only at or after 21:00 local time, once per local date per place,
     * and only if the place's data is under 24 hours old. A false result from send leaves the date
     * unsaved, so later calls retry. Age is measured against the real clock, not nowMillis.
     */
    static boolean publishDaily(Context context,JSONObject weather,long nowMillis){
        SharedPreferences preferences=WeatherStore.prefs(context);
        JSONObject place=NotificationPlace.get(context);String placeId=NotificationPlace.key(place);
        ZonedDateTime local=Instant.ofEpochMilli(nowMillis).atZone(zone(context));
        if(!preferences.getBoolean("notify21",true)||!NotificationPlace.enabled(context)||local.getHour()<21||
                local.toLocalDate().toString().equals(preferences.getString("daily:"+placeId,"")))return false;
        if(System.currentTimeMillis()-
                preferences.getLong("at60:"+placeId,0)>24L*60*60*1000)return false;
        String tomorrow=local.toLocalDate().plusDays(1).toString();
        JSONArray days=weather.optJSONArray("days");
        for(int i=0;days!=null&&i<days.length();i++){
            JSONObject day=days.optJSONObject(i);
            // Matches the day entry whose date string equals tomorrow in LocalDate's yyyy-MM-dd
            // form. If no entry matches, the method returns false.
            if(day==null||!tomorrow.equals(day.optString("date")))continue;
            String body=WeatherStore.condition(day.optInt("dayWeatherCode",day.optInt("weatherCode",-1)))+
                    " · "+WeatherStore.number(day,"min",0)+"°–"+WeatherStore.number(day,"max",0)+"° · "+
                    WeatherStore.number(day,"rain",1)+" mm · "+WeatherStore.wind(day);
            boolean delivered=send(context,"daily:"+placeId+":"+tomorrow,
                    "Αύριο · "+place.optString("city"),body,"daily",day.optInt("weatherCode",-1));
            // Recording the periodic timestamp too stops a periodic update from following right
            // after the evening summary.
            if(delivered)preferences.edit().putString("daily:"+placeId,local.toLocalDate().toString())
                    .putLong("periodic63:"+placeId,System.currentTimeMillis()).apply();
            return delivered;
        }
        return false;
    }
    /**
     * A one-off job with id JOB+7 (2867), so it does not replace the periodic job 2860. It needs
     * any network, waits at least 1000 ms, and carries daily=true.
     */
    static void retryDaily(Context context){
        PersistableBundle extras=new PersistableBundle();
        extras.putBoolean("daily",true);
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB+7,
                new ComponentName(context,WeatherJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000).setExtras(extras).build());
    }
    /**
     * For example, now at 20:30 gives today's 21:00. Now at exactly 21:00:00.000 is not after
     * itself, so the result is the next day's 21:00, as it is for 22:00.
     */
    static long next21At(long now,ZoneId zone){
        ZonedDateTime next=Instant.ofEpochMilli(now).atZone(zone)
                .withHour(21).withMinute(0).withSecond(0).withNano(0);
        if(!next.isAfter(Instant.ofEpochMilli(now).atZone(zone)))next=next.plusDays(1);
        return next.toInstant().toEpochMilli();
    }
}
