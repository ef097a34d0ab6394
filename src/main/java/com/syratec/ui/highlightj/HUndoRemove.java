/*
 * Undoable record of one removal from an HEditorPane, the reverse of HUndoInsert. Undo types the
 * removed string back at its offset, first adding a newline when the offset is one past the end.
 * Redo deletes it again, removing one character fewer when it would end one past the document end.
 * A bad location becomes a CannotUndoException.
 */
package com.syratec.ui.highlightj;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;

final class HUndoRemove extends AbstractUndoableEdit {
    private final int offset;
    private final String string;
    private final HEditorPane editor;

    HUndoRemove(HEditorPane editor, int offset, String string) {
        this.editor = editor;
        this.offset = offset;
        this.string = string;
    }

    @Override
    public void undo() {
        super.undo();
        editor.getCaret().setDot(offset);
        if (offset == editor.getDocument().getLength() + 1) {
            editor.replaceSelection("\n");
        }
        editor.replaceSelection(string);
    }

    @Override
    public void redo() {
        super.redo();
        try {

            // E.g. offset 2, a 3-character string and length 4 give 5 == 5, so remove(2, 2).
            if (offset + string.length() == editor.getDocument().getLength() + 1) {
                editor.getDocument().remove(offset, string.length() - 1);
            } else {
                editor.getDocument().remove(offset, string.length());
            }
            editor.setCaretPosition(offset);
        } catch (BadLocationException bl) {
            CannotUndoException e = new CannotUndoException();
            e.initCause(bl);
            throw e;
        }
    }
}
