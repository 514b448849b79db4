/*
 * A checked exception type with an optional detail message and no extra state.
 */
package com.cisco.cpm.exception;

@SuppressWarnings("serial")
public class SPWProfileParseException extends Exception {
    public SPWProfileParseException() {
        super();
    }

    public SPWProfileParseException(String msg) {
        super(msg);
    }
}
