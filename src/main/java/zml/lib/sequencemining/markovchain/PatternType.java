package zml.lib.sequencemining.markovchain;

/**
 * Kind of a queried sequence, see {@link MarkovResult#getPatternTypes()}.
 */
public enum PatternType {
    UNSEEN,
    RARE,
    FREQUENT
}
