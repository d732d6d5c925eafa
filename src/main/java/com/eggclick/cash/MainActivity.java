/*
 * Gives the UI its native side: onCreate builds the sound player, then registers every channel
 * name with a BridgeHandler that gets this activity and the channel's index, so each UI call
 * reaches the matching handler. installApk streams an update file into a platform install session
 * and commits it, and the install status later arrives as an intent that starts this activity
 * again. Channel calls only work after onCreate, because that is the one place the handlers are
 * registered and `held` is set.
 */
package com.eggclick.cash;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import app.notify.BridgeHandler;
import app.notify.SoundEffects;

import channel.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** Hosts the UI and serves its method channels. */
public class MainActivity extends Activity {
    /** Prefixes of the platform's own assistive services, never reported as auto-clickers. */
    public static List<String> ignoredPackages = Arrays.asList("com.google.android.marvin", "com.android.");

    // The handler index of each channel is its place in this list.
    private static final String[] CHANNELS = {
        "eggclick/sounds", "eggclick/device", "eggclick/autoclick", "eggclick/updates", "eggclick/notifications"
    };

    /**
     * Set once in onCreate; the tests count playbacks through its sound pool.
     */
    public SoundEffects held;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the loop, so it already exists when the first channel handler is
        // registered.
        held = new SoundEffects(this);
        for (int i = 0; i < CHANNELS.length; i++) {
            new MethodChannel(CHANNELS[i]).setMethodCallHandler(new BridgeHandler(this, i));
        }
    }

    /** Copies the file into a full-install session and commits it; the result comes back to this activity. */
    public void installApk(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // The session id is reused below as the PendingIntent request code, so each install gets
        // its own pending intent instead of updating another install's.
        int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                // Copies in 64 KiB blocks; read returns -1 at end of file, and the loop also stops
                // on a read of 0.
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            // FLAG_MUTABLE is needed so the installer can add its status extras to the intent when
            // it fires.
            PendingIntent status = PendingIntent.getActivity(this, sessionId, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Commit runs after the inner try-with-resources has closed the write stream; the
            // outer one then closes this handle on the session.
            session.commit(status.getIntentSender());
        }
    }
}
