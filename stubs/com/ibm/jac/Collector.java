/*
 * Stand-in for the compliance agent's framework, which can't be had here: only the members
 * that this project calls.
 */
package com.ibm.jac;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the collectors: holds the parameter values that the host sets.
 */
public abstract class Collector {

    /** Parameter name -> Vector of String values. */
    private Hashtable parameterValues = new Hashtable();

    /**
     * @param name the parameter name
     * @return the Vector of String values the host set, or null where it set none
     */
    public Vector getParameterValues(String name) {
        return (Vector) parameterValues.get(name);
    }

    /**
     * @param name the parameter name
     * @param values the Vector of String values
     */
    public void setParameterValues(String name, Vector values) {
        parameterValues.put(name, values);
    }
}
