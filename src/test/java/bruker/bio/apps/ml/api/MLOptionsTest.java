/*
 * Checks how MLOptions parses an option string: names and values are matched without regard to
 * case, and values follow after "=" or a space. It also checks the messages given for unknown
 * names, missing or non-numeric values, and comma decimals.
 */
package bruker.bio.apps.ml.api;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLOptionsTest {

    @Test
    void valuesFollowTheNameWithEqualsOrSpace() {
        // The leading space is ignored. -f has no value, and later lookups lowercase both names
        // and values.
        MLOptions options = new MLOptions(" -X=1.5 -y 2 -Name=Foo -f");
        assertEquals(1.5, options.getDoubleArgument("-x", 0));
        assertEquals(2, options.getDoubleArgument("-y", 0));
        assertEquals(7, options.getDoubleArgument("-z", 7));
        assertEquals("foo", options.getStringArgument("-name", ""));
        assertTrue(options.hasArgument("-x"));
        assertFalse(options.hasArgument("-z"));
        // Passes without an exception when every given name is in the list.
        options.checkArguments(List.of("-x", "-y", "-name", "-f"));
    }

    @Test
    void malformedOptionsAreRefused() {
        List<String> allowed = List.of("-x", "-name");
        // -q is missing from the allowed list.
        assertEquals("Unknown parameter or option: -q",
                assertThrows(MLException.class, () -> new MLOptions("-x 1 -q").checkArguments(allowed)).getMessage());
        assertEquals("Options must start with a hyphen",
                assertThrows(MLException.class, () -> new MLOptions("-name foo").checkArguments(allowed)).getMessage());
        // -x comes last with nothing after it, so there is no number to read.
        assertEquals("Option -x expects a number",
                assertThrows(MLException.class, () -> new MLOptions("-f -x").getDoubleArgument("-x", 0)).getMessage());
        assertEquals("Option -name expects a value",
                assertThrows(MLException.class, () -> new MLOptions("-name").getStringArgument("-name", "")).getMessage());
        // Only a dot is taken as the decimal separator.
        assertEquals("Invalid number: 1,5",
                assertThrows(MLException.class, () -> new MLOptions("-x=1,5").getDoubleArgument("-x", 0)).getMessage());
    }
}
