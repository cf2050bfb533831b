/*
 * Builds the ordered list of location pages from stored preferences and finds the page matching
 * the selected location. Locations are JSON objects with lat and lon. valid() checks their ranges,
 * and same() treats two valid ones within 0.002 degrees on both axes as duplicates.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationPages {
    static boolean valid(JSONObject item){return WeatherStore.has(item,"lat")&&WeatherStore.has(item,"lon")&&Math.abs(item.optDouble("lat"))<=90&&Math.abs(item.optDouble("lon"))<=180;}
    /**
     * If either side is invalid the result is false, so invalid entries never count as duplicates.
     */
    static boolean same(JSONObject a,JSONObject b){return valid(a)&&valid(b)&&Math.abs(a.optDouble("lat",999)-b.optDouble("lat",-999))<.002&&Math.abs(a.optDouble("lon",999)-b.optDouble("lon",-999))<.002;}
    static JSONObject current(Context c){try{return new JSONObject().put("city",WeatherStore.city(c)).put("lat",WeatherStore.lat(c)).put("lon",WeatherStore.lon(c)).put("region",WeatherStore.region(c)).put("country",WeatherStore.country(c));}catch(Exception e){return new JSONObject();}}
    /**
     * Missing or unparsable stored GPS data yields an empty object, which valid() rejects.
     */
    static JSONObject gps(Context c){try{return new JSONObject(WeatherStore.prefs(c).getString("gps62","{}"));}catch(Exception e){return new JSONObject();}}
    /**
     * commit() writes synchronously, so the saved GPS entry can be read right after the call.
     */
    static void saveGps(Context c){WeatherStore.prefs(c).edit().putString("gps62",current(c).toString()).commit();}
    // GPS location first, then favourites, then the selected location, skipping duplicates.
    static JSONArray all(Context c){JSONArray out=new JSONArray();JSONObject g=gps(c);try{g.put("gps",true);}catch(Exception ignored){} if(valid(g))out.put(g);JSONArray f=WeatherStore.favorites(c);for(int i=0;i<f.length();i++){JSONObject item=f.optJSONObject(i);boolean dup=false;for(int j=0;j<out.length();j++) if(same(item,out.optJSONObject(j)))dup=true;if(valid(item)&&!dup)out.put(item);}if(WeatherStore.prefs(c).getBoolean("locationSelected61",false)){JSONObject cur=current(c);boolean dup=false;for(int i=0;i<out.length();i++) if(same(cur,out.optJSONObject(i)))dup=true;if(valid(cur)&&!dup)out.put(cur);}return out;}
    /**
     * Falls back to page 0 when the current location matches none.
     */
    static int selected(Context c,JSONArray all){JSONObject current=current(c);for(int i=0;i<all.length();i++)if(same(current,all.optJSONObject(i)))return i;return 0;}
}
