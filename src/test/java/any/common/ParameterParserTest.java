/*
 * Tests ParameterParser against three fixed parameters. Each call sets one parameter's values on a
 * real collector and parses all three, so the absent ones fall back to their defaults. A failure
 * is checked by its text and by the code on the message for the collector's first table.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import solaris.any.LastLoginV2;

public class ParameterParserTest {

    private static final CollectorParameter[] PARAMETERS = new CollectorParameter[] {
        new CollectorParameter("TEXT", null, 0, 0, CollectorParameter.TYPE_TEXT, null),
        new CollectorParameter("FLAG", null, 0, 1, CollectorParameter.TYPE_BOOLEAN, Boolean.FALSE),
        new CollectorParameter("NUMBER", null, 0, 1, CollectorParameter.TYPE_NUMBER, new Integer(0))};

    private LastLoginV2 collector = new LastLoginV2();

    private Hashtable parse(String name, String[] values) throws CollectorException {
        collector.setParameterValues(name, new Vector(Arrays.asList(values)));
        return new ParameterParser(collector).parseParameters(PARAMETERS);
    }

    @Test
    public void valuesAndDefaults() throws CollectorException {
        Hashtable parsed = parse("NUMBER", new String[] {"1"});
        // TEXT has no default, so an absent TEXT gives an empty Vector rather than a missing key.
        assertEquals(new Vector(), parsed.get("TEXT"));
        assertEquals(new Vector(Arrays.asList(new Object[] {Boolean.FALSE})), parsed.get("FLAG"));
        assertEquals(new Vector(Arrays.asList(new Object[] {new Integer(1)})), parsed.get("NUMBER"));
    }

    @Test
    public void incorrectValues() {
        // "x" fails Integer.valueOf in convert, so the message names the single string.
        assertIncorrect("NUMBER", new String[] {"x"}, "An incorrect value x for parameter NUMBER was specified.");
        // Both strings convert, but two values exceed FLAG's maxCount of 1, so the whole given
        // Vector is reported, which prints as [true, false]; FLAG precedes NUMBER in PARAMETERS,
        // so this error is raised before NUMBER, still set from the line above, is reached.
        assertIncorrect("FLAG", new String[] {"true", "false"},
                "An incorrect value [true, false] for parameter FLAG was specified.");
    }

    private void assertIncorrect(String name, String[] values, String text) {
        try {
            parse(name, values);
            fail();
        } catch (CollectorException e) {
            // getErrorMessages gives one message per table of the collector, each with the same
            // code, so index 0 is enough.
            assertEquals("HCVHC0030E", e.getErrorMessages(collector)[0].getErrorCode());
            assertEquals(text, e.getMessage());
        }
    }
}
