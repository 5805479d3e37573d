/*
 * Holds an n-dimensional float tensor as one flat row-major array, together with its shape and the
 * strides derived from it, and offers in-place neural-network operations on it. Most operations
 * build a new array, then replace data, shape and strides together, so that the product of shape
 * always equals data.length and strides always match shape. The 1d convolution and pooling methods
 * read a 2d input as [step, channel] and a 3d kernel as [kernelSize, channel, filters], and they
 * leave [outputStep, filters] or [outputStep, channel] behind. The time-slice methods treat axis 1
 * as time.
 */
package bruker.bio.apps.ml.ann.nddata;

import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.FFTConvolution;
import bruker.bio.apps.ml.ann.utils.ParallelConvolution;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

/**
 * General n-dimensional datacube. Last index varies fastest in memory
 */
public final class NDData {
    private final static String ERROR_INPUT_2D = "Input data should be 2d";
    private final static String ERROR_KERNEL_3D = "Kernel data should be 3d";
    private final static String ERROR_INCONSISTENT_KERNEL = "Channels in input and kernel inconsistent";
    /**
     * Elements in row-major order; its length equals the product of shape.
     */
    private float[] data;
    private int[] shape;
    /**
     * strides[i] is the product of shape[i+1..], so element (i0,i1,...) sits at the sum of index
     * times stride.
     */
    private int[] strides;

    /**
     * calcSize runs first, so an empty shape or any dimension that is not positive is rejected
     * before strides are computed.
     */
    public NDData(int ... shape) {
        this.shape = Arrays.copyOf(shape,shape.length);
        this.data = new float[calcSize(this.shape)];
        this.strides = calcStrides(shape);
    }

    /**
     * All three arrays are copied, so later in-place operations on either object leave the other
     * unchanged.
     */
    public NDData(NDData ndData) {
        this.shape = Arrays.copyOf(ndData.shape, ndData.shape.length);
        this.strides = Arrays.copyOf(ndData.strides, ndData.strides.length);
        this.data = Arrays.copyOf(ndData.data, ndData.data.length);
    }

    /**
     * Used by Jackson when deserializing: the shape and values arrays are stored as given, and
     * only the strides are derived.
     */
    @JsonCreator
    private NDData(@JsonProperty("shape") int[] shape, @JsonProperty("values") float[] data) {
        this.shape = shape;
        this.data = data;
        this.strides = calcStrides(shape);
    }

    /**
     * Example: shape [2,3,4] gives strides [12,4,1]; the last axis always has stride 1.
     */
    private int[] calcStrides(int[] shape) {
        int[] strd = new int[shape.length];
        strd[shape.length-1] = 1;
        for (int i=shape.length-2;i>=0;i--) {
            strd[i] = strd[i+1]*shape[i+1];
        }
        return strd;
    }

    /**
     * The index needs at least one entry per dimension. Each term is added before its range check,
     * but an out-of-range entry throws before the sum is returned. Example: shape [2,3], strides
     * [3,1], index (1,2) gives 1*3+2*1=5.
     */
    private int getIndex(int[] index,int[] strides,int[] shape) {
        int arrayIndex  = 0;
        for (int i=0;i<shape.length;i++) {
            arrayIndex += index[i]*strides[i];
            if (index[i] < 0 || index[i] >= shape[i]) {
                throw new ANNException("Index out of boundary");
            }
        }
        return arrayIndex;
    }

    /**
     * Also serves as validation: Parameter.assume rejects an empty shape or a non-positive
     * dimension.
     */
    private int calcSize(int[] shape) {
        Objects.requireNonNull(shape);
        int dimension = shape.length;
        Parameter.assume(dimension > 0, "Dimension must be > 0");
        int size = 1;
        for (int j : shape) {
            Parameter.assume(j > 0, "Data shape must be > 0 for each dimension");
            size *= j;
        }
        return size;
    }

    public int[] getShape() {
        return Arrays.copyOf(this.shape, this.shape.length);
    }

