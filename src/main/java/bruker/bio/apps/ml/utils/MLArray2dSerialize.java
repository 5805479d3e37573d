/*
 * Writes a double matrix as one JSON string "rows_cols_base64", with the values laid out row by
 * row as big-endian 8-byte doubles. MLArray2dDeserialize reads this format back into the same
 * shape. The column count comes from the first row, so every row must hold at least that many
 * values.
 */
package bruker.bio.apps.ml.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * This class serializes an ordered array data to a String (JSON) in the format "rows_cols_base64Data".
 * The base64 data is 64 bit big endian encoded.
 */
public class MLArray2dSerialize extends StdSerializer<double[][]> {

    protected MLArray2dSerialize() {
        this(null);
    }

    protected MLArray2dSerialize(Class<double[][]> t) {
        super(t);
    }

    @Override
    public void serialize(
            double[][] data, JsonGenerator jsonGenerator, SerializerProvider serializerProvider
    ) throws IOException {

        int length0 = data.length;
        int length1 = data[0].length;
        int byteLength = Double.SIZE / Byte.SIZE; // 64 bit doubles
        ByteBuffer byteBuffer = ByteBuffer.allocate(length0 * length1 * byteLength);

        for (int i = 0; i < length0; i++) {
            // Each asDoubleBuffer view starts at the buffer's current position, so the position is
            // moved to the row's byte offset first. In a 2x3 matrix, row 1 starts at byte 24.
            byteBuffer.position(i * length1 * byteLength);
            byteBuffer.asDoubleBuffer().put(data[i], 0, length1);
        }

        jsonGenerator.writeString(String.format("%d_%d_%s", length0, length1,
                Base64.getEncoder().encodeToString(byteBuffer.array())));
    }
}
