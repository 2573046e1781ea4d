/*
 * Trains MarkovChainModel on four short sequences and checks scores, thresholds and pattern types
 * for each threshold type. It also checks how the three query types order scoring and learning,
 * and how updates change counts and statistics. Next-word prediction, word replacement, deep
 * copies and rejection of empty input are covered too. A sequence scores the sum of the natural
 * logs of its transition probabilities, and an unseen transition scores -9999.0.
 */
package zml.lib.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.sequencemining.markovchain.PatternType.FREQUENT;
import static zml.lib.sequencemining.markovchain.PatternType.RARE;
import static zml.lib.sequencemining.markovchain.PatternType.UNSEEN;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.QueryType;

class MarkovChainModelTest {

    // a -> b 3 times, a -> c once; b -> c twice, b -> d once.
    private static final List<String[]> TRAIN = sequences("a,b,c", "a,b,c", "a,b,d", "a,c");
    /**
     * Only transitions count, not the first word: log(3/4) + log(2/3) is about -0.288 - 0.405 =
     * -0.693.
     */
    private static final double ABC = Math.log(3.0 / 4) + Math.log(2.0 / 3);
    private static final double ABD = Math.log(3.0 / 4) + Math.log(1.0 / 3);
    /**
     * Scores of the four training sequences in order are about -0.693, -0.693, -1.386 and -1.386,
     * with mean -1.040 and population variance 0.120.
     */
    private static final double[] TRAIN_PROBABILITIES = {ABC, ABC, ABD, Math.log(1.0 / 4)};
    private static final String[] UNSEEN_AZ = {"a", "z"};

    private static List<String[]> sequences(String... lines) {
        return Arrays.stream(lines).map(line -> line.split(",")).collect(Collectors.toList());
    }

    /**
     * Appends scores learnt after training, to match the statistics the model keeps once it has
     * learnt more sequences.
     */
    private static double[] with(double... added) {
        return DoubleStream.concat(DoubleStream.of(TRAIN_PROBABILITIES), DoubleStream.of(added)).toArray();
    }

    private static double mean(double[] values) {
        return DoubleStream.of(values).average().orElseThrow();
    }

    /**
     * Divides by the count, as BasicStatistics.getVariance does.
     */
    private static double variance(double[] values) {
        double mean = mean(values);
        return DoubleStream.of(values).map(value -> (value - mean) * (value - mean)).average().orElseThrow();
    }

    @Test
    void learnsAndScoresForEachThresholdType() throws Exception {
        double mean = mean(TRAIN_PROBABILITIES);
        double variance = variance(TRAIN_PROBABILITIES);
        // Each case holds a model, its expected threshold, pattern types and anomaly indices. The
        // default constructor gives 0.0, AUTO_LOW gives mean minus variance (about -1.160),
        // AUTO_HIGH gives that minus 0.5 (about -1.660), and the manual constructor keeps -1.0. A
        // score above the threshold is FREQUENT and one below is RARE, so -1.386 is RARE under
        // -1.160 but FREQUENT under -1.660. The anomalies are the RARE and UNSEEN indices.
        Object[][] cases = {
                {new MarkovChainModel(TRAIN), 0.0, List.of(RARE, RARE, UNSEEN, UNSEEN), List.of(0, 1, 2, 3)},
                {new MarkovChainModel(TRAIN, 1, ThresholdType.AUTO_LOW), mean - variance, List.of(FREQUENT, RARE, UNSEEN, UNSEEN), List.of(1, 2, 3)},
                {new MarkovChainModel(TRAIN, ThresholdType.AUTO_HIGH), mean - variance - 0.5, List.of(FREQUENT, FREQUENT, UNSEEN, UNSEEN), List.of(2, 3)},
                {new MarkovChainModel(TRAIN, 3, -1.0), -1.0, List.of(FREQUENT, RARE, UNSEEN, UNSEEN), List.of(1, 2, 3)},
        };
        for (Object[] testCase : cases) {
            MarkovChainModel model = (MarkovChainModel) testCase[0];
            // q to a was never learnt, so q,a is unseen like a,z.
            MarkovResult result = model.query(sequences("a,b,c", "a,b,d", "a,z", "q,a"), QueryType.QUERY_ONLY);
            assertEquals((double) testCase[1], result.getThreshold(), 1e-9);
            List<Double> probabilities = result.getSequenceProbabilities();
            assertEquals(ABC, probabilities.get(0), 1e-9);
            assertEquals(ABD, probabilities.get(1), 1e-9);
            assertEquals(List.of(-9999.0, -9999.0), probabilities.subList(2, 4));
            assertEquals(testCase[2], result.getPatternTypes());
            assertEquals(testCase[3], result.getAnomalies());
            // Each word of the first sequence maps to its learnt successors, and c, which never
            // leads anywhere in the training data, maps to an empty list.
            assertEquals(Map.of("a", List.of("b", "c"), "b", List.of("c", "d"), "c", List.of()),
                    result.getNextPossibleSequence().get(0));
            // QUERY_ONLY leaves the model as it was.
            assertEquals(4, model.getNoOfEvents());
            assertEquals((double) testCase[1], model.getThreshold(), 1e-9);
            assertEquals(-9999.0, model.query(UNSEEN_AZ, QueryType.QUERY_ONLY).getSequenceProbabilities().get(0));
        }
    }

