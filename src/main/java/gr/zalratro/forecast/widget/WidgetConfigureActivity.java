/*
 * Configures one home-screen widget: it reads the widget id from the launching intent, works out
 * the widget type from its provider class, and builds controls for place, background mode, opacity
 * and element scale. Each control writes straight into the widget's own preferences and calls
 * paint, which redraws the preview bitmap through WidgetSettings and WeatherWidget. Save paints
 * the real widget, queues a data refresh and returns RESULT_OK. The values read at startup are
 * kept so that onDestroy can restore them when the screen closes without saving.
 */
package gr.zalratro.forecast.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetConfigureActivity extends Activity {
    int id, type;
    LinearLayout root;
    Typeface font;
    ImageView preview; SharedPreferences settings; String oldMode,oldPlace;
    int oldOpacity, oldScale; boolean saved;

    @Override public void onCreate(Bundle b) {
        // Set first so that leaving the screen any other way reports a cancelled configuration to
        // the widget host.
        super.onCreate(b); setResult(RESULT_CANCELED);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a valid widget id there is nothing to configure.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
        // type becomes the index of the matching provider class in WeatherWidget.PROVIDERS; with
        // no widget info or no match it stays 0.
        if (info != null) for (int i=0;i<WeatherWidget.PROVIDERS.length;i++)
            if (info.provider.getClassName().equals(WeatherWidget.PROVIDERS[i].getName())) type=i;
        // These startup values are what onDestroy writes back if the screen closes before save.
        settings = WidgetSettings.prefs(this, id);
        oldPlace = settings.getString("place67", null);
        oldMode = settings.getString("mode", "auto");
        oldOpacity = settings.getInt("opacity", 85); oldScale = settings.getInt("scale", 100);
        // A screen recreated by a rotation keeps the values its first start read.
        if (b != null && b.containsKey("oldMode")) { oldPlace = b.getString("oldPlace"); oldMode = b.getString("oldMode"); oldOpacity = b.getInt("oldOpacity"); oldScale = b.getInt("oldScale"); }
        font = Typeface.createFromAsset(getAssets(), "google.ttf");
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24),dp(40),dp(24),dp(24)); root.setBackgroundColor(0xff182f45);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        label("Εμφάνιση widget", 25);
        preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
        placeSelector();
        label("Φόντο", 18); LinearLayout row = new LinearLayout(this);
        String[][] modes = {{"auto","Αυτόματο"},{"light","Ανοιχτό"},{"dark","Σκούρο"},{"none","Χωρίς"}};
        // Each mode button stores its key (auto, light, dark or none) at once and repaints; the
        // Greek text is only the visible label.
        for (String[] m : modes) { TextView t=labelView(m[1],13); t.setPadding(dp(5),dp(14),dp(5),dp(14)); t.setGravity(Gravity.CENTER); t.setBackground(round(0xff2a4860,18)); t.setOnClickListener(v->{settings.edit().putString("mode",m[0]).apply();paint();}); row.addView(t,new LinearLayout.LayoutParams(0,dp(54),1)); }
        root.addView(row);
        slider("Αδιαφάνεια", "opacity", 0, 100, 85);
        slider("Μέγεθος στοιχείων", "scale", 75, 135, 100);
        TextView save = labelView("Αποθήκευση", 18); save.setPadding(0,dp(18),0,dp(18)); save.setGravity(Gravity.CENTER); save.setBackground(round(0xff32627e,25));
        save.setOnClickListener(v->{
            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            WeatherWidget.paint(this, mgr, id, type);
            // The refresh runs on the shared executor with the application context, because this
            // activity finishes right after.
            WeatherStore.EXEC.execute(() -> WeatherWidget.refreshOne(getApplicationContext(), id, false));
            saved=true; setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)); finish();
        });
        root.addView(save);
        paint();
    }
    void slider(String name, String key, int min, int max, int def) {
        // SeekBar progress starts at 0, so values are shifted by min: for scale 75 to 135 the bar
        // has max 60, and a stored 100 shows as progress 25.
        TextView label=label(name+" · "+settings.getInt(key,def)+"%", 16); SeekBar s=new SeekBar(this); s.setMax(max-min); s.setProgress(settings.getInt(key,def)-min);
        root.addView(s,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)));
        // Only changes made by the user are stored; the label text and the preview follow each
        // step.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ @Override public void onProgressChanged(SeekBar bar,int p,boolean user){ if(user){ settings.edit().putInt(key,min+p).apply(); label.setText(name+" · "+(min+p)+"%"); paint(); }} @Override public void onStartTrackingTouch(SeekBar b){} @Override public void onStopTrackingTouch(SeekBar b){}});
    }
    TextView label(String s,int sp){ TextView t=labelView(s,sp); t.setPadding(0,dp(14),0,dp(8)); root.addView(t); return t; }
    TextView labelView(String s,int sp){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(0xffeaf5ff); t.setTypeface(font); return t; }
    /**
     * enter binds this context and widget id to the thread, so WidgetSettings lookups that take
     * no id, such as mode and opacity, use this widget's preferences until leave runs in finally.
     * The bitmap is 680 wide and twice the base high, e.g. 130 for type 10, with area and base
     * divided by the scale factor.
     */
    void paint(){ WidgetSettings.enter(this,id); try { float h=340; float base=type==10?65:170; float scale=WidgetSettings.scale(this,id,type,h,base); preview.setImageBitmap(WeatherWidget.draw(this, WidgetSettings.data(this,id), type, 680, Math.round(2*base), h/scale, base/scale)); } finally { WidgetSettings.leave(); } }
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); out.putString("oldPlace",oldPlace); out.putString("oldMode",oldMode); out.putInt("oldOpacity",oldOpacity); out.putInt("oldScale",oldScale); }
    // Unsaved edits are rolled back when the screen closes without saving, not when a rotation
    // recreates it
    @Override protected void onDestroy(){ if(!saved && settings!=null && !isChangingConfigurations()) settings.edit().putString("mode",oldMode).putInt("opacity",oldOpacity).putInt("scale",oldScale).putString("place67",oldPlace).apply(); super.onDestroy(); }
    GradientDrawable round(int c,int r){GradientDrawable g=new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); g.setStroke(dp(1),0x447dd0ef); return g;}
    /**
     * Converts density-independent units to whole pixels for the screen density.
     */
    int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    void placeSelector(){
        label("Περιοχή", 18);
        HorizontalScrollView scroll=new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout line=new LinearLayout(this); JSONArray pages=WidgetSettings.places(this);
        for(int i=0;i<pages.length();i++){ JSONObject p=pages.optJSONObject(i); TextView t=labelView(p.optString("city"),15);
            // The highlighted chip is whatever WidgetSettings.place resolves for this widget,
            // which can be the current-location fallback.
            t.setGravity(Gravity.CENTER); t.setPadding(dp(16),dp(10),dp(16),dp(10)); t.setBackground(round(LocationPages.same(p,WidgetSettings.place(this,id))?0xff3b7893:0xff29475d,20));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(46)); lp.setMargins(0,0,dp(8),0); line.addView(t,lp);
            // Choosing a chip stores the whole place object as JSON and dims every other chip to
            // 55% alpha.
            t.setOnClickListener(v->{settings.edit().putString("place67",p.toString()).apply(); for(int j=0;j<line.getChildCount();j++) line.getChildAt(j).setAlpha(line.getChildAt(j)==t?1f:.55f); paint();}); }
        scroll.addView(line); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)));
    }
}
