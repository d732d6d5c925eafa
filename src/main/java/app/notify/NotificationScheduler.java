/*
 * Enqueues a one-shot background notification poll and remembers which notification ids were
 * already shown, so each id counts as new only once. Both parts use the same private preferences
 * file. The poll is enqueued only when an api_url is stored there. Shown ids are kept there as one
 * comma-joined list of at most thirty. The poll is unique work under a fixed name with KEEP, so a
 * request made while an earlier one is unfinished is dropped.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.NetworkRequestCompat;

import com.eggclick.cash.NotificationPollWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/** Schedules the notification poll and de-duplicates shown ids. */
public final class NotificationScheduler {
    /**
     * Cap on stored ids; past it, the oldest entries are dropped from the front of the list.
     */
    private static final int MAX_STORED_IDS = 30;

    public static final NotificationScheduler INSTANCE = new NotificationScheduler();

    public static void scheduleNotificationPoll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
            "eggclick_notifications", Context.MODE_PRIVATE);
        String apiUrl = prefs.getString("api_url", null);
        // Only a missing value stops scheduling; an empty stored string still passes this check.
        if (apiUrl == null) return;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationPollWorker.class);
        Constraints constraints = createPollConfig();
        builder.setConstraints(constraints);
        OneTimeWorkRequest request = builder.build();

        // KEEP leaves any unfinished work named notification-poll-now in place and discards this
        // new request.
        WorkContinuationImpl enqueuer = new WorkContinuationImpl(
            WorkManagerImpl.getInstance(context),
            "notification-poll-now",
            ExistingWorkPolicy.KEEP,
            Collections.singletonList(request),
            null
        );
        enqueuer.enqueue();
    }

    public static Constraints createPollConfig() {
        // Only a connected network is required; all four boolean flags are off and the trigger set
        // is empty.
        return new Constraints(
            new NetworkRequestCompat(null),
            NetworkType.CONNECTED,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            new LinkedHashSet<>()
        );
    }

    /**
     * Returns true if the id hasn't been shown before (and records it), false otherwise.
     * Only the most recent ids are kept.
     */
    public final synchronized boolean markNotificationShown(Context context, String id) {
        // synchronized keeps the read, check and write of shown_ids from interleaving between
        // callers on the same instance. A blank id is never recorded.
        if (StringsKt.isBlank(id)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
            "eggclick_notifications", Context.MODE_PRIVATE);
        // Split keeps empty pieces, so an empty stored string yields one blank entry, which the
        // loop below removes.
        Iterable shown = StringsKt.split(
            prefs.getString("shown_ids", ""),
            new char[]{','}, false, 0
        );
        // Blank stored entries are dropped as well, so they neither match ids nor
        // count toward the cap.
        List<Object> cleanList = new ArrayList<>();
        for (Object obj : shown) {
            String str = (String) obj;
            if (!StringsKt.isBlank(str)) {
                cleanList.add(obj);
            }
        }
        // Exact, case-sensitive match; a repeat returns false without rewriting the stored list.
        if (cleanList.contains(id)) {
            return false;
        }

        List<Object> newList = new ArrayList<>(cleanList.size() + 1);
        newList.addAll(cleanList);
        // The new id goes last, so the list runs from oldest to newest.
        newList.add(id);

        int size = newList.size();
        List newSubList;
        if (MAX_STORED_IDS >= size) {
            newSubList = CollectionsKt.toList(newList);
        } else {
            List<Object> subList = new ArrayList<>(MAX_STORED_IDS);
            // Keeps the newest thirty: for example, 31 entries give start 1, dropping only index
            // 0.
            int start = size - MAX_STORED_IDS;
            for (int i = start; i < size; i++) {
                subList.add(newList.get(i));
            }
            newSubList = subList;
        }

        String joined = TextUtils.join(",", newSubList);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("shown_ids", joined).apply();
        return true;
    }
}
