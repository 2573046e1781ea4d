package zml.lib.sequencemining.markovchain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Word Histogram
 */
public class WordHistogram {

    private final Map<String, Integer> wordHistogram;
    private boolean isSorted;
    /**
     * Sum of all counts. It is the denominator in getProbability.
     */
    private int totalOccurence;

    public WordHistogram() {
        // Insertion order matters: after sort() the iteration order is the descending-count
        // ranking that nextNPossibleWords reads.
        wordHistogram = new LinkedHashMap<>();
        isSorted = true;
    }


    /**
     * Returns set of words present in this word histogram.
     *
     * @return Set of words
     */
    public Set<String> getWords() {
        return wordHistogram.keySet();
    }

    /**
     * Returns total number of word occurrences recorded in this word histogram
     *
     * @return total number of word occurrences recorded in this word histogram
     */
    public int getTotalOccurence() {
        return totalOccurence;
    }

    /**
     * Returns the map of word histogram.
     *
     * @return map of word histogram
     */
    public Map<String, Integer> getWordHistogram() {
        return wordHistogram;
    }

    //----------------------------------------- Histogram Related Operations ------------------------------------------

    /**
     * Update word present in this histogram by 1.
     *
     * @param word a word
     */
    void updateWord(String word) {
        // Any increment can change the ranking, so the next read must sort again.
        isSorted = false;
        if (!wordHistogram.containsKey(word)) {
            word = word.intern();
        }
        // Example: counts {x:3, y:1} and total 4 give P(x) = 0.75. Adding y once gives {x:3, y:2},
        // total 5.
        wordHistogram.put(word, getCount(word) + 1);
        totalOccurence++;
    }

    /**
     * Returns 10 most probable words present in this word histogram sorted.
     *
     * @return list of next possible words
     */
    List<String> nextPossibleWords() {
        return nextNPossibleWords(10);
    }

    /**
     * Sorts histograms first (if needed), collects list of words sorted according to their number of occurrence.
     *
     * @param n number of words needed
     * @return list of next n possible words
     */
    List<String> nextNPossibleWords(int n) {
        sort();
        return wordHistogram.keySet().stream().limit(n)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /**
     * Sorts word histogram. This method does nothing if its already sorted.
     */
    void sort() {
        if (!isSorted) {
            List<Map.Entry<String, Integer>> entrySet = new LinkedList<>(wordHistogram.entrySet());
            // Sorts by descending count. List.sort is stable, so tied words keep their previous
            // relative order.
            entrySet.sort((o1, o2) -> o2.getValue().compareTo(o1.getValue()));
            // The map is rebuilt from the sorted entries, because a LinkedHashMap can only be
            // reordered by reinserting.
            wordHistogram.clear();
            for (Map.Entry<String, Integer> entry : entrySet) {
                wordHistogram.put(entry.getKey(), entry.getValue());
            }
            isSorted = true;
        }
    }

    /**
     * Returns probability of the given word. If given word is not present, then
     * <code>-9999</code> is returned.
     *
     * @param word word for which probability to be determined
     * @return Probability of word, <code>-9999</code> for unseen event
     */
    public double getProbability(String word) {
        int count = getCount(word);
        if (count == 0) {
            return -9999;
        }
        return ((double) count) / totalOccurence;
    }

    /**
     * Returns count of the given word.
     *
     * @param word word for which count to be determined
     * @return count of word if present, else 0.
     */
    public int getCount(String word) {
        return wordHistogram.getOrDefault(word, 0);
    }

    /**
     * Returns string representation of this word histogram map in its current order.
     *
     * @return String representation of this word histogram map in its current order
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (String key : wordHistogram.keySet()) {
            // Entries are printed in the current order. This method does not sort first.
            str.append("\n").append(key).append(",").append(getProbability(key));
        }
        return str.toString();
    }

    /**
     * Method replaces old string with new string in this WordHistogram.
     * If the new string is already present, the counts are merged.
     *
     * @param oldString old string to be replaced
     * @param newString new string
     * @return <code>true</code> if replaced, else <code>false</code>
     */
    boolean replaceStringInWordHistogram(String oldString, String newString) {

        Integer value = wordHistogram.remove(oldString);
        if (value == null) {
            return false;
        } else {
            // Merges counts. {a:2, b:3} with a replaced by b becomes {b:5}. Without b present,
            // putIfAbsent adds b with a's count. totalOccurence is unchanged because no
            // occurrences are added or lost.
            wordHistogram.computeIfPresent(newString, (k, v) -> v + value);
            wordHistogram.putIfAbsent(newString, value);
            isSorted = false;
            return true;
        }
    }

    /**
     * Method is used by deep copy, to copy elements of {@link WordHistogram}.
     *
     * @return {@link WordHistogram}
     */
    WordHistogram deepCopy() {
        WordHistogram copy = new WordHistogram();
        // Integer counts are immutable, so copying the entries is enough for independence.
        copy.wordHistogram.putAll(wordHistogram);
        // The sorted flag is copied so the copy's order matches its flag.
        copy.isSorted = isSorted;
        copy.totalOccurence = totalOccurence;
        return copy;
    }
}
