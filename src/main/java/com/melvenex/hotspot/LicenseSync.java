/*
 * Queues a license request locally and delivers it to a remote endpoint in the background, saving
 * the server's reply for later reading. publish stores the request as JSON in private preferences,
 * and schedule or now enqueue this worker every 15 minutes or once, in both cases only while a
 * network is connected. doWork posts the stored request and, on a 200 reply, saves an "inbox"
 * entry, so a request must already be published for a run to do anything. The preferences file is
 * the only state shared between callers and runs.
 */
package com.melvenex.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Background worker that posts the pending license request and stores the server reply as the inbox. */
public final class LicenseSync extends Worker {
    static final String PREF = "license_sync_private";
    static final String ENDPOINT = "https://license.provider.example/api/v1/sync";

    public LicenseSync(Context context, WorkerParameters params) { super(context, params); }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the pending request, so only the latest one is sent. If building the JSON
     * throws, the earlier request stays. apply writes in the background.
     */
    static void publish(Context context, String device, String token, long cursor, long balance) {
        try {
            JSONObject request = new JSONObject()
                .put("device", device).put("token", token)
                .put("cursor", cursor).put("balance", balance);
            prefs(context).edit().putString("request", request.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /**
     * With KEEP, a periodic job already enqueued under this name is left unchanged, so repeated
     * calls never restart its 15-minute cycle.
     */
    static void schedule(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("qatar-license-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(LicenseSync.class, 15, TimeUnit.MINUTES)
                .setConstraints(network()).build());
    }

    /**
     * With KEEP, calls made while the one-shot job is still pending or running are dropped rather
     * than queued again.
     */
    static void now(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork("qatar-license-now",
            ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(LicenseSync.class).setConstraints(network()).build());
    }

    @Override
    public Result doWork() {
        // The class lock makes periodic and one-shot runs in this process take turns reading the
        // request and writing the inbox.
        synchronized (LicenseSync.class) {
            SharedPreferences store = prefs(getApplicationContext());
            String pending = store.getString("request", "");
            // With nothing published there is no work, so this returns success and WorkManager
            // does not retry.
            if (pending.isEmpty()) return Result.success();
            HttpsURLConnection connection = null;
            try {
                // Parsing first sends a malformed stored request to the catch block, which
                // retries. The body is the stored string sent unchanged.
                JSONObject request = new JSONObject(pending);
                byte[] body = pending.getBytes(StandardCharsets.UTF_8);
                connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, so a 3xx reply falls into the non-200 branch and the
                // run is retried.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                int status = connection.getResponseCode();
                // Only 400 and 403 are treated as permanent. They record an error and end this
                // request with failure, while other statuses such as 401 or 500 retry with
                // backoff.
                if (status == 403 || status == 400) {
                    store.edit().putString("error", "Registration rejected").apply();
                    return Result.failure();
                }
                if (status != 200) return Result.retry();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the reply at 65536 bytes. For example, with 64000 bytes buffered
                        // and a read of 2048, the total of 66048 throws, and the run is retried.
                        if (output.size() + read > 65536) throw new IOException("Response too large");
                        output.write(buffer, 0, read);
                    }
                }
                JSONObject reply = new JSONObject(output.toString("UTF-8"));
                JSONObject inbox = new JSONObject()
                    .put("device", request.getString("device"))
                    .put("cursor", request.getLong("cursor"))
                    .put("at", System.currentTimeMillis())
                    .put("data", reply);
                // commit writes synchronously, and a failed write retries so the reply is fetched
                // again. The error entry is cleared only when the inbox is saved.
                return store.edit().putString("inbox", inbox.toString()).remove("error").commit()
                    ? Result.success() : Result.retry();
            } catch (Exception ignored) {
                // Network errors, unparsable replies and a request missing device or cursor all
                // end here as a retry.
                return Result.retry();
            } finally {
                // Runs on every return path, including the early failure and retry returns.
                if (connection != null) connection.disconnect();
            }
        }
    }
}
