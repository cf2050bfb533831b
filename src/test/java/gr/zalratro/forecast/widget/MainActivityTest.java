/*
 * Robolectric tests build MainActivity and check what it shows after its background loads finish:
 * the startup screen and its sections, a widget tap's place and section, swipe and pull gestures,
 * the forecast map, update handling, holidays, the trend, place search and the place map. Work
 * posted from WeatherStore's thread pool only reaches the views when the main looper runs, so each
 * test drives it through await before asserting. Preferences and static fields such as
 * AppUpdates.lastCheck are read by the activity at start, so several tests set them before
 * building it.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the launcher as the README says, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs at most 300 rounds of idling the main looper and sleeping 50 ms, about 15 seconds in
     * all, so that results posted from background threads get delivered; the final assert fails
     * with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A depth-first search through the view tree for any TextView whose text contains the given
     * substring.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void opensOnThePlaceWithItsForecastAndEverySection() throws Exception {
        // setup runs create, start and resume, which starts the forecast load for the selected
        // place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.data != null && !activity.loading);
        assertEquals("Europe/Athens", activity.data.optString("timezone"));
        assertTrue(shows(activity.root, "Αθήνα"));
        // The expected temperature is built with the same formatter the screen uses, so its
        // rounding matches.
        assertTrue(shows(activity.root, WeatherStore.number(activity.data.optJSONObject("current"), "temperature", 0) + "°"));
        for (String section : new String[]{"current", "hourly", "daily", "alerts", "trend", "calendar"})
            assertNotNull(section, activity.sections.get(section));
        // The calendar card must contain the first line that DayCalendar computes for this
        // forecast.
        assertTrue(shows(activity.sections.get("calendar"), DayCalendar.lines(activity, activity.data)[0]));
    }

    @Test public void dayActivitiesWithoutACurrentTimeShowADash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two inputs: data with no "current" at all, and a current time too short to be a full
        // timestamp.
        for (JSONObject data : new JSONObject[]{new JSONObject().put("hourly", new JSONArray()), new JSONObject().put("current", new JSONObject().put("time", "2026"))}) {
            ActivityCarousel carousel = new ActivityCarousel(activity, data);
            carousel.show(2, false); // hiking, scored on the days
            assertTrue(shows(carousel, "—"));
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void theSkyStaysOpaqueFromFrameToFrameAndSurvivesAZeroSize() throws Exception {
        // The backdrop is drawn directly, without a window, for weather code 61, which condition()
        // names as light rain.
        SkyBackdrop sky = new SkyBackdrop(Robolectric.buildActivity(MainActivity.class).get(), new JSONObject().put("weatherCode", 61));
        sky.layout(0, 0, 200, 400);
        for (int frame = 0; frame < 2; frame++) {
            Bitmap shot = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
            sky.draw(new Canvas(shot));
            // A pixel in the lower part must be fully opaque on both the first and the second
            // frame.
            assertEquals(255, Color.alpha(shot.getPixel(100, 300)));
        }
        // A zero width must not throw when drawing.
        sky.layout(0, 0, 0, 400);
        sky.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    @Test public void aWidgetTapOpensItsPlaceAndSection() throws Exception {
        JSONObject patra = new JSONObject().put("city", "Πάτρα").put("lat", 38.2466).put("lon", 21.7346).put("region", "Δυτική Ελλάδα").put("country", "GR");
        // The same extras a widget tap sends: the section to open and the place as JSON.
        Intent intent = new Intent().putExtra("section", "calendar").putExtra("widget_place67", patra.toString());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        await(() -> activity.data != null && !activity.loading);
        assertEquals("Πάτρα", WeatherStore.city(activity));
        // The forecast shown must belong to the tapped place, not to the default one.
        assertEquals(38.2466, activity.data.optDouble("latitude"), 1e-9);
        // The page must be scrolled so that the calendar section is at the top.
        assertEquals(activity.sections.get("calendar").getTop(), activity.scroll.getScrollY());
        assertTrue(shows(activity.root, "Πάτρα"));
    }

    @Test public void swipingStepsThroughTheSavedPlaces() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.data != null && !activity.loading);
        // A favourite is added before Βόλος is selected, so the swipe should land on Λάρισα.
        WeatherStore.addFavorite(activity, new JSONObject().put("city", "Λάρισα").put("lat", 39.639).put("lon", 22.4191).put("region", "Θεσσαλία").put("country", "GR"));
        activity.select(new JSONObject().put("city", "Βόλος").put("lat", 39.36).put("lon", 22.94).put("region", "Θεσσαλία").put("country", "GR"), true);
        await(() -> !activity.loading && activity.data != null);
        View region = activity.root.getChildAt(1); // plain content: the region line under the city name
        // The region line sits inside the scrolled content, so its y position is shifted by the
        // scroll offset to get a point in the scroll view's coordinates.
        float x = region.getLeft() + 20, y = region.getTop() + region.getHeight() / 2f - activity.scroll.getScrollY();
        long at = android.os.SystemClock.uptimeMillis();
        // A 200 px drag to the right in four events 16 ms apart; the vertical position stays
        // constant.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}})
            activity.scroll.dispatchTouchEvent(MotionEvent.obtain(at, at += 16, (int) step[0], x + step[1], y, 0));
        await(() -> !activity.pageAnimating && !activity.loading && activity.data != null);
        assertEquals("Λάρισα", WeatherStore.city(activity));
        assertEquals(39.639, activity.data.optDouble("latitude"), 1e-9);
    }

    @Test public void aSlowPullAtTheTopStartsTheRefresh() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.data != null && !activity.loading);
        // Precondition: the content is at its top yet can scroll down, so the pull must come from
        // the top edge and not from the end of the content.
        assertTrue(activity.scroll.getScrollY() == 0 && activity.scroll.canScrollVertically(1));
        View region = activity.root.getChildAt(1);
        float x = region.getLeft() + 20, y = region.getTop() + region.getHeight() / 2f, slop = activity.scroll.slop;
        long at = android.os.SystemClock.uptimeMillis();
        // Moves just past the touch slop, then to 1.5 slop, then to 100 px; a root moved downward
        // shows that the pull began.
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, slop * 1.1f}, {MotionEvent.ACTION_MOVE, slop * 1.5f}, {MotionEvent.ACTION_MOVE, 100}})
            activity.scroll.dispatchTouchEvent(MotionEvent.obtain(at, at += 16, (int) step[0], x, y + step[1], 0));
        assertTrue(activity.root.getTranslationY() > 0);
    }

    @Test public void theMapStepsThroughTheModelHoursAndItsFieldsKeepTheHour() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.data != null && !activity.loading);
        ViewGroup card = (ViewGroup) activity.sections.get("map");
        SeekBar hours = null;
        // Keeps the last SeekBar among the card's children.
        for (int i = 0; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof SeekBar) hours = (SeekBar) card.getChildAt(i);
        // A final copy that the lambdas below can capture.
        SeekBar bar = hours;
        // The bar reaches 16 steps once the map's model hours have loaded.
        await(() -> bar.getMax() == 16);
        bar.setProgress(2);
        // Progress 2 is expected to read "+6h".
        await(() -> shows(card, "· +6h"));
        // The second button of the card's third child selects the precipitation field.
        assertTrue(((ViewGroup) card.getChildAt(2)).getChildAt(1).performClick()); // "Βροχή"
        // After the field switch, the hour label must still read "+6h".
        await(() -> shows(card, "· +6h") && ((WeatherMap) card.getChildAt(3)).field.equals("precipitation"));
    }

    @Test public void aCachedUpdateThatFailsItsCheckIsDropped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(activity.getCacheDir(), "zalratro-update89.apk");
        // A three-byte file that cannot pass the install check, registered as the pending update.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        WeatherStore.prefs(activity).edit().putString(AppUpdates.PENDING, apk.getAbsolutePath()).putLong("updateVersion89", 2).commit();
        // Installs are allowed, so resumeInstall gets as far as checking the file.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdates.resumeInstall(activity);
        await(() -> !AppUpdates.installing);
        // A file that fails the check must clear the pending path.
        assertEquals("", WeatherStore.prefs(activity).getString(AppUpdates.PENDING, ""));
    }

    @Test public void theUpdateNotificationOpensTheOffer() throws Exception {
        AppUpdates.lastCheck = System.currentTimeMillis(); // within 15 minutes of the last automatic check
        // The "update" section extra is how the update notification opens the app.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("section", "update")).setup();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ZalratroForecast 1.1"));
    }

    @Test public void theStartFetchesHolidaysTrendAndUpdatesAndThePickerFindsPlacesOnItsMap() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.data != null && !activity.loading);
        int year = LocalDate.now().getYear();
        // Holidays load in the background; 25 March of the current year must resolve to its Greek
        // name.
        await(() -> PublicHolidays.name(activity, "GR", LocalDate.of(year, 3, 25)).equals("Ευαγγελισμός της Θεοτόκου"));
        JSONObject place = LocationPages.current(activity);
        // The trend must hold an entry at index 29, that is at least 30 days.
        await(() -> SeasonalDays.trend(activity, place, activity.data).optJSONObject(29) != null);
        AppUpdates.check(activity, true); // the settings' button; the start's own check is throttled after an earlier test
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(shows(update.getWindow().getDecorView(), "ZalratroForecast 1.1"));
        update.dismiss();
        LocationPicker picker = new LocationPicker(activity);
        picker.show();
        // The local lookup has no entry for this name, so the result shown next must come from the
        // search.
        assertEquals(0, picker.local("Περιστέρι").length());
        picker.query.setText("Περιστέρι");
        picker.search();
        await(() -> shows(picker.resultsPanel, "Περιστέρι"));
        // The map is laid out at 512×512 and drawn repeatedly until at least four tiles are in
        // memory and none has failed.
        picker.map.layout(0, 0, 512, 512);
        Canvas canvas = new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        await(() -> { picker.map.draw(canvas); return picker.map.memory.size() >= 4 && picker.map.failed.isEmpty(); });
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aTapInARepeatedWorldPicksAPlaceInRangeAndMarksIt() throws Exception {
        double[] picked = new double[2];
        // The callback stores the latitude and longitude of the tapped point in picked.
        PlaceMap map = new PlaceMap(Robolectric.buildActivity(MainActivity.class).get(), 38, 23, (lat, lon) -> { picked[0] = lat; picked[1] = lon; });
        new FrameLayout(map.getContext()).addView(map);
        map.layout(0, 0, 512, 512);
        // 1.6 world widths, enough to pan past one whole copy of the world.
        float pan = (float) (map.world() * 1.6); // right, past a whole world
        long at = android.os.SystemClock.uptimeMillis();
        // A drag to the right, then a tap at the centre (256, 256).
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, pan}, {MotionEvent.ACTION_UP, pan}, {MotionEvent.ACTION_DOWN, 256}, {MotionEvent.ACTION_UP, 256}})
            map.dispatchTouchEvent(MotionEvent.obtain(at, at += 16, (int) step[0], step[1], 256, 0));
        // Worked number: panning right by 1.6 worlds moves the centre 1.6 × 360 = 576° west, so 23
        // − 576 = −553°; adding 720 gives 167°, inside −180 to 180.
        assertEquals(23 - 1.6 * 360 + 720, picked[1], 1e-3);
        Bitmap shot = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shot));
        // The marker is drawn where the tap landed.
        assertEquals(0xffffffff, shot.getPixel(256, 256)); // the marker's white centre
    }
}
