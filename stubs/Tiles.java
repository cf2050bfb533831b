// Stands in for the map services: the radar index (https://api.rainviewer.com/public/weather-maps.json, frames
// every 10 minutes for the last 2 hours), radar tiles (https://tilecache.rainviewer.com/v2/radar/TIME/256/Z/X/Y/2/0_1.png,
// drawn from ModelGrid.rain at the frame time) and base-map tiles
// (https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/Z/Y/X, plain generated tiles).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Serves a radar frame index for the last two hours in 10-minute steps, radar tiles painted pixel
 * by pixel from ModelGrid.rain at the frame time, and base-map tiles.
 */
public class Tiles implements HttpHandler {
    static final Pattern RADAR = Pattern.compile("/v2/radar/(\\d+)/256/(\\d+)/(\\d+)/(\\d+)/2/0_1\\.png");
    static final Pattern TOPO = Pattern.compile("/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/(\\d+)/(\\d+)/(\\d+)");

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Matcher radar = RADAR.matcher(path), topo = TOPO.matcher(path);
        if (path.equals("/public/weather-maps.json")) {
            long now = System.currentTimeMillis() / 1000, last = now / 600 * 600;
            StringBuilder past = new StringBuilder();
            for (long t = last - 7200; t <= last; t += 600)
                past.append(past.length() > 0 ? "," : "").append("{\"time\":").append(t).append(",\"path\":\"/v2/radar/").append(t).append("\"}");
            Stubs.send(ex, 200, "application/json", "{\"version\":\"2.0\",\"generated\":" + now
                    + ",\"host\":\"https://tilecache.rainviewer.com\",\"radar\":{\"past\":[" + past + "],\"nowcast\":[]},\"satellite\":{\"infrared\":[]}}");
        } else if (radar.matches() && Integer.parseInt(radar.group(2)) <= 20) {
            int z = Integer.parseInt(radar.group(2)), x = Integer.parseInt(radar.group(3)), y = Integer.parseInt(radar.group(4));
            double t = Long.parseLong(radar.group(1)) / 3600.0, size = 256.0 * (1L << z);
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < 256; py++) {
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y * 256 + py + 0.5) / size))));
                for (int px = 0; px < 256; px++) {
                    double lon = (x * 256 + px + 0.5) / size * 360 - 180, mm = ModelGrid.rain(lat, lon, t);
                    if (mm >= 0.1) image.setRGB(px, py, new Color(40, (int) Math.max(60, 200 - mm * 12), 255, (int) Math.min(255, 90 + mm * 15)).getRGB());
                }
            }
            Stubs.send(ex, 200, "image/png", png(image));
        } else if (topo.matches() && Integer.parseInt(topo.group(1)) <= 23) {
            // Real World_Topo_Map tiles show map imagery; here every tile is one flat color with a
            // border, whatever z, y and x are.
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE9EDE4));
            g.fillRect(0, 0, 256, 256);
            g.setColor(new Color(0xC9D0C6));
            g.drawRect(0, 0, 255, 255);
            g.dispose();
            Stubs.send(ex, 200, "image/png", png(image));
        } else Stubs.send(ex, 404, "text/plain", "not found");
    }

    static byte[] png(BufferedImage image) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
