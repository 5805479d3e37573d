/*
 * Each command declares the changes it reports and the data type it accepts, and it maps a dataset
 * plus options to a result.
 */
package bruker.bio.apps.ml.commands;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLReturnType;

import java.util.List;

public interface MLCommand {
    List<MLReturnType> getReturnTypes();

    MLDataType getDataType();

    MLDataset execute(MLDataset mlDataset, MLOptions mlOptions);
}
