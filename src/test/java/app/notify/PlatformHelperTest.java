/*
 * Robolectric checks of PlatformHelper. Its text view calls must set uniform auto-size limits, a
 * preset list of sizes and font variation settings, and its audio focus builder must keep the
 * focus gain it was given.
 */
package app.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
    @Test
    public void textViewAutoSizeAndFontVariationAreSet() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Arguments are min 10, max 40 and step 2, and each is checked against its getter below.
        PlatformHelper.setAutoSizeUniform(view, 10, 40, 2);
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, view.getAutoSizeTextType());
        assertEquals(10, view.getAutoSizeMinTextSize());
        assertEquals(40, view.getAutoSizeMaxTextSize());
        assertEquals(2, view.getAutoSizeStepGranularity());

        PlatformHelper.setAutoSizeSizes(view, new int[] {24, 12});
        // The sizes come back sorted ascending, so the given order 24, 12 is read back as 12, 24.
        assertArrayEquals(new int[] {12, 24}, view.getAutoSizeTextAvailableSizes());

        PlatformHelper.setFontVariation(view, "'wght' 700");
        assertEquals("'wght' 700", view.getFontVariationSettings());
    }

    @Test
    public void audioFocusBuilderAsksForTheGivenGain() {
        // Builds the request and reads back its gain; a transient gain is used as the case to
        // check.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                PlatformHelper.newAudioFocusBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());
    }
}
