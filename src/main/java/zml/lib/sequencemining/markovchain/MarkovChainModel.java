package zml.lib.sequencemining.markovchain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import zml.lib.exception.InputDataException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.statistics.UnmodifiableBasicStatistics;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;

/**
 * This MarkovChainModel learns & predicts the sequence of strings provided to
 * it.
 */
public class MarkovChainModel {

    /**
     * Logger shared by all instances; batch timings and training summaries go here.
     */
    private static final Logger LOGGER = Logger.getLogger(MarkovChainModel.class.getName());

    private static final double MIN_THRESHOLD = -3.5;

    /**
     * Number of symbols in training data
     */
    private final int noOfFields;

    private long noOfEvents = 0;

    /**
     * Maps each word to the histogram of words that followed it.
     */
    private Map<String, WordHistogram> markovModel;

    /**
     * Threshold used for prediction, if prediction value is less than this threshold,
     * then that event is considered as anomalous.
     */
    private double threshold;
    private BasicStatistics probabilityStatistics;

    /**
     * Threshold computation type
     */
    private final ThresholdType thresholdType;


    /**
     * Constructor. Constructs MarkovChainModel.
     *
     * @param trainWords    list of sequences for training
     * @param noOfFields    number of symbols in each event
     * @param thresholdType type of threshold
     * @throws InputDataException if <code>trainWords</code> are <code>null</code>
     *                            or it's size is 0
     */
    public MarkovChainModel(List<String[]> trainWords, int noOfFields, ThresholdType thresholdType) throws InputDataException {
        // The map must exist before train(), since addWords writes into it.
        markovModel = new HashMap<>();
        this.thresholdType = thresholdType;
        this.noOfFields = noOfFields;
        // Training runs last, after thresholdType and noOfFields are set, because it reads both to
        // decide whether to build statistics.
        train(trainWords);
    }

    /**
     * Constructor. Constructs MarkovChainModel and the threshold is set
     * according to provided {@code ThresholdType}
     *
     * @param trainWords    list of sequence events used for training
     * @param thresholdType type of threshold
     * @throws InputDataException if <code>trainWords</code> are <code>null</code>
     *                            or it's size is 0
     */
    public MarkovChainModel(List<String[]> trainWords, ThresholdType thresholdType) throws InputDataException {
        markovModel = new HashMap<>();
        // With -1 fields, AUTO_LOW gives mean + variance, because the variance term is subtracted
        // -1 times.
        noOfFields = -1;
        this.thresholdType = thresholdType;
        train(trainWords);
    }

    /**
     * Constructor. Constructs MarkovChainModel without a threshold type.
     *
     * @param trainWords list of sequence events used for training
     * @throws InputDataException if <code>trainWords</code> are <code>null</code>
     *                            or it's size is 0
     */
    public MarkovChainModel(List<String[]> trainWords) throws InputDataException {
        markovModel = new HashMap<>();
        noOfFields = -1;
        // With no threshold type, statistics are never built and threshold stays at its default
        // 0.0.
        thresholdType = null;
        train(trainWords);
    }

    /**
     * Constructor. Constructs Markov chain with manual threshold value.
     *
     * @param trainSequences Input events
     * @param noOfSymbols    Number of symbols in each event
     * @param manualThreshold manual threshold value
     * @throws InputDataException if <code>trainSequences</code> are <code>null</code>
     *                            or it's size is 0
     */
    public MarkovChainModel(List<String[]> trainSequences, int noOfSymbols, double manualThreshold) throws InputDataException {
        markovModel = new HashMap<>();
        thresholdType = ThresholdType.MANUAL;
        this.noOfFields = noOfSymbols;
        // The threshold is assigned before training so that train() logs the manual value. For
        // MANUAL, train() never overwrites it.
        threshold = manualThreshold;
        train(trainSequences);
    }

    /**
     * Empty constructor.
     */
    protected MarkovChainModel() {
        // markovModel and probabilityStatistics are left unset here.
        noOfFields = 0;
        thresholdType = ThresholdType.MANUAL;
    }

