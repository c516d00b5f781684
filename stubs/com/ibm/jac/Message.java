/*
 * Stand-in for the compliance agent's framework, which can't be had here: only the members
 * that this project calls.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * The rows returned for one table, or an error.
 */
public class Message {

    private String tableName;
    private Vector dataVector = new Vector();
    private String errorCode;
    private String errorText;

    /** @param tableName the table the rows belong to */
    public Message(String tableName) {
        this.tableName = tableName;
    }

    /**
     * An error message.
     *
     * @param tableName the table
     * @param errorCode the message code
     * @param errorText the message text
     */
    public Message(String tableName, String errorCode, String errorText) {
        this(tableName);
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /** @return the table name */
    public String getTableName() {
        return tableName;
    }

    /** @return the rows: row 0 holds the column names, data rows follow */
    public Vector getDataVector() {
        return dataVector;
    }

    /** @return the error code, or null where this is no error */
    public String getErrorCode() {
        return errorCode;
    }

    /** @return the error text */
    public String getErrorText() {
        return errorText;
    }
}
