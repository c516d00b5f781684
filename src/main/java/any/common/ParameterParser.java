package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Converts the parameter values that the host set on a collector.
 */
public class ParameterParser {

    private CollectorV2 collector;

    /** @param collector the collector whose parameter values are read */
    public ParameterParser(CollectorV2 collector) {
        this.collector = collector;
    }

    /**
     * @param parameters the parameters the collector accepts
     * @return name -> Vector of converted values; an absent parameter gives its default as its
     *         only value, or an empty Vector where it has none
     * @throws CollectorException HCVHC0030E for a value that does not convert, or for a count of
     *             values out of the parameter's bounds
     */
    public Hashtable parseParameters(CollectorParameter[] parameters) throws CollectorException {
        Hashtable result = new Hashtable();

        for (int i = 0; i < parameters.length; i++) {
            CollectorParameter parameter = parameters[i];
            Vector given = collector.getParameterValues(parameter.name);
            Vector values = new Vector();

            if (given == null || given.isEmpty()) {
                if (parameter.defaultValue != null) values.addElement(parameter.defaultValue);
            } else {
                for (Iterator iter = given.iterator(); iter.hasNext();) {
                    values.addElement(convert(parameter, (String) iter.next()));
                }
            }
            if (values.size() < parameter.minCount
                    || (parameter.maxCount > 0 && values.size() > parameter.maxCount)) {
                throw incorrectValue(given, parameter);
            }
            result.put(parameter.name, values);
        }
        return result;
    }

    /**
     * @param parameter the parameter
     * @param value the value as the host set it
     * @return the value converted to the parameter's type
     * @throws CollectorException HCVHC0030E where it does not convert
     */
    private Object convert(CollectorParameter parameter, String value) throws CollectorException {
        switch (parameter.type) {
            case CollectorParameter.TYPE_BOOLEAN:
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) return Boolean.valueOf(value);
                break;
            case CollectorParameter.TYPE_NUMBER:
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException e) {
                }
                break;
            default:
                return value;
        }
        throw incorrectValue(value, parameter);
    }

    /**
     * @param value the incorrect value
     * @param parameter the parameter
     * @return the HCVHC0030E exception
     */
    private CollectorException incorrectValue(Object value, CollectorParameter parameter) {
        return new CollectorException("HCVHC0030E", "com.ibm.jac.msg.CollectorMessages",
                "An incorrect value {0} for parameter {1} was specified.", new Object[] {value, parameter.name});
    }
}
