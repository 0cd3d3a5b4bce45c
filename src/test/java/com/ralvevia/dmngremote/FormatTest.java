/*
 * Checks DurationUtils and SizeUtils at the values where their output changes form, one value just
 * below each boundary and one at it.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;

import com.ralvevia.dmngremote.format.DurationUtils;
import com.ralvevia.dmngremote.format.SizeUtils;

import org.junit.Test;

import java.util.Locale;

/** The boundaries of the duration and size formats the phone's file rows show. */
public class FormatTest {

    @Test
    public void durationsShowMinutesFromSixtySecondsAndHoursFromSixtyMinutes() {
        // Input is in milliseconds and truncated, so 999 is 0s and 59999 is 59s. Minutes and
        // seconds are padded to two digits once a larger unit shows, hours are not, as 10h10mn10s
        // shows.
        assertEquals("0s", DurationUtils.format(999));
        assertEquals("59s", DurationUtils.format(59999));
        assertEquals("1mn00s", DurationUtils.format(60000));
        assertEquals("59mn59s", DurationUtils.format(3599999));
        assertEquals("1h00mn00s", DurationUtils.format(3600000));
        assertEquals("1h02mn05s", DurationUtils.format(3725000));
        assertEquals("10h10mn10s", DurationUtils.format(36610000));
    }

    @Test
    public void sizesChangeUnitAtEachPowerOf1024() {
        // The default locale is pinned to US so the one decimal prints with a dot.
        Locale.setDefault(Locale.US);
        // Below 1 MB the size is shown in whole KB rounded down, so 1023 bytes is 0 KB.
        assertEquals("0 KB", SizeUtils.format(1023));
        assertEquals("1023 KB", SizeUtils.format(1048575));
        assertEquals("1.0 MB", SizeUtils.format(1048576));
        // 1073741823 bytes is 1023.999… MB, which one decimal rounds to 1024.0 MB, one byte short
        // of the GB unit.
        assertEquals("1024.0 MB", SizeUtils.format(1073741823));
        assertEquals("1.0 GB", SizeUtils.format(1073741824));
        assertEquals("2.5 GB", SizeUtils.format(2684354560L));
    }
}
