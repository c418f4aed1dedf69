/*
 * Unchecked exception for failures while writing WML, carrying a message and optionally a cause.
 */
package com.cydevia.ooxml.html.wml;

public class WmlWriterException extends RuntimeException {
    private static final long serialVersionUID = 8475628373471373697L;

    public WmlWriterException(String msg) {
        super(msg);
    }

    public WmlWriterException(String msg, Exception e) {
        super(msg, e);
    }

    public WmlWriterException(String msg, Throwable t) {
        super(msg, t);
    }
}
