/*
 * Turns one weather snapshot into six activity scores from 0 to 100, one per NAMES entry, and can
 * condense a day's hourly forecast into such a snapshot. Summaries from daily() feed calculate()
 * the same way a current or hourly entry does.
 */
package gr.zalratro.forecast.widget;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityScores {
    static final String[] NAMES = {"Τρέξιμο", "Ποδήλατο", "Πεζοπορία", "Κηπουρική", "Παραλία", "Μετακινήσεις"};
    static int[] calculate(JSONObject h) {
        int[] out = new int[6];
        // A missing temperature, wind or precipitation value makes every score -1, which callers
        // show as a dash.
        if (!WeatherStore.has(h, "temperature") || !WeatherStore.has(h, "windSpeed") || !WeatherStore.has(h, "precipitation")) { Arrays.fill(out, -1); return out; }
        double t = h.optDouble("temperature"), wind = h.optDouble("windSpeed"), rain = h.optDouble("precipitation");
        for (int i=0;i<6;i++) {
            // The ideal temperature is 27 for index 4, 20 for index 3 and 17 otherwise, and a
            // score loses 2.3 points per degree away from it.
            double temp = 100 - Math.abs(t - (i == 4 ? 27 : i == 3 ? 20 : 17)) * 2.3;
            // Example for index 1 with t=22, wind=20 and rain=0.5: 100 - 5×2.3 = 88.5, then 88.5 -
            // 8×2 - 11 = 61.5, which is stored as 61.
            double score = temp - Math.max(0,wind-12) * (i == 1 ? 2 : 1.2) - rain * 22;
            if (h.optInt("weatherCode") >= 95) score = Math.min(score, 5);
            if (WeatherStore.has(h,"uv") && h.optDouble("uv") > 6) score -= 12;
            out[i] = (int)Math.max(0, Math.min(100, score));
        }
        return out;
    }
    /**
     * Averages temperature over the chosen day's entries from 07:00 to 19:59 and keeps the highest
     * wind, rain, UV and most severe weather code. Returns null when no entry in that window has a
     * temperature or when any lookup or parse throws.
     */
    static JSONObject daily(JSONObject data, int offset) { try { LocalDate day=LocalDate.parse(data.getJSONObject("current").optString("time").substring(0,10)).plusDays(offset); JSONArray hourly=data.optJSONArray("hourly"); double t=0,wind=0,rain=0,uv=0; int code=0,count=0; for(int i=0;hourly!=null&&i<hourly.length();i++){JSONObject h=hourly.optJSONObject(i); String s=h.optString("time"); if(!s.startsWith(day.toString())||s.length()<13)continue; int hour=Integer.parseInt(s.substring(11,13)); if(hour<7||hour>=20)continue; if(WeatherStore.has(h,"temperature")){t+=h.optDouble("temperature");count++;} wind=Math.max(wind,h.optDouble("windSpeed",0)); rain=Math.max(rain,h.optDouble("precipitation",0)); uv=Math.max(uv,h.optDouble("uv",0)); if(WeatherStore.severity(h.optInt("weatherCode",0))>WeatherStore.severity(code))code=h.optInt("weatherCode");} return count==0?null:new JSONObject().put("temperature",t/count).put("windSpeed",wind).put("precipitation",rain).put("uv",uv).put("weatherCode",code); } catch(Exception e){return null;} }
}
