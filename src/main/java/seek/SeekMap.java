/*
 * Adds byte-to-time lookup, the data end position and a chunk size.
 */
package seek;

/** A seek map that also maps byte positions back to times. */
public interface SeekMap extends androidx.media3.extractor.SeekMap {
    long getTimeUs(long position);

    long getEndPosition();

    int getChunkSize();
}
