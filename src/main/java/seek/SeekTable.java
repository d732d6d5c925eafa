/*
 * Converts between byte positions and playback times using a table of 100 entries, where entry i
 * is the byte offset at i percent of the duration, scaled so that 256 means the whole data size.
 * getTimeUs goes from position to time by binary search and linear interpolation inside one
 * percent band. getSeekPoints goes from time to position by interpolating between neighbouring
 * entries. With a null table the stream is not seekable: every position maps to time 0 and every
 * seek goes to the first byte after the header.
 */
package seek;

import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.SeekMap.SeekPoints;
import androidx.media3.common.util.Util;

public final class SeekTable implements SeekMap {

    public final long startPosition;
    public final int headerSize;
    public final long durationUs;
    public final int chunkSize;
    public final long dataSize;
    public final long[] table;
    public final long endPosition;

    public SeekTable(
            long startPosition,
            int headerSize,
            long durationUs,
            int chunkSize,
            long dataSize,
            long[] table) {
        this.startPosition = startPosition;
        this.headerSize = headerSize;
        this.durationUs = durationUs;
        this.chunkSize = chunkSize;
        this.dataSize = dataSize;
        this.table = table;
        // An unknown data size (-1) also leaves the end position unknown (-1).
        this.endPosition = dataSize != -1L ? startPosition + dataSize : -1L;
    }

    @Override
    public long getTimeUs(long position) {
        long relativePosition = position - startPosition;
        if (isSeekable() && relativePosition > headerSize) {
            // Scales the position to the 0..256 range of the table: relative position 5000 of a
            // dataSize of 10000 gives 128.
            double offsetPercent = (relativePosition * 256.0) / dataSize;
            // Finds the last entry not greater than the scaled offset, which is the percent band
            // holding the position.
            int index = Util.binarySearchFloor(table, (long) offsetPercent, true, true);
            // The time at the start of that band: with durationUs 1,000,000 and index 50 it is
            // 500,000.
            long speedIndex = index * durationUs / 100;
            long leftFraction = table[index];
            int rightIndex = index + 1;
            long rightSpeedIndex = (durationUs * rightIndex / 100);
            // The last band ends at the scaled end of the data, 256.
            long rightFraction =
                    (index == 99) ? 256 : table[rightIndex];
            // Neighbouring entries with the same value give a zero-width band, so the fraction is
            // 0 to avoid dividing by zero.
            double fractionInterval = (leftFraction == rightFraction) ? 0
                    : (offsetPercent - leftFraction) / (rightFraction - leftFraction);
            return speedIndex + Math.round(fractionInterval * (rightSpeedIndex - speedIndex));
        } else {
            return 0;
        }
    }

    @Override
    public long getEndPosition() {
        return endPosition;
    }

    @Override
    public boolean isSeekable() {
        return table != null;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        if (!isSeekable()) {
            SeekPoint seekPoint = new SeekPoint(/* timeUs= */ 0, startPosition + headerSize);
            return new SeekPoints(seekPoint, seekPoint);
        }

        // Times are clamped to [0, durationUs] before conversion to a percent.
        timeUs = Util.constrainValue(timeUs, 0, durationUs);
        double percent = (timeUs * 100d) / durationUs;
        double offset = 0;
        if (!(percent <= 0)) {
            if (percent >= 100) {
                offset = 256;
            } else {
                // The integer part picks the band and the rest interpolates within it: 37.5
                // percent lies halfway between table[37] and table[38].
                int startIndex = (int) percent;
                // Truncate to nearest non-negative integer.
                double startOffset = table[startIndex];
                double endOffset =
                        (startIndex == 99) ? 256 : table[startIndex + 1];
                // Interpolate between start and end.
                double offsetFraction = percent - startIndex;
                offset = startOffset + (offsetFraction * (endOffset - startOffset));
            }
        }
        // Scales back to bytes (offset 128 of 10000 bytes gives 5000), then clamps into
        // [headerSize, dataSize - 1] so a seek never lands inside the header or past the data.
        long position = Math.round((offset / 256d) * dataSize);
        position = Util.constrainValue(position, headerSize, dataSize - 1);
        SeekPoint seekPoint = new SeekPoint(timeUs, startPosition + position);
        return new SeekPoints(seekPoint, seekPoint);
    }

    @Override
    public int getChunkSize() {
        return this.chunkSize;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

}
