/*
 * Robolectric tests that drive each of MainActivity's five channels through AppRun.call, as the UI
 * would, and check the text replies and what the device shows: sound playbacks, device info,
 * accessibility services reported as auto-clickers, update install sessions, scheduled
 * notification polls and the store of shown ids. startApp clears the AppInitializer and
 * WorkManager singletons before every test, so each one starts from fresh state. Background work
 * is waited on with await, which checks a condition for at most 200 rounds of 50 ms idling.
 * Replies are compared in the format AppRun.call builds.
 */
package com.eggclick.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.notify.NotificationScheduler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import startup.AppInitializer;

/** Each channel job, called as the UI calls it, on MainActivity started behind StartupProvider. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Every test is a new process: the start-up and WorkManager singletons start empty.
        AppInitializer.instance = null;
        // WorkManager keeps its default instance in a private static field, which is reset here by
        // reflection; otherwise a test would see the work scheduled by the one before it.
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        // Clears any delegate as well, so getInstance in the next test does not return a manager
        // kept from before.
        WorkManagerImpl.setDelegate(null);
        activity = AppRun.start();
    }

    /**
     * Takes alternating keys and values; an odd count reads past the end and throws. It always
     * passes a map, empty when there are no pairs, while AppRun.run passes null in that case.
     */
    private static String call(String channel, String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        return AppRun.call(channel, method, arguments);
    }

    /**
     * Counts the playbacks of one raw resource in the activity's sound pool.
     */
    private int played(int sound) {
        return shadowOf(activity.held.soundPool).getResourcePlaybacks(sound).size();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up without failing after 200 rounds, about 10 s; the assertions that follow then
        // report what did not happen.
        for (int i = 0; i < 200 && !condition.call(); i++) AppRun.idle(50);
    }

    @Test
    public void soundsPlayByNameAndDropQuickTaps() {
        // A name chooses a raw resource: crack plays egg_crack once.
        assertEquals("success null", call("eggclick/sounds", "play", "name", "crack"));
        assertEquals(1, played(R.raw.egg_crack));
        call("eggclick/sounds", "play", "name", "tap");
        // A second tap straight after the first is dropped, so egg_tap still has one playback.
        call("eggclick/sounds", "play", "name", "tap");
        assertEquals(1, played(R.raw.egg_tap));
        // After 25 ms of looper time a tap plays again, so the minimum gap between taps is no more
        // than 25 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        call("eggclick/sounds", "play", "name", "tap");
        assertEquals(2, played(R.raw.egg_tap));

        // A missing or unknown name still answers success and plays nothing, so egg_reward stays
        // at 0.
        assertEquals("success null", call("eggclick/sounds", "play"));
        assertEquals("success null", call("eggclick/sounds", "play", "name", "unknown"));
        assertEquals(0, played(R.raw.egg_reward));
        // A method the handler does not know answers notImplemented rather than an error.
        assertEquals("notImplemented", call("eggclick/sounds", "stop"));
    }

    @Test
    public void deviceInfoPrefixesTheCapitalisedManufacturerOnce() {
        // The Android ID is set through secure settings so getDeviceInfo reports a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // The manufacturer is capitalised and put before the model once; version, package and app
        // name come from the test build.
        assertEquals("success {androidId=a1b2, model=Samsung SM-G991B, appVersion=1.0, versionCode=1,"
                + " packageName=com.eggclick.cash, appName=Eggs}", call("eggclick/device", "getDeviceInfo"));
        // A model that already starts with the manufacturer, in any letter case, is reported
        // unchanged.
        ShadowBuild.setModel("SAMSUNG Galaxy");
        assertTrue(call("eggclick/device", "getDeviceInfo").contains("model=SAMSUNG Galaxy,"));
        assertEquals("notImplemented", call("eggclick/device", "getBattery"));
    }

    /**
     * Builds a fake enabled service with the gesture capability on or off. Only com.clicker gets a
     * label; a null package leaves the service with no resolve info at all.
     */
    private static AccessibilityServiceInfo service(String packageName, boolean gestures) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setCapabilities(gestures ? AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES : 0);
        if (packageName != null) {
            ResolveInfo resolved = new ResolveInfo();
            resolved.serviceInfo = new ServiceInfo();
            resolved.serviceInfo.packageName = packageName;
            resolved.serviceInfo.applicationInfo = new ApplicationInfo();
            resolved.serviceInfo.applicationInfo.nonLocalizedLabel = packageName.equals("com.clicker") ? "Clicker" : null;
            info.setResolveInfo(resolved);
        }
        return info;
    }

    @Test
    public void autoClickersAreGestureServicesOfOtherPackages() {
        // Only com.clicker and org.tapper count among the eight: com.reader cannot perform
        // gestures, the null one has no package, com.eggclick.cash is this app itself, and the
        // marvin and com.android ones match ignoredPackages prefixes. The duplicate com.clicker is
        // listed once, and org.tapper, which has no label, is reported under its package name.
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Arrays.asList(
                service("com.reader", false),
                service(null, true),
                service("com.eggclick.cash", true),
                service("com.google.android.marvin.talkback", true),
                service("com.android.switchaccess", true),
                service("com.clicker", true),
                service("com.clicker", true),
                service("org.tapper", true)));
        assertEquals("success [{package=com.clicker, label=Clicker}, {package=org.tapper, label=org.tapper}]",
                call("eggclick/autoclick", "autoClickers"));
        // With ignoredPackages set to null, no package is skipped by prefix, so the switch access
        // service shows up; finally restores the static list for the other tests.
        List<String> ignored = MainActivity.ignoredPackages;
        MainActivity.ignoredPackages = null;
        try {
            assertTrue(call("eggclick/autoclick", "autoClickers").contains("{package=com.android.switchaccess, label="));
        } finally {
            MainActivity.ignoredPackages = ignored;
        }

        // Opening accessibility settings starts the settings screen and answers success with null.
        assertEquals("success null", call("eggclick/autoclick", "openAccessibilitySettings"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, AppRun.startedActivities().get(0).getAction());
    }

    @Test
    public void updatesAreDownloadedToCacheAndInstalledThroughASession() throws Exception {
        // updatesDir answers the path of an updates folder inside the cache dir and creates that
        // folder.
        File dir = new File(activity.getCacheDir(), "updates");
        assertEquals("success " + dir.getAbsolutePath(), call("eggclick/updates", "updatesDir"));
        assertTrue(dir.isDirectory());

        // canInstall follows whether the app may request package installs: false until the shadow
        // package manager grants it.
        assertEquals("success false", call("eggclick/updates", "canInstall"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success true", call("eggclick/updates", "canInstall"));

        // The permission screen is opened for this package, named by a package: URI.
        call("eggclick/updates", "openInstallPermission");
        Intent permission = AppRun.startedActivities().get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:com.eggclick.cash", permission.getDataString());

        // A blank path and a missing file both answer NO_FILE, while a directory gets
        // INSTALL_FAILED with a message after it.
        assertEquals("error NO_FILE Update file not found", call("eggclick/updates", "install", "path", " "));
        assertEquals("error NO_FILE Update file not found", call("eggclick/updates", "install", "path", dir + "/missing.apk"));
        assertTrue(call("eggclick/updates", "install", "path", dir.getPath()).startsWith("error INSTALL_FAILED "));

        File apk = new File(dir, "update.apk");
        // A small file is enough for the shadow installer; install answers success once the
        // session is committed.
        try (OutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        assertEquals("success null", call("eggclick/updates", "install", "path", apk.getPath()));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // The newest session is the last one in the list, the one installApk just created.
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        int session = sessions.get(sessions.size() - 1).getSessionId();
        // The committed session reports back to MainActivity.
        shadowOf(installer).setSessionSucceeds(session);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the status intent, which shows up as a started activity.
        Intent status = AppRun.startedActivities().get(0);
        assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
        // Any other method on this channel answers notImplemented.
        assertEquals("notImplemented", call("eggclick/updates", "uninstall"));
    }

    /**
     * Reads the work stored under one unique name; get blocks until the future completes.
     */
    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get();
    }

    @Test
    public void startStoresTheUrlAndSchedulesThePollOnce() throws Exception {
        // Before start, checkNow answers success but queues no immediate poll.
        assertEquals("success null", call("eggclick/notifications", "checkNow"));
        assertTrue(work("notification-poll-now").isEmpty());
        // A blank or missing apiUrl is rejected with BAD_ARGS.
        assertEquals("error BAD_ARGS apiUrl is required", call("eggclick/notifications", "start", "apiUrl", " "));
        assertEquals("error BAD_ARGS apiUrl is required", call("eggclick/notifications", "start"));

        // Trailing slashes are trimmed before the URL is stored. Calling start twice still leaves
        // exactly one periodic job and one immediate job.
        assertEquals("success null", call("eggclick/notifications", "start", "apiUrl", "http://127.0.0.1:9/api//"));
        assertEquals("success null", call("eggclick/notifications", "start", "apiUrl", "http://127.0.0.1:9/api"));
        assertEquals("http://127.0.0.1:9/api", activity.getSharedPreferences("eggclick_notifications", Context.MODE_PRIVATE)
                .getString("api_url", null));
        // Exactly one activity start is seen, and the last permission request is for posting
        // notifications.
        List<Intent> asked = AppRun.startedActivities();
        assertEquals(1, asked.size());
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The announcements channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("announcements").getImportance());
        assertEquals(1, work("notification-poll").size());
        assertEquals(1, work("notification-poll-now").size());

        // start and checkNow are the only methods; anything else answers notImplemented.
        assertEquals("notImplemented", call("eggclick/notifications", "stop"));
    }

    @Test
    public void pollPostsEachNewAnnouncementOnceAndRetriesAFailedAnswer() throws Exception {
        // A one-slot array so the server handler always sends whatever body the test has put in it
        // most recently.
        String[] answer = {"[{\"id\":\"a1\",\"title\":\"Welcome\",\"body\":\"Crack an egg\"},"
                + "{\"id\":\"a2\",\"title\":\"Bonus\",\"body\":\"Double eggs\"}]"};
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notifications", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The counter rises only after the body has been sent and the exchange closed.
            requests.incrementAndGet();
        });
        server.start();
        try {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            call("eggclick/notifications", "start", "apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The periodic poll and the immediate one both fetch the same two announcements.
            await(() -> requests.get() >= 2 && shadowOf(manager).size() >= 2);
            // Extra idling gives a late duplicate post the chance to appear before the count is
            // checked.
            AppRun.idle(500);
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            assertEquals(2, posted.size());
            // Notifications are looked up by the hash of the announcement id, matching how the
            // worker posts them.
            Notification welcome = shadowOf(manager).getNotification("a1".hashCode());
            assertEquals("Welcome", welcome.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Crack an egg", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("announcements", welcome.getChannelId());
            assertNotNull(welcome.contentIntent);

            // From here the body is not JSON, so the next poll fails to parse it.
            answer[0] = "not json";
            // Waits for the first immediate run to finish, so the next state change comes from the
            // new checkNow.
            await(() -> work("notification-poll-now").get(0).getState() == WorkInfo.State.SUCCEEDED);
            call("eggclick/notifications", "checkNow");
            // A failed parse puts the job back in ENQUEUED with one attempt counted, and no new
            // notification is posted.
            await(() -> work("notification-poll-now").get(0).getState() == WorkInfo.State.ENQUEUED
                    && work("notification-poll-now").get(0).getRunAttemptCount() > 0);
            assertEquals(1, work("notification-poll-now").get(0).getRunAttemptCount());
            assertEquals(WorkInfo.State.ENQUEUED, work("notification-poll-now").get(0).getState());
            assertEquals(2, shadowOf(manager).size());
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            server.stop(0);
        }
    }

    @Test
    public void shownIdsKeepOnlyTheNewestThirty() {
        NotificationScheduler scheduler = NotificationScheduler.INSTANCE;
        // A blank id is refused.
        assertFalse(scheduler.markNotificationShown(activity, " "));
        // n0 to n30 are 31 new ids, and each one is accepted.
        for (int i = 0; i <= 30; i++) assertTrue(scheduler.markNotificationShown(activity, "n" + i));
        // A recent id is refused as already shown.
        assertFalse(scheduler.markNotificationShown(activity, "n30"));
        // n1 is still among the newest thirty, so it is refused too.
        assertFalse(scheduler.markNotificationShown(activity, "n1"));
        // n0, the oldest of 31, was dropped to keep thirty, so it counts as new again.
        assertTrue(scheduler.markNotificationShown(activity, "n0"));
    }
}