    /**
     * <code>Private</code> constructor used by {@link #deepCopy()}.
     */
    private MarkovChainModel(int noOfFields, ThresholdType thresholdType) {
        this.noOfFields = noOfFields;
        this.thresholdType = thresholdType;
    }

    /**
     * Updates the model with new events words and threshold and other probability
     * statistics.
     *
     * @param updateSequences list of sequence of string to update MarkovChain
     *                        model
     * @throws InputDataException if <code>updateSequences</code> are <code>null</code>
     *                            or it's size is 0
     */
    public void update(List<String[]> updateSequences) throws InputDataException {
        Utils.validateCollection(updateSequences, "updateWords");
        // Transitions are added before probabilities are computed, so each new sequence is scored
        // against counts that already include it.
        updateSequences.forEach(this::addWords);
        if (isStatisticsUpdateNecessary()) {
            Arrays.stream(getSequenceProbabilities(updateSequences)).filter(eachProbability -> eachProbability != -9999.0)
                    .forEach(probabilityStatistics::updateStatistics);
            computeThreshold();
        }
    }

    /**
     * Updates the model with new events words and threshold and other probability
     * statistics.
     *
     * @param updateSequence list of sequence of String to update MarkovChain
     *                       model
     * @throws InputDataException if <code>updateSequence</code> is <code>null</code>
     *                            or it's size is 0
     */
    public void update(String[] updateSequence) throws InputDataException {
        Utils.validateArray(updateSequence, "updateWords");
        addWords(updateSequence);
        if (isStatisticsUpdateNecessary()) {
            // Only AUTO types reach here, and train() has already created probabilityStatistics
            // for them.
            probabilityStatistics.updateStatistics(getSequenceProbability(updateSequence));
            computeThreshold();
        }
    }

    /**
     * Predict the probability of events and subsequent word.
     *
     * @param querySequences list of sequence of String to predict
     * @param queryType      type to query
     * @throws InputDataException if parameter <code>querySequences</code> is null
     *                            or its size is 0.
     * @return probabilities of the sequences
     */
    public MarkovResult query(List<String[]> querySequences, QueryType queryType) throws InputDataException {
        Utils.validateCollection(querySequences, "queryWords");
        return probabilitiesAndNextSequences(querySequences, queryType);
    }

    /**
     * Predict first subsequent word for the provided string. If there are multiple
     * subsequent words, then the most probable next word is predicted. If no subsequent
     * word found, then <code>null</code> is returned.
     *
     * @param value input value
     * @return predicted next subsequent word
     */
    public String predictNextEvent(String value) {
        // Asks for one successor only. After sorting, the first key is the one with the highest
        // count.
        List<String> nextNPossibleWords = findNextNPossibleWords(value, 1);
        if (!nextNPossibleWords.isEmpty()) {
            return nextNPossibleWords.get(0);
        }
        return null;
    }

    /**
     * Method predicts the Markov chain. In other words, it chains subsequent words
     * <code>requiredChainLength</code> times. If there are multiple subsequent words,
     * then the most probable subsequent word is chosen.
     *
     * @param value               input value
     * @param requiredChainLength length of markov chain required
     * @return list of strings predicted by Markov model starting from first string
     */
    public List<String> predictNextEvent(String value, int requiredChainLength) {
        List<String> markovChain = new ArrayList<>();
        markovChain.add(value);
        // The chain holds at most requiredChainLength + 1 words. It stops early when the last word
        // has no successor. For a zero or negative length it is just [value].
        if (requiredChainLength > 0) {
            String nextWord = predictNextEvent(value);
            if (nextWord != null) {
                // Each step follows the single most frequent successor, so a cycle such as a -> b
                // -> a repeats until the length runs out.
                markovChain.addAll(predictNextEvent(nextWord, requiredChainLength - 1));
            }
        }
        return markovChain;
    }

    /**
     * Predict the probability of event and subsequent word.
     *
     * @param querySequence sequence of String to predict
     * @param queryType     type to query
     * @throws InputDataException if parameter <code>querySequence</code> is null
     *                            or its size is 0.
     * @return probabilities of the sequences
     */
    public MarkovResult query(String[] querySequence, QueryType queryType) throws InputDataException {
        Utils.validateArray(querySequence, "queryWords");
        return probabilitiesAndNextSequence(querySequence, queryType);
    }