    /**
     * QUERY_THEN_UPDATE scores each sequence on the counts before it is learnt, and a -9999.0
     * score is kept out of the statistics. The batch statistics gain only the a,b,c score and the
     * single query adds nothing, yet the threshold is still recomputed.
     */
    @Test
    void queryThenUpdateScoresBeforeLearningAndKeepsUnseenOutOfStatistics() throws Exception {
        // a -> z is unseen, then learnt: a -> b is then 3 of 5.
        double abcAfterAz = Math.log(3.0 / 5) + Math.log(2.0 / 3);
        MarkovChainModel batch = new MarkovChainModel(TRAIN, ThresholdType.AUTO_HIGH);
        MarkovResult result = batch.query(List.of(UNSEEN_AZ, new String[]{"a", "b", "c"}), QueryType.QUERY_THEN_UPDATE);
        assertEquals(-9999.0, result.getSequenceProbabilities().get(0));
        assertEquals(abcAfterAz, result.getSequenceProbabilities().get(1), 1e-9);
        // a -> z is then 1 of 6, as a, b, c was learnt too.
        assertLearntAz(batch, Math.log(1.0 / 6), with(abcAfterAz));
        assertEquals(batch.getThreshold(), result.getThreshold());

        MarkovChainModel single = new MarkovChainModel(TRAIN, ThresholdType.AUTO_HIGH);
        assertEquals(-9999.0, single.query(UNSEEN_AZ, QueryType.QUERY_THEN_UPDATE).getSequenceProbabilities().get(0));
        // Without a,b,c learnt, a has five outgoing transitions, so a to z is 1 of 5.
        assertLearntAz(single, Math.log(1.0 / 5), TRAIN_PROBABILITIES);
    }

    /**
     * UPDATE_THEN_QUERY learns first, so a,z already scores log(1/5) and that real score joins the
     * statistics; the list and single-array forms agree.
     */
    @Test
    void updateThenQueryLearnsBeforeScoring() throws Exception {
        double az = Math.log(1.0 / 5);
        MarkovChainModel batch = new MarkovChainModel(TRAIN, 1, ThresholdType.AUTO_LOW);
        assertEquals(az, batch.query(List.<String[]>of(UNSEEN_AZ), QueryType.UPDATE_THEN_QUERY).getSequenceProbabilities().get(0), 1e-9);
        assertLearntAz(batch, az, with(az));

        MarkovChainModel single = new MarkovChainModel(TRAIN, 1, ThresholdType.AUTO_LOW);
        assertEquals(az, single.query(UNSEEN_AZ, QueryType.UPDATE_THEN_QUERY).getSequenceProbabilities().get(0), 1e-9);
        assertLearntAz(single, az, with(az));
    }

    /**
     * Checks the learnt a,z score, that the statistics match the given scores, that the threshold
     * follows the model's type, and that the returned statistics refuse updates.
     */
    private static void assertLearntAz(MarkovChainModel model, double az, double[] probabilitiesSeen) throws InputDataException {
        assertEquals(az, model.query(UNSEEN_AZ, QueryType.QUERY_ONLY).getSequenceProbabilities().get(0), 1e-9);
        BasicStatistics statistics = model.getProbabilityStatistics();
        assertEquals(mean(probabilitiesSeen), statistics.getMean(), 1e-9);
        assertEquals(variance(probabilitiesSeen), statistics.getVariance(), 1e-9);
        double expectedThreshold = model.getThresholdType() == ThresholdType.AUTO_HIGH
                ? statistics.getMean() - statistics.getVariance() - 0.5
                : statistics.getMean() - statistics.getVariance();
        assertEquals(expectedThreshold, model.getThreshold(), 1e-9);
        assertThrows(UnsupportedOperationException.class, () -> statistics.updateStatistics(0));
    }

