/*
 * Background job that reads the API base URL from private preferences, downloads a JSON array of
 * announcements from its /notifications path and posts one notification for each id that
 * NotificationScheduler reports as not yet shown. If no URL is stored it ends with success and
 * does nothing. A network, HTTP status or JSON failure returns retry, so WorkManager runs it again
 * later. Every notification opens MainActivity, and the notification id is the hash of the
 * announcement id.
 */
package com.eggclick.cash;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notify.NotificationScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the announcements from the stored API and posts each one not shown before. */
public final class NotificationPollWorker extends Worker {
    public NotificationPollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String apiUrl = context.getSharedPreferences("eggclick_notifications", Context.MODE_PRIVATE)
                .getString("api_url", null);
        // Success rather than retry, because nothing has stored a URL and a retry would find the
        // same state.
        if (apiUrl == null) return Result.success();
        try {
            // ChannelsTest shows start storing the URL without trailing slashes, so this join
            // gives exactly one slash.
            JSONArray announcements = new JSONArray(fetch(apiUrl + "/notifications"));
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // One immutable pending intent with request code 0 is shared by every notification
            // posted in this run.
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            for (int i = 0; i < announcements.length(); i++) {
                JSONObject announcement = announcements.getJSONObject(i);
                String id = announcement.getString("id");
                // Gets false for an id already recorded, and for a blank id as ChannelsTest shows,
                // so each announcement is posted at most once across all polls.
                if (!NotificationScheduler.INSTANCE.markNotificationShown(context, id)) continue;
                // optString gives an empty string for a missing title or body, while a missing id
                // makes getString throw JSONException and the whole poll retries.
                manager.notify(id.hashCode(), new NotificationCompat.Builder(context, "announcements")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(announcement.optString("title"))
                        .setContentText(announcement.optString("body"))
                        .setAutoCancel(true)
                        .setContentIntent(open)
                        .build());
            }
            return Result.success();
        } catch (IOException | JSONException exception) {
            return Result.retry();
        }
    }

    /**
     * Returns the full response body decoded as UTF-8; any status other than 200 becomes an
     * IOException, which makes doWork retry.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, after the try-with-resources has closed the stream.
            connection.disconnect();
        }
    }
}
