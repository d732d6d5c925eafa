/*
 * Robolectric harness that starts the app as a device would, replays channel calls read from a
 * file and prints each reply. start fakes a validated internet connection, creates StartupProvider
 * so the initializers run, and only then builds MainActivity, whose onCreate registers the
 * channels. After the calls, run idles the main looper so background work can finish, then prints
 * sound playback counts, started activities, the last permission request and every posted
 * notification. ChannelsTest reuses start, call, idle and startedActivities.
 */
package com.eggclick.cash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import channel.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import response.MethodResult;
import startup.StartupProvider;

/**
 * Starts the app as the device would and plays the UI's channel calls from the file named by
 * -Dcalls, one "CHANNEL METHOD [JSON arguments]" a line, then prints what the device shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** The host's part: a validated network, the start-up provider, then the activity. */
    public static MainActivity start() {
        // The active network is marked as both internet-capable and validated before anything
        // starts, so any connectivity check made during start-up sees the device online.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Created before the activity, as on a device where providers start first, so the
        // initializers have run by the time onCreate does.
        Robolectric.setupContentProvider(StartupProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper for about the given time, so background work can finish. */
    public static void idle(long millis) throws InterruptedException {
        // Each 50 ms step runs the pending main-looper tasks, then sleeps in real time so other
        // threads can progress. The final idle runs whatever they posted. Example: idle(120) steps
        // at 0, 50 and 100, so three sleeps and about 150 ms.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays one call through the channel and describes its reply. */
    public static String call(String channel, String method, Map<String, Object> arguments) {
        // A one-slot array lets the anonymous callback hand back the reply; it stays null if no
        // callback method runs before invokeMethod returns.
        String[] reply = new String[1];
        new MethodChannel(channel).invokeMethod(method, arguments, new MethodResult() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /** The activities started since the last look, oldest first. */
    public static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // Each intent is removed from the shadow as it is taken, so a later call sees only newer
        // starts; adding at index 0 reverses the order in which they are taken out.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        // The calls system property must name a readable file; blank lines and lines starting with
        // # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits into at most three parts so JSON containing spaces stays whole. Example: a
            // line with channel eggclick/sounds, method play and a JSON object gives those three
            // parts, the object kept as text.
            String[] parts = line.split("\\s+", 3);
            // Stays null, not an empty map, when the line has no JSON.
            Map<String, Object> arguments = null;
            if (parts.length > 2) {
                JSONObject json = new JSONObject(parts[2]);
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A JSON null becomes a plain Java null rather than the JSONObject null
                    // marker.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            System.out.println(parts[0] + " " + parts[1] + " -> " + call(parts[0], parts[1], arguments));
        }
        // Five seconds of idling lets work started by the calls finish before the device state is
        // read.
        idle(5000);

        for (String sound : new String[] {"egg_tap", "egg_crack", "egg_reward"}) {
            // Looks up each sound by resource name at run time, then counts its playbacks in the
            // activity's sound pool.
            int id = activity.getResources().getIdentifier(sound, "raw", activity.getPackageName());
            System.out.println("sound " + sound + " played " + shadowOf(activity.held.soundPool).getResourcePlaybacks(id).size() + "x");
        }
        for (Intent started : startedActivities()) {
            System.out.println("activity started: " + started.getAction() + " " + started.getData());
        }
        // Only the last permission request is kept, so earlier requests are not printed.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions requested: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        // Prints the title and text of every notification posted during the run.
        for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