    /**
     * Predict the probability of sequences and next possible sequence with their
     * probability.
     */
    private MarkovResult probabilitiesAndNextSequences(List<String[]> inputList, QueryType queryType) {
        long start = System.currentTimeMillis();
        List<Double> sequenceProbabilities = new ArrayList<>();
        List<Map<String, List<String>>> nextPossibleSequences = new ArrayList<>();
        for (int count = 0; count < inputList.size(); count++) {
            String[] sequenceWords = inputList.get(count);
            // With UPDATE_THEN_QUERY, a sequence's own transitions are counted before it is
            // scored, so it can never score -9999.
            if (queryType == QueryType.UPDATE_THEN_QUERY) {
                // Every sequence in the batch also sees the counts added by the sequences before
                // it.
                addWords(sequenceWords);
            }
            // find probability of provided sequence
            double probability = getSequenceProbability(sequenceWords);
            sequenceProbabilities.add(probability);
            // find next possible sequence
            Map<String, List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
            nextPossibleSequences.add(nextPossibleSequence);
            // With QUERY_THEN_UPDATE, the sequence is scored against the model as it was before
            // this sequence.
            if (queryType == QueryType.QUERY_THEN_UPDATE) {
                addWords(sequenceWords);
            }
            if (count % 500 == 0) {
                LOGGER.log(Level.SEVERE, "Time taken to process 500 events = {0} ms", (System.currentTimeMillis() - start));
                start = System.currentTimeMillis();
            }
        }
        if ((inputList.size() % 500) != 0) {
            LOGGER.log(Level.SEVERE, "Time taken to process {0} events = {1} ms",
                    new Object[]{(inputList.size() % 500), (System.currentTimeMillis() - start)});
        }
        // Statistics and threshold are updated once, after the whole batch. Probabilities of -9999
        // are kept out of the mean and variance. The returned threshold is the updated one.
        if (isStatisticsUpdateNecessary()) {
            if (queryType == QueryType.QUERY_THEN_UPDATE || queryType == QueryType.UPDATE_THEN_QUERY) {
                sequenceProbabilities.stream().filter(eachProbability -> eachProbability != -9999.0)
                        .forEach(probabilityStatistics::updateStatistics);
                computeThreshold();
            }
        }
        // For other query types the model is not changed and the current threshold is returned.
        return new MarkovResult(threshold, sequenceProbabilities, nextPossibleSequences);
    }

    /**
     * Predict the probability of subsequent subsequences and next possible sequence
     * with their probability.
     */
    private MarkovResult probabilitiesAndNextSequence(String[] querySequence, QueryType queryType) {
        if (queryType == QueryType.UPDATE_THEN_QUERY) {
            addWords(querySequence);
        }
        // find probability of provided sequence
        double probability = getSequenceProbability(querySequence);
        // find next possible sequence
        Map<String, List<String>> nextPossibleSequence = getProbableSequence(querySequence);
        if (queryType == QueryType.QUERY_THEN_UPDATE) {
            addWords(querySequence);
        }
        if (isStatisticsUpdateNecessary()) {
            if (queryType == QueryType.QUERY_THEN_UPDATE || queryType == QueryType.UPDATE_THEN_QUERY) {
                if (probability != -9999.0) {
                    probabilityStatistics.updateStatistics(probability);
                }
                computeThreshold();
            }
        }
        return new MarkovResult(threshold, Collections.singletonList(probability),
                Collections.singletonList(nextPossibleSequence));
    }

    //--------------------------------------------------- Getters ------------------------------------------------

    /**
     * Getter method for threshold.
     *
     * @return threshold value
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Getter for markovModel. Returns an unmodifiable view of the underlying map.
     */
    public Map<String, WordHistogram> getMarkovModel() {
        return Collections.unmodifiableMap(markovModel);
    }

