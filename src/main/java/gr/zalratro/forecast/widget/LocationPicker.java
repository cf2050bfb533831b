/*
 * Runs a full-screen dialog for choosing a location over a map. Typed text is matched against
 * coordinates, a bundled list of Greek place names and the Open-Meteo geocoding service, and a map
 * tap is reverse geocoded. Both paths end in preview, which shows the place with a live forecast
 * and lets the user add it as a favorite and select it. Network and file work runs on
 * WeatherStore.EXEC, and results come back through runOnUiThread. Two counters, searchVersion and
 * previewVersion, are bumped on new requests, edits and dismissal so that late background results
 * are dropped. show must run first, because it creates the views the other methods use.
 */
package gr.zalratro.forecast.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationPicker {
    final MainActivity activity;
    /**
     * Created anew on each show; the background callbacks check isShowing on it before touching
     * views.
     */
    Dialog dialog;

    EditText query;

    TextView message;

    LinearLayout results;

    LinearLayout preview;

    LinearLayout resultsPanel;

    /**
     * Created in show with the stored coordinates; its tap callback is chooseMap.
     */
    PlaceMap map;

    /**
     * Set by preview to the place being shown.
     */
    JSONObject chosen;

    /**
     * Lazily loaded from the bundled asset by local; it stays an empty array if loading fails, so
     * a failed load is not retried.
     */
    JSONArray greekPlaces;

    /**
     * Generation counter for searches: a background search posts results only if the value it
     * captured still equals this field. It is only changed and compared on the UI thread.
     */
    int searchVersion = 0;

    /**
     * Same guard as searchVersion, but for reverse geocoding and forecast previews.
     */
    int previewVersion = 0;

    /**
     * Initial map center, read from WeatherStore at construction.
     */
    double lat;

    double lon;

    /**
     * Bound to the main looper so the debounced search runs on the UI thread and can read the
     * EditText.
     */
    final Handler searchHandler = new Handler(Looper.getMainLooper());

    LocationPicker(MainActivity activity) {
        this.activity = activity;
        lat = WeatherStore.lat(activity);
        lon = WeatherStore.lon(activity);
    }

    /**
     * Builds the place object used throughout: the name is passed through PlaceNames.canonical
     * and country defaults to "GR", which callers overwrite for geocoded results. If building
     * throws, it returns an empty object rather than failing.
     */
    JSONObject place(String name, double lat, double lon, String region) {
        try {
            return new JSONObject().put("city", PlaceNames.canonical(name)).put("lat", lat).put("lon", lon).put("region", region).put("country", "GR");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Five fixed Greek cities with their coordinates and regions, in the same shape that place
     * produces.
     */
    JSONArray suggestions() {
        return new JSONArray()
            .put(place("Αθήνα", 37.9838, 23.7275, "Αττική"))
            .put(place("Θεσσαλονίκη", 40.6401, 22.9444, "Κεντρική Μακεδονία"))
            .put(place("Πάτρα", 38.2466, 21.7346, "Δυτική Ελλάδα"))
            .put(place("Ηράκλειο", 35.3387, 25.1442, "Κρήτη"))
            .put(place("Λάρισα", 39.6390, 22.4191, "Θεσσαλία"));
    }

    TextView label(String value, int sp, boolean bold) {
        TextView view = activity.text(value, sp, bold);
        view.setTextColor(Color.rgb(32, 62, 85));
        return view;
    }

    /**
     * A button styled as a flat text link, used for every icon and text action in the dialog.
     */
    TextView action(String value, Runnable runnable) {
        TextView view = activity.button(value, runnable);
        view.setTextColor(Color.rgb(36, 109, 154));
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Builds the whole view tree in order: a search bar, then a FrameLayout stacking the map, the
     * zoom and GPS controls, the attribution, the radar switch, the scrolling results panel and
     * the bottom preview card. Views added later draw above the map.
     */
    void show() {
        dialog = new Dialog(activity);

        LinearLayout root = activity.column();
        root.setBackgroundColor(Color.rgb(240, 243, 247));

        LinearLayout top = new LinearLayout(activity);
        top.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The back arrow only dismisses; the dismiss listener below does the cleanup.
        top.addView(action("‹", () -> dialog.dismiss()), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));

        query = new EditText(activity);
        query.setTextColor(Color.rgb(30, 61, 84));
        query.setHintTextColor(Color.rgb(120, 136, 149));
        query.setTypeface(activity.body);
        query.setTextSize(16);
        query.setHint("Πόλη, βουνό ή συντεταγμένες");
        query.setSingleLine(true);
        query.setBackgroundColor(Color.TRANSPARENT);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        top.addView(query, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
        top.addView(action("⌕", this::search), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(48)));
        root.addView(top);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalidate pending searches and previews, then debounce a new search
                searchVersion++;
                previewVersion++;
                searchHandler.removeCallbacksAndMessages(null);
                if (s.length() >= 2) searchHandler.postDelayed(LocationPicker.this::search, 400);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        query.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });

        FrameLayout body = new FrameLayout(activity);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Taps on the map are routed to chooseMap with the tapped coordinates.
        map = new PlaceMap(activity, lat, lon, this::chooseMap);
        body.addView(map, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout controls = activity.column();
        // The GPS button closes the picker before asking the activity for a fix.
        controls.addView(action("⌖", () -> {
            dialog.dismiss();
            activity.requestGps();
        }), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        controls.addView(action("+", () -> map.zoom(1)), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        controls.addView(action("−", () -> map.zoom(-1)), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        controls.setBackground(activity.bg(0xf4ffffff, 24));
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        controlsParams.setMargins(0, activity.dp(15), activity.dp(14), 0);
        body.addView(controls, controlsParams);

        TextView attribution = label("© Esri · Συντελεστές", 10, false);
        attribution.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        attribution.setBackgroundColor(0xe6ffffff);
        attribution.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.arcgis.com/home/item.html?id=30e5fe3149c34df1ba922e6f5bbf808f")));
            } catch (Exception ignored) {
            }
        });
        body.addView(attribution, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

        Switch radar = new Switch(activity);
        radar.setText("Ραντάρ");
        radar.setTextColor(Color.rgb(32, 62, 85));
        radar.setTextSize(12);
        radar.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        radar.setMinHeight(activity.dp(36));
        radar.setBackground(activity.bg(0xf4ffffff, 18));
        FrameLayout.LayoutParams radarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        radarParams.setMargins(activity.dp(10), 0, 0, activity.dp(4));
        body.addView(radar, radarParams);
        // The attribution text follows the radar state. The listener is attached before
        // setChecked(true), so that first change also runs it and turns radar on in the map.
        radar.setOnCheckedChangeListener((v, on) -> {
            map.setRadar(on);
            attribution.setText(on ? "© Esri · RainViewer" : "© Esri · Συντελεστές");
        });
        radar.setChecked(true);

        resultsPanel = activity.column();
        resultsPanel.setBackground(activity.bg(0xfaffffff, 24));
        resultsPanel.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(10));
        message = label("Αναζήτηση τοποθεσίας", 18, true);
        resultsPanel.addView(message);
        results = activity.column();
        resultsPanel.addView(results);
        Switch live = new Switch(activity);
        live.setText("Live τοποθεσία");
        live.setTextColor(Color.rgb(44, 80, 106));
        live.setTypeface(activity.body);
        live.setMinHeight(activity.dp(46));
        // Persists the live-location choice under the "liveLocation62" key. Turning it on closes
        // the picker and starts a GPS request; turning it off only saves the flag.
        live.setChecked(WeatherStore.prefs(activity).getBoolean("liveLocation62", false));
        live.setOnCheckedChangeListener((v, on) -> {
            WeatherStore.prefs(activity).edit().putBoolean("liveLocation62", on).apply();
            if (on) {
                dialog.dismiss();
                activity.requestGps();
            }
        });
        resultsPanel.addView(live);
        // The ScrollView, not resultsPanel itself, is what hideResults and search hide and show,
        // through resultsPanel.getParent().
        ScrollView resultsScroll = new ScrollView(activity);
        resultsScroll.setFillViewport(false);
        resultsScroll.addView(resultsPanel);
        FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        resultParams.setMargins(activity.dp(12), activity.dp(12), activity.dp(70), activity.dp(100));
        body.addView(resultsScroll, resultParams);

        // Clears the result rows; results must already exist at this point.
        showResults(new JSONArray(), true);

        preview = activity.column();
        preview.setPadding(activity.dp(22), activity.dp(18), activity.dp(22), activity.dp(10));
        preview.setBackground(activity.bg(0xfaffffff, 28));
        preview.setVisibility(View.GONE);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        previewParams.setMargins(activity.dp(16), 0, activity.dp(16), activity.dp(30));
        body.addView(preview, previewParams);
        // Focusing the search field brings the results back and hides the preview card, so the two
        // never cover each other at once.
        query.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                resultsScroll.setVisibility(View.VISIBLE);
                preview.setVisibility(View.GONE);
            }
        });

        dialog.setContentView(root);
        // Bumping both counters and removing queued callbacks makes any search or preview
        // finishing after dismissal do nothing. The map is then closed.
        dialog.setOnDismissListener(d -> {
            searchVersion++;
            previewVersion++;
            searchHandler.removeCallbacksAndMessages(null);
            map.close();
        });
        dialog.show();
        // Window changes are made after show, so the dialog fills the screen with a transparent
        // frame and resizes for the keyboard.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SafeInsets.dialog(root);
    }

    /**
     * Rebuilds the result rows. With local true the entries are already place objects; otherwise
     * each raw geocoding entry is converted from its name, latitude, longitude, admin1 and
     * country_code fields. Entries that are not objects or fail LocationPages.valid are skipped.
     */
    void showResults(JSONArray list, boolean local) {
        results.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            JSONObject raw = list.optJSONObject(i);
            if (raw == null) continue;
            JSONObject item = local ? raw : place(
                raw.optString("name"),
                raw.optDouble("latitude"),
                raw.optDouble("longitude"),
                raw.optString("admin1")
            );
            try {
                if (!local) item.put("country", raw.optString("country_code"));
            } catch (Exception ignored) {
            }
            if (!LocationPages.valid(item)) continue;
            String region = item.optString("region");
            // A row reads "city  ·  region", or just the city when the region is empty.
            TextView row = label(item.optString("city") + (region.isEmpty() ? "" : "  ·  " + region), 16, false);
            row.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
            row.setMinHeight(activity.dp(48));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(activity.bg(0xffedf4fb, 10));
            // Tapping a row hides the results and keyboard, centers the map on the place at zoom 8
            // and opens its preview.
            row.setOnClickListener(v -> {
                hideResults();
                map.center(item.optDouble("lat"), item.optDouble("lon"), 8);
                preview(item);
            });
            results.addView(row);
        }
    }

    /**
     * Hides the results scroll container, drops focus from the search field and closes the soft
     * keyboard.
     */
    void hideResults() {
        ((View) resultsPanel.getParent()).setVisibility(View.GONE);
        query.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
    }

    /**
     * Key used for name matching and de-duplication. NFD splits accented letters, the regex
     * removes the combining marks, and the text is lowercased with the root locale. Final sigma is
     * then mapped to σ, so "Ηράκλειο" and "ηρακλειο" give the same key, as do names ending in ς or
     * σ.
     */
    static String normalized(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace('ς', 'σ').trim();
    }

    /**
     * Runs on the executor thread. It is synchronized because greekPlaces is loaded lazily and
     * could otherwise be loaded or read by two searches at once.
     */
    synchronized JSONArray local(String text) {
        JSONArray out = new JSONArray();
        String value = text.trim();
        // Coordinates may be separated by commas, semicolons or spaces. "37.98, 23.72" splits into
        // two numbers, but "37,98 23,72" splits into four parts and is treated as a name.
        String[] parts = value.split("[,; ]+");
        if (parts.length == 2) {
            try {
                double parsedLat = Double.parseDouble(parts[0]);
                double parsedLon = Double.parseDouble(parts[1]);
                // Only in-range pairs are accepted; the raw text becomes the place name with an
                // empty region. Pairs out of range, or parts that fail to parse, fall through to
                // the name search.
                if (Math.abs(parsedLat) <= 90 && Math.abs(parsedLon) <= 180) {
                    return out.put(place(value, parsedLat, parsedLon, ""));
                }
            } catch (Exception ignored) {
            }
        }
        if (greekPlaces == null) {
            // The asset is read fully into memory in 8 KB chunks and then parsed as UTF-8 JSON.
            try (InputStream in = activity.getAssets().open("search-places119.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) output.write(buffer, 0, count);
                greekPlaces = new JSONArray(output.toString("UTF-8"));
            } catch (Exception ignored) {
                greekPlaces = new JSONArray();
            }
        }
        String needle = normalized(text);
        // First pass collects prefix matches, second pass the remaining substring matches
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < greekPlaces.length() && out.length() < 8; i++) {
            JSONObject place = greekPlaces.optJSONObject(i);
            if (place == null) continue;
            String name = place.optString("name");
            String normalized = normalized(name);
            if ((pass == 0 && normalized.startsWith(needle)) || (pass == 1 && !normalized.startsWith(needle) && normalized.contains(needle))) {
                out.put(place(name, place.optDouble("lat"), place.optDouble("lon"), "Ελλάδα"));
            }
        }
        return out;
    }

    /**
     * Runs from the debounce, the search button and the keyboard action. It first removes any
     * queued debounced search so the same text is not searched twice.
     */
    void search() {
        searchHandler.removeCallbacksAndMessages(null);

        String text = query.getText().toString().trim();

        // Fewer than two characters after trimming only shows a hint, and the counter is not
        // bumped.
        if (text.length() < 2) {
            message.setText("Συμπλήρωσε τουλάχιστον 2 γράμματα");
            return;
        }

        // The value captured here lets the posted results check that no newer search or edit has
        // happened since.
        int version = ++searchVersion;

        ((View) resultsPanel.getParent()).setVisibility(View.VISIBLE);

        message.setText("Αναζήτηση…");

        WeatherStore.EXEC.execute(() -> {
            // Local matches are shown at once, before the network reply.
            JSONArray fast = local(text);
            if (fast.length() > 0) activity.runOnUiThread(() -> {
                if (version == searchVersion && dialog.isShowing()) {
                    message.setText("Αποτελέσματα");
                    showResults(fast, true);
                }
            });
            // Six or more local matches are taken as enough. Text made only of digits, signs,
            // dots, commas, semicolons and spaces skips the network, so coordinate input never
            // reaches the geocoder.
            if (fast.length() >= 6 || text.matches("^[-+0-9.,; ]+$")) {
                // With no local match either, the earlier rows are cleared and the search ends.
                if (fast.length() == 0) activity.runOnUiThread(() -> {
                    if (version == searchVersion && dialog.isShowing()) { message.setText("Δεν βρέθηκε περιοχή"); showResults(fast, true); }
                });
                return;
            }
            try {
                JSONObject response = WeatherStore.request(
                        "https://geocoding-api.open-meteo.com/v1/search?count=10&language=el&format=json&name="
                                + WeatherStore.enc(text),
                        false
                );

                JSONArray array = response.optJSONArray("results");
                // The merged list keeps the local matches first and adds remote places whose
                // normalized name is not yet present, up to 10 in total. For example, 3 local
                // matches leave room for at most 7 remote ones.
                java.util.Set<String> seen = new java.util.HashSet<>();
                JSONArray combined = new JSONArray();
                for (int i = 0; i < fast.length(); i++) {
                    JSONObject place = fast.optJSONObject(i);
                    combined.put(place);
                    seen.add(normalized(place.optString("city")));
                }
                for (int i = 0; array != null && i < array.length() && combined.length() < 10; i++) {
                    JSONObject place = array.optJSONObject(i);
                    if (place != null && seen.add(normalized(place.optString("name")))) {
                        JSONObject converted = place(place.optString("name"), place.optDouble("latitude"), place.optDouble("longitude"), place.optString("admin1"));
                        // A JSON failure here ends up in the catch below, like a network failure.
                        converted.put("country", place.optString("country_code"));
                        combined.put(converted);
                    }
                }
                activity.runOnUiThread(() -> {
                    if (version != searchVersion || !dialog.isShowing()) return;
                    message.setText(combined.length() == 0 ? "Δεν βρέθηκε περιοχή" : "Αποτελέσματα");
                    // Entries are already converted, so they are shown with local set to true.
                    showResults(combined, true);
                });
            } catch (Exception e) {
                // On failure the local results stay on screen if there were any; otherwise the
                // user is told to pick a point on the map.
                if (fast.length() == 0) activity.runOnUiThread(() -> {
                    if (version == searchVersion && dialog.isShowing()) message.setText("Επίλεξε σημείο στον χάρτη");
                });
            }
        });
    }

    /**
     * Map-tap callback. It hides the results, shows a placeholder card and reverse geocodes in the
     * background. The captured previewVersion drops the answer if the user taps again or edits
     * first.
     */
    void chooseMap(double latitude, double longitude) {
        hideResults();
        int version = ++previewVersion;
        preview.removeAllViews();
        preview.setVisibility(View.VISIBLE);
        preview.addView(label("Εύρεση περιοχής…", 19, true));
        WeatherStore.EXEC.execute(() -> {
            // Fallback name is the coordinates rounded to three decimals with a dot separator, for
            // example 40.6401, 22.9444 gives "40.640, 22.944".
            String city = String.format(Locale.ROOT, "%.3f, %.3f", latitude, longitude);
            String country = "";
            String region = "";
            try {
                // Asks the platform Geocoder for one address in Greek. The locality is preferred,
                // then the sub-locality, then the coordinate text. Any failure keeps the
                // coordinate name with an empty region and country.
                List<Address> found = new Geocoder(activity, Locale.forLanguageTag("el-GR")).getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    city = address.getLocality() != null
                            ? address.getLocality()
                            : address.getSubLocality() != null ? address.getSubLocality() : city;
                    region = address.getAdminArea() == null ? "" : address.getAdminArea();
                    country = address.getCountryCode() == null ? "" : address.getCountryCode();
                }
            } catch (Exception ignored) {
            }

            JSONObject place = place(city, latitude, longitude, region);

            try {
                place.put("country", country);
            } catch (Exception ignored) {
            }

            activity.runOnUiThread(() -> {
                // preview bumps previewVersion again for its own forecast request.
                if (version == previewVersion && dialog.isShowing()) preview(place);
            });
        });
    }

    /**
     * Shows the card for a place and loads its current forecast in the background. Invalid places
     * are ignored, leaving any previous card as it was.
     */
    void preview(JSONObject place) {
        if (!LocationPages.valid(place)) return;

        chosen = place;
        // A newer preview or edit invalidates this one's forecast reply.
        int version = ++previewVersion;
        preview.removeAllViews();
        preview.setVisibility(View.VISIBLE);

        preview.addView(label(place.optString("city"), 25, true));

        preview.addView(label(place.optString("region"), 12, false));

        LinearLayout weatherRow = new LinearLayout(activity);
        weatherRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView weather = label("Ανανέωση πρόγνωσης…", 16, false);
        weatherRow.addView(weather, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView icon = new ImageView(activity);
        // Software rendering is needed because the icon is a PictureDrawable, which
        // hardware-accelerated canvases do not draw on older Android versions.
        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        weatherRow.addView(icon, new LinearLayout.LayoutParams(activity.dp(78), activity.dp(78)));
        preview.addView(weatherRow);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(
            action("Λεπτομέρειες", () -> activity.startActivity(new Intent(
                Intent.ACTION_VIEW,

                Uri.parse(
                    "https://weather-site.example/forecast/?route=now&lat="
                            + place.optDouble("lat")
                            + "&lon="
                            + place.optDouble("lon")
                            + "&city="
                            + Uri.encode(
                                place.optString("city")
                            )
                )
            ))),
            new LinearLayout.LayoutParams(0, activity.dp(48), 1)
        );
        buttons.addView(
            action("Προσθήκη", () -> {
                WeatherStore.addFavorite(activity, place);
                dialog.dismiss();
                activity.select(place, true);
            }),
            new LinearLayout.LayoutParams(0, activity.dp(48), 1)
        );
        preview.addView(buttons);

        WeatherStore.EXEC.execute(() -> {
            try {
                JSONObject data = WeatherStore.preview(activity, place);

                activity.runOnUiThread(() -> {
                    if (version != previewVersion
                            || !dialog.isShowing()) return;

                    JSONObject current = data.optJSONObject("current");

                    // Shows the temperature with no decimals, followed by the condition text for
                    // weatherCode, where -1 is passed when the code is missing.
                    weather.setText(
                        WeatherStore.number(current, "temperature", 0)
                                + "°  ·  "
                                + WeatherStore.condition(current.optInt("weatherCode", -1))
                    );

                    Picture picture = WeatherIcon.picture(
                        activity,
                        current
                    );

                    // The icon stays empty when no picture can be drawn for the current
                    // conditions.
                    if (picture != null) icon.setImageDrawable(new PictureDrawable(picture));
                });
            } catch (Exception e) {
                // A failed forecast only replaces the loading text; the Add button still works.
                activity.runOnUiThread(() -> {
                    if (version == previewVersion
                            && dialog.isShowing()) weather.setText("Η πρόγνωση δεν φορτώθηκε ακόμη");
                });
            }
        });
    }
}
