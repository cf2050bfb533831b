/*
 * Checks a remote release description for a newer build, offers it in a dialog, downloads the APK
 * into the cache directory while hashing it, checks the file against the installed app, and hands
 * it to PackageInstaller. Network and file work runs on WeatherStore.EXEC, and dialogs, toasts and
 * progress are posted back to the UI thread. The static flags downloading and installing stop a
 * second download or install session from starting while one is running, and lastCheck throttles
 * automatic checks. The verified file path and its expected version code are kept in preferences,
 * so resumeInstall can finish the install on a later check, for example once the install
 * permission has been granted.
 */
package gr.zalratro.forecast.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdates {

    /**
     * Preference key holding the absolute path of a verified APK waiting to be installed; download
     * sets it, and resumeInstall clears it after committing a session or when the stored file does
     * not match.
     */
    static final String PENDING = "updatePending89";
    /**
     * Start time of the last check; reset to 0 on failure, so the 15-minute window does not hold
     * back the next automatic check.
     */
    static long lastCheck;
    /**
     * Set on the UI thread before the worker starts and cleared in the worker's finally block.
     */
    static boolean downloading;
    static boolean installing;

    static void check(MainActivity activity) {
        check(activity, false);
    }

    /**
     * Each call first tries to continue a pending install. Automatic checks then skip the network
     * if the last check was under 15 minutes ago (15 * 60,000 = 900,000 ms), if the user chose
     * never, or before the deferral deadline. Manual checks ignore all three conditions and show a
     * toast when the app is up to date or the check fails.
     */
    static void check(MainActivity activity, boolean manual) {
        resumeInstall(activity);
        if (!manual && (System.currentTimeMillis() - lastCheck < 15 * 60_000L
                || WeatherStore.prefs(activity).getBoolean("updatesNever89", false)
                || System.currentTimeMillis() < WeatherStore.prefs(activity).getLong("updatesLater89", 0L))) {
            return;
        }
        // Set before the worker runs, so a second automatic call made during the fetch is already
        // throttled.
        lastCheck = System.currentTimeMillis();
        WeatherStore.EXEC.execute(() -> {
            try {
                JSONObject release = json(new URL("https://updates.example/forecast/app-release-stable.json"));
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (release.getLong("versionCode") <= installed) {
                    if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "Έχεις την τελευταία έκδοση.", Toast.LENGTH_SHORT).show());
                    return;
                }
                // A release whose APK URL is not allowed, or whose sha256 is not exactly 64 hex
                // digits, is dropped without a message, even for a manual check.
                if (!trusted(new URL(release.getString("apkUrl")))
                        || !release.optString("sha256").matches("[a-fA-F0-9]{64}")) return;
                // The notification is sent once per version. The stored code only advances when
                // send returns true, so a failed send is retried on the next check. The dialog
                // below is still offered on every check that finds a newer release.
                if (WeatherStore.prefs(activity).getLong("updateAnnounced30", 0) < release.getLong("versionCode")
                        && NativeNotifications.send(activity,
                        "app-update:" + release.getLong("versionCode"), "Διαθέσιμη ενημέρωση",
                        "ZalratroForecast " + release.optString("versionName"), "update", 1)) {
                    WeatherStore.prefs(activity).edit()
                            .putLong("updateAnnounced30", release.getLong("versionCode")).apply();
                }
                activity.runOnUiThread(() -> {
                    // The worker can finish after the activity has gone, and a Dialog cannot be
                    // shown on a finishing or destroyed activity.
                    if (!activity.isFinishing() && !activity.isDestroyed()) offer(activity, release);
                });
            } catch (Exception ignored) {
                lastCheck = 0;
                if (manual) activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Δεν ολοκληρώθηκε ο έλεγχος ενημέρωσης.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Accepts only https on one of the two fixed hosts, with no port or port 443. For example, the
     * same host on port 8443, or over http, returns false.
     */
    static boolean trusted(URL url) throws Exception {
        return "https".equals(url.getProtocol())
                && (url.getHost().equals(new URL("https://updates.example").getHost())
                || url.getHost().equals(new URL("https://portal.example").getHost()))
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * Every request passes through trusted first. Redirects are not followed, so a 3xx response
     * reaches callers as a non-200 code and fails rather than leading to another host.
     */
    static HttpURLConnection connection(URL url) throws Exception {
        if (!trusted(url)) throw new IOException("Μη έγκυρος σύνδεσμος ενημέρωσης");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        return c;
    }

    /**
     * Any status other than 200 throws, and the connection is disconnected on every path.
     */
    static JSONObject json(URL url) throws Exception {
        HttpURLConnection c = connection(url);
        try {
            if (c.getResponseCode() != 200) throw new IOException();
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Checked after each 4 KB write, so a body over 65,536 bytes is rejected; at
                    // most one extra buffer is held before the throw.
                    if (out.size() > 65_536) throw new IOException();
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Lists at most 12 change entries. The three buttons download now, defer automatic checks for
     * 24 hours (86,400,000 ms) through updatesLater89, or set updatesNever89, which silences
     * automatic checks but not manual ones.
     */
    static void offer(MainActivity activity, JSONObject release) {
        Dialog dialog = new Dialog(activity);
        LinearLayout box = activity.card();
        box.setBackground(activity.bg(0xFF152D43, 24));
        box.addView(activity.text("Διαθέσιμη ενημέρωση", 23, false));
        box.addView(activity.text("ZalratroForecast " + release.optString("versionName"), 16, false));
        JSONArray changes = release.optJSONArray("changes");
        StringBuilder notes = new StringBuilder();
        // A missing changes array leaves the notes empty.
        for (int i = 0; changes != null && i < Math.min(changes.length(), 12); i++) {
            notes.append("• ").append(changes.optString(i)).append("\n");
        }
        box.addView(activity.text(notes.toString().trim(), 15, false));
        activity.gap(box, 14);
        box.addView(activity.button("ΛΗΨΗ", () -> { dialog.dismiss(); download(activity, release); }));
        box.addView(activity.button("ΛΗΨΗ ΑΡΓΟΤΕΡΑ", () -> {
            WeatherStore.prefs(activity).edit().putLong("updatesLater89", System.currentTimeMillis() + 86_400_000L).apply();
            dialog.dismiss();
        }));
        box.addView(activity.button("ΠΟΤΕ", () -> {
            WeatherStore.prefs(activity).edit().putBoolean("updatesNever89", true).apply();
            dialog.dismiss();
            new AlertDialog.Builder(activity)
                    .setMessage("Αν θελήσεις ενημέρωση αργότερα, μπες στο site → Μενού → Λήψη.")
                    .setPositiveButton("Εντάξει", null).show();
        }));
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Width is the smaller of 410dp and the screen width minus 32dp; on a 360dp-wide screen
        // that gives 328dp.
        dialog.getWindow().setLayout(Math.min(activity.dp(410),
                activity.getResources().getDisplayMetrics().widthPixels - activity.dp(32)), WindowManager.LayoutParams.WRAP_CONTENT);
        box.setAlpha(0f); box.setTranslationY(activity.dp(18));
        box.animate().alpha(1f).translationY(0).setDuration(280).start();
    }

    static void download(MainActivity activity, JSONObject release) {
        // Repeated taps do nothing until the worker's finally block clears the flag. The progress
        // dialog cannot be cancelled, so only success or failure dismisses it.
        if (downloading) return;
        downloading = true;
        Dialog dialog = new Dialog(activity);
        LinearLayout box = activity.card(); box.setBackground(activity.bg(0xFF152D43, 24));
        TextView status = activity.text("Λήψη ενημέρωσης…", 19, false); box.addView(status);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); box.addView(bar); dialog.setContentView(box); dialog.setCancelable(false); dialog.show();
        WeatherStore.EXEC.execute(() -> {
            // Fixed name in the cache directory; resumeInstall accepts only this exact path.
            File file = new File(activity.getCacheDir(), "zalratro-update89.apk");
            try {
                HttpURLConnection c = connection(new URL(release.getString("apkUrl")));
                try {
                    if (c.getResponseCode() != 200) throw new IOException("Η λήψη δεν είναι διαθέσιμη.");
                    // getContentLengthLong returns -1 when the length is unknown, and then the
                    // percentage stays at 0.
                    long total = c.getContentLengthLong(); long read = 0;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32_768]; int n; int last = -1;
                        while ((n = in.read(buffer)) != -1) {
                            // The 200,000,000-byte cap counts bytes actually read, whatever length
                            // the server declared.
                            read += n; if (read > 200_000_000L) throw new IOException("Μη έγκυρο μέγεθος αρχείου.");
                            out.write(buffer, 0, n); digest.update(buffer, 0, n);
                            // For example, 3,000,000 of 12,000,000 bytes gives 25. The UI is
                            // posted only when the whole percentage changes, so there are about
                            // 101 posts at most.
                            int p = total > 0 ? (int) (read * 100 / total) : 0;
                            if (p != last) { last = p; int shown = p;
                                activity.runOnUiThread(() -> { bar.setProgress(shown); status.setText("Λήψη ενημέρωσης · " + shown + "%"); }); }
                        }
                    }
                    StringBuilder actual = new StringBuilder();
                    // b & 255 turns the signed byte into 0–255, so each byte gives two lowercase
                    // hex digits. The comparison ignores case because the release check accepts
                    // uppercase digits.
                    for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                    if (!actual.toString().equalsIgnoreCase(release.getString("sha256")))
                        throw new IOException("Ο έλεγχος του αρχείου απέτυχε.");
                    // The hash is checked before the archive is parsed, so a file that does not
                    // match the published digest never reaches the package checks.
                    verify(activity, file, release.getLong("versionCode"));
                    // commit writes synchronously, so the pending path and expected version are
                    // stored before the install is started.
                    WeatherStore.prefs(activity).edit()
                            .putString(PENDING, file.getAbsolutePath())
                            .putLong("updateVersion89", release.getLong("versionCode"))
                            .commit();
                    // A destroyed activity has already taken the dialog's window with it.
                    activity.runOnUiThread(() -> { if (!activity.isDestroyed()) { dialog.dismiss(); resumeInstall(activity); } });
                } finally { c.disconnect(); }
            } catch (Exception e) {
                // Any failure, including a hash or signature mismatch, deletes the partial or
                // rejected file; the exception message is added to the dialog text.
                file.delete();
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) { dialog.dismiss(); new AlertDialog.Builder(activity)
                        .setMessage("Δεν ολοκληρώθηκε η ενημέρωση. " + e.getMessage())
                        .setPositiveButton("Εντάξει", null).show(); } });
            } finally { downloading = false; }
        });
    }

    /**
     * Throws unless the archive parses, has this app's package name, has exactly the expected
     * version code, is newer than the installed build, and has the same signer certificates. API
     * 28 and later read signingInfo; older releases read the signatures field.
     */
    static void verify(Context context, File file, long expectedCode) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        PackageInfo install = pm.getPackageInfo(context.getPackageName(),
                Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode != expectedCode || expectedCode <= install.versionCode)
            throw new IOException("Μη έγκυρη έκδοση εφαρμογής.");
        // Comparing sets ignores order and duplicates; the isEmpty check keeps two empty sets from
        // counting as a match.
        Set<String> installed = new HashSet<>(), downloaded = new HashSet<>();
        Signature[] current = Build.VERSION.SDK_INT >= 28
                ? install.signingInfo.getApkContentsSigners() : install.signatures;
        for (Signature s : current) installed.add(s.toCharsString());
        Signature[] apk = Build.VERSION.SDK_INT >= 28
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        for (Signature s : apk) downloaded.add(s.toCharsString());
        if (!installed.equals(downloaded) || installed.isEmpty())
            throw new IOException("Η υπογραφή της εφαρμογής δεν ταιριάζει.");
    }

    /**
     * Only a file at the exact cache path is accepted; any other stored path, a missing file, or
     * one that fails verify clears the pending key. Without install permission, the user is sent
     * to system settings and the key is kept, so a later check retries.
     */
    static void resumeInstall(MainActivity activity) {
        String path = WeatherStore.prefs(activity).getString(PENDING, "");
        if (path.isEmpty() || installing) return;
        File file = new File(path);
        if (!file.equals(new File(activity.getCacheDir(), "zalratro-update89.apk")) || !file.isFile()) {
            WeatherStore.prefs(activity).edit().remove(PENDING).apply();
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Εγκατάσταση ενημέρωσης")
                    .setMessage("Επίτρεψε την εγκατάσταση από το ZalratroForecast. Το Android θα ζητήσει επιβεβαίωση πριν την ενημέρωση.")
                    .setPositiveButton("Ρυθμίσεις", (d, w) -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Αργότερα", null).show();
            return;
        }
        installing = true;
        WeatherStore.EXEC.execute(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try {
                // The file is checked again against the stored version, because it stayed in the
                // cache between download and install. A file that no longer passes, for example
                // once that version is installed, clears the pending key, so it is not retried.
                try { verify(activity, file, WeatherStore.prefs(activity).getLong("updateVersion89", 0)); }
                catch (Exception e) { WeatherStore.prefs(activity).edit().remove(PENDING).apply(); throw e; }
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName()); params.setSize(file.length());
                // sessionId stays -1 until a session exists, so the catch block abandons only a
                // session that was really created.
                sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    // The APK streams are closed before the session is committed.
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[32_768]; int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                        session.fsync(out);
                    }
                    // On API 31 and later the PendingIntent must be mutable, because the package
                    // installer adds its status extras to the intent it delivers.
                    PendingIntent intent = PendingIntent.getBroadcast(activity, 89,
                            new Intent(activity, UpdateInstallReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                    // Written synchronously before the commit, since installing the update can
                    // stop this process.
                    WeatherStore.prefs(activity).edit().putBoolean("reopenAfterUpdate35", true).commit();
                    session.commit(intent.getIntentSender());
                }
                // Cleared once the commit call returns; the install result arrives later through
                // the PendingIntent.
                WeatherStore.prefs(activity).edit().remove(PENDING).apply();
            } catch (Exception e) {
                // On failure the flag is removed and any open session is abandoned. Past the
                // re-check the pending key stays, so the next check tries the install again.
                WeatherStore.prefs(activity).edit().remove("reopenAfterUpdate35").apply();
                if (sessionId >= 0) installer.abandonSession(sessionId);
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Δεν ολοκληρώθηκε η εγκατάσταση.", Toast.LENGTH_LONG).show());
            } finally { installing = false; }
        });
    }
}
