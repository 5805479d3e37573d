/*
 * Runs a neural network stored as a classpath resource on an input of points by channels and
 * returns its output as points by five doubles. The input is cast to float, and the network file
 * is loaded and evaluated in one step. The output shape is checked before the five output channels
 * are copied back into double rows.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.ann.api.AnnModel;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.InputStream;

public class ModelInference
{
    private static final MLLogger LOGGER = MLLogger.getLogger();

    private final String networkFile;

    public ModelInference(String networkFile)
    {
        this.networkFile = networkFile;

    }

    public double[][] inferenceRun(double[][] inputVector)
    {
        LOGGER.log("Start model inference");
        LOGGER.log("    Network file: %s", networkFile);

        int points = inputVector.length;
        // The channel count comes from the first row, so an empty input throws an index exception
        // here, and all rows are assumed to be equally long.
        int channels = inputVector[0].length;

        //transform double to float for neural network inference
        float[][] inputVectorFloat = new float[points][channels];
        for (int i = 0; i < points; i++)
        {
            for (int j = 0; j < channels; j++)
            {
                inputVectorFloat[i][j] = (float) inputVector[i][j];
            }
        }

        AnnModel annModel;
        //load and initialize neural network
        InputStream stream = this.getClass().getResourceAsStream("/bruker/bio/apps/ml/decon/" + networkFile);

        try (InputStream avroStream = stream)
        {
            annModel = new AnnModel(avroStream);
            annModel.setInputData1dNchannels(inputVectorFloat);
            annModel.evaluate();
        }
        catch (Exception e)
        {
            // Any failure while loading or evaluating is reported as an MLException naming the
            // network file.
            throw new MLException(String.format(MLResources.msg("msg.deconModelError"), networkFile));
        }

        // The output must be one batch of points by five values, matching the input length.
        if (!(annModel.getOutputShape().length == 3 && annModel.getOutputShape()[0] == 1 && annModel
                .getOutputShape()[1] == points && annModel.getOutputShape()[2] == 5))
            throw new MLException(MLResources.msg("msg.deconOutputShapeError"));

        //conversion of model output from float to double
        double[][] outputVector = new double[points][5];
        // Channel i of the model becomes column i of each output row.
        for (int i = 0; i < 5; i++)
        {
            float[] outputChannel = annModel.get1dMultiClass(i);
            for (int j = 0; j < points; j++)
            {
                outputVector[j][i] = outputChannel[j];
            }
        }

        LOGGER.log("Finish model inference");
        return outputVector;
    }
}