    public int getDimension() {
        return shape.length;
    }

    public float get(int ...index) {
        return data[getIndex(index,strides,shape)];
    }

    public void set(float value,int ... index) {
        data[getIndex(index,strides,shape)] = value;
    }

    /**
     * Returns a copy, so changes to the returned array do not reach this tensor.
     */
    public float[] getData() {
        return Arrays.copyOf(this.data, this.data.length);
    }

    /**
     * Copies into the existing array and keeps the current shape; the length must match exactly.
     */
    public void setData(float[] data) {
        Parameter.assume(data.length == this.data.length,"Wrong length of data array");
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Leaves a 1d tensor of shape [data.length] with stride [1].
     */
    public void flatten() {
        reshape(this.data.length);
    }

    /**
     * Only shape and strides change; the flat data stays in place, so the elements are
     * reinterpreted in row-major order.
     */
    public void reshape(int ...shape) {
        Parameter.assume(calcSize(shape) == data.length,"Cannot reshape: Shapes do not fit");
        this.shape = Arrays.copyOf(shape,shape.length);
        this.strides = calcStrides(shape);
    }

    /**
     * Computes the row vector times the matrix: matrix shape [n,m], this shape [n], result shape
     * [m]. The runner walks the matrix row-major, so row i is weighted by v[i]. Example: v=[1,2]
     * and M=[[1,0],[0,3]] give [1,6].
     */
    public void vectorMatrixMultiplication(NDData matrix) {
        Parameter.assume(matrix.getDimension() == 2, "Matrix to multiply should have dimension = 2");
        Parameter.assume(this.getDimension() == 1, "Vector should have dimension = 1");
        Parameter.assume(matrix.shape[0] == this.shape[0],"Incompatible size of matrix and vector");
        float[] result = new float[matrix.shape[1]];
        int runner = 0;
        for (int i=0,lenI = matrix.shape[0];i<lenI;i++) {
            for (int j=0,lenJ = matrix.shape[1];j<lenJ;j++) {
                result[j] += matrix.data[runner]*this.data[i];
                runner++;
            }
        }
        this.shape = new int[]{matrix.shape[1]};
        this.data = result;
        this.strides = calcStrides(this.shape);
    }

    /**
     * Both tensors need identical shapes; addition then runs element by element over the flat
     * arrays.
     */
    public void add(NDData ndData) {
        Parameter.assume(this.shape.length == ndData.shape.length,"NDData does not have the same dimensions");
        for (int i = 0; i< this.shape.length; i++) {
            Parameter.assume(this.shape[i] == ndData.getShape()[i],"Shapes do not match");
        }
        for (int i=0;i<this.data.length;i++) {
            this.data[i] += ndData.data[i];
        }
    }

    /**
     * Element-wise (Hadamard) product, with the same shape check as add.
     */
    public void mul(NDData ndData) {
        Parameter.assume(this.shape.length == ndData.shape.length,"NDData does not have the same dimensions");
        for (int i = 0; i< this.shape.length; i++) {
            Parameter.assume(this.shape[i] == ndData.getShape()[i],"Shapes do not match");
        }
        for (int i=0;i<this.data.length;i++) {
            this.data[i] *= ndData.data[i];
        }
    }

    public void applySigmoid() {
        for (int i=0;i<data.length;i++) {
            this.data[i] = (float) (1.0/(1.0+Math.exp(-data[i])));
        }
    }

    public void applyReLU() {
        for (int i=0;i<data.length;i++) {
            this.data[i] = data[i] < 0 ? 0 : data[i];
        }
    }

    public void applyLeakyReLU(float alpha) {
        for (int i=0;i<data.length;i++) {
            this.data[i] = data[i] < 0 ? alpha*data[i] : data[i];
        }
    }

    /**
     * Uses the identity tanh(x) = 2/(1+e^(-2x)) - 1, computed in double and then narrowed to
     * float.
     */
    public void applyTanh() {
        for (int i=0;i<data.length;i++) {
            this.data[i] = (float) (2.0/(1.0+Math.exp(-2*data[i]))-1.0);
        }
    }

    public void applyExp() {
        for (int i=0;i<data.length;i++) {
            this.data[i] = (float) Math.exp(data[i]);
        }
    }

    /**
     * A negative axis counts from the end. Each block of strides[axis] values (one position along
     * axis, with all faster axes) is written factor times in a row. Example: shape [2,3], axis 0,
     * factor 2 gives rows r0,r0,r1,r1; axis 1 turns [a,b,c] into [a,a,b,b,c,c].
     */
    public void upSample(int axis,int factor) {
        Parameter.assume(factor > 0,"Factor must be > 0");
        if (axis < 0) {
            axis = getDimension() + axis;
        }
        Parameter.assume(axis >= 0 && axis < getDimension(),"Upsample: Axis outside range");
        float[] result = new float[this.data.length*factor];
        int steps = this.data.length/strides[axis];
        for (int i=0;i<steps;i++) {
            for (int rep = 0;rep< factor;rep++) {
                System.arraycopy(this.data,i*strides[axis],result,(i*factor+rep)*strides[axis],strides[axis]);
            }
        }
        shape[axis] *= factor;
        strides = calcStrides(shape);
        data = result;
    }

    /**
     * Applies data = A[j]*data + B[j], where j is the element's position along axis. j =
     * (i/stride) % shape; for example, shape [2,3] with axis 1 maps i=4 to j=1.
     */
    public void linearTrafo(NDData trafoA,NDData trafoB,int axis) {
        if (axis < 0) {
            axis = getDimension() + axis;
        }
        Parameter.assume(axis >= 0 && axis < getDimension(),"Linear trafo: Axis outside range");
        Parameter.assume(trafoA.getDimension() == 1,"A needs to be 1d");
        Parameter.assume(trafoB.getDimension() == 1,"B needs to be 1d");
        Parameter.assume(shape[axis] == trafoA.getShape()[0],"A has wrong shape");
        Parameter.assume(shape[axis] == trafoB.getShape()[0],"B has wrong shape");
        int trafoStride = strides[axis];
        int trafoShape = shape[axis];
        for (int i=0;i<data.length;i++) {
            int j = (i/trafoStride) % trafoShape;
            data[i] = trafoA.data[j]*data[i]+trafoB.data[j];
        }
    }

    /**
     * Divides each element by the sum of all elements that share its other indices, so every line
     * along axis sums to 1. A line that sums to zero yields infinities or NaN through float
     * division.
     */
    public void normalize(int axis) {
        if (axis < 0) {
            axis = getDimension() + axis;
        }
        Parameter.assume(axis >= 0 && axis < getDimension(),"Normalize: Axis outside range");
        int normStride = strides[axis];
        int normShape = shape[axis];
        float[] norm = new float[data.length/normShape];
        for (int i=0;i<data.length;i++) {
            // Maps a flat index to its slot in the reduced array: i%normStride is the position
            // among faster axes, and i/(normStride*normShape) counts the slower blocks. Example:
            // shape [2,3], axis 1, i=4 gives 0+1*1=1.
            int j = i % normStride + normStride*(i /(normStride*normShape));
            norm[j] += data[i];
        }
        for (int i=0;i<data.length;i++) {
            int j = i % normStride + normStride*(i /(normStride*normShape));
            data[i] /= norm[j];
        }
    }

    /**
     * Shape and strides are updated before copying. strides[axis] depends only on faster axes, so
     * padding does not change it, and old blocks of that size can be copied directly into a buffer
     * pre-filled with paddingValue.
     */
    public void addPadding(int left,int right,int axis, float paddingValue) {
        if (axis < 0) {
            axis = getDimension() + axis;
        }
        Parameter.assume(axis >= 0 && axis < getDimension(),"Normalize: Axis outside range");
        int shapeOld = shape[axis];
        shape[axis] += left + right;
        strides = calcStrides(shape);
        int shapeNew = shape[axis];
        int stridesAxis = strides[axis];
        float[] result = new float[calcSize(shape)];
        Arrays.fill(result,paddingValue);
        for (int i=0;i<data.length/stridesAxis;i++) {
            // i counts old positions over the slower axes and axis. Each is moved to the new axis
            // length and shifted by left. Example: shape [2,3], left=right=1, i=4 gives
            // (4/3)*5+1+1=7.
            int newPos = (i/shapeOld)*shapeNew+i % shapeOld +left;
            System.arraycopy(data,i*stridesAxis,result,newPos*stridesAxis,stridesAxis);
        }
        data = result;
    }

    /**
     * Direct strided valid-mode correlation with no kernel flip: result[o,f] = sum over s,c of
     * x[o*stride+s, c] * k[s,c,f]. Each window is kernelSize*channel contiguous floats starting at
     * row o*stride. The kernel is read in flat order, which matches the window's [step][channel]
     * order with filters fastest.
     */
    public void convolve1d(NDData kernel,int stride) {
        Parameter.assume(this.getDimension() == 2,ERROR_INPUT_2D);
        Parameter.assume(kernel.getDimension() == 3,ERROR_KERNEL_3D);
        int step = this.shape[0];
        int channel = this.shape[1];
        int kernelSize = kernel.shape[0];
        int filters = kernel.shape[2];
        Parameter.assume(channel == kernel.shape[1],ERROR_INCONSISTENT_KERNEL);
        // Example: step 10, kernelSize 3, stride 2 gives ceil(8/2)=4 windows, starting at rows 0,
        // 2, 4 and 6.
        int outputStep = (int) Math.ceil((step-kernelSize+1.0F)/stride);
        float[] result = new float[outputStep*filters];
        for (int iOutput=0;iOutput<outputStep;iOutput++) {
            int iData = iOutput * stride*channel;
            int iKernel = 0;
            for (int iStep=0;iStep<kernelSize;iStep++) {
                for (int iChannel=0;iChannel<channel;iChannel++) {
                    float dataValue = this.data[iData++];
                    for (int iFilter=0;iFilter<filters;iFilter++) {
                        result[iOutput*filters+iFilter] += dataValue*kernel.data[iKernel++];
                    }
                }
            }
        }
        this.shape[0] = outputStep;
        this.shape[1] = filters;
        this.strides = calcStrides(this.shape);
        this.data = result;
    }

    /**
     * Uses the same window layout as convolve1d, but takes the maximum per channel, so shape[1]
     * stays unchanged.
     */
    public void maxPooling1d(int poolSize,int stride) {
        Parameter.assume(this.getDimension() == 2,ERROR_INPUT_2D);
        int step = this.shape[0];
        int channel = this.shape[1];
        int outputStep = (int) Math.ceil((step-poolSize+1.0F)/stride);
        float[] result = new float[outputStep*channel];
        // The negative-infinity start makes the first compared value win, so the result holds true
        // window maxima.
        Arrays.fill(result,Float.NEGATIVE_INFINITY);
        for (int iOutput=0;iOutput<outputStep;iOutput++) {
            int iData = iOutput * stride*channel;
            for (int iStep=0;iStep<poolSize;iStep++) {
                for (int iChannel=0;iChannel<channel;iChannel++) {
                    float dataValue = this.data[iData++];
                    result[iOutput*channel+iChannel] = Math.max(dataValue,result[iOutput*channel+iChannel]);
                }
            }
        }
        this.shape[0] = outputStep;
        this.strides = calcStrides(this.shape);
        this.data = result;
    }

    /**
     * Keeps positions from..to-1 along axis; to == -1 means the end of the axis. Blocks of
     * strides[axis] values are copied from their old positions.
     */
    public void section(int from,int to, int axis) {
        if (axis < 0) {
            axis = getDimension() + axis;
        }
        Parameter.assume(axis >= 0 && axis < getDimension(),"Axis outside range");
        if (to == -1) {
            to = shape[axis];
        }
        Parameter.assume(from < to,"'From' parameter must be smaller than 'to' parameter");
        Parameter.assume(to <= shape[axis],"'To' parameter too large");
        Parameter.assume(from >= 0,"'From' parameter must be larger or equal 0");
        int stridesAxis = strides[axis];
        int shapeOld = shape[axis];
        shape[axis] = to - from;
        strides = calcStrides(shape);
        int shapeNew = shape[axis];
        float[] result = new float[calcSize(shape)];
        for (int i=0;i<result.length/stridesAxis;i++) {
            // i counts new positions over the slower axes and axis. Example: shape [2,5], from 1,
            // to 4 gives shapeNew 3, and i=4 maps to (4/3)*5+1+1=7.
            int oldPos = (i/shapeNew)*shapeOld+i % shapeNew + from;
            System.arraycopy(data,oldPos*stridesAxis,result,i*stridesAxis,stridesAxis);
        }
        data = result;
    }

    /**
     * Writes the vector into the shape[1] contiguous values that start at index*strides[0], which
     * is position index along axis 0 of the 2d tensor.
     */
    public void setColumnToMatrix(NDData column,int index) {
        Parameter.assume(getDimension() == 2,"Require 2d datacube");
        Parameter.assume(column.getDimension() == 1,"Column vector should be 1d");
        Parameter.assume(column.getShape()[0] == shape[1],"Wrong shape of column vector");
        Parameter.assume(index >= 0 && index < shape[0],"Index out of bound");
        System.arraycopy(column.data,0,data,index*strides[0],shape[1]);
    }

    /**
     * Returns a new 1d tensor holding a copy of the shape[1] values at position index along axis
     * 0.
     */
    public NDData columnFromMatrix(int index) {
        Parameter.assume(getDimension() == 2,"Require 2d datacube");
        Parameter.assume(index >= 0 && index < shape[0],"Index out of bound");
        float[] result = new float[shape[1]];
        System.arraycopy(data,index*strides[0],result,0,shape[1]);
        NDData output = new NDData(shape[1]);
        output.data = result;
        return output;
    }

    /**
     * Appends block as a new last slice along axis 0. Strides do not depend on shape[0], so they
     * stay valid without being recomputed.
     */
    public void concatBlock(NDData block) {
        Parameter.assume(block.data.length == strides[0],"Block has incorrect size");
        float[] result = new float[data.length+strides[0]];
        System.arraycopy(data,0,result,0,data.length);
        System.arraycopy(block.data,0,result,data.length,block.data.length);
        data = result;
        shape[0]++;
    }

    /**
     * Computes the same quantity as convolve1d through FFTConvolution. For each channel, the
     * column is gathered at stride channel and one FFTConvolution is built and reused for every
     * filter. The first outputStep values of each convolved result are summed over channels into
     * result.
     */
    public void fftConvolve1d(NDData kernel,int stride) {
        Parameter.assume(this.getDimension() == 2,ERROR_INPUT_2D);
        Parameter.assume(kernel.getDimension() == 3,ERROR_KERNEL_3D);
        int step = this.shape[0];
        int channel = this.shape[1];
        int kernelSize = kernel.shape[0];
        int filters = kernel.shape[2];
        Parameter.assume(channel == kernel.shape[1],ERROR_INCONSISTENT_KERNEL);
        int outputStep = (int) Math.ceil((step-kernelSize+1.0F)/stride);
        float[] result = new float[outputStep*filters];
        // These buffers are fully overwritten for every channel and every filter, so they can be
        // reused without clearing.
        float[] signalChannel = new float[step];
        float[] kernelFilter = new float[kernelSize];
        for (int iChannel=0;iChannel<channel;iChannel++) {
            int index = iChannel;
            for (int iStep=0;iStep<step;iStep++) {
                signalChannel[iStep] = this.data[index];
                index += channel;
            }
            FFTConvolution fftConvolution = new FFTConvolution(signalChannel,kernelSize,stride);
            for (int iFilter=0;iFilter<filters;iFilter++) {
                // The kernel taps for (channel, filter) start at iChannel*filters+iFilter and step
                // by channel*filters, one tap per kernel row.
                index = iChannel*filters+iFilter;
                int channelFilterStep = channel*filters;
                for (int iStep=0;iStep<kernelSize;iStep++) {
                    kernelFilter[iStep] = kernel.data[index];
                    index += channelFilterStep;
                }
                float[] convolved = fftConvolution.convolve(kernelFilter);
                index = iFilter;
                for (int iStep=0;iStep<outputStep;iStep++) {
                    result[index] += convolved[iStep];
                    index += filters;
                }
            }
        }

        this.shape[0] = outputStep;
        this.shape[1] = filters;
        this.strides = calcStrides(this.shape);
        this.data = result;
    }

    /**
     * Same checks, output size and final shape as convolve1d; the arithmetic is delegated to
     * ParallelConvolution.
     */
    public void parallelConvolve1d(NDData kernel,int stride) {
        Parameter.assume(this.getDimension() == 2,ERROR_INPUT_2D);
        Parameter.assume(kernel.getDimension() == 3,ERROR_KERNEL_3D);
        int step = this.shape[0];
        int channel = this.shape[1];
        int kernelSize = kernel.shape[0];
        int filters = kernel.shape[2];
        Parameter.assume(channel == kernel.shape[1],ERROR_INCONSISTENT_KERNEL);
        int outputStep = (int) Math.ceil((step-kernelSize+1.0F)/stride);
        float[] result = new ParallelConvolution(data,kernel.data,outputStep,stride,
                channel,filters,kernelSize).execute();
        this.shape[0] = outputStep;
        this.shape[1] = filters;
        this.strides = calcStrides(this.shape);
        this.data = result;
    }

    /**
     * Returns a new tensor with axis 1 reduced to length 1 at tStep, leaving this tensor
     * unchanged. For each position i along axis 0, the block at (i, tStep) is copied. Example:
     * shape [2,4,3], tStep 2, i=1 gives oldPos 6, so 3 floats are copied from offset 18.
     */
    public NDData extractTimeSlice(int tStep) {
        Parameter.assume(this.getDimension() >= 2,"Input data should be at least 2d");
        Parameter.assume(tStep+1 <= shape[1],"'tStep' parameter too large");
        Parameter.assume(tStep >= 0,"'tStep' parameter must be larger or equal 0");
        int stridesAxis = strides[1];
        int shapeOld = shape[1];
        int[] shapeNew = Arrays.copyOf(shape,shape.length);
        shapeNew[1] = 1;
        float[] result = new float[calcSize(shapeNew)];
        for (int i=0;i<result.length/stridesAxis;i++) {
            int oldPos = i*shapeOld + tStep;
            System.arraycopy(data,oldPos*stridesAxis, result,i*stridesAxis,stridesAxis);
        }
        return new NDData(shapeNew,result);
    }

    /**
     * Writes strides[1] values starting at offset tStep*strides[1], which is the block at position
     * (0, tStep) on the first two axes. dataStep must hold exactly strides[1] values.
     */
    public void insertTimeSlice(NDData dataStep,int tStep) {
        Parameter.assume(this.getDimension() >= 2,"Input data should be at least 2d");
        Parameter.assume(tStep+1 <= shape[1],"'tStep' parameter too large");
        Parameter.assume(tStep >= 0,"'tStep' parameter must be larger or equal 0");
        Parameter.assume(dataStep.data.length == strides[1],"Incorrect shape of dataStep");
        System.arraycopy(dataStep.data,0,data,tStep*strides[1],dataStep.data.length);
    }

    /**
     * Shows only the shape, not the element values.
     */
    @Override
    public String toString() {
        return "NDData{"
                + "shape=" + Arrays.toString(shape)
                + '}';
    }

}