    /**
     * Returns basic statistics of probabilities of sequences. This is because
     * whenever the sequences are added to this model, their probabilities are
     * updated and added to probability statistics.
     *
     * @return {@code BasicStatistics}
     */
    public BasicStatistics getProbabilityStatistics() {
        // Without an AUTO threshold type no statistics exist, so null is returned. Otherwise the
        // caller gets a wrapper, not the live object.
        return (probabilityStatistics == null ? null : new UnmodifiableBasicStatistics(probabilityStatistics));
    }

    /**
     * Gets threshold type of this model.
     *
     * @return {@link ThresholdType}
     */
    public ThresholdType getThresholdType() {
        return thresholdType;
    }

    //--------------------------------------------------- Training of model ------------------------------------------------

    /**
     * Trains this MarkovChain Model according to training data.
     *
     * @param trainWords input training data
     */
    private void train(List<String[]> trainWords) throws InputDataException {
        Utils.validateCollection(trainWords, "trainWords");
        trainWords.forEach(this::addWords);
        LOGGER.log(Level.INFO, "No of unique keys : {0}\nNo of training sequences : {1}",
                new Object[]{markovModel.size(), trainWords.size()});
        // For MANUAL the threshold passed to the constructor is kept and no statistics are built.
        if (thresholdType == ThresholdType.MANUAL) {
            LOGGER.log(Level.INFO, "Manual Threshold : {0}", threshold);
        } else if (isStatisticsUpdateNecessary()) {
            // Scores every training sequence against the fully trained model, not against counts
            // built up partway through.
            probabilityStatistics = new BasicStatistics(getSequenceProbabilities(trainWords));
            computeThreshold();
            LOGGER.log(Level.INFO, "Mean : {0}\nVariance : {1}\nThreshold : {2}",
                    new Object[]{probabilityStatistics.getMean(), probabilityStatistics.getVariance(), threshold});
        }
    }

    /**
     * Adds words to <code>markovModel</code>.
     *
     * @param words list of words
     */
    private void addWords(String[] words) {
        // Each adjacent pair (words[i], words[i + 1]) is one transition. A sequence of 0 or 1
        // words adds none but still counts as an event.
        for (int i = 0; i <= words.length - 2; i++) {
            String currWord = words[i];
            String nextWord = words[i + 1];
            WordHistogram wordHist = markovModel.get(currWord);
            if (wordHist == null) {
                //check every time if new string is appearing, if so, then ensure, it is interned.
                currWord = currWord.intern();
                wordHist = new WordHistogram();
            }
            wordHist.updateWord(nextWord);
            // For an existing key this writes back the same histogram. For a new key it registers
            // the interned word.
            markovModel.put(currWord, wordHist);
        }
        // Counts sequences, not transitions.
        this.noOfEvents += 1;
    }

    //--------------------------------------------------- Predicting probability, next sequence ------------------------------------------------

    /**
     * Returns probability for provided sequence.
     *
     * @param sequenceWords list of words
     * @return probability of sequence
     */
    private double getSequenceProbability(String[] sequenceWords) {
        // The score is the sum of natural-log transition probabilities, so it is at most 0.
        // Example: P(b|a) = 0.5 and P(c|b) = 0.25 give ln 0.5 + ln 0.25 ≈ -0.693 - 1.386 = -2.079.
        // A one-word sequence scores 0.
        double probability = 0;
        for (int i = 0; i <= sequenceWords.length - 2; i++) {
            WordHistogram wordHistogram = this.markovModel.get(sequenceWords[i]);
            //if first word is missing
            if (wordHistogram == null) {
                // An unknown predecessor makes the whole sequence -9999, with no partial sum.
                probability = -9999;
                break;
            }
            double eventProbability = wordHistogram.getProbability(sequenceWords[i + 1]);
            //if second word is missing
            if (eventProbability == -9999) {
                // An unseen transition from a known word is also reported as exactly -9999.
                probability = -9999;
                break;
            }
            probability += Math.log(eventProbability);
        }
        return probability;
    }

    /**
     * Returns `n` possible words following the given word.
     *
     * @param n           number of next possible words expected
     * @param word  String to find next possible words
     * @return list of string
     */
    private List<String> findNextNPossibleWords(String word, int n) {
        WordHistogram wordHistogram = this.markovModel.get(word);
        if (wordHistogram == null) { //if missing, return empty list
            return Collections.emptyList();
        }
        return wordHistogram.nextNPossibleWords(n);
    }

