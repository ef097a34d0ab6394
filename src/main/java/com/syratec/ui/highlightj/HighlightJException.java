/*
 * Checked exception raised when the script engine can't be set up, a script resource fails to
 * load, or highlighting fails.
 */
package com.syratec.ui.highlightj;

public class HighlightJException extends Exception {
    public HighlightJException() {
    }

    public HighlightJException(String message, Throwable cause) {
        super(message, cause);
    }

    public HighlightJException(String message) {
        super(message);
    }

    public HighlightJException(Throwable cause) {
        super(cause);
    }
}