    @Test
    void updateRecomputesAnAutoThresholdButKeepsAManualOne() throws Exception {
        MarkovChainModel auto = new MarkovChainModel(TRAIN, ThresholdType.AUTO_HIGH);
        double before = auto.getThreshold();
        auto.update(sequences("a,b,c"));
        // a -> b 4 of 5, b -> c 3 of 4.
        double[] seen = with(Math.log(4.0 / 5) + Math.log(3.0 / 4));
        assertEquals(5, auto.getNoOfEvents());
        assertEquals(mean(seen), auto.getProbabilityStatistics().getMean(), 1e-9);
        assertEquals(mean(seen) - variance(seen) - 0.5, auto.getThreshold(), 1e-9);
        assertNotEquals(before, auto.getThreshold());
        // b to d is then 2 of 5: after the earlier update b had led to c three times and to d
        // once.
        auto.update(new String[]{"b", "d"});
        assertEquals(6, auto.getNoOfEvents());
        assertEquals(mean(with(Math.log(4.0 / 5) + Math.log(3.0 / 4), Math.log(2.0 / 5))),
                auto.getProbabilityStatistics().getMean(), 1e-9);

        // A manual threshold stays fixed through both update forms and no statistics are kept, so
        // the getter gives null; 4 + 2 + 1 = 7 sequences are learnt.
        MarkovChainModel manual = new MarkovChainModel(TRAIN, 3, -1.0);
        manual.update(sequences("a,c", "a,c"));
        manual.update(new String[]{"a", "c"});
        assertEquals(7, manual.getNoOfEvents());
        assertEquals(-1.0, manual.getThreshold());
        assertNull(manual.getProbabilityStatistics());
    }

    @Test
    void predictsTheMostFrequentNextWords() throws Exception {
        MarkovChainModel model = new MarkovChainModel(TRAIN);
        assertEquals("b", model.predictNextEvent("a"));
        // A word never seen as a source gives null.
        assertNull(model.predictNextEvent("unknown"));
        // The chain form returns the start word, then up to the given number of most frequent
        // successors.
        assertEquals(List.of("a", "b"), model.predictNextEvent("a", 1));
        // c has no successor, so the chain stops there.
        assertEquals(List.of("a", "b", "c"), model.predictNextEvent("a", 5));
    }

    @Test
    void replacedWordsMergeAndTheRankingFollows() throws Exception {
        // s leads to a 3 times and to b and c twice each.
        MarkovChainModel model = new MarkovChainModel(sequences("s,a", "s,a", "s,a", "s,b", "s,b", "s,c", "s,c"));
        assertEquals("a", model.predictNextEvent("s"));
        // Replacing c with b adds c's count to b, giving b 4 and making it the top successor; the
        // second call returns false because no c is left.
        assertTrue(model.replaceStringInWordHistograms("c", "b"));
        assertEquals(Map.of("a", 3, "b", 4), model.getMarkovModel().get("s").getWordHistogram());
        assertEquals("b", model.predictNextEvent("s"));
        assertFalse(model.replaceStringInWordHistograms("c", "a"));
    }

    @Test
    void deepCopyIsIndependent() throws Exception {
        MarkovChainModel original = new MarkovChainModel(TRAIN, ThresholdType.AUTO_HIGH);
        double threshold = original.getThreshold();
        MarkovChainModel copy = original.deepCopy();
        // Three more a,c sequences give the copy a to c 4 times while the original keeps 1, so
        // counts, statistics and threshold are not shared.
        copy.update(sequences("a,c", "a,c", "a,c"));
        assertNotEquals(threshold, copy.getThreshold());
        assertEquals(4, original.getNoOfEvents());
        assertEquals(threshold, original.getThreshold());
        assertEquals(mean(TRAIN_PROBABILITIES), original.getProbabilityStatistics().getMean(), 1e-9);
        assertEquals(3, original.getMarkovModel().get("a").getCount("b"));
        assertEquals(1, original.getMarkovModel().get("a").getCount("c"));
        assertEquals(4, copy.getMarkovModel().get("a").getCount("c"));
    }

    /**
     * Null or empty input fails in the constructors and in both forms of query and update.
     */
    @Test
    void rejectsMissingOrEmptyInput() throws Exception {
        assertThrows(InputDataException.class, () -> new MarkovChainModel(Collections.emptyList()));
        assertThrows(InputDataException.class, () -> new MarkovChainModel(null, ThresholdType.AUTO_LOW));
        MarkovChainModel model = new MarkovChainModel(TRAIN);
        assertThrows(InputDataException.class, () -> model.query(Collections.emptyList(), QueryType.QUERY_ONLY));
        assertThrows(InputDataException.class, () -> model.query(new String[0], QueryType.QUERY_ONLY));
        assertThrows(InputDataException.class, () -> model.update(Collections.emptyList()));
        assertThrows(InputDataException.class, () -> model.update(new String[0]));
    }
}
