/*
 * Serves one group of platform method-channel calls, chosen by the integer given at construction:
 * sound playback, device details, listing enabled accessibility services that can perform
 * gestures, update-file install support, or notification polling setup. Each branch matches the
 * call's method name and replies through the MethodResult with a value, an error code or
 * notImplemented. The handler reads state held by the activity (its loaded sound effects and the
 * static ignored-package list). The notification branch writes the "eggclick_notifications"
 * preferences, creates the announcements channel through PlatformHelper and enqueues unique
 * periodic work for NotificationPollWorker.
 */
package app.notify;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import log.Logger;

import kotlin.text.StringsKt;

import com.eggclick.cash.MainActivity;
import com.eggclick.cash.NotificationPollWorker;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import collections.Nulls;

import androidx.core.app.NotificationManagerCompat;

import work.MessageBuilder;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkRequest;
import androidx.work.ExistingWorkPolicy;

import runtime.MethodCall;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.Random;

import response.MethodResult;

import channel.MethodCallHandler;

import androidx.work.impl.model.WorkSpec;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

// Method channel handler; the integer picks which group of calls it serves.
public final class BridgeHandler implements MethodCallHandler {

    /**
     * Selects the call group: 0 sound, 1 device info, 2 accessibility services, 3 updates, and any
     * other value notifications.
     */
    public final int caseIndex;
    /**
     * Supplies the context, package manager, loaded sounds and the installApk routine that the
     * branches use.
     */
    public final MainActivity activity;

    public BridgeHandler(MainActivity activity, int caseIndex) {
        this.activity = activity;
        this.caseIndex = caseIndex;
    }

