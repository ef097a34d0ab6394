package com.syratec.ui.highlightj;

import javax.swing.undo.UndoManager;

final class HUndoManager extends UndoManager {
    /**
     * True only while undo or redo runs, so replayed edits can be told apart.
     */
    private boolean processing;

    @Override
    public synchronized void undo() {
        processing = true;
        super.undo();
        processing = false;
    }

    @Override
    public synchronized void redo() {
        processing = true;
        super.redo();
        processing = false;
    }

    public boolean isProcessing() {
        return processing;
    }
}
