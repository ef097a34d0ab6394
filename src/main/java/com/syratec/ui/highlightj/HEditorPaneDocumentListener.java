/*
 * Calls the re-highlight callback after document edits that may change colouring. Any insertion
 * other than a lone newline triggers it; a lone newline does so only in an HTMLDocument, after the
 * start of its "pre" element and before the last character. A removal triggers it unless it ended
 * at the document's end, and attribute changes never do.
 */
package com.syratec.ui.highlightj;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

final class HEditorPaneDocumentListener implements DocumentListener {
    private static final Logger LOG = Logger.getGlobal();
    private final Runnable updateHighlight;

    HEditorPaneDocumentListener(Runnable updateHighlight) {
        this.updateHighlight = updateHighlight;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {

        try {
            if (!e.getDocument().getText(e.getOffset(), e.getLength()).equals("\n")) {
                updateHighlight();
            } else if (e.getDocument() instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument) e.getDocument();
                if (e.getOffset() > doc.getElement("pre").getStartOffset()) {
                    if (e.getOffset() < e.getDocument().getLength() - 1) {
                        updateHighlight();
                    }
                }
            }
        } catch (BadLocationException | RuntimeException x) {
            LOG.info("Failed to highlight code: " + x.getMessage());
            LOG.log(Level.FINE, x.getMessage(), x);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        if (e.getOffset() < e.getDocument().getLength()) {
            updateHighlight();
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    private void updateHighlight() {
        updateHighlight.run();
    }
}
