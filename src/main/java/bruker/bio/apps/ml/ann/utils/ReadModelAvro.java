/*
 * Loads a model from an Avro container stream. It reads the first record against a fixed reader
 * schema and checks its version string. It then builds the model from the embedded JSON with
 * Jackson and fills in each weight tensor by layer index and weight slot. The first successful
 * getKerasModel call builds the model, and later calls return that same object.
 */
package bruker.bio.apps.ml.ann.utils;

import bruker.bio.apps.ml.ann.keras.KerasModel;
import bruker.bio.apps.ml.ann.nddata.NDData;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import org.apache.avro.AvroTypeException;
import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;

public class ReadModelAvro {
	/**
	 * Reader schema: one record holding a version string, the model JSON and an array of weight
	 * entries, each giving a layer index, a weight slot, a shape and the flattened float values.
	 */
	private final static String AVRO_SCHEMA = "{" +
			"\"type\": \"record\",\n" +
			"\"name\": \"KerasModel\",\n" +
			"\"fields\": [\n" +
			"\t{\"name\": \"fileVersion\", \"type\": \"string\"},\n" +
			"    {\"name\": \"modelJSON\", \"type\": \"string\"},\n" +
			"    {\"name\": \"modelWeights\", \"type\":\n" +
			"    {\"type\": \"array\", \"items\": {\n" +
			"\t\t\"name\": \"layer\", \"type\": \"record\", \"fields\":\n" +
			"        [{\"name\": \"layer\", \"type\": \"int\"},\n" +
			"\t\t{\"name\": \"weight\", \"type\": \"int\"},\n" +
			"        {\"name\": \"shape\", \"type\": {\"type\": \"array\", \"items\": \"int\"}},\n" +
			"        {\"name\": \"values\", \"type\": {\"type\": \"array\", \"items\": \"float\"}}]" +
			"}}}]" +
			"}";
	private final static String VERSION = "0.2";
	private final InputStream inputStream;
    private KerasModel kerasModel = null;

	public ReadModelAvro(InputStream inputStream) {
		this.inputStream = inputStream;
    }

    private KerasModel deserialize() throws IOException {
		Schema schema = new Schema.Parser().parse(AVRO_SCHEMA);

		DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(schema);

		DataFileStream<GenericRecord> dataFileReader = new DataFileStream<>(inputStream, datumReader);

		GenericRecord modelRecord;
		try {
			// A file whose schema cannot be resolved against this reader schema fails here with
			// AvroTypeException.
			modelRecord = dataFileReader.next(null);
		} catch (AvroTypeException e) {
			throw new ANNException("Incompatible Avro file schema: Wrong version");
		}

		Objects.requireNonNull(modelRecord);
		Parameter.assume(modelRecord.get("fileVersion").toString().equals(VERSION), "Avro file has wrong version");

		ObjectMapper objectMapper = new ObjectMapper();
		KerasModel model = objectMapper.readValue(modelRecord.get("modelJSON").toString(), KerasModel.class);

		List<GenericRecord> modelWeights = (List<GenericRecord>)modelRecord.get("modelWeights");
		for (GenericRecord w : modelWeights) {
			int layer = (int) w.get("layer");
			int weight = (int) w.get("weight");
			List<Float> values = (List<Float>) w.get("values");
			List<Integer> shape = (List<Integer>) w.get("shape");
			NDData ndDataWeights = new NDData(shape.stream().mapToInt(dim -> dim).toArray());
			float[] floatValues = new float[values.size()];
			for (int i = 0; i<values.size(); i++) {
				floatValues[i] = values.get(i);
			}
			ndDataWeights.setData(floatValues);
			// layer is a position in getLayers(), and weight selects which of that layer's weights
			// is replaced.
			model.getLayers().get(layer).setWeights(weight, ndDataWeights);
		}

		return model;
    }

    public KerasModel getKerasModel() throws IOException {
        // If deserialize throws, kerasModel stays null and the next call tries again from the
        // stream's current position.
        if (kerasModel == null) {
            kerasModel = deserialize();
        }
        return kerasModel;
    }
}
