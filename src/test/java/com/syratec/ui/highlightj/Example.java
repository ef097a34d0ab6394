package com.syratec.ui.highlightj;

import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows a file highlighted in an HEditorPane: {@code Example FILE [LANG [STYLE]]}.
 */
public final class Example {
    private Example() {
    }

    /**
     * Opens a window with the file in it.
     *
     * @param args file, language (default plaintext) and style (default xcode)
     * @throws Exception when highlight.js can't load or the file can't be read
     */
    public static void main(String[] args) throws Exception {
        HighlightJ highlightJ = new HighlightJ();
        URL file = new File(args[0]).toURI().toURL();
        SwingUtilities.invokeAndWait(() -> {
            HEditorPane pane = new HEditorPane(highlightJ,
                    args.length > 2 ? args[2] : "xcode",
                    args.length > 1 ? args[1] : "plaintext");
            pane.setPlainText(file);
            JFrame frame = new JFrame(args[0]);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(pane));
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }
}
