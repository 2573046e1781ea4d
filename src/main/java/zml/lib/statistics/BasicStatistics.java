package zml.lib.statistics;

/**
 * Running count, mean and population variance of the values seen so far, updated one value at a
 * time with Welford's method.
 */
public class BasicStatistics {

    private long count;
    private double mean;
    /**
     * Sum of squared differences from the current mean.
     */
    private double squaredDifferences;

    public BasicStatistics(double[] values) {
        for (double value : values) {
            updateStatistics(value);
        }
    }

    public void updateStatistics(double value) {
        count++;
        double delta = value - mean;
        mean += delta / count;
        squaredDifferences += delta * (value - mean);
    }

    public double getMean() {
        return mean;
    }

    /**
     * Population variance: a single value gives 0.
     */
    public double getVariance() {
        return squaredDifferences / count;
    }

    /**
     * Returns an independent copy of these statistics.
     */
    public BasicStatistics deepCopy() {
        BasicStatistics copy = new BasicStatistics(new double[0]);
        copy.count = count;
        copy.mean = mean;
        copy.squaredDifferences = squaredDifferences;
        return copy;
    }
}
