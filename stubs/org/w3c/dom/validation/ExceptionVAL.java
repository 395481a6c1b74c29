/*
 * Stand-in for the W3C DOM Level 3 Validation exception org.w3c.dom.validation.ExceptionVAL
 * (W3C Recommendation, 27 January 2004), which no package registry serves. Unchecked, like the
 * DOM's own DOMException.
 */
package org.w3c.dom.validation;

public class ExceptionVAL extends RuntimeException {
    public ExceptionVAL(short code, String message) {
        super(message);
        this.code = code;
    }

    public short code;

    // ExceptionVALCode
    public static final short NO_SCHEMA_AVAILABLE_ERR = 71;
}
