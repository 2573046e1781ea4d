/*
 * Keeps an exponential moving average and variance of single values and flags values outside ema ±
 * noOfStds standard deviations. The constructor validates its arguments, derives the smoothing
 * weight and trains by passing every training point to update. Each query judges a point against
 * the current thresholds and then folds that point into the model. Queries therefore change state,
 * and their order matters.
 */
package zml.lib.anomalydetection.ema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

public class SimpleEMAModel{

    private final int noOfStds;
    private final double weight;
    private double ema;
    /**
     * -1 before the first update. Both public constructors train on at least one point, so after
     * construction it is 0 or more.
     */
    private double emv;

    private SimpleEMAModel() {
        this.emv = -1;
        this.noOfStds = 0;
        this.weight = 0;
    }

    public SimpleEMAModel(List<Double> trainPoints) throws InputDataException, ParameterException {
        this(trainPoints, 1, 2);
    }

    public SimpleEMAModel(List<Double> trainPoints, int noOfStds, int noOfPoints) throws InputDataException, ParameterException {
        //check if input is valid
        if (trainPoints == null || trainPoints.isEmpty()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,"trainingPoints can't be null or empty");
        } else {
            this.emv = -1;
            //validate noOfStds
            if (noOfStds < 1) {
                throw new ParameterException(6000, "Number of Standard Deviations should be greater than 0");
            }
            //validate noOfPoints
            if (noOfPoints < 2) {
                throw new ParameterException(6001, "Number of Points should be greater than 1");
            }
            // Smoothing weight from a span of noOfPoints. Examples: 2 gives 2/3, and 9 gives 0.2.
            weight = 2.0 / (noOfPoints + 1);
            this.noOfStds = noOfStds;
            // Seeding ema with the first point means that point's own update has zero deviation.
            // ema stays the same and emv becomes 0.
            ema = trainPoints.get(0);
            update(trainPoints);
        }
    }

    public void update(List<Double> updatePoints) {

        updatePoints.forEach(this::update);

    }

    public List<Map<String, String>> query(List<Double> queryPoints) {

        return queryPoints.stream().map(this::query).collect(Collectors.toList());

    }

    /**
     * Thresholds come from the state before this point. Upper results use the key THRESHOLD, lower
     * ones LOWER_THRESHOLD. Example: ema 20, emv 4 and 1 std give an upper threshold of 22, and a
     * point of 27.5 scores |(22-27.5)/22| = 0.25.
     */
    public Map<String, String> query(double queryPoint) {
        double threshold = ema + this.noOfStds * Math.sqrt(emv);
        double lowerThreshold = ema - this.noOfStds * Math.sqrt(emv);

        Map<String, String> anomaly = null;
        if (queryPoint > threshold) {
            double score = Math.abs((threshold - queryPoint) / threshold);
            if (score > 1) score = 1;
            if (score > .00999) {
                anomaly = new HashMap<>();
                anomaly.put("THRESHOLD",String.valueOf(threshold));
                anomaly.put("ACTUAL",String.valueOf(queryPoint));
                anomaly.put("SCORE",String.valueOf(score));
            }
        }
        if (queryPoint < lowerThreshold) {
            double score = Math.abs((lowerThreshold - queryPoint) / lowerThreshold);
            if (score > 1) score = 1;
            if (score > .00999) {
                anomaly = new HashMap<>();
                anomaly.put("LOWER_THRESHOLD",String.valueOf(lowerThreshold));
                anomaly.put("ACTUAL",String.valueOf(queryPoint));
                anomaly.put("SCORE",String.valueOf(score));
            }
        }
        // The point is folded in even when it is flagged, so an anomaly shifts the thresholds for
        // later points.
        update(queryPoint);
        return anomaly;
    }

    public double getEma() {
        return ema;
    }

    public double getEmv() {
        return emv;
    }

    public void update(double data) {
        // emv uses the deviation from the ema before it moves toward data. Example: weight 0.5,
        // ema 10 and data 14 give ema 12; emv then goes from 0 to 0.5*(0 + 0.5*16) = 4.
        double deviation = data - ema;
        ema = weight * data + (1 - weight) * ema;
        if (emv == -1) {
            emv = 0;
        }
        emv = (1 - weight) * (emv + weight * Math.pow(deviation, 2));
    }

    /**
     * The same thresholds query would use for the next point, read without changing the model.
     */
    public HashMap<String, Double> getThresholds() {

        double threshold = ema + this.noOfStds * Math.sqrt(emv);
        double lowerThreshold = ema - this.noOfStds * Math.sqrt(emv);
        HashMap<String, Double> map = new HashMap<>();
        map.put("LOWER", lowerThreshold);
        map.put("UPPER", threshold);
        return map;
    }
}
