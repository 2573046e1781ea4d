/*
 * Keeps a running aggregate for the current bin on top of the moving average and variance
 * inherited from EMABin, and flags bins that fall outside average ± noOfStds standard deviations.
 * During a bin, query(data, ...) adds each value through updateAggregate and checks only the upper
 * threshold, because the partial sum can already be too high. At the end of the bin,
 * query(noOfStds, weight, ...) checks the finished aggregate against the lower threshold. It then
 * calls update, which folds the bin into the statistics and resets the aggregate to zero.
 */
package zml.lib.anomalydetection.ema;

import java.util.HashMap;
import java.util.Map;

public class EMAverage extends EMABin {
    /**
     * Set to false when a SUM value is added to the aggregate. Set back to true once
     * update(weight, ...) folds the aggregate into the statistics.
     */
    private boolean isUpdated;

    EMAverage() {
        isUpdated = true;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    /**
     * Closes the bin. Logging happens before updateEMAV, so the log entry shows the bin's value
     * against the thresholds it was judged by. The aggregate is then reset to 0 for the next bin.
     */
    void update(double weight, Map<String, Object> properties) {
        if (properties != null) {
            properties.put("isQuery",false);
            logCurrentBin(properties);
        }
        updateEMAV(weight);
        isUpdated = true;
        aggregate = 0;
    }

    /**
     * End-of-bin check. Returns null when the variance is still -1, when the aggregate is not
     * below the threshold, or when the score is too small. The bin is closed afterwards in every
     * case.
     */
    Map<String, String> query(int noOfStds, double weight, Map<String, Object> properties, int resultOptions) {
        Map<String, String> lowerAnomaly = null;
        // Computed from the statistics before this bin is folded in, so the bin is judged against
        // history that excludes it.
        double lower_threshold = expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
        if (properties != null) {
            properties.put("isQuery",true);
            properties.put("noOfStds",noOfStds);
            logCurrentBin(properties);
        }
        if (expMovingVariance != -1 && aggregate < lower_threshold) {
            // Relative shortfall below the threshold, capped at 1 and reported only above 0.00999.
            // Example: threshold 100 and aggregate 80 give |(100-80)/100| = 0.2.
            double score = Math.abs((lower_threshold - aggregate) / lower_threshold);
            if (score > 1) score = 1;
            if (score > .00999) {
                lowerAnomaly = new HashMap<>();
                // LOWER_THRESHOLD is always present in a low result. The other entries appear only
                // when EMAResultOption.isOpted finds their option in resultOptions.
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.UPPER_THRESHOLD)) {
                    double upper_threshold = this.expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
                    lowerAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                }
                lowerAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE))
                    lowerAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE))
                    lowerAnomaly.put("ACTUAL", String.valueOf(aggregate));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE))
                    lowerAnomaly.put("SCORE", String.valueOf(score));
            }
        }
        // The (Map) cast selects update(double, Map), because a bare null would match both update
        // overloads. Passing null properties skips a second log entry.
        update(weight,(Map) null);
        return lowerAnomaly;
    }

    void update(double data, AggregationType aggregationType) {
        updateAggregate(data,aggregationType);
    }

    /**
     * Only SUM changes the aggregate. Any other AggregationType leaves both the aggregate and
     * isUpdated untouched.
     */
    private void updateAggregate(double data, AggregationType aggregationType) {
        switch (aggregationType) {
            case SUM:
                aggregate += data;
                isUpdated = false;
                break;
            default:
                break;
        }
    }

    /**
     * Mid-bin check: adds data first, then compares the running aggregate with the upper
     * threshold. The bin stays open and the statistics are not updated. The same cap at 1 and
     * 0.00999 cutoff apply, and a result always carries UPPER_THRESHOLD.
     */
    Map<String, String> query(double data, int noOfStds, int resultOptions, AggregationType aggregationType) {
        update(data,aggregationType);
        Map<String, String> upperAnomaly = null;
        double upper_threshold = expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
        if (expMovingVariance != -1 && aggregate > upper_threshold) {
            double score = Math.abs((upper_threshold - aggregate) / upper_threshold);
            if (score > 1) score = 1;
            if (score > .00999) {
                upperAnomaly = new HashMap<>();
                upperAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.LOWER_THRESHOLD)) {
                    double lower_threshold = this.expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
                    upperAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                }
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE))
                    upperAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE))
                    upperAnomaly.put("ACTUAL", String.valueOf(aggregate));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE))
                    upperAnomaly.put("SCORE", String.valueOf(score));
            }
        }
        return upperAnomaly;
    }


    /**
     * Callers must put both the logger and noOfStds into properties. While the variance is -1,
     * Math.sqrt returns NaN, so the logged thresholds are NaN.
     */
    @Override
    void logCurrentBin(Map<String,Object> properties) {
        EMALogger logger = (EMALogger)properties.get("logger");
        int noOfStds = (int)properties.get("noOfStds");
        double upper_threshold =
                expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
        double lower_threshold =
                expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
        properties.put("value",aggregate);
        properties.put("upperThreshold",upper_threshold);
        properties.put("lowerThreshold",lower_threshold);
        logger.logStatsMinimal(properties);
    }

}
