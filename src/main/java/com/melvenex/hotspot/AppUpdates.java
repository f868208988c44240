/*
 * Checks an update server for a newer build of this app, offers it to the user, and downloads and
 * verifies the APK. It then hands the APK to the system installer. Network and file work runs on a
 * single-thread worker, and results are posted back to the UI thread, where every mutable field is
 * read and written. The running flag keeps at most one check or download active at a time. The
 * host activity must forward resume, pause, opened and close from its lifecycle. The idle supplier
 * decides whether a prompt or install may interrupt the user now, and a verified APK that cannot
 * be installed yet is parked in waiting until a later resume.
 */
package com.melvenex.hotspot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    private static final String BASE = "https://license.vendor.example/updates/";
    /**
     * 50L << 20 = 52428800 bytes, the upper bound accepted for the advertised APK size.
     */
    private static final long MAX_APK = 50L << 20;

    private final Activity activity;
    private final BooleanSupplier idle;
    private final BooleanSupplier arabic;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a check or download is queued until its UI callback runs.
     */
    private boolean running;
    /**
     * Set once the update dialog has been shown; it blocks repeat automatic prompts until opened
     * or a failed download clears it.
     */
    private boolean prompted;
    private boolean foreground;
    private boolean closed;
    /**
     * elapsedRealtime when the last check started; 0 means check on the next idle resume.
     */
    private long lastCheck;
    /**
     * A verified APK whose install was deferred, consumed by resume.
     */
    private File waiting;

    AppUpdates(Activity activity, BooleanSupplier idle, BooleanSupplier arabic) {
        this.activity = activity;
        this.idle = idle;
        this.arabic = arabic;
    }

    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * A parked APK takes priority, but it is only installed once install permission has been
     * granted. Otherwise an automatic check runs if there has been no prompt and either lastCheck
     * is 0 or at least 900000 ms have passed. The >= 0 test excludes a lastCheck later than the
     * current clock. Example: lastCheck 1000000 and now 1900000 give a difference of 900000, so a
     * check runs.
     */
    void resume(boolean idle) {
        foreground = true;
        if (idle && waiting != null && activity.getPackageManager().canRequestPackageInstalls()) {
            File apk = waiting;
            waiting = null;
            install(apk);
        } else if (idle && !prompted && SystemClock.elapsedRealtime() - lastCheck >= 0
                && (lastCheck == 0 || SystemClock.elapsedRealtime() - lastCheck >= 15 * 60_000)) {
            check(false);
        }
    }

    void pause() { foreground = false; }

    /**
     * Called while not in the foreground, it clears prompted and lastCheck so the next idle resume
     * checks at once.
     */
    void opened() {
        if (!foreground) {
            prompted = false;
            lastCheck = 0;
        }
        foreground = true;
    }

    /**
     * shutdownNow interrupts the worker, which the download loop polls. closed makes alive false,
     * so pending UI callbacks do nothing.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
    }

    private boolean isArabic() { return arabic.getAsBoolean(); }

    private void notice(String ar, String en) {
        Toast.makeText(activity, localize(isArabic(), ar, en), Toast.LENGTH_LONG).show();
    }

    private HttpsURLConnection open(String path) throws Exception {
        // Only latest.json or the fixed APK name with a numeric suffix can be fetched, so the
        // metadata "file" field cannot name any other path under BASE.
        if (!path.equals("latest.json") && !path.matches("Qatar-Hotspot-PRO-[0-9]+\\.apk"))
            throw new IOException("Invalid update filename");
        HttpsURLConnection connection = (HttpsURLConnection) AccountApi.internet(activity)
                .openConnection(new URL(BASE + path));
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // Redirects are off, so a 3xx reply fails the callers' status-200 checks.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private long version(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases use the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    }

    private Signature[] signatures(PackageInfo info) {
        // On API 28 and later the APK content signers are used; this returns null when signingInfo
        // is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    private String hash(byte[] value) throws Exception {
        return RouterApi.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private JSONObject metadata() throws Exception {
        HttpsURLConnection connection = open("latest.json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Update metadata unavailable");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Metadata is capped at 8192 bytes.
                    if (buffer.size() + read > 8192) throw new IOException("Update metadata too large");
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            long code = json.getLong("versionCode");
            long size = json.getLong("size");
            // Rejects the metadata unless versionCode is 1..2100000000, size is 1..MAX_APK, and
            // package equals this app's. sha256 must be 64 lowercase hex digits and versionName
            // two to four dot-separated numbers. file must be the fixed prefix plus versionCode
            // plus ".apk", so versionCode 42 requires a name ending "-42.apk".
            if (code < 1 || code > 2_100_000_000L || size < 1 || size > MAX_APK
                    || !activity.getPackageName().equals(json.getString("package"))
                    || !json.getString("sha256").matches("[0-9a-f]{64}")
                    || !json.getString("versionName").matches("[0-9]+(\\.[0-9]+){1,3}")
                    || !json.getString("file").equals("Qatar-Hotspot-PRO-" + code + ".apk"))
                throw new IOException("Invalid update metadata");
            // The installed app must have exactly one signer, and the SHA-256 hex of that
            // certificate must equal the "certificate" field.
            Signature[] local = signatures(installed());
            if (local == null || local.length != 1
                    || !hash(local[0].toByteArray()).equals(json.getString("certificate")))
                throw new IOException("Update signer mismatch");
            return json;
        } finally {
            connection.disconnect();
        }
    }

    void check(boolean interactive) {
        if (running || closed) return;
        running = true;
        // Stamped at the start, so resume will not queue another automatic check for 15 minutes.
        lastCheck = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            JSONObject update = null;
            String error = null;
            try {
                JSONObject latest = metadata();
                // Only a strictly higher versionCode counts as an update. Any exception leaves
                // update null and keeps its message as the error.
                if (latest.getLong("versionCode") > version(installed())) update = latest;
            } catch (Exception exception) {
                error = exception.getMessage();
            }
            JSONObject available = update;
            String failure = error;
            activity.runOnUiThread(() -> {
                running = false;
                // running is cleared first so a later check can start even when the result is
                // dropped because the activity is gone or in the background.
                if (!alive() || !foreground) return;
                // The user is busy, so lastCheck is reset to 0 and the next idle resume retries at
                // once rather than after 15 minutes.
                if (!idle.getAsBoolean()) { lastCheck = 0; return; }
                if (available == null) {
                    // Backdating by 14 minutes makes the automatic retry after a failure come
                    // about one minute later instead of fifteen.
                    if (failure != null) lastCheck = SystemClock.elapsedRealtime() - 14 * 60_000;
                    if (interactive) notice(failure == null ? "أنت تستخدم أحدث إصدار" : "تعذر فحص التحديث",
                            failure == null ? "You have the latest version" : "Could not check updates");
                    return;
                }
                // Automatic checks never prompt twice; an interactive check always shows the
                // dialog.
                if (prompted && !interactive) return;
                prompted = true;
                String notes = available.optString("notes", "");
                // Release notes are cut to 600 characters so the dialog stays bounded.
                if (notes.length() > 600) notes = notes.substring(0, 600);
                new AlertDialog.Builder(activity)
                        .setTitle(localize(isArabic(), "يتوفر تحديث جديد", "New update available"))
                        .setMessage("Qatar Hotspot PRO " + available.optString("versionName") + "\n"
                                + notes + "\n\n" + localize(isArabic(),
                                "التحديث اختياري ويحافظ على بيانات النسخة الرسمية.",
                                "Optional update; keeps official app data."))
                        .setPositiveButton(localize(isArabic(), "تحديث الآن", "Update now"),
                                (dialog, which) -> download(available))
                        .setNegativeButton(localize(isArabic(), "لاحقاً", "Later"), null)
                        .show();
            });
        });
    }

    private void download(JSONObject info) {
        // Refuses while another job runs, the activity is gone, or the user is not idle. The
        // progress dialog cannot be cancelled and is dismissed only in the result callback.
        if (running || !alive() || !idle.getAsBoolean()) return;
        running = true;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Qatar Hotspot PRO");
        progress.setMessage(localize(isArabic(), "جاري تنزيل التحديث", "Downloading update"));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        worker.execute(() -> {
            // Bytes go to the .part file and reach target only by the rename after every check
            // passes.
            File temporary = new File(activity.getCacheDir(), "qatar-download.part.apk");
            File target = new File(activity.getCacheDir(), "qatar-update.apk");
            String error = null;
            try {
                HttpsURLConnection connection = open(info.getString("file"));
                long expected = info.getLong("size");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("Download unavailable");
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] chunk = new byte[32768];
                        int read, lastPercent = -1;
                        while ((read = input.read(chunk)) != -1) {
                            total += read;
                            // Aborts as soon as more bytes arrive than the advertised size, or
                            // when close has interrupted the worker.
                            if (total > expected || Thread.currentThread().isInterrupted())
                                throw new IOException("Invalid download length");
                            digest.update(chunk, 0, read);
                            output.write(chunk, 0, read);
                            // Example: 26214400 of 52428800 bytes gives 50. Posting only on a
                            // change keeps UI updates to at most 101.
                            int percent = (int) (total * 100 / expected);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                activity.runOnUiThread(() -> { if (alive()) progress.setProgress(percent); });
                            }
                        }
                        // Forces the file contents to disk before it is verified and renamed.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                // Length must equal the advertised size exactly, and the streamed SHA-256 must
                // match the metadata.
                if (total != expected
                        || !RouterApi.hex(digest.digest()).equals(info.getString("sha256")))
                    throw new IOException("Download checksum mismatch");
                PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(temporary.getPath(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                PackageInfo current = installed();
                // The archive must parse, carry this package name and the advertised versionCode,
                // and exceed the installed version. Its signer array must equal the installed one
                // element by element.
                if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                        || version(candidate) != info.getLong("versionCode")
                        || version(candidate) <= version(current)
                        || signatures(candidate) == null
                        || !Arrays.equals(signatures(current), signatures(candidate)))
                    throw new IOException("APK package, version or signing certificate mismatch");
                if (!temporary.renameTo(target)) throw new IOException("Cannot save update");
            } catch (Exception exception) {
                error = exception.getMessage();
                // Any failure removes the partial file.
                temporary.delete();
            }
            String finalError = error;
            activity.runOnUiThread(() -> {
                running = false;
                if (!alive()) return;
                progress.dismiss();
                if (finalError != null) {
                    // Clearing prompted and lastCheck lets the next idle resume check and prompt
                    // again.
                    prompted = false;
                    lastCheck = 0;
                    notice("فشل تنزيل التحديث أو التحقق منه. يمكنك إعادة المحاولة من الإعدادات.",
                            "Update download or verification failed. Retry from settings.");
                    return;
                }
                // The user has left or is busy, so the APK is parked and resume installs it later.
                if (!foreground || !idle.getAsBoolean()) {
                    waiting = target;
                    return;
                }
                install(target);
            });
        });
    }

    private void install(File apk) {
        if (!alive() || !apk.isFile()) return;
        if (!idle.getAsBoolean()) { waiting = apk; return; }
        // Without unknown-source install permission, this opens the system settings page for this
        // package and keeps the APK parked. resume retries only once canRequestPackageInstalls is
        // true. If the settings page cannot be opened, the parked APK is dropped.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            waiting = apk;
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception error) {
                waiting = null;
                notice("تعذر فتح إذن التثبيت", "Could not open install permission");
            }
            return;
        }
        // The URI names qatar-update.apk, the file download renames into. Read access goes to the
        // installer through the grant flag and the ClipData.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".files/qatar-update.apk");
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Qatar update", uri));
        try {
            activity.startActivity(intent);
        } catch (Exception error) {
            notice("تعذر فتح مثبت النظام", "Could not launch Android installer");
        }
    }

    private String localize(boolean arabic, String ar, String en) { return arabic ? ar : en; }
}
