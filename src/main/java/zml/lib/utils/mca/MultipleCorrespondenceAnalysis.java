/*
 * Fits a correspondence-analysis projection to a numeric table and maps rows onto its leading
 * components. fit scales the table to sum to one, subtracts the outer product of row and column
 * masses, weights the result on both sides by inverse square roots of those masses and takes a
 * singular value decomposition. It stores the column weights, the right singular vectors, the
 * per-component variance shares, the retained component count and the column count. transform
 * reads all of that stored state, so fit must run first; fit itself finishes by calling transform
 * on its own input.
 */
package zml.lib.utils.mca;

import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.Utils;

public class MultipleCorrespondenceAnalysis {

    /**
     * Diagonal matrix with 1/(sqrt(column mass)+EPSILON) on the diagonal; transform reuses it to
     * weight new rows.
     */
    private RealMatrix dc;
    /**
     * Right singular vectors, one column per component, in the order Commons Math returns them: by
     * non-increasing singular value.
     */
    private RealMatrix v;
    private double[] explainedVariance = null;
    private int numComponents = 0;
    private int dimension = 0;
    /**
     * Added to each square root so a zero mass gives a large finite weight, 1e10, instead of a
     * division by zero.
     */
    private final static double EPSILON = 1e-10;

    public MultipleCorrespondenceAnalysis() {

    }

    public double[] getExplainedVariance() {
        return explainedVariance;
    }

    public int getNumComponents() {
        return numComponents;
    }

    /**
     * Both getters work only after fit has assigned the matrices.
     */
    public double[][] getDc() {
        return dc.getData();
    }

    public double[][] getV() {
        return v.getData();
    }

    public double[][] fit(final double[][] data, final float explainedVarianceThreshold) throws InputDataException,
            ParameterException {
        if (!Utils.hasValue(data)) {
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, "Data cannot be null or empty!");
        }
        // The column count is taken from the first row; transform rejects input whose first row
        // differs from it.
        dimension = data[0].length;
        final double totalSum = Arrays.stream(data).flatMapToDouble(Arrays::stream).sum();
        final double Z[][] = Arrays.stream(data).map(row -> Arrays.stream(row).map(value -> value / totalSum).toArray())
                .toArray(double[][]::new);
        // Row masses: each row's share of the grand total.
        final double[] r = Arrays.stream(Z).mapToDouble(row -> Arrays.stream(row).sum()).toArray();
        final double Dr[][] = IntStream.range(0, r.length).mapToObj(i -> {
            double[] row = new double[r.length];
            row[i] = 1.0 / (Math.sqrt(r[i]) + EPSILON);
            return row;
        }).toArray(double[][]::new);
        final double[] c = IntStream.range(0, Z[0].length)
                .mapToDouble(colIndex -> Arrays.stream(Z).mapToDouble(row -> row[colIndex]).sum()).toArray();
        final double[][] Dc = IntStream.range(0, c.length).mapToObj(i -> {
            double[] row = new double[c.length];
            row[i] = 1.0 / (Math.sqrt(c[i]) + EPSILON);
            return row;
        }).toArray(double[][]::new);

        // Outer product r·cᵀ, the table expected if rows and columns were independent; subtracting
        // it centres Z.
        final double[][] outer = IntStream.range(0, r.length).mapToObj(i -> Arrays.stream(c).map(b -> r[i] * b).toArray()).toArray(double[][]::new);
        final double Zc[][] = IntStream.range(0, Z.length).mapToObj(i -> IntStream.range(0, Z[i].length)
                .mapToDouble(j -> Z[i][j] - outer[i][j]).toArray()).toArray(double[][]::new);

        final RealMatrix dr = MatrixUtils.createRealMatrix(Dr);
        this.dc = MatrixUtils.createRealMatrix(Dc);
        final RealMatrix zc = MatrixUtils.createRealMatrix(Zc);

        // Decomposes Dr·Zc·Dc, the mass-weighted residual matrix.
        final SingularValueDecomposition svd = new SingularValueDecomposition(dr.multiply(zc).multiply(this.dc));

        final double totalVariance = DoubleStream.of(svd.getSingularValues()).map(sv -> sv * sv).sum();
        // Each component's share is its squared singular value over the sum of squares; singular
        // values 2, 1, 1 give 4/6, 1/6, 1/6.
        explainedVariance = DoubleStream.of(svd.getSingularValues()).map(sv -> (sv * sv) / totalVariance).toArray();

        // Centring leaves the last component with essentially no variance, so its share is
        // excluded from the selection below.
        if (explainedVariance.length > 1) {
            // drop the last component
            explainedVariance = Arrays.copyOfRange(explainedVariance, 0, explainedVariance.length - 1);
        }

        double cumulativeVariance = 0;
        numComponents = 0;

        // Keeps the smallest prefix whose cumulative share reaches the threshold; with shares
        // 0.667 and 0.167 and threshold 0.8 the sum passes only at 0.833, so two components are
        // kept, and if it never passes, every remaining component is kept.
        for (final double variance : explainedVariance) {
            cumulativeVariance += variance;
            numComponents++;
            if (cumulativeVariance >= explainedVarianceThreshold) {
                break;
            }
        }
        this.v = svd.getV();
        return transform(data);
    }

    public double[][] transform(final double[][] data) throws InputDataException, ParameterException {
        if (!Utils.hasValue(data)) {
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, "Data cannot be null or empty!");
        }
        // explainedVariance stays null until fit runs, so this check rejects use before training.
        Utils.validateParameter(explainedVariance, x -> x == null, 6000, "MCA has not been trained");
        Utils.validateParameter(data[0].length, x -> x != dimension, 6001, "Dimension mismatch, Expected: " + dimension + " Got: " + data[0].length);

        // Each row is rescaled to sum to one, so [1,3] becomes [0.25,0.75]; rows summing to zero
        // are passed through unchanged to avoid dividing by zero.
        final double[][] normalizedData = Arrays.stream(data).map(row -> {
            double rowSum = Arrays.stream(row).sum();
            return (rowSum != 0) ? Arrays.stream(row).map(value -> value / rowSum).toArray() : row;
        }).toArray(double[][]::new);

        final RealMatrix dataTransformed = MatrixUtils.createRealMatrix(normalizedData).multiply(dc).multiply(v);

        // getSubMatrix takes inclusive bounds, so this keeps all rows and columns 0 through
        // numComponents-1.
        return dataTransformed.getSubMatrix(0, dataTransformed.getRowDimension() - 1, 0, numComponents - 1).getData();
    }
}
