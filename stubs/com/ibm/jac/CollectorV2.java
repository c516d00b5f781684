/*
 * Stand-in for the compliance agent's framework, which can't be had here: only the members
 * that this project calls.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * A collector that describes itself and returns its rows through executeV2().
 */
public abstract class CollectorV2 extends Collector {

    /** @return the operating systems the collector runs on */
    public abstract String[] getCompatibleOS();

    /** @return the release number */
    public abstract int getReleaseNumber();

    /** @return the description */
    public abstract String getDescription();

    /** @return the names of the parameters */
    public abstract Vector getParameters();

    /** @return the tables the collector fills */
    public abstract CollectorTable[] getTables();

    /** @return one message per table, or error messages */
    public abstract Message[] executeV2();

    /**
     * Logs the trace of an exception to standard error.
     *
     * @param e the exception
     * @param className the class it was caught in
     * @param method the method it was caught in
     */
    public void stackTrace(Exception e, String className, String method) {
        System.err.println("Exception in " + className + "." + method + ":");
        e.printStackTrace();
    }

    /**
     * A table: its name and its columns.
     */
    public static class CollectorTable {

        private String name;
        private Vector columns = new Vector();

        /** @param name the table name */
        public CollectorTable(String name) {
            this.name = name;
        }

        /** @return the table name */
        public String getName() {
            return name;
        }

        /** @param column the column to append */
        public void addColumn(Column column) {
            columns.addElement(column);
        }

        /** @return the Vector of Column */
        public Vector getColumns() {
            return columns;
        }

        /**
         * A column: its name, java.sql.Types type and length.
         */
        public static class Column {

            private String name;

            /**
             * @param name the column name
             * @param sqlType the java.sql.Types type, which the host uses for its table
             * @param length the length of a text column
             */
            public Column(String name, int sqlType, int length) {
                this.name = name;
            }

            /** @return the column name */
            public String getName() {
                return name;
            }
        }
    }
}
