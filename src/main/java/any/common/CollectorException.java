package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * A failure of a collector, returned to the host as error messages.
 */
public class CollectorException extends Exception {

    private String code;

    /**
     * @param code the message code, for example HCVHC0003E
     * @param catalog the host's message catalog; its texts are the host's, so the default text
     *            is the one used here
     * @param defaultText the text, a java.text.MessageFormat pattern
     * @param params the values of the pattern
     */
    public CollectorException(String code, String catalog, String defaultText, Object[] params) {
        super(MessageFormat.format(defaultText, params));
        this.code = code;
    }

    /**
     * @param collector the collector that failed
     * @return an error message for each of its tables
     */
    public Message[] getErrorMessages(CollectorV2 collector) {
        return createErrorMessages(collector, code, getMessage());
    }

    /**
     * @param collector the collector that failed
     * @param e any other exception
     * @return an error message for each of its tables, with the exception's class and message
     */
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
        return createErrorMessages(collector, e.getClass().getName(), e.getMessage());
    }

    /**
     * @param collector the collector that failed
     * @param code the message code
     * @param text the message text
     * @return an error message for each of the collector's tables
     */
    private static Message[] createErrorMessages(CollectorV2 collector, String code, String text) {
        CollectorV2.CollectorTable[] tables = collector.getTables();
        Message[] messages = new Message[tables.length];

        for (int i = 0; i < tables.length; i++) {
            messages[i] = new Message(tables[i].getName(), code, text);
        }
        return messages;
    }
}
