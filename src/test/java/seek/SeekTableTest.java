/*
 * Checks SeekTable on a 100-entry table over 25,600 data bytes and 100 s: times read back from
 * positions between entries, past the last entry and before the data, seek points clamped to the
 * data range, and a stream that has no table.
 */
package seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.media3.extractor.SeekPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekTableTest {
    // Entry i is 2 * i, so one table unit is 100 of the 25,600 data bytes; one percent is 1 s.
    private static SeekTable table() {
        long[] entries = new long[100];
        for (int i = 0; i < 100; i++) entries[i] = 2L * i;
        // The tests below show the data running from position 1000 to an end position of 26,600.
        return new SeekTable(1000, 100, 100_000_000L, 417, 25_600, entries);
    }

    private static void assertPoint(long timeUs, long position, SeekPoint point) {
        assertEquals(timeUs, point.timeUs);
        assertEquals(position, point.position);
    }

    @Test
    public void timesInterpolateBetweenTableEntries() {
        SeekTable seek = table();
        // 1050 lies before the first seek point at 1100 and reads as time 0.
        assertEquals(0, seek.getTimeUs(1050));
        // 6000 is 5000 past 1000, or 50 table units, which is exactly entry 25, so 25 s.
        assertEquals(25_000_000, seek.getTimeUs(6000));
        // 6100 is halfway from entry 25 (50 units) to entry 26 (52 units), giving 25.5 s.
        assertEquals(25_500_000, seek.getTimeUs(6100));
        // After the last entry the segment runs on to 256: (250 - 198) / 58 of the last percent.
        assertEquals(99_896_552, seek.getTimeUs(26_000));
        // End position is 1000 plus the 25,600 data bytes.
        assertEquals(26_600, seek.getEndPosition());
    }

    @Test
    public void seekPointsStayBetweenHeaderAndLastByte() {
        SeekTable seek = table();
        // Seeking to 25.5 s lands exactly on 6100, the inverse of the lookup above.
        assertPoint(25_500_000, 6100, seek.getSeekPoints(25_500_000).first);
        // A negative time clamps to time 0 at position 1100.
        assertPoint(0, 1100, seek.getSeekPoints(-5).first);
        // A time past the duration clamps to the duration at the last byte, one before the end
        // position.
        assertPoint(100_000_000, 26_599, seek.getSeekPoints(200_000_000).second);
    }

    @Test
    public void aStreamWithoutTableIsNotSeekable() {
        // A data size of -1 and null entries give a stream without a table.
        SeekTable seek = new SeekTable(1000, 100, 100_000_000L, 417, -1, null);
        assertFalse(seek.isSeekable());
        assertEquals(0, seek.getTimeUs(6000));
        assertEquals(-1, seek.getEndPosition());
        // Without a table, every seek goes to the start point.
        assertPoint(0, 1100, seek.getSeekPoints(25_000_000).first);
    }
}
