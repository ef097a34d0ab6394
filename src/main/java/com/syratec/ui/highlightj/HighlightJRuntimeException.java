/*
 * Unchecked counterpart of HighlightJException, with the same four constructors: none, message,
 * message with cause, or cause alone.
 */
package com.syratec.ui.highlightj;

public class HighlightJRuntimeException extends RuntimeException {
    public HighlightJRuntimeException() {
    }

    public HighlightJRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public HighlightJRuntimeException(String message) {
        super(message);
    }

    public HighlightJRuntimeException(Throwable cause) {
        super(cause);
    }
}
