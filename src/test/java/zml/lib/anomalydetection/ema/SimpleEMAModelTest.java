/*
 * Tests SimpleEMAModel in three areas. Only points outside its band are reported, each with the
 * actual value, the crossed threshold and a score. The thresholds shift after update. Empty data
 * and out-of-range parameters are rejected with set error codes.
 */
package zml.lib.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

class SimpleEMAModelTest {

    private static final List<Double> STEADY = List.of(10.0, 11.0, 10.0, 11.0, 10.0, 11.0, 10.0, 11.0);

    @Test
    void queryFlagsPointsOutsideTheBandOnly() throws Exception {
        // STEADY alternates 10 and 11, so 10.5 sits inside the band and gives null while 40 lies
        // above it.
        SimpleEMAModel model = new SimpleEMAModel(STEADY, 1, 3);
        List<Map<String, String>> results = model.query(List.of(10.5, 40.0));
        assertNull(results.get(0));
        Map<String, String> spike = results.get(1);
        assertEquals("40.0", spike.get("ACTUAL"));
        double threshold = Double.parseDouble(spike.get("THRESHOLD"));
        assertTrue(threshold > 10.5 && threshold < 40.0);
        // The upper score is the excess over the threshold relative to it, capped at 1: a
        // threshold of 12 and a value of 40 give 28/12, so 1.
        assertEquals(Math.min(1, (40.0 - threshold) / threshold), Double.parseDouble(spike.get("SCORE")), 1e-9);

        // The single-value query returns the map, or null, directly rather than in a list.
        Map<String, String> drop = new SimpleEMAModel(STEADY, 1, 3).query(2.0);
        assertEquals("2.0", drop.get("ACTUAL"));
        double lowerThreshold = Double.parseDouble(drop.get("LOWER_THRESHOLD"));
        assertTrue(lowerThreshold > 2.0 && lowerThreshold < 10.5);
        // The lower score is the shortfall below the lower threshold relative to it: 2 against 8
        // gives 0.75.
        assertEquals((lowerThreshold - 2.0) / lowerThreshold, Double.parseDouble(drop.get("SCORE")), 1e-9);
    }

    @Test
    void thresholdsMoveAfterUpdate() throws Exception {
        SimpleEMAModel model = new SimpleEMAModel(STEADY);
        Map<String, Double> before = model.getThresholds();
        model.update(List.of(20.0, 21.0));
        Map<String, Double> after = model.getThresholds();
        assertTrue(after.get("UPPER") > before.get("UPPER"));
        assertNotEquals(before.get("LOWER"), after.get("LOWER"));

        // weight 0.5: ema 10 then 12, and emv 0.5*(0 + 0.5*(14-10)^2) = 4, so the band is 12 ± 2
        Map<String, Double> worked = new SimpleEMAModel(List.of(10.0, 14.0), 1, 3).getThresholds();
        assertEquals(14.0, worked.get("UPPER"), 1e-9);
        assertEquals(10.0, worked.get("LOWER"), 1e-9);
    }

    @Test
    void rejectsEmptyTrainingAndBadParameters() {
        assertThrows(InputDataException.class, () -> new SimpleEMAModel(Collections.emptyList()));
        // Each range check has its own code: 0 as the first integer gives 6000, and 1 as the
        // second gives 6001.
        assertEquals(6000, assertThrows(ParameterException.class, () -> new SimpleEMAModel(STEADY, 0, 2)).getErrorCode());
        assertEquals(6001, assertThrows(ParameterException.class, () -> new SimpleEMAModel(STEADY, 1, 1)).getErrorCode());
    }
}