    /**
     * Switches first on caseIndex, then on the method name, so a name from another group falls
     * through to notImplemented.
     */
    @Override
    public void handleCall(
            MethodCall call,
            MethodResult result) {
        MainActivity activity = this.activity;
        switch (caseIndex) {
            case 0: // Sound effects
                // A missing name, no held SoundEffects or a name with no loaded sound id all play
                // nothing, yet the call still replies success.
                if (((String) call.method).equals("play")) {
                    String name = (String) call.argument("name");
                    if (name != null && activity.held != null) {
                        SoundEffects se = activity.held;
                        // The sounds map goes from sound name to the SoundPool id used by play.
                        Integer loadedId = (Integer) ((Map) se.sounds).get(name);
                        if (loadedId != null) {
                            // "tap" plays at 0.55, "crack" at 0.9 and every other sound at full
                            // volume.
                            float vol = name.equals("tap") ? 0.55f : name.equals("crack") ? 0.9f : 1f;
                            boolean skip = false;
                            // Taps closer than 25 ms to the last played tap are dropped, and
                            // lastPlayed moves only when a tap plays: taps at 0, 10 and 30 ms play
                            // at 0 and 30 and skip 10.
                            if (name.equals("tap")) {
                                long now = SystemClock.uptimeMillis();
                                if (now - se.lastPlayed < 25) skip = true;
                                else se.lastPlayed = now;
                            }
                            if (!skip) {
                                // Random rate in [0.94, 1.08) except for the reward sound.
                                float rate = 1f;
                                if (!name.equals("reward")) {
                                    // nextDouble is in [0, 1), scaled by 0.14 and shifted by 0.94:
                                    // a draw of 0.5 gives a rate of 1.01.
                                    double random = Random.Default.nextDouble() * (1.08 - 0.94) + 0.94;
                                    // If rounding lands exactly on 1.08, the rate is pulled to the
                                    // next lower double, which keeps it under the upper bound.
                                    rate = (float) (random >= 1.08
                                            ? Math.nextAfter(1.08, Double.NEGATIVE_INFINITY)
                                            : random);
                                }
                                // Arguments are sound id, left and right volume, priority 1, loop
                                // 0 (play once) and the playback rate.
                                se.soundPool.play(loadedId, vol, vol, 1, 0, rate);
                            }
                        }
                    }
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;

            case 1: // Device info
                if (((String) call.method).equals("getDeviceInfo")) {
                    // The returned id can be null, and it is sent as is.
                    String androidId = Settings.Secure.getString(
                            activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String appVersion = null;
                    Long versionCode = null;
                    PackageInfo pkgInfo = null;
                    // If the package lookup fails, appVersion and versionCode stay null and are
                    // reported as nulls rather than failing the call.
                    try {
                        pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    } catch (Exception e) {
                        // ignore
                    }
                    if (pkgInfo != null) {
                        appVersion = pkgInfo.versionName;
                        // From API 28 the long version code is read, and older devices widen the
                        // int versionCode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            versionCode = pkgInfo.getLongVersionCode();
                        } else {
                            //noinspection deprecation
                            versionCode = (long) pkgInfo.versionCode;
                        }
                    }
                    String manufacturerRaw = Build.MANUFACTURER;
                    // Only the first character is upper-cased with Locale.ROOT, so "samsung"
                    // becomes "Samsung" and an empty string stays empty.
                    String manufacturer = manufacturerRaw.length() > 0
                            ? String.valueOf(manufacturerRaw.charAt(0)).toUpperCase(Locale.ROOT)
                                    + manufacturerRaw.substring(1)
                            : manufacturerRaw;
                    String modelRaw = Build.MODEL;
                    // The manufacturer is prefixed only when the model does not already start with
                    // it, ignoring case: manufacturer "google" with model "Pixel 7" gives "Google
                    // Pixel 7", while model "Samsung SM-X" stays unchanged.
                    String model = modelRaw.regionMatches(true, 0, manufacturerRaw, 0,
                            manufacturerRaw.length())
                            ? modelRaw
                            : (manufacturer + " " + modelRaw);
                    // versionCode is sent as a string, and androidId and appVersion may be null
                    // values in the map.
                    result.success(MapsKt.mapOf(
                            new Pair("androidId", androidId),
                            new Pair("model", model),
                            new Pair("appVersion", appVersion),
                            new Pair("versionCode", versionCode == null ? null : String.valueOf(versionCode)),
                            new Pair("packageName", activity.getPackageName()),
                            new Pair("appName", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString())
                    ));
                } else {
                    result.notImplemented();
                }
                break;

            case 2: // Auto-clicker detection
                // Replies with a list of package/label maps, or with Nulls.VALUE when there is no
                // AccessibilityManager or any step throws.
                if (((String) call.method).equals("autoClickers")) {
                    Object am = activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    AccessibilityManager manager = (AccessibilityManager) (am instanceof AccessibilityManager
                            ? am : null);
                    Object output = Nulls.VALUE;
                    if (manager != null) {
                        // Accessibility services that can perform gestures = auto-clickers
                        try {
                            // FEEDBACK_ALL_MASK asks for the enabled services of every feedback
                            // type.
                            List<AccessibilityServiceInfo> enabled = manager
                                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                            List<AccessibilityServiceInfo> gestureServices = new java.util
                                    .ArrayList<>();
                            for (AccessibilityServiceInfo info : enabled) {
                                // Keeps only services whose capability bits include performing
                                // gestures.
                                if ((info.getCapabilities()
                                        & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0) {
                                    gestureServices.add(info);
                                }
                            }
                            java.util.List<android.content.pm.ServiceInfo> rawServices = new java.util.ArrayList<>();
                            for (AccessibilityServiceInfo info : gestureServices) {
                                android.content.pm.ResolveInfo resolved = info.getResolveInfo();
                                // Services with no resolve info or service info are dropped,
                                // because the package name comes from the ServiceInfo.
                                android.content.pm.ServiceInfo serviceInfo = resolved == null
                                        ? null
                                        : resolved.serviceInfo;
                                if (serviceInfo != null)
                                    rawServices.add(serviceInfo);
                            }

                            java.util.List<android.content.pm.ServiceInfo> filteredServices = new java.util
                                    .ArrayList<>();
                            // Skips this app's own services and any package that starts with one
                            // of MainActivity.ignoredPackages. The labelled continue moves to the
                            // next service as soon as one prefix matches.
                            outer: for (android.content.pm.ServiceInfo svc : rawServices) {
                                if (Intrinsics.areEqual(svc.packageName, activity.getPackageName()))
                                    continue;
                                List<String> ignoredPackages = MainActivity.ignoredPackages;
                                if (ignoredPackages != null && !ignoredPackages.isEmpty()) {
                                    for (String prefix : ignoredPackages) {
                                        if (svc.packageName.startsWith(prefix))
                                            continue outer;
                                    }
                                }
                                filteredServices.add(svc);
                            }

                            // Keeps the first service seen per package in list order, so an app
                            // with several gesture services is listed once.
                            java.util.Set<String> seen = new java.util.HashSet<>();
                            List<android.content.pm.ServiceInfo> services = new java.util.ArrayList<>();
                            for (android.content.pm.ServiceInfo svc : filteredServices)
                                if (seen.add(svc.packageName))
                                    services.add(svc);

                            // The capacity comes from the list size, with 10 as a fallback.
                            List<java.util.Map<String, String>> list = new java.util.ArrayList<>(
                                    CollectionsKt.collectionSizeOrDefault(services, 10));
                            for (android.content.pm.ServiceInfo svc : services) {
                                String label;
                                // If the label can't be loaded, the package name is used as the
                                // label.
                                try {
                                    label = svc.applicationInfo.loadLabel(activity.getPackageManager()).toString();
                                } catch (Exception ignored) {
                                    label = svc.packageName;
                                }
                                list.add(MapsKt.mapOf(
                                        new Pair("package", svc.packageName),
                                        new Pair("label", label)));
                            }
                            output = list;
                        } catch (Exception ignored) {
                        }
                    }
                    result.success(output);
                } else if (((String) call.method).equals("openAccessibilitySettings")) {
                    // If the accessibility settings screen can't be started, the general settings
                    // screen opens instead, and success is replied either way.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Exception e) {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;

            case 3: // App updates
                switch ((String) call.method) {
                    case "updatesDir":
                        // The folder lives under the app cache. The result of mkdirs is ignored,
                        // so the path is returned even if creation failed.
                        File dir = new File(activity.getCacheDir(), "updates");
                        dir.mkdirs();
                        result.success(dir.getAbsolutePath());
                        break;
                    case "canInstall":
                        // Below API 26 there is no per-app install-sources permission, so true is
                        // returned without asking.
                        boolean can = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                || activity.getPackageManager().canRequestPackageInstalls();
                        result.success(can);
                        break;
                    case "openInstallPermission":
                        try {
                            // The "package:" URI points the unknown-sources screen at this app's
                            // own entry, and the general settings screen is the fallback.
                            Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                            activity.startActivity(
                                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri));
                        } catch (Exception e) {
                            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                        result.success(null);
                        break;
                    case "install": {
                        String path = (String) call.argument("path");
                        // A null, blank or nonexistent path replies NO_FILE and does not try to
                        // install.
                        if (path == null || StringsKt.isBlank(path) || !new File(path).exists()) {
                            result.error("NO_FILE", "Update file not found", null);
                            break;
                        }
                        try {
                            // Any exception from installApk becomes an INSTALL_FAILED error
                            // carrying the exception message.
                            activity.installApk(new File(path));
                            result.success(null);
                        } catch (Exception e) {
                            result.error("INSTALL_FAILED", e.getMessage(), null);
                        }
                        break;
                    }
                    default:
                        result.notImplemented();
                        break;
                }
                break;

            default: // Notifications
                // "start" requires a non-blank apiUrl. It asks for notification permission, stores
                // the trimmed url, makes sure the channel exists and enqueues the periodic poll.
                if (((String) call.method).equals("start")) {
                    String apiUrl = (String) call.argument("apiUrl");
                    if (apiUrl == null || StringsKt.isBlank(apiUrl)) {
                        result.error("BAD_ARGS", "apiUrl is required", null);
                        break;
                    }
                    // Android 13+ needs POST_NOTIFICATIONS; ask for it only once.
                    Integer skippedIndex = 0;
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 33) {
                        // Because sdk is at least 33 here, the first part of the condition is
                        // false, so the state comes from checkPermission for this process and uid,
                        // where 0 means granted.
                        int permissionState = sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS",
                                "android.permission.POST_NOTIFICATIONS")
                                ? (NotificationManagerCompat.from(activity)
                                        .areNotificationsEnabled() ? 0 : -1)
                                : activity.checkPermission("android.permission.POST_NOTIFICATIONS",
                                        android.os.Process.myPid(), android.os.Process.myUid());
                        if (permissionState != 0) {
                            SharedPreferences prefs = activity.getSharedPreferences("eggclick_notifications", Context.MODE_PRIVATE);
                            // The asked flag is written before the request, so the prompt is shown
                            // at most once for this preferences data even if the user denies it.
                            if (!prefs.getBoolean("permission_asked", false)) {
                                prefs.edit().putBoolean("permission_asked", true).apply();
                                String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
                                HashSet<Integer> skipped = new HashSet<>();
                                if (TextUtils.isEmpty(permissions[0])) {
                                    Logger.report(MessageBuilder.build(
                                            new StringBuilder("Permission request for permissions "),
                                            Arrays.toString(permissions),
                                            " must not contain null or empty values"));
                                    return;
                                }
                                if (sdk < 33 && TextUtils.equals(permissions[0],
                                        "android.permission.POST_NOTIFICATIONS")) {
                                    skipped.add(skippedIndex);
                                }
                                // On API 33 and above nothing is added to skipped, so skippedCount
                                // is 0 and the request in the else branch runs with request code
                                // 1001.
                                int skippedCount = skipped.size();
                                String[] remaining = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
                                if (skippedCount > 0) {
                                    if (skippedCount != 1) {
                                        if (!skipped.contains(skippedIndex)) {
                                            remaining[0] = permissions[0];
                                        }
                                        activity.requestPermissions(permissions, 1001);
                                    }
                                } else {
                                    activity.requestPermissions(permissions, 1001);
                                }
                            }
                        }
                    }
                    // The application context is used for preferences and WorkManager, so that
                    // work is not tied to this activity instance.
                    Context ctx = activity.getApplicationContext();
                    SharedPreferences.Editor editor = ctx.getSharedPreferences("eggclick_notifications", Context.MODE_PRIVATE)
                            .edit();
                    // Store the url without trailing slashes.
                    String trimmedUrl = "";
                    for (int i = apiUrl.length() - 1; i >= 0; i--) {
                        if (apiUrl.charAt(i) != '/') {
                            trimmedUrl = apiUrl.subSequence(0, i + 1).toString();
                            break;
                        }
                    }
                    editor.putString("api_url", trimmedUrl).apply();
                    // Announcements get their own channel at high importance.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                        // The channel is created only when no "announcements" channel exists yet.
                        if (PlatformHelper.getAnnouncementChannel(nm) == null) {
                            PlatformHelper.noOp();
                            NotificationChannel ch = PlatformHelper.createAnnouncementChannel();
                            PlatformHelper.setChannelDescription(ch);
                            nm.createNotificationChannel(ch);
                        }
                    }
                    PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(
                            NotificationPollWorker.class, 15, TimeUnit.MINUTES);
                    WorkSpec workSpec = workBuilder.getWorkSpec$work_runtime_release();
                    // 15 minutes
                    workSpec.intervalDuration = 900000L;
                    workSpec.flexDuration = 900000L;
                    Constraints constraints = NotificationScheduler.createPollConfig();
                    workBuilder.setConstraints(constraints);
                    WorkRequest request = (WorkRequest) workBuilder.build();
                    // Unique work named "notification-poll" with KEEP leaves already-enqueued work
                    // untouched, so repeated start calls do not reset the schedule.
                    WorkContinuationImpl enqueuer = new WorkContinuationImpl(
                            WorkManagerImpl.getInstance(ctx),
                            "notification-poll",
                            ExistingWorkPolicy.KEEP,
                            Collections.singletonList(request),
                            null);
                    enqueuer.enqueue();
                    NotificationScheduler.scheduleNotificationPoll(ctx);
                    result.success(null);
                } else if (((String) call.method).equals("checkNow")) {
                    // checkNow only calls scheduleNotificationPoll, and leaves the stored url and
                    // the periodic work as they are.
                    Context ctx = activity.getApplicationContext();
                    NotificationScheduler.scheduleNotificationPoll(ctx);
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;
        }
    }
}
