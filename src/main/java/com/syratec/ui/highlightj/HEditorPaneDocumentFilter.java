/*
 * Sits between the editor and its HTML document, rewriting typed or pasted text before it lands
 * and logging each change for undo. Tabs become runs of spaces of the current width, and a lone
 * line break gets the leading spaces of the line it ends appended. Inserts and replaces that would
 * push the document past maxLen are dropped with a beep. Changes made while the shared
 * HUndoManager is not processing are recorded as a removal and/or an insertion, so edits applied
 * during undo or redo are not logged again.
 */
package com.syratec.ui.highlightj;

import com.google.common.base.Strings;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.html.HTMLDocument;

/**
 * Internal document filter that expands tabs, auto-indents new lines,
 * enforces the maximal document length and records undoable edits.
 */
final class HEditorPaneDocumentFilter extends DocumentFilter {
    private final HUndoManager undoManager;
    private final HEditorPane editor;
    /**
     * Not final: setTabWidth rebuilds it when the pane's tab width changes, and getTabWidth
     * reports its length.
     */
    private String tab;
    private final int maxLen;

    HEditorPaneDocumentFilter(HUndoManager undoManager, HEditorPane editor, int tabWidth, int maxLen) {
        this.undoManager = undoManager;
        this.editor = editor;
        this.tab = Strings.repeat(" ", tabWidth);
        this.maxLen = maxLen;
    }

    public int getTabWidth() {
        return tab.length();
    }
    public void setTabWidth(int tabWidth) {
        this.tab = Strings.repeat(" ", tabWidth);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        String result;
        // Only an exact single line break is auto-indented, and its text gets no tab expansion;
        // e.g. Enter after the line "    foo" inserts "\n    ".
        if (text.equals("\n")) {
            result = text + autoIndent(getText(fb.getDocument(), offset));
        } else {
            result = text.replace("\t", tab);
        }
        // Net growth subtracts the replaced length: replacing 3 chars with 5 adds 2, which a
        // document already at maxLen refuses.
        if (fb.getDocument().getLength() + result.length() - length <= maxLen) {
            // Read before the replace because the text is gone afterwards; the removal is logged
            // before the insertion.
            String removed = fb.getDocument().getText(offset, length);
            super.replace(fb, offset, length, result, attrs);
            if (!undoManager.isProcessing()) {
                if (!removed.isEmpty()) {
                    undoManager.addEdit(new HUndoRemove(editor, offset, removed));
                }
                undoManager.addEdit(new HUndoInsert(editor, offset, result));
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
            throws BadLocationException {
        String result = string.replace("\t", tab);
        if (fb.getDocument().getLength() + result.length() <= maxLen) {
            super.insertString(fb, offset, result, attr);
            if (!undoManager.isProcessing()) {
                undoManager.addEdit(new HUndoInsert(editor, offset, result));
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        String removed = fb.getDocument().getText(offset, length);
        super.remove(fb, offset, length);
        if (!undoManager.isProcessing()) {
            undoManager.addEdit(new HUndoRemove(editor, offset, removed));
        }
    }

    /**
     * Reads from the start of the pre element up to end; it requires an HTMLDocument that has a
     * pre element.
     */
    private static String getText(Document doc, int end) throws BadLocationException {
        int start = ((HTMLDocument) doc).getElement("pre").getStartOffset();
        return doc.getText(start, end - start);
    }

    private String autoIndent(String textBeforeCaret) {
        // Adds no indent while the manager is processing an undo or redo.
        if (undoManager.isProcessing()) {
            return "";
        }
        int lastLineBreak = textBeforeCaret.lastIndexOf('\n');
        String lastLine = (lastLineBreak != -1)
                ? textBeforeCaret.substring(lastLineBreak + 1)
                : textBeforeCaret;
        // Counts only leading spaces; the first other character ends the indent.
        StringBuilder indentSpace = new StringBuilder();
        while (indentSpace.length() < lastLine.length()
               && lastLine.charAt(indentSpace.length()) == ' ') {
            indentSpace.append(' ');
        }
        return indentSpace.toString();
    }
}
