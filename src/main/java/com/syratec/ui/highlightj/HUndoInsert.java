/*
 * Undoable record of one insertion into an HEditorPane: undo deletes the string at its offset and
 * puts the caret there, and redo moves the caret to the offset and types the string back in.
 */
package com.syratec.ui.highlightj;

import javax.swing.text.BadLocationException;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;

final class HUndoInsert extends AbstractUndoableEdit {
    private final int offset;
    private final String string;
    private final HEditorPane editor;

    HUndoInsert(HEditorPane editor, int offset, String string) {
        this.editor = editor;
        this.offset = offset;
        this.string = string;
    }

    @Override
    public void undo() {
        super.undo();
        try {

            // When the string would end one past the document end, one character fewer is removed;
            // e.g. offset 5, a 4-character string and length 8 give 9 == 9, so remove(5, 3).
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

    @Override
    public void redo() {
        super.redo();

        editor.getCaret().setDot(offset);
        // At one past the end, a newline is typed first so the string lands after it.
        if (offset == editor.getDocument().getLength() + 1) {
            editor.replaceSelection("\n");
        }

        editor.replaceSelection(string);
    }
}
