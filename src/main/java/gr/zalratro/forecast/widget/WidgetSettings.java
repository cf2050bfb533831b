/*
 * Keeps each widget's settings in its own private preferences file and turns them into drawing
 * values: background colors, text ink, opacity and a size factor. enter and leave bind a context
 * and widget id to the current thread; outside that window mode and opacity fall back to auto and
 * full opacity.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSettings {
    static final ThreadLocal<Integer> ID = new ThreadLocal<>();
    static final ThreadLocal<Context> CTX = new ThreadLocal<>();
    static void enter(Context c, int id){ CTX.set(c); ID.set(id); }
    static void leave(){ CTX.remove(); ID.remove(); }
    static SharedPreferences prefs(Context c,int id){ return c.getSharedPreferences("widget66:"+id, Context.MODE_PRIVATE); }
    static String mode(){ Context c=CTX.get(); Integer id=ID.get(); return c==null||id==null?"auto":prefs(c,id).getString("mode","auto"); }
    /**
     * A stored percent becomes an alpha byte: 85 gives 216.75, rounded to 217, and 100 gives 255.
     */
    static int opacity(){ Context c=CTX.get(); Integer id=ID.get(); return c==null||id==null?255:Math.round(prefs(c,id).getInt("opacity",85)*2.55f); }
    // Size factor of the given area against the widget type's base cell size, then the user's scale
    static float scale(Context c,int id,int type,float h,float base){
        int tileW = (type!=0&&type!=6&&type!=8) ? 340 : 170;
        int tileH = (type==0||type==7||type==9||type==10) ? 85 : 170;
        // With h 340: type 1 and base 170 give 1, so factor 1; type 10 and base 65 give about
        // 0.76, root 0.87; type 0 gives 4, root 2, clamped to 1.6.
        float s=h*base/(tileW*tileH);
        float result=Math.max(.8f, Math.min(1.6f, (float)Math.sqrt(s)));
        return result*prefs(c,id).getInt("scale",100)/100f;
    }
    static int[] colors(Context c, JSONObject d){
        // none yields a fully transparent pair; auto defers to colors picked from the weather
        // data.
        String m=mode(); if(m.equals("none")) return new int[]{0,0};
        if(m.equals("light")) return new int[]{0xffdce8ef,0xffc6d9e6};
        if(m.equals("dark")) return new int[]{0xff15293e,0xff223d54};
        return WeatherWidget.widgetColors(d);
    }
    /**
     * In light mode four light text colors are swapped for one dark ink; every other color passes
     * through.
     */
    static int ink(int color){ return mode().equals("light") && (color==0xffffffff || color==0xfff2f6ff ||color==0xfff5f7ff || color==0xffdceaf6)?0xff16314a:color; }
    /**
     * Entries without lat, lon or a non-empty city are dropped.
     */
    static JSONArray places(Context c){ JSONArray out=new JSONArray(), all=LocationPages.all(c); for(int i=0;i<all.length();i++){ JSONObject p=all.optJSONObject(i); if(p!=null && WeatherStore.has(p,"lat") && WeatherStore.has(p,"lon") && !p.optString("city").isEmpty()) out.put(p);} return out; }
    /**
     * A saved place counts only if it still matches a listed place; otherwise, or on unparsable
     * JSON, the current location is returned.
     */
    static JSONObject place(Context c,int id){ try{ JSONObject saved=new JSONObject(prefs(c,id).getString("place67","{}")); JSONArray all=places(c); for(int i=0;i<all.length();i++) if(LocationPages.same(saved,all.optJSONObject(i))) return all.optJSONObject(i);}catch(Exception ignored){} return LocationPages.current(c); }
    /**
     * Without a bound widget id the store's own city is used.
     */
    static String city(Context c){ Integer id=ID.get(); return id==null?WeatherStore.city(c):place(c,id).optString("city",WeatherStore.city(c)); }
    static JSONObject data(Context c,int id){ return WeatherStore.readAt(c, place(c,id)); }
}
