package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/*
 * Stores an option string and provides convenience functions for argument retrieval and checking.
 *
 * Arguments are given as "-name value" or "-name=value"; the string is lower-cased and split at whitespace.*/
public class MLOptions {

    /**
     * Tokens of the lower-cased command, split at runs of whitespace; "-Width=2 -name foo" gives
     * ["-width=2", "-name", "foo"].
     */
    private String[] optionsSplit;
    private String cmd;


    private MLOptions() {
    }

    public MLOptions(String cmd) {
        // Both cmd and the tokens are lower-cased, so argument names passed to the lookups must be
        // lower case to match.
        this.cmd = cmd.toLowerCase();
        // A blank command gives one empty token, not an empty array.
        optionsSplit = cmd.toLowerCase().trim().split("\\s+");
    }


    /**
     * Get split command up
     *
     * @return splitted command (argument=value)
     */
    public String[] getOptionsSplit() {
        String[] copyOptionsSplit = new String[optionsSplit.length];
        System.arraycopy(optionsSplit, 0, copyOptionsSplit, 0, optionsSplit.length);
        return copyOptionsSplit;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Check if a operation name is present
     *
     * @param argumentName name to search for
     * @return operation name is present in options
     */
    public boolean hasArgument(final String argumentName) {
        if (argumentName == null)
            return false;
        // Only the part before the first "=" is compared, so "-x=1" and "-x" both count as
        // present.
        final Optional<String> first = Arrays.stream(optionsSplit).map(it -> it.split("=")[0]).filter(argumentName::equals).findFirst();
        return first.isPresent();
    }

    /**
     * Get the double value of an argument
     * If the argument is not present ,the defaultValue is returned.
     * Any string after the argument is treated as value of the argument.
     *
     * @param argumentName argument to be retrieved
     * @param defaultValue default value of the argument (if argument is not in options)
     * @return a double value of the argument
     */
    public double getDoubleArgument(String argumentName, double defaultValue) {
        if (argumentName == null) return defaultValue;
        double value = defaultValue;
        // Only the first occurrence of the name is used; later repeats are ignored.
        for (int i = 0; i < optionsSplit.length; i++) {
            // "-a=" drops its empty trailing part and so takes the next token as its value.
            // "-a=1=2" has three parts and throws.
            final String[] argAndValue = optionsSplit[i].split("=");
            if (!argAndValue[0].equals(argumentName))
                continue;
            final String number;
            if (argAndValue.length == 2) {
                number = argAndValue[1];
            } else if (argAndValue.length == 1 && i < optionsSplit.length - 1) {
                number = optionsSplit[i + 1];
            } else {
                // The name is the last token and has no value after it.
                throw new MLException(String.format(MLResources.msg("msg.expectDoubleArg"), argumentName));
            }
            try {
                value = Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new MLException(String.format(MLResources.msg("msg.invalidDouble"), number));
            }
            break;
        }
        return value;
    }


    /**
     * Get the String value of an argument
     * If the argument is not present ,the defaultValue is returned.
     * Any string after the argument is treated as value of the argument.
     *
     * @param argumentName argument to be retrieved
     * @param defaultValue default value of the argument (if argument is not in options)
     * @return a string value of the argument
     */
    public String getStringArgument(String argumentName, String defaultValue) {
        if (argumentName == null) return defaultValue;
        String value = defaultValue;
        // Same lookup rules as getDoubleArgument, but the value is returned unchecked.
        for (int i = 0; i < optionsSplit.length; i++) {
            final String[] argAndValue = optionsSplit[i].split("=");
            if (!argAndValue[0].equals(argumentName))
                continue;

            if (argAndValue.length == 2) {
                value = argAndValue[1];
            } else if (argAndValue.length == 1 && i < optionsSplit.length - 1) {
                value = optionsSplit[i + 1];
            } else {
                throw new MLException(String.format(MLResources.msg("msg.expectStringArg"), argumentName));
            }
            break;
        }
        return value;
    }

    /**
     * Check if the passed arguments are correctly formated as arguments.
     * An option starting with a letter is rejected, and an option of the form "-name" has to be one of the allowed arguments.
     * If an option is not valid a {@link MLException} is thrown.
     *  @param allowedArguments the argument names that are accepted
     */
    public void checkArguments(List<String> allowedArguments) {
        for (String option : optionsSplit) {
            String optionArgument = option.split("=")[0];
            // Any token starting with a letter is rejected, so "-name foo" fails here while "-name
            // 2" passes. Word values need the "-name=foo" form.
            if (optionArgument.matches("^[a-z]\\S*")) {
                throw new MLException(MLResources.msg("msg.optionsHyphen"));
            }
            // Only a hyphen followed by a letter is checked, so "2", "-3" or "--x" pass. Allowed
            // names must include the hyphen and be lower case.
            if (optionArgument.matches("^-[a-z].*") && !allowedArguments.contains(optionArgument)) {
                throw new MLException(String.format(MLResources.msg("msg.paramNotKnown"), optionArgument));
            }
        }
    }

}
