/*
 * Minimises a function with the Nelder-Mead simplex method, starting from a caller-given simplex
 * of d + 1 points in d dimensions. The search runs once, on the first call to any getter, and its
 * result is cached. Each step reflects the worst vertex through the centroid of the others, then
 * expands, accepts, contracts or shrinks depending on where the new value falls among the sorted
 * vertex values. It stops when every vertex and value lies within the tolerances of the best one,
 * or when the evaluation count passes maxFuncCall.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

public class MLNelderMead {
    /**
     * Coefficients for reflection (RHO), expansion (CHI), contraction (PSI) and shrinking (SIGMA).
     */
    private static final double RHO = 1;
    private static final double CHI = 2;
    private static final double PSI = 0.5;
    private static final double SIGMA = 0.5;
    private final ToDoubleFunction<Double[]> func;
    private final double[][] initialSimplex;
    private final double xTol;
    private final double fTol;
    private final int dimension;
    private final int edges;
    private final int maxFuncCall;
    private double[][] simplex;
    private double[] valueSimplex;
    private double[] posMin;
    private double valueMin;
    /**
     * Counts every evaluation, including the initial vertices and the shrink steps.
     */
    private int funcCall = 0;
    private boolean isConverged = false;

    public MLNelderMead(ToDoubleFunction<Double[]> func, double[][] initialSimplex, double xTol, double fTol, int maxFuncCall) {
        this.func = func;
        this.initialSimplex = Arrays.stream(initialSimplex).map(double[]::clone).toArray(double[][]::new);
        this.xTol = xTol;
        this.fTol = fTol;
        this.maxFuncCall = maxFuncCall;
        this.dimension = initialSimplex[0].length;
        this.edges = dimension + 1;

        // The simplex must have exactly dimension + 1 vertices, each as long as the first vertex.
        MLException.assume(this.initialSimplex.length == edges, MLResources.msg("msg.nelderWrongSimplex"));
        for (int i = 0; i < dimension + 1; i++)
            MLException.assume(this.initialSimplex[i].length == dimension, MLResources.msg("msg.nelderWrongSimplex"));
    }

    public double[] getPosMin() {
        // posMin stays null until optimize has run, so it marks whether a cached result exists.
        if (posMin == null)
            optimize();
        return posMin.clone();
    }

    public double getValueMin() {
        if (posMin == null)
            optimize();
        return valueMin;
    }

    public int getFuncCall() {
        if (posMin == null)
            optimize();
        return funcCall;
    }

    public boolean isConverged() {
        if (posMin == null)
            optimize();
        return isConverged;
    }

    private void optimize() {
        simplex = Arrays.stream(initialSimplex).map(double[]::clone).toArray(double[][]::new);
        valueSimplex = new double[edges];
        for (int i = 0; i < edges; i++)
            valueSimplex[i] = funcWrapped(simplex[i]);

        // After sorting, index 0 holds the best vertex and edges - 1 the worst; the update rules
        // rely on this order.
        reorderSimplex();

        // The budget is checked once per step, and a step can use up to dimension + 2 evaluations,
        // so funcCall can end above maxFuncCall.
        while (funcCall <= maxFuncCall) {
            isConverged = checkConverged();
            if (isConverged)
                break;

            double[] weight = new double[edges];
            // Centroid of all vertices except the worst: weight 1/dimension each, zero for the
            // worst.
            Arrays.fill(weight, 1.0 / dimension);
            weight[edges - 1] = 0;
            double[] posBar = scaleEdges(weight, simplex);
            // posBar is passed twice with weight (1 + RHO)/2 each, giving (1 + RHO) * posBar - RHO
            // * worst; with RHO = 1 this is 2 * posBar - worst.
            double[] posR = scaleEdges(new double[]{(1 + RHO) / 2, (1 + RHO) / 2, -RHO}, posBar, posBar, simplex[edges - 1]);
            double valueR = funcWrapped(posR);
            if (valueR < valueSimplex[0]) {
                // With the constants above, the expansion point is 3 * posBar - 2 * worst.
                double[] posE = scaleEdges(new double[]{1 + RHO * CHI, -RHO * CHI}, posBar, simplex[edges - 1]);
                double valueE = funcWrapped(posE);
                if (valueE < valueR) {
                    simplex[edges - 1] = posE.clone();
                    valueSimplex[edges - 1] = valueE;
                } else {
                    simplex[edges - 1] = posR.clone();
                    valueSimplex[edges - 1] = valueR;
                }
            } else if (valueR < valueSimplex[edges - 2]) {
                simplex[edges - 1] = posR.clone();
                valueSimplex[edges - 1] = valueR;
            } else { // contraction
                if (valueR < valueSimplex[edges - 1]) {
                    // Outside contraction at 1.5 * posBar - 0.5 * worst, used when the reflection
                    // beats only the worst vertex.
                    double[] posC = scaleEdges(new double[]{1 + PSI * RHO, -PSI * RHO}, posBar, simplex[edges - 1]);
                    double valueC = funcWrapped(posC);
                    if (valueC <= valueR) {
                        simplex[edges - 1] = posC.clone();
                        valueSimplex[edges - 1] = valueC;
                    } else {
                        shrinkSimplex();
                    }
                } else {
                    // Inside contraction halfway between the centroid and the worst vertex, used
                    // when the reflection is no better than the worst.
                    double[] posCC = scaleEdges(new double[]{PSI, PSI}, posBar, simplex[edges - 1]);
                    double valueCC = funcWrapped(posCC);
                    if (valueCC <= valueSimplex[edges - 1]) {
                        simplex[edges - 1] = posCC.clone();
                        valueSimplex[edges - 1] = valueCC;
                    } else {
                        shrinkSimplex();
                    }
                }
            }
            reorderSimplex();
        }
        // posMin shares its array with the simplex; getPosMin hands out a clone.
        posMin = simplex[0];
        valueMin = valueSimplex[0];
    }

    private double funcWrapped(double[] x) {
        funcCall++;
        return func.applyAsDouble(Arrays.stream(x).boxed().toArray(Double[]::new));
    }

    private void reorderSimplex() {
        // The lambda below needs an effectively final reference to the unsorted vertices.
        double[][] finalSimplex = simplex;
        simplex = IntStream.range(0, valueSimplex.length).boxed()
                .sorted(Comparator.comparingDouble(i -> valueSimplex[i]))
                .map(i -> finalSimplex[i]).toArray(double[][]::new);

        // Sorting the values separately gives the same order as the index sort, since both compare
        // the same numbers.
        Arrays.sort(valueSimplex);
    }

    private double[] scaleEdges(double[] scaling, double[]... x) {
        double[] xScaled = new double[dimension];
        for (int n = 0; n < x.length; n++)
            for (int d = 0; d < dimension; d++)
                xScaled[d] += x[n][d] * scaling[n];
        return xScaled;
    }

    private boolean checkConverged() {
        double maxXtol = 0.0;
        for (int n = 1; n < edges; n++)
            for (int d = 0; d < dimension; d++)
                maxXtol = Math.max(maxXtol, Math.abs(simplex[n][d] - simplex[0][d]));

        double maxFtol = 0.0;
        for (int n = 1; n < edges; n++)
            maxFtol = Math.max(maxFtol, Math.abs(valueSimplex[n] - valueSimplex[0]));

        return maxFtol <= fTol && maxXtol <= xTol;
    }

    private void shrinkSimplex() {
        for (int i = 1; i < edges; i++) {
            // Moves every vertex except the best halfway towards it and re-evaluates each moved
            // vertex.
            simplex[i] = scaleEdges(new double[]{1 - SIGMA, SIGMA}, simplex[0], simplex[i]);
            valueSimplex[i] = funcWrapped(simplex[i]);
        }
    }
}
