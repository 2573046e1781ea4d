package zml.lib.statistics;

/**
 * Read-only view of a live {@link BasicStatistics}: reads go to the wrapped object, updates are
 * refused.
 */
public class UnmodifiableBasicStatistics extends BasicStatistics {

    private final BasicStatistics statistics;

    public UnmodifiableBasicStatistics(BasicStatistics statistics) {
        super(new double[0]);
        this.statistics = statistics;
    }

    @Override
    public void updateStatistics(double value) {
        throw new UnsupportedOperationException("These statistics are read-only");
    }

    @Override
    public double getMean() {
        return statistics.getMean();
    }

    @Override
    public double getVariance() {
        return statistics.getVariance();
    }

    @Override
    public BasicStatistics deepCopy() {
        return statistics.deepCopy();
    }
}
