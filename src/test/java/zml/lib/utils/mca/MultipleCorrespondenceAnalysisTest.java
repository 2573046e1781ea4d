/*
 * Fits MultipleCorrespondenceAnalysis on a five-by-four count table and checks the shape of the
 * fitted and transformed output and that the explained variances sum to one. It then checks the
 * errors for transforming before fitting, for rows of the wrong width and for empty data.
 */
package zml.lib.utils.mca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

class MultipleCorrespondenceAnalysisTest {

    /**
     * The first two rows weigh on the first column and the last two on the last two columns.
     */
    private static final double[][] COUNTS = {
            {10, 2, 1, 0},
            {8, 3, 0, 1},
            {1, 9, 4, 2},
            {0, 2, 8, 7},
            {2, 1, 6, 9}
    };

    @Test
    void fitAndTransformGiveTheKeptComponents() throws Exception {
        MultipleCorrespondenceAnalysis mca = new MultipleCorrespondenceAnalysis();
        double[][] fitted = mca.fit(COUNTS, 0.8f);
        int components = mca.getNumComponents();
        assertTrue(components >= 1 && components <= 3);
        assertEquals(COUNTS.length, fitted.length);
        assertTrue(Arrays.stream(fitted).allMatch(row -> row.length == components));
        assertEquals(1.0, Arrays.stream(mca.getExplainedVariance()).sum(), 1e-6);

        double[][] transformed = mca.transform(new double[][]{{5, 5, 0, 0}, {0, 0, 3, 3}});
        assertEquals(2, transformed.length);
        assertEquals(components, transformed[0].length);
    }

    @Test
    void rejectsUntrainedWrongWidthAndEmptyData() throws Exception {
        MultipleCorrespondenceAnalysis mca = new MultipleCorrespondenceAnalysis();
        // Transforming before any fit fails with code 6000.
        assertEquals(6000, assertThrows(ParameterException.class, () -> mca.transform(COUNTS)).getErrorCode());
        assertThrows(InputDataException.class, () -> mca.fit(new double[0][], 0.8f));
        mca.fit(COUNTS, 0.8f);
        // Rows of width 3 against a model fitted on width 4 give code 6001.
        assertEquals(6001, assertThrows(ParameterException.class, () -> mca.transform(new double[][]{{1, 2, 3}})).getErrorCode());
    }
}
