/*
 * Describes one fitted peak: position, width, amplitude, area, line-shape parameters and shape
 * kind. Instances come either from the public constructor or from Builder. Builder fills a private
 * instance field by field and hands it out from build. Its copy constructor starts from an
 * existing peak so that single fields can be replaced.
 */
package bruker.bio.apps.ml.api;

public class MLPeak {

    private double shift;
    private double width;
    private double amplitude;
    private double area;
    /**
     * getLineShapeParameter copies this array, so it must be non-null when that getter is called;
     * a peak built without setLineShapeParameter throws NullPointerException there.
     */
    private double[] lineShapeParameter;
    private MLPeakShape shape;

    private MLPeak() {
    }

    public MLPeak(double shift, double width, double amplitude, double area, double[] lineShapeParameter, MLPeakShape shape) {
        this.shift = shift;
        this.width = width;
        this.amplitude = amplitude;
        this.area = area;
        this.lineShapeParameter = lineShapeParameter;
        this.shape = shape;
    }

    public double getShift() {
        return shift;
    }

    public double getWidth() {
        return width;
    }

    public double getAmplitude() {
        return amplitude;
    }

    public double getArea() {
        return area;
    }

    /**
     * Returns a copy, so changes to the result do not reach this peak.
     */
    public double[] getLineShapeParameter() {
        double[] copyLineShapeParameter = new double[lineShapeParameter.length];
        System.arraycopy(lineShapeParameter, 0, copyLineShapeParameter, 0, lineShapeParameter.length);
        return copyLineShapeParameter;
    }

    public MLPeakShape getShape() {
        return shape;
    }

    /**
     * build returns the same instance every time, so setter calls after build still change a peak
     * that was already returned.
     */
    public static class Builder {

        private final MLPeak mlPeak = new MLPeak();

        /**
         * The line-shape array comes through the getter, so the new builder owns its own copy; the
         * shape is an enum constant and is simply shared.
         */
        public Builder(MLPeak oldMlPeak) {
            mlPeak.shift = oldMlPeak.getShift();
            mlPeak.width = oldMlPeak.getWidth();
            mlPeak.amplitude = oldMlPeak.getAmplitude();
            mlPeak.area = oldMlPeak.getArea();
            mlPeak.lineShapeParameter = oldMlPeak.getLineShapeParameter();
            mlPeak.shape = oldMlPeak.getShape();
        }

        public Builder() {}

        public MLPeak.Builder setShift(double shift) {
            mlPeak.shift = shift;
            return this;
        }

        public MLPeak.Builder setWidth(double width) {
            mlPeak.width = width;
            return this;
        }

        public MLPeak.Builder setAmplitude(double amplitude) {
            mlPeak.amplitude = amplitude;
            return this;
        }

        public MLPeak.Builder setArea(double area) {
            mlPeak.area = area;
            return this;
        }

        /**
         * The array is stored as given, not copied, so later changes by the caller show through in
         * the built peak.
         */
        public MLPeak.Builder setLineShapeParameter(double[] lineShapeParameter) {
            mlPeak.lineShapeParameter = lineShapeParameter;
            return this;
        }

        public MLPeak.Builder setShape(MLPeakShape shape) {
            mlPeak.shape = shape;
            return this;
        }

        public MLPeak build() {
            return mlPeak;
        }
    }
}
