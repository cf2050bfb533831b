// Stands in for the public-holiday service (https://date.nager.at/api/v3/PublicHolidays/YEAR/COUNTRY):
// computes Greece's national holidays for the year, the movable ones from Orthodox Easter. Other countries: 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.time.LocalDate;

public class Holidays implements HttpHandler {
    /** Orthodox Easter Sunday (Meeus' Julian algorithm, moved to the Gregorian calendar: +13 days in 1900–2099). */
    static LocalDate easter(int year) {
        int d = (19 * (year % 19) + 15) % 30, e = (2 * (year % 4) + 4 * (year % 7) - d + 34) % 7;
        return LocalDate.of(year, (d + e + 114) / 31, (d + e + 114) % 31 + 1).plusDays(13);
    }

    @Override public void handle(HttpExchange ex) throws java.io.IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        // Only GR is answered here. The real service returns holidays for many other country
        // codes, which get 404 in this stub.
        if (p.length != 6 || !p[3].equals("PublicHolidays") || !p[5].equals("GR") || !p[4].matches("(19|20)\\d\\d")) {
            Stubs.send(ex, 404, "text/plain", "not found");
            return;
        }
        int y = Integer.parseInt(p[4]);
        LocalDate easter = easter(y);
        Object[][] days = {
            {LocalDate.of(y, 1, 1), "Πρωτοχρονιά", "New Year's Day"},
            {LocalDate.of(y, 1, 6), "Θεοφάνεια", "Epiphany"},
            {easter.minusDays(48), "Καθαρά Δευτέρα", "Clean Monday"},
            {LocalDate.of(y, 3, 25), "Ευαγγελισμός της Θεοτόκου", "Independence Day"},
            {easter.minusDays(2), "Μεγάλη Παρασκευή", "Good Friday"},
            {easter, "Κυριακή του Πάσχα", "Easter Sunday"},
            {easter.plusDays(1), "Δευτέρα του Πάσχα", "Easter Monday"},
            {LocalDate.of(y, 5, 1), "Εργατική Πρωτομαγιά", "Labour Day"},
            {easter.plusDays(50), "Αγίου Πνεύματος", "Whit Monday"},
            {LocalDate.of(y, 8, 15), "Κοίμηση της Θεοτόκου", "Assumption Day"},
            {LocalDate.of(y, 10, 28), "Επέτειος του Όχι", "Ochi Day"},
            {LocalDate.of(y, 12, 25), "Χριστούγεννα", "Christmas Day"},
            {LocalDate.of(y, 12, 26), "Σύναξη της Υπεραγίας Θεοτόκου", "Glorifying of the Mother of God"}};
        java.util.Arrays.sort(days, (a, b) -> ((LocalDate) a[0]).compareTo((LocalDate) b[0]));
        StringBuilder out = new StringBuilder("[");
        for (Object[] d : days) {
            boolean fixed = !d[2].toString().matches("Clean Monday|Good Friday|Easter Sunday|Easter Monday|Whit Monday");
            out.append(out.length() > 1 ? "," : "").append("{\"date\":\"").append(d[0]).append("\",\"localName\":\"").append(d[1])
                    .append("\",\"name\":\"").append(d[2]).append("\",\"countryCode\":\"GR\",\"fixed\":").append(fixed)
                    .append(",\"global\":true,\"counties\":null,\"launchYear\":null,\"types\":[\"Public\"]}");
        }
        Stubs.send(ex, 200, "application/json", out.append("]").toString());
    }
}
