package zml.lib.sequencemining.markovchain;

/**
 * How a {@link MarkovChainModel} sets its threshold: AUTO_LOW and AUTO_HIGH compute it from the
 * probability statistics, MANUAL keeps the value given.
 */
public enum ThresholdType {
    AUTO_LOW,
    AUTO_HIGH,
    MANUAL
}
