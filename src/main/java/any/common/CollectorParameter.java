package any.common;

import com.ibm.jac.CollectorV2;

/**
 * A parameter that a collector accepts: how many values it takes, their type and its default.
 */
public class CollectorParameter {

    /** Type of a number, converted to Integer. */
    public static final int TYPE_NUMBER = 2;
    /** Type of a text, kept as String. */
    public static final int TYPE_TEXT = 10;
    /** Type of a boolean, true or false, converted to Boolean. */
    public static final int TYPE_BOOLEAN = 11;

    final String name;
    final int minCount;
    final int maxCount;
    final int type;
    final Object defaultValue;

    /**
     * @param name the parameter name
     * @param collector the collector that accepts it
     * @param minCount the least number of values
     * @param maxCount the most number of values, 0 for no limit
     * @param type TYPE_NUMBER, TYPE_TEXT or TYPE_BOOLEAN
     * @param defaultValue the value when none is given, or null for none
     */
    public CollectorParameter(String name, CollectorV2 collector, int minCount, int maxCount, int type,
            Object defaultValue) {
        this.name = name;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
