/*
 * Static wrappers around platform APIs: TextView font variation and auto-sizing in pixel units,
 * AudioFocusRequest builders, and the "announcements" notification channel. BridgeHandler uses the
 * last three methods to look up the channel and, when it is missing, create it at high importance
 * with its description set before registering it.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;

import android.widget.TextView;

public abstract class PlatformHelper {

    public static void setFontVariation(TextView view, String value) {
        view.setFontVariationSettings(value);
    }

    // Unit 0 is pixels.
    public static void setAutoSizeUniform(TextView view, int min, int max, int step) {
        view.setAutoSizeTextTypeUniformWithConfiguration(min, max, step, 0);
    }

    public static void setAutoSizeSizes(TextView view, int[] sizes) {
        view.setAutoSizeTextTypeUniformWithPresetSizes(sizes, 0);
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder(int gainType) {
        return new AudioFocusRequest.Builder(gainType);
    }

    // Does nothing.
    public static void noOp() {}

    /**
     * Returns null when the channel has not been created, which is the check BridgeHandler uses
     * before creating it.
     */
    public static NotificationChannel getAnnouncementChannel(NotificationManager m) {
        return m.getNotificationChannel("announcements");
    }

    /**
     * The channel still has to be passed to NotificationManager.createNotificationChannel before
     * it takes effect.
     */
    public static NotificationChannel createAnnouncementChannel() {
        return new NotificationChannel("announcements", "Announcements", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Offers and updates");
    }
}
