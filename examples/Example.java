/*
 * Reads three files named on the command line and runs one model on each: an EMA model trained on
 * the first half of a numeric series and queried with the second, a Markov chain that scores the
 * comma-separated sequences it was trained on, and a correspondence analysis of a numeric table.
 * The runs go in argument order inside one try block, so a data or parameter error prints its
 * message and skips the later runs.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zml.lib.anomalydetection.ema.SimpleEMAModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.MarkovResult;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;
import zml.lib.utils.mca.MultipleCorrespondenceAnalysis;

/**
 * Runs the library's models on three data files: a numeric series, comma-separated sequences and
 * a comma-separated table of counts.
 */
public class Example {

    public static void main(String[] args) {
        // Exactly three paths are required; any other count prints the usage and ends without
        // reading a file.
        if (args.length != 3) {
            System.out.println("Usage: java Example.java <series> <sequences> <table>");
            return;
        }
        try {
            series(args[0]);
            sequences(args[1]);
            table(args[2]);
        } catch (InputDataException | ParameterException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    private static void series(String path) throws InputDataException, ParameterException {
        List<Double> points = Utils.convertFileToList(path, Double.class, null);
        // Integer division puts an odd point in the query half: 7 points train on indices 0 to 2
        // and query 3 to 6. Fewer than 2 points leave an empty training list, which SimpleEMAModel
        // rejects with InputDataException.
        int half = points.size() / 2;
        SimpleEMAModel model = new SimpleEMAModel(points.subList(0, half), 3, 5);
        List<Map<String, String>> results = model.query(points.subList(half, points.size()));
        System.out.println("Series: trained on " + half + " points, queried " + results.size());
        for (int i = 0; i < results.size(); i++) {
            // A null entry means the point was inside the band; adding half maps the position back
            // to the whole series.
            if (results.get(i) != null) {
                System.out.println("  anomaly at index " + (half + i) + ": " + results.get(i));
            }
        }
    }

    private static void sequences(String path) throws InputDataException {
        List<String[]> lines = Utils.convertFileToList(path, String[].class, ",");
        MarkovChainModel model = new MarkovChainModel(lines, ThresholdType.AUTO_HIGH);
        System.out.println("Sequences: threshold " + model.getThreshold());
        MarkovResult result = model.query(lines, QueryType.QUERY_ONLY);
        for (int i = 0; i < lines.size(); i++) {
            System.out.println("  " + String.join(",", lines.get(i)) + ": " + result.getSequenceProbabilities().get(i)
                    + " " + result.getPatternTypes().get(i));
        }
        String first = lines.get(0)[0];
        System.out.println("  predicted chain from " + first + ": " + model.predictNextEvent(first, 3));
    }

    private static void table(String path) throws InputDataException, ParameterException {
        double[][] rows = Utils.convertFileToList(path, String.class, null).stream()
                .map(Utils::asDoubleArray).toArray(double[][]::new);
        MultipleCorrespondenceAnalysis mca = new MultipleCorrespondenceAnalysis();
        double[][] components = mca.fit(rows, 0.8f);
        System.out.println("Table: explained variance " + Arrays.toString(mca.getExplainedVariance()));
        for (double[] row : components) {
            System.out.println("  " + Arrays.toString(row));
        }
    }
}
