package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Vector;

/**
 * Writes a collector's log lines, each with its level and the owner's class. Debug lines show
 * only when the system property debug is true.
 */
public class Logger {

    private Object owner;
    private boolean appendToStdout = false;

    /** @param owner the object whose lines these are */
    public Logger(Object owner) {
        this.owner = owner;
    }

    /** @param appendToStdout true for standard output, false for standard error */
    public void setAppendToStdout(boolean appendToStdout) {
        this.appendToStdout = appendToStdout;
    }

    /** @param text the line, shown only when debug is true */
    public void debug(String text) {
        if (Boolean.getBoolean("debug")) write("DEBUG", text);
    }

    /** @param text the line */
    public void info(String text) {
        write("INFO", text);
    }

    /** @param text the line */
    public void error(String text) {
        write("ERROR", text);
    }

    /**
     * Logs the collector's class and release.
     */
    public void logCollectorEntryInformation() {
        info("Collector " + owner.getClass().getName() + " release " + ((CollectorV2) owner).getReleaseNumber());
    }

    /**
     * Logs each message's rows, when debug is true.
     *
     * @param messages the messages
     */
    public void logResultMessages(Message[] messages) {
        for (int i = 0; i < messages.length; i++) {
            Vector rows = messages[i].getDataVector();
            for (int r = 0; r < rows.size(); r++) {
                debug(messages[i].getTableName() + ": " + Arrays.asList((Object[]) rows.elementAt(r)));
            }
        }
    }

    /**
     * @param level the level
     * @param text the line
     */
    private void write(String level, String text) {
        (appendToStdout ? System.out : System.err).println(level + " " + owner.getClass().getName() + ": " + text);
    }
}
