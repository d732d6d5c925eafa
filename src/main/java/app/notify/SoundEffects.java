/*
 * Builds a sound pool for game sound effects and starts loading three raw sounds, keyed by the
 * names tap, crack and reward, each mapped to the sound id that load returns.
 */
package app.notify;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.eggclick.cash.R;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class SoundEffects {
    public long lastPlayed;
    public final SoundPool soundPool;
    public final Object sounds;

    public SoundEffects(Context context) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(14) // USAGE_GAME
            .setContentType(4) // CONTENT_TYPE_SONIFICATION
            .build();

        SoundPool pool = new SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(audioAttributes)
            .build();

        this.soundPool = pool;

        // load returns before decoding finishes, so an id may not be playable right after
        // construction.
        this.sounds = MapsKt.mapOf(new Pair[]{
            new Pair("tap", soundPool.load(context, R.raw.egg_tap, 1)),
            new Pair("crack", soundPool.load(context, R.raw.egg_crack, 1)),
            new Pair("reward", soundPool.load(context, R.raw.egg_reward, 1))
        });
    }
}
