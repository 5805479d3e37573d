/*
 * Rebuilds a rectangular double matrix from a JSON string of the form rows_cols_base64, the format
 * MLArray2dSerialize writes. The Base64 payload is read as big-endian doubles, which is
 * ByteBuffer's default order, and the flat row-major sequence is split into rows. Text that
 * doesn't match, or a payload too short for the declared shape, raises MLException.
 */
package bruker.bio.apps.ml.utils;

import bruker.bio.apps.ml.api.MLException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class deserializes an ordered array data as a String (JSON) in the format "rows_cols_base64Data" to a two dimensional array.
 * The base64 data is expected to be 64 bit big endian encoded.
 */
public class MLArray2dDeserialize extends StdDeserializer<double[][]> {

    protected MLArray2dDeserialize() {
        this(null);
    }

    protected MLArray2dDeserialize(Class<double[][]> type) {
        super(type);
    }

    @Override
    public double[][] deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode data = jsonParser.getCodec().readTree(jsonParser);
        // Because find() searches instead of matching the whole text, anything before the first
        // digits is skipped, and \S* ends the payload at the first whitespace.
        Pattern pattern = Pattern.compile("(\\d+)_(\\d+)_(\\S*)", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(data.asText());
        if (matcher.find() && matcher.groupCount() == 3) {
            int length0 = Integer.parseInt(matcher.group(1));
            int length1 = Integer.parseInt(matcher.group(2));
            byte[] bytes = Base64.getDecoder().decode(matcher.group(3));
            // Taken as long so that the product of two large dimensions doesn't overflow int
            // before the size check.
            long count = (long) length0 * length1;
            // Each double takes 8 bytes, so "2_3_..." needs 6 doubles and is rejected if the
            // payload is under 48 bytes. Extra trailing bytes are ignored.
            if (count > bytes.length / (Double.SIZE / Byte.SIZE)) {
                throw new MLException(MLResources.msg("msg.invalidInputData"));
            }
            double[] linData = new double[(int) count];
            ByteBuffer.wrap(bytes).asDoubleBuffer().get(linData);

            double[][] result = new double[length0][length1];
            for (int i = 0; i < length0; i++) {
                // Row i comes from flat positions i*length1 onward, so row 1 of a 2x3 matrix is
                // linData[3..5].
                System.arraycopy(linData, i * length1, result[i], 0, length1);
            }
            return result;
        } else {
            throw new MLException(MLResources.msg("msg.invalidInputData"));
        }
    }
}
