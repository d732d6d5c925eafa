package app.notify;

import android.content.Context;
import android.content.SharedPreferences;

import com.eggclick.cash.NotificationPollWorker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Schedules the notification poll and de-duplicates shown ids. */
public final class NotificationScheduler {
    private static final int MAX_STORED_IDS = 30;

    public static final NotificationScheduler INSTANCE = new NotificationScheduler();

    public static void scheduleNotificationPoll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
            "eggclick_notifications", Context.MODE_PRIVATE);
        String apiUrl = prefs.getString("api_url", null);
        if (apiUrl == null) return;

        androidx.room.v_2 builder = new q3.v_2(NotificationPollWorker.class, 0);
        q3.e_2 constraints = createPollConfig();
        ((z3.o_2) builder.b).j = constraints;
        q3.w_2 request = (q3.w_2) builder.b();

        r3.n_2 enqueuer = new r3.n_2(
            r3.r.a(context),
            "notification-poll-now",
            2,
            a.a_2.V(request),
            0
        );
        enqueuer.a();
    }

    public static q3.e_2 createPollConfig() {
        Object unused = a4.l_2.b;
        return new q3.e_2(
            new a4.l_2(null),
            2,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            k5.e_2.r0(new LinkedHashSet())
        );
    }

    /**
     * Returns true if the id hasn't been shown before (and records it), false otherwise.
     * Only the most recent ids are kept.
     */
    public final synchronized boolean markNotificationShown(Context context, String id) {
        // synchronized keeps the read, check and write of shown_ids from interleaving between
        // callers on the same instance. An id failing the m0 test is never recorded.
        if (b6.l_2.m0(id)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(
            "eggclick_notifications", Context.MODE_PRIVATE);
        Iterable shown = b6.l_2.p0(
            prefs.getString("shown_ids", ""),
            new char[]{','}
        );
        // Stored entries failing the same m0 test as id are dropped, so they neither match ids nor
        // count toward the cap.
        List<Object> cleanList = new ArrayList<>();
        for (Object obj : shown) {
            String str = (String) obj;
            if (!b6.l_2.m0(str)) {
                cleanList.add(obj);
            }
        }
        // A repeat id returns false without writing preferences.
        if (cleanList.contains(id)) {
            return false;
        }

        List<Object> newList = new ArrayList<>(cleanList.size() + 1);
        newList.addAll(cleanList);
        newList.add(id);

        int size = newList.size();
        List newSubList;
        // Only the newest MAX_STORED_IDS survive. With 30 stored plus one new, size is 31 and
        // start is 1, so the oldest id is forgotten and would later pass as new.
        if (MAX_STORED_IDS >= size) {
            newSubList = k5.e_2.q0(newList);
        } else {
            List<Object> subList = new ArrayList<>(MAX_STORED_IDS);
            int start = size - MAX_STORED_IDS;
            for (int i = start; i < size; i++) {
                subList.add(newList.get(i));
            }
            newSubList = subList;
        }

        // Joined with "," to match the split on ',' above.
        String joined = k5.e_2.o0(newSubList, ",", null, null, null, 62);
        prefs.edit().putString("shown_ids", joined).apply();
        return true;
    }
}
