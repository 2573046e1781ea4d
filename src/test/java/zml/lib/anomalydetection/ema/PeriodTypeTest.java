/*
 * Checks PeriodType labels for one fixed time and that the day index is zero-based, so the 10th
 * gives 9.
 */
package zml.lib.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class PeriodTypeTest {

    // A Wednesday, in the second week of the month.
    private static final LocalDateTime WEDNESDAY_10TH = LocalDateTime.of(2026, 6, 10, 13, 45);

    @Test
    void labelsAndDayIndexOfATime() {
        // 13:45 lies in the 56th quarter-hour counted from one, since 13 × 4 + 3 = 55 quarters
        // have passed.
        assertEquals("Week 2 - WEDNESDAY - Interval 56", PeriodType.DAILY.getIndexAsString(WEDNESDAY_10TH, 15));
        assertEquals("JUNE", PeriodType.MONTHLY.getIndexAsString(WEDNESDAY_10TH, 15));
        assertEquals(9, PeriodType.getDayIndex(WEDNESDAY_10TH));
    }
}
