package bruker.bio.apps.ml.commands.caller;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * MLCommand class which propagates command to custom backend endpoint and
 * deliver MLReturnTypes as configured in the backend.
 */
public class CallEndpoint implements MLCommand {

    private final String commandName;
    private final String endPoint;
    private final MLDataType mlDataType;
    /**
     * Stays null until execute has read a reply. After that it holds what the endpoint reported,
     * even for a run that then throws.
     */
    private List<MLReturnType> mlReturnTypeList;

    /**
     * Command constructor for calling endpoint
     *
     * @param commandName String that specifies the command name which
     * will be called to the endpoint
     * @param endPoint String of the endpoint URL
     * @param mlDataType MLDataType of the dataset
     */
    public CallEndpoint(String commandName, String endPoint, MLDataType mlDataType) {
        this.commandName = commandName;
        this.endPoint = endPoint;
        this.mlDataType = mlDataType;
    }

    /** Returns List of MLReturnType reported by the endpoint */
    @Override
    public List<MLReturnType> getReturnTypes() {
        return mlReturnTypeList;
    }

    /** Returns MLDataType of CallEndpoint */
    @Override
    public MLDataType getDataType() {
        return mlDataType;
    }

    /**
     * Run on MLDataset and returns MLDataset
     *
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     * @return MLDataset
     */
    @Override
    public MLDataset execute(MLDataset mlDataset, MLOptions mlOptions) {

        // The request carries an empty return-type list. The list in the reply becomes
        // mlReturnTypeList.
        CallContainer callContainer = new CallContainer(mlDataset, mlOptions, commandName,
                        Collections.emptyList());
        ObjectMapper objectMapper = new ObjectMapper();

        // Serialize for transportation
        String serializedCommand;
        try {
            serializedCommand = objectMapper.writeValueAsString(callContainer);
        } catch (JsonProcessingException e) {
            throw new MLException(MLResources.msg("msg.cannotSerializeCmd"));
        }

        String replySerializedCommand;
        try {
            replySerializedCommand = callEndpoint(endPoint, serializedCommand);
        } catch (IOException e) {
            throw new MLException(String.format(MLResources.msg("msg.cannotPerformCall"), endPoint));
        }


        // Deserialize for transportation
        CallContainer replyContainer;
        try {
            replyContainer = objectMapper.readValue(replySerializedCommand, CallContainer.class);
        } catch (IOException e) {
            throw new MLException(MLResources.msg("msg.cannotDeserializeCmd"));
        }

        // This is read before the checks below, so the reported return types are kept even when a
        // check then throws.
        mlReturnTypeList = replyContainer.getMlReturnType();

        if (!replyContainer.getCommandName().equals(commandName)) {
            // maybe this is not called on this endpoint
            throw new MLException(MLResources.msg("msg.incorrectCmdRun"));
        }

        // Any non-empty message means the remote run failed, and its text is rethrown unchanged as
        // the MLException message.
        if (!replyContainer.getErrorMessage().equals("")) {
            // any error that was happening during the serialized run
            // the error is presented here again
            throw new MLException(replyContainer.getErrorMessage());
        }

        return replyContainer.getMlDataset();

    }

    /**
     * Make call to the endpoint and return serializedCommand
     *
     * @param endpoint String URL of the endpoint
     * @param serializedCommand Serialized CallContainer
     * @return String
     * @throws IOException if there is a connection failure
     */
    protected String callEndpoint(String endpoint, String serializedCommand) throws IOException {
        // A malformed URL raises MalformedURLException, which is an IOException, so execute
        // reports it as a failed call.
        URL url = new URL(endpoint);
        // Encoded as UTF-8 to match the declared content type.
        byte[] input = serializedCommand.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "application/json; utf-8");
        con.setRequestMethod("POST");

        con.getOutputStream().write(input, 0, input.length);

        // This is an MLException rather than an IOException, so execute lets it through instead of
        // turning it into the call-failure message.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new MLException(MLResources.msg("msg.backendFail"));

        return new ConvertInputStreamReader(con.getInputStream()).getString();
    }
}
