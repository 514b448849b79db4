/*
 * A checked exception with no message or state, so only its type carries meaning.
 */
package com.cisco.cpm.exception;

@SuppressWarnings("serial")
public class SPWSCEPRequestPendingException extends Exception {

    public SPWSCEPRequestPendingException() {
        super();
    }
}
