/*
 * Undo manager whose processing flag is true only while an undo or redo runs. The finally blocks
 * clear the flag even if the edit throws, and isProcessing reads it.
 */
package com.syratec.ui.highlightj;

import javax.swing.undo.UndoManager;

final class HUndoManager extends UndoManager {
    private boolean processing;

    @Override
    public synchronized void undo() {
        processing = true;
        try {
            super.undo();
        } finally {
            processing = false;
        }
    }

    @Override
    public synchronized void redo() {
        processing = true;
        try {
            super.redo();
        } finally {
            processing = false;
        }
    }

    public boolean isProcessing() {
        return processing;
    }
}
