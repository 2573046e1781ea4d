/*
 * Tracks one bin per period value, using the moving average and variance inherited from EMABin.
 * Values with the same period are summed into the aggregate. A change of period closes the bin,
 * folds its total into the statistics and starts a new aggregate with the incoming value. update
 * only maintains this state, while query does the same bookkeeping and also reports values outside
 * average ± noOfStds standard deviations. A high total is flagged as soon as the running aggregate
 * passes the upper threshold, but a low total is flagged only after its period has closed.
 */
package zml.lib.anomalydetection.ema;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

public class ExponentialMovingAverage extends EMABin {
    /**
     * -1 means no value has been seen yet. The first update or query adopts its own period, so
     * that first call is not treated as a period change.
     */
    private int latestPeriod;
    /**
     * Stays 0 until the first period change.
     */
    private long lastTimestamp;

    ExponentialMovingAverage() {
        latestPeriod = -1;
    }

    public int getLatestPeriod() {
        return latestPeriod;
    }

    void update(
            double data, double weight, int period, LocalDateTime currentTimestamp, ZoneId zoneId,
            PeriodType periodType,int aggregationInterval, Map<String, Object> properties, AggregationType aggregationType) {
        if (latestPeriod == -1) {
            latestPeriod = period;
        }
        if (period == latestPeriod) {
            updateAggregate(data,aggregationType);
        } else {
            // Recomputed at each period change, before the roll. It is derived from
            // periodType.getPrevPeriod of the incoming timestamp, passed through the EMAUtils
            // helpers with zoneId.
            lastTimestamp = EMAUtils.localDateTimeToTimestamp(EMAUtils.getFirstDateOfNextInterval(periodType.getPrevPeriod(currentTimestamp, aggregationInterval), aggregationInterval), zoneId);
            // Logging comes before updateEMAV and before latestPeriod changes. This way the entry
            // carries the closed bin's label, its value and the thresholds it was judged by.
            if (properties != null) {
                properties.put("isQuery",false);
                logCurrentBin(properties);
            }
            updateEMAV(weight);
            // The new bin starts from data by plain assignment, whatever the aggregation type.
            // Within a period, values are added only for SUM.
            aggregate = data;
            latestPeriod = period;
        }
    }

    /**
     * The returned map always holds the keys LOWER and UPPER, each mapped to an anomaly map or to
     * null.
     */
    Map<String, Map<String, String>> query(
            double data, double weight, int period, int noOfStds, LocalDateTime currentTimestamp, ZoneId zoneId,
            PeriodType periodType,int aggregationInterval, Map<String, Object> properties, int resultOptions, AggregationType aggregationType) {
        if (latestPeriod == -1) {
            latestPeriod = period;
        }

        Map<String, Map<String, String>> anomaly = new HashMap<>();

        // if current period = latest period, update aggregate and check for anomaly (aggregate > upper_threshold)
        // Else (a new period has started), update lastTimestamp from the previous period.
        // Log the current bin and update emav.
        // Then update aggregate and check for both anomaly (lower & upper)

        Map<String, String> lowerAnomaly = null;
        Map<String, String> upperAnomaly = null;

        // Same period: only the upper threshold is checked, because the open bin may still receive
        // more values.
        if (period == latestPeriod) {
            updateAggregate(data,aggregationType);
            double upper_threshold =
                    expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
            if (expMovingVariance != -1 && aggregate > upper_threshold) {
                // Example: upper threshold 50 and aggregate 60 give |(50-60)/50| = 0.2. Scores are
                // capped at 1, and anything at or below 0.00999 is not reported.
                double score = Math.abs((upper_threshold - aggregate) / upper_threshold);
                if (score > 1) score = 1;
                if (score > .00999) {
                    upperAnomaly = new HashMap<>();
                    upperAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                    if (EMAResultOption.isOpted(resultOptions, EMAResultOption.LOWER_THRESHOLD)) {
                        double lower_threshold =
                                expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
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
        } else {
            lastTimestamp = EMAUtils.localDateTimeToTimestamp(EMAUtils.getFirstDateOfNextInterval(periodType.getPrevPeriod(currentTimestamp, aggregationInterval), aggregationInterval), zoneId);
            // The old thresholds, old average and the closed bin's value are captured before
            // updateEMAV runs. The closed bin must be judged against the statistics it was built
            // under.
            double lower_threshold =
                    expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
            double old_upper_threshold =
                    expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
            double oldExpMovingAverage = expMovingAverage;
            double value = aggregate;
            if (properties != null) {
                properties.put("isQuery",true);
                properties.put("noOfStds",noOfStds);
                logCurrentBin(properties);
            }
            updateEMAV(weight);
            aggregate = data;
            latestPeriod = period;
            // The incoming value, now the first value of the new bin, is judged against the
            // updated statistics. Those statistics already include the closed bin's total.
            double upper_threshold =
                    expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
            double new_lower_threshold =
                    expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
            if (expMovingVariance != -1) {
                if (aggregate > upper_threshold) {
                    double score = Math.abs((upper_threshold - aggregate) / upper_threshold);
                    if (score > 1) score = 1;
                    if (score > .00999) {
                        upperAnomaly = new HashMap<>();
                        upperAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.LOWER_THRESHOLD))
                            upperAnomaly.put("LOWER_THRESHOLD", String.valueOf(new_lower_threshold));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE))
                            upperAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE))
                            upperAnomaly.put("ACTUAL", String.valueOf(aggregate));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE))
                            upperAnomaly.put("SCORE", String.valueOf(score));
                    }
                }

                // The closed bin's total is compared with the lower threshold from before the
                // roll. A single period change can therefore yield both an UPPER and a LOWER
                // result.
                if (value < lower_threshold) {
                    double score = Math.abs((lower_threshold - value) / lower_threshold);
                    if (score > 1) score = 1;
                    if (score > .00999) {
                        lowerAnomaly = new HashMap<>();
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.UPPER_THRESHOLD))
                            lowerAnomaly.put("UPPER_THRESHOLD", String.valueOf(old_upper_threshold));
                        lowerAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE))
                            lowerAnomaly.put("EXPECTED_VALUE", String.valueOf(oldExpMovingAverage));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE))
                            lowerAnomaly.put("ACTUAL", String.valueOf(value));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE))
                            lowerAnomaly.put("SCORE", String.valueOf(score));
                    }
                }
            }
        }

        anomaly.put("LOWER",lowerAnomaly);
        anomaly.put("UPPER",upperAnomaly);
        return anomaly;
    }

    /**
     * Only SUM changes the aggregate. Other types leave it unchanged.
     */
    private void updateAggregate(double data, AggregationType aggregationType) {
        switch (aggregationType) {
            case SUM:
                aggregate += data;
                break;
            default:
                break;
        }
    }
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Needs the logger and noOfStds in properties. The label is latestPeriod, which both callers
     * log before advancing it, so it names the closed bin.
     */
    @Override
    void logCurrentBin(Map<String,Object> properties) {
        EMALogger logger = (EMALogger)properties.get("logger");
        int noOfStds = (int)properties.get("noOfStds");
        double upper_threshold =
                expMovingAverage + noOfStds * Math.sqrt(expMovingVariance);
        double lower_threshold =
                expMovingAverage - noOfStds * Math.sqrt(expMovingVariance);
        properties.put("label",latestPeriod);
        properties.put("value",aggregate);
        properties.put("upperThreshold",upper_threshold);
        properties.put("lowerThreshold",lower_threshold);
        logger.logStatsMinimal(properties);
    }

}
