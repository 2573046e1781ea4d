package zml.lib.sequencemining.markovchain;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Object holds markov model's predicted results.
 */
public class MarkovResult {

    private final double threshold;
    private final List<Double> sequenceProbabilities;
    private final List<Map<String, List<String>>> nextPossibleSequence;


    MarkovResult(double threshold, List<Double> sequenceProbabilities, List<Map<String, List<String>>> nextPossibleSequence) {
        this.threshold = threshold;
        // These are views over the given lists. The model always passes lists it has just created.
        this.sequenceProbabilities = Collections.unmodifiableList(sequenceProbabilities);
        this.nextPossibleSequence = Collections.unmodifiableList(nextPossibleSequence);
    }

    /**
     * Gets threshold used for prediction, if prediction value is less than this threshold,
     * then that event is considered as anomalous.
     *
     * @return double
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Probability of each event.
     *
     * @return list of doubles
     */
    public List<Double> getSequenceProbabilities() {
        return sequenceProbabilities;
    }

    /**
     * List of possible next sequences corresponding to each event.
     *
     * @return List of Map
     */
    public List<Map<String, List<String>>> getNextPossibleSequence() {
        return nextPossibleSequence;
    }

    /**
     * Returns indices of anomalous data.
     *
     * @return list of integer
     */
    public List<Integer> getAnomalies() {
        // Returns indices of scores strictly below the threshold. Unseen sequences (-9999) are
        // included whenever the threshold is above -9999.
        return IntStream.range(0, sequenceProbabilities.size())
                .filter(index -> sequenceProbabilities.get(index) < threshold)
                .boxed()
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));

    }

    /**
     * Gets meta data for received sequence events.
     * Returns list of {@link PatternType} where an element is
     * <code>UNSEEN</code> if the probability is <code>-9999</code> and below threshold,
     * <code>RARE</code> if <code>probability < threshold</code>
     * else <code>FREQUENT</code>
     *
     * @return List of {@link PatternType}
     */
    public List<PatternType> getPatternTypes() {
        return sequenceProbabilities.stream()
                .map(this::getPatternType)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    private PatternType getPatternType(double sequenceProbability) {
        if (sequenceProbability < threshold) {
            // A -9999 score at or above the threshold falls through to FREQUENT, not UNSEEN.
            if (sequenceProbability == -9999) {
                return PatternType.UNSEEN;
            }
            return PatternType.RARE;
        } else {
            return PatternType.FREQUENT;
        }
    }

}
