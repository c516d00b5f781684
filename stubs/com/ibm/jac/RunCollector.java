/*
 * Stand-in for the compliance agent, which can't be had here: it does the agent's part and no
 * more.
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

/**
 * Loads a collector by class name, describes it, hands it the parameters, calls executeV2()
 * and prints what comes back.
 */
public class RunCollector {

    /**
     * @param args the collector's class name, then NAME=VALUE parameters; a value is split on
     *            commas into the list of values
     * @throws Exception where the class can't be loaded
     */
    public static void main(String[] args) throws Exception {
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();
        System.out.println("Collector: " + collector.getClass().getName());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Description: " + collector.getDescription());
        System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
        System.out.println("Parameters: " + collector.getParameters());

        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            collector.setParameterValues(args[i].substring(0, equals),
                    new Vector(Arrays.asList(args[i].substring(equals + 1).split(","))));
        }

        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            System.out.println("Table: " + messages[i].getTableName());
            if (messages[i].getErrorCode() != null) {
                System.out.println("Error: " + messages[i].getErrorCode() + " " + messages[i].getErrorText());
            }
            Vector rows = messages[i].getDataVector();
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = (Object[]) rows.elementAt(r);
                StringBuffer line = new StringBuffer();
                for (int c = 0; c < row.length; c++) {
                    line.append(c > 0 ? "\t" : "").append(row[c]);
                }
                System.out.println(line);
            }
        }
    }
}
