/*
 * Gives each integration region a proton number by scaling its integral so that the region whose
 * integral is nearest a robust average counts as one proton. apply sums the amplitudes in each
 * region and averages the middle band of the sorted integrals. From that average and the ncproc
 * exponent it derives a new intscl, then returns a copy with updated parameters and regions. A
 * spectrum without regions comes back unchanged.
 */
package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.Collectors;

public class EstimateProtonNumber implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum) {
        List<Double> integralList = new ArrayList<>();

        for (MLRegion s : mlSpectrum.getIntRng()) {

            // determine integration boundaries
            int indexLeft = (int) ((s.getLeftPpm() - mlSpectrum.getLeftPpm()) / (mlSpectrum.getRightPpm() - mlSpectrum.getLeftPpm()) * mlSpectrum.getSize() + 0.5);
            // Bounds are mapped linearly from the spectrum's left..right ppm onto 0..size, rounded
            // by adding 0.5 and truncating. The sum runs from indexLeft up to but excluding
            // indexRight, and it stays zero when indexLeft is not below indexRight.
            int indexRight = (int) ((s.getRightPpm() - mlSpectrum.getLeftPpm()) / (mlSpectrum.getRightPpm() - mlSpectrum.getLeftPpm()) * mlSpectrum.getSize() + 0.5);

            // simple sum of amplitudes
            double integral = 0;
            for (int i = indexLeft; i < indexRight; i++)
                integral += mlSpectrum.getAmplitude(i);
            // Kept in region order so entries stay aligned with getIntRng() when proton numbers
            // are set below.
            integralList.add(Math.abs(integral));
        }

        if (integralList.isEmpty()) {
            return new MLSpectrum1dReal.Builder(mlSpectrum).build();
        }

        List<Double> integralListSorted = new ArrayList<>(integralList);
        integralListSorted.sort(Double::compareTo);

        // take integrals in 10% around the median (sorted list of integrals)
        int fromIndex = (int) ((integralListSorted.size() - 1) * 0.4);
        // Example: with sorted integrals {2, 3, 6, 8} both indexes are 1, so the average is 3.
        // With eleven integrals, elements 4 to 6 are averaged.
        int toIndex = (int) ((integralListSorted.size() - 1) * 0.6);
        DoubleSummaryStatistics statistics = integralListSorted.subList(fromIndex, toIndex + 1).stream().collect(Collectors.summarizingDouble(Double::doubleValue));
        double integralValue = statistics.getAverage();

        // set intscl using mean integral value
        int ncProc = mlSpectrum.getParameters().getNcproc();
        double intScl = mlSpectrum.getParameters().getIntscl();
        if (integralValue != 0) {
            double intsclRaw = Math.pow(2, ncProc) / integralValue;
            // correction of intsclRaw for rounding of integralValue to next multiple of the corresponding ncScl
            double intCorrection = integralListSorted.stream().map(x -> x * intsclRaw / Math.pow(2, ncProc)).min(Comparator.comparingDouble(x -> Math.abs(x - 1))).orElse(1.0);
            // If the average is zero or the result is not finite, the intscl already in the
            // parameters is kept.
            if (Double.isFinite(intsclRaw / intCorrection)) {
                intScl = intsclRaw / intCorrection;
            }
        }

        // set proton numbers
        List<MLRegion> mlRegionList = new ArrayList<>();
        for (int i = 0; i < mlSpectrum.getIntRng().size(); i++) {
            // integral * intscl / 2^ncproc; in the example this gives 0.67, 1, 2 and 2.67.
            double protonNumber = integralList.get(i) * intScl / Math.pow(2, ncProc);
            mlRegionList.add(new MLRegion(mlSpectrum.getIntRng().get(i).getLeftPpm(), mlSpectrum.getIntRng().get(i).getRightPpm(), protonNumber));
        }

        MLParameters parameters = new MLParameters(ncProc, intScl, mlSpectrum.getParameters().getPhc0(), mlSpectrum.getParameters().getPhc1());
        return new MLSpectrum1dReal.Builder(mlSpectrum).setParameters(parameters).setIntRng(mlRegionList).build();
    }
}