    /**
     * Find probable movement of sequence in the given Markov model.
     *
     * @param words sequence of string to find next possible sequence
     */
    private Map<String, List<String>> getProbableSequence(String[] words) {
        Map<String, List<String>> nextPossibleSequence = new HashMap<>();
        for (String word : words) {
            // Repeated words map to the same key, so the map has one entry per distinct word. Each
            // entry lists up to 10 successors, most frequent first. A word missing from the model
            // maps to an empty list.
            nextPossibleSequence.put(word, findNextNPossibleWords(word, 10));
        }
        return Collections.unmodifiableMap(nextPossibleSequence);
    }

    //--------------------------------------------------- Misc ------------------------------------------------

    /**
     * Returns probabilities of given list of sequences of strings.
     *
     * @param inputList list of sequence of string to find probability
     * @return probabilities of given list of sequences of strings
     */
    private double[] getSequenceProbabilities(List<String[]> inputList) {
        return inputList.stream().mapToDouble(this::getSequenceProbability).toArray();
    }

    /**
     * Computes the threshold for this MarkovChain Model.
     */
    private void computeThreshold() {
        // A null type leaves the threshold at 0.0, and MANUAL leaves it as given. Both ways the
        // statistics are never read.
        if (thresholdType != null) {
            double mean = probabilityStatistics.getMean();
            double variance = probabilityStatistics.getVariance();
            if (thresholdType.equals(ThresholdType.AUTO_LOW)) {
                // Example: mean -2.0, variance 0.5, 3 fields gives -2.0 - 3 * 0.5 = -3.5.
                threshold = mean - noOfFields * variance;
            } else if (thresholdType.equals(ThresholdType.AUTO_HIGH)) {
                // Example: mean -2.0, variance 0.5 gives -2.0 - 0.5 - 0.5 = -3.0. noOfFields is
                // not used here.
                threshold = mean - variance - 0.5;
            }
        }
    }

    /**
     * Returns total number of event i.e. sequence of string added to
     * MarkovChain model.
     *
     * @return number of events
     */
    public long getNoOfEvents() {
        return noOfEvents;
    }

    /**
     * Method replaces old word with new word in every word histogram of this model.
     * If the new word is already present in a histogram, the counts are merged.
     *
     * @param oldString old string to be replaced
     * @param newString new string
     * @return <code>true</code> if replaced, else <code>false</code>
     */
    public boolean replaceStringInWordHistograms(String oldString, String newString) {
        // The flags are collected into a list first so that every histogram gets the replacement.
        // Calling anyMatch on the mapping stream would stop after the first histogram that
        // changed.
        List<Boolean> modifiedFlags = markovModel.values()
                .stream()
                .map(wordHistogram -> wordHistogram.replaceStringInWordHistogram(oldString, newString))
                .collect(Collectors.toList());
        return modifiedFlags.stream().anyMatch(modified -> modified);
    }

    /**
     * Returns the deep copy of given MarkovModel object.
     *
     * @return the deep copy of given MarkovModel object
     */
    public MarkovChainModel deepCopy() {
        // The private constructor skips training. Every mutable field is then copied below.
        MarkovChainModel copy = new MarkovChainModel(noOfFields, thresholdType);
        copy.noOfEvents = noOfEvents;
        copy.markovModel = new HashMap<>();
        for (Map.Entry<String, WordHistogram> entry : markovModel.entrySet()) {
            // Each histogram is copied, so counting in the copy does not affect this model.
            copy.markovModel.put(entry.getKey(), entry.getValue().deepCopy());
        }
        copy.probabilityStatistics = probabilityStatistics == null ? null : probabilityStatistics.deepCopy();
        copy.threshold = threshold;
        return copy;
    }

    private boolean isStatisticsUpdateNecessary() {
        return (thresholdType == ThresholdType.AUTO_HIGH || thresholdType == ThresholdType.AUTO_LOW);
    }

}
