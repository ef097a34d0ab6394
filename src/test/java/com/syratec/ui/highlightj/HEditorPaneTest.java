/*
 * Exercises HEditorPane inside a real JFrame, with every call and every read sent to the event
 * dispatch thread through edt and query. One HighlightJ is built per class and passed to every
 * pane. Each test calls show to get a fresh pane and frame. After each test, closeWindow disposes
 * the frame and removes every overlay from the shared HighlightJ. Key presses are simulated by
 * calling the bound action directly rather than by posting key events.
 */
package com.syratec.ui.highlightj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives HEditorPane in a window on the event thread, as a caller and a user would.
 */
public class HEditorPaneTest {
    /**
     * Built once in loadScripts and given to every pane; its overlay set is shared state that
     * closeWindow empties after each test.
     */
    private static HighlightJ highlightJ;

    /**
     * Gives each test a fresh directory for files read through setPlainText(URL); JUnit deletes it
     * afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by show; every test here calls show first, which closeWindow relies on when it disposes
     * frame.
     */
    private JFrame frame;
    private HEditorPane pane;

    @BeforeClass
    public static void loadScripts() throws HighlightJException {
        highlightJ = new HighlightJ();
    }

    @After
    public void closeWindow() throws Exception {
        // Disposing on the event thread releases the window before the next test builds its own.
        edt(() -> frame.dispose());
        // Overlays put through a pane land in the shared HighlightJ, so they are cleared here to
        // keep their var tags out of other tests' HTML.
        highlightJ.getOverlays().keySet().forEach(highlightJ::removeOverlay);
    }

    @Test
    public void showsCodeHighlightedAndGivesItBack() throws Exception {
        // The file is written as UTF-8 and read back through its URL, so getPlainText must return
        // exactly the ten characters written.
        File file = folder.newFile("A.java");
        Files.write(file.toPath(), "int a = 1;".getBytes(StandardCharsets.UTF_8));
        show(highlightJ, "xcode", "java");
        edt(() -> pane.setPlainText(file.toURI().toURL()));
        // With java selected, the HTML wraps 'int' in a keyword span, while getPlainText gives
        // back the source without markup.
        assertTrue(query(pane::getText).contains("<span class=\"hljs-keyword\">int</span>"));
        assertEquals("int a = 1;", query(pane::getPlainText));

        // A null language falls back to plaintext; the text is kept but no keyword spans remain.
        edt(() -> pane.setLang(null));
        assertEquals("plaintext", pane.getLang());
        assertFalse(query(pane::getText).contains("hljs-keyword"));
        assertEquals("int a = 1;", query(pane::getPlainText));
    }

    @Test
    public void switchesStylesAndNullStyleGivesPlainText() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> pane.setPlainText("int a;"));
        // The keyword color is read from the document's style sheet; monokai must change it and
        // going back to xcode must give the same color again.
        Color xcode = query(this::keywordColor);
        edt(() -> pane.setStyle("monokai"));
        assertEquals("monokai", pane.getStyle());
        assertNotEquals(xcode, query(this::keywordColor));
        edt(() -> pane.setStyle("xcode"));
        assertEquals(xcode, query(this::keywordColor));

        // A null style leaves HTML altogether: the document is no longer an HTMLDocument, yet the
        // text survives.
        edt(() -> pane.setStyle(null));
        assertFalse(query(pane::getDocument) instanceof HTMLDocument);
        assertEquals("int a;", query(pane::getPlainText));

        // A pane built with a null style starts in plain-text mode; copying its text into the
        // other pane checks both getPlainText and setPlainText in that mode.
        edt(() -> {
            HEditorPane plain = new HEditorPane(highlightJ, null, "java");
            plain.setPlainText("int b;");
            pane.setPlainText(plain.getPlainText());
        });
        assertEquals("int b;", query(pane::getPlainText));
    }

    @Test
    public void rehighlightsEditsKeepingCaretAndSelection() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> pane.setPlainText("a = 1;\nb = 2;"));
        edt(() -> {
            // Rows and columns count from 1, so (1, 1) is the start; typing 'int ' there moves the
            // caret four places, and the five characters after it are 'a = 1'.
            pane.setCaret(1, 1);
            pane.replaceSelection("int ");
            pane.select(pane.getCaretPosition(), pane.getCaretPosition() + 5);
        });
        assertTrue(query(pane::getText).contains("<span class=\"hljs-keyword\">int</span>"));
        assertEquals("a = 1", query(pane::getSelectedText));

        // 3000 lines of 11 characters plus 'int b;' make 33006 characters, and the test expects
        // the read right after setPlainText to hold no keyword spans yet.
        String large = Strings.repeat("int a = 1;\n", 3000) + "int b;";
        // Hiding and showing the window again, as a tab switch does, keeps the background thread.
        edt(() -> {
            frame.setVisible(false);
            frame.setVisible(true);
            pane.setPlainText(large);
        });
        assertFalse(query(pane::getText).contains("hljs-keyword"));
        // Polls up to 100 times, 100 ms apart, giving the background highlight about ten seconds
        // to arrive.
        for (int i = 0; i < 100 && !query(pane::getText).contains("hljs-keyword"); i++) {
            Thread.sleep(100);
        }
        assertTrue(query(pane::getText).contains("hljs-keyword"));
        // The late highlight must not change the text itself.
        assertEquals(large, query(pane::getPlainText));
    }

    @Test
    public void longLineDropsToPlainTextUntilEveryLineIsShorter() throws Exception {
        // One 2048-character line; while any such line is present, the test expects the pane to
        // stay in plain-text mode.
        String longLine = Strings.repeat("x", 2048);
        show(highlightJ, "xcode", "java");
        edt(() -> pane.setPlainText(longLine + "\nint a;"));
        assertFalse(query(pane::getDocument) instanceof HTMLDocument);

        // Removing 2049 characters deletes the long line and its newline, leaving 'int a;', which
        // is highlighted again.
        edt(() -> pane.getDocument().remove(0, 2049));
        assertTrue(query(pane::getText).contains("hljs-keyword"));

        // Inserting the long line before 'int a;' brings a too-long line back, so the pane leaves
        // HTML again while keeping the text.
        edt(() -> {
            pane.setCaret(1, 1);
            pane.replaceSelection(longLine);
        });
        assertFalse(query(pane::getDocument) instanceof HTMLDocument);
        assertEquals(longLine + "int a;", query(pane::getPlainText));
    }

    @Test
    public void expandsTabsKeepsIndentAndRefusesTooLongText() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> {
            // With tab width 2, the newline after '  a' copies its two-space indent and the tab
            // expands to two more spaces, giving four before b.
            pane.setTabWidth(2);
            pane.setPlainText("  a");
            pane.setCaret(1, 4);
            pane.replaceSelection("\n");
            pane.replaceSelection("\tb");
        });
        // Read off the event thread, as the tab width is a plain property of the pane.
        assertEquals(2, pane.getTabWidth());
        assertEquals("  a\n    b", query(pane::getPlainText));

        // 5957 lines of 11 characters plus 'int;' is 65531 characters; six more would make 65537,
        // and the test expects that insert to be refused with the text unchanged.
        String full = Strings.repeat("int a = 1;\n", 5957) + "int;";
        edt(() -> {
            pane.setPlainText(full);
            pane.replaceSelection("123456");
        });
        assertEquals(full, query(pane::getPlainText));
    }

    @Test
    public void undoesAndRedoesEditsSinceTheLastSetPlainText() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> {
            // The second setPlainText starts a new undo history, so undoing past 'a' never brings
            // back 'one'.
            pane.setPlainText("one");
            pane.setPlainText("a");
            pane.setCaret(1, 2);
            pane.replaceSelection("b");
            pane.replaceSelection("c");
        });
        // The menu shortcut with Z undoes the last typed edit, giving 'ab'.
        edt(() -> press(KeyEvent.VK_Z));
        assertEquals("ab", query(pane::getPlainText));
        edt(() -> {
            // Two more undos stop at 'a'; the second finds nothing left to undo.
            press(KeyEvent.VK_Z);
            press(KeyEvent.VK_Z);
        });
        assertEquals("a", query(pane::getPlainText));
        // Two redos restore 'abc'.
        edt(() -> press(KeyEvent.VK_Y));
        edt(() -> press(KeyEvent.VK_Y));
        assertEquals("abc", query(pane::getPlainText));

        // An undo that fails on text changed behind the undo manager leaves later edits undoable.
        edt(() -> {
            // setText in plain-text mode empties the text outside the pane's undo history; after
            // 'd' is typed back in xcode mode, the last undo must remove just 'd'.
            pane.setStyle(null);
            pane.setText("");
            press(KeyEvent.VK_Z);
            pane.setStyle("xcode");
            pane.replaceSelection("d");
            press(KeyEvent.VK_Z);
        });
        assertEquals("", query(pane::getPlainText));
    }

    @Test
    public void selectAllSelectsJustTheCode() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> pane.setPlainText("int a;\nint b;"));
        // The select-all action must select only the two lines of code, not the HTML wrapper
        // around them.
        edt(() -> press(KeyEvent.VK_A));
        assertEquals("int a;\nint b;", query(pane::getSelectedText));
    }

    @Test
    public void caretRowsAndColumnsCountFromOne() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> {
            pane.setPlainText("ab\ncde\nf");
            // Row 2, column 2 is between 'c' and 'de'; after X is typed the caret sits past it, at
            // column 3.
            pane.setCaret(2, 2);
            pane.replaceSelection("X");
        });
        assertEquals("ab\ncXde\nf", query(pane::getPlainText));
        assertEquals(2, (int) query(pane::getCaretRow));
        assertEquals(3, (int) query(pane::getCaretColumn));
        edt(() -> pane.setCaret(1, 1));
        assertEquals(1, (int) query(pane::getCaretRow));
        assertEquals(1, (int) query(pane::getCaretColumn));
    }

    @Test
    public void textStyleAppliesToCodeButNotInPlainTextMode() throws Exception {
        show(highlightJ, "xcode", "java");
        // The text style is checked through the font size of the pre rule, and must survive a
        // switch to monokai.
        edt(() -> pane.setTextStyle("font-size: 20pt"));
        assertEquals("font-size: 20pt", pane.getTextStyle());
        assertEquals(20, (int) query(this::preFontSize));
        edt(() -> pane.setStyle("monokai"));
        assertEquals(20, (int) query(this::preFontSize));

        // In plain-text mode setTextStyle is ignored and getTextStyle still reports the earlier
        // value.
        edt(() -> {
            pane.setStyle(null);
            pane.setTextStyle("font-size: 30pt");
        });
        assertEquals("font-size: 20pt", pane.getTextStyle());
    }

    @Test
    public void overlaysShowInTheirStyle() throws Exception {
        show(highlightJ, "xcode", "java");
        edt(() -> {
            // The three-argument form takes a class, a regex and CSS; the one-argument form gets
            // the hljs-addition class, as the HTML below shows.
            pane.putOverlay("warn", "note", "color: red");
            pane.putOverlay("i");
            pane.setPlainText("// a note\nint i;");
        });
        String html = query(pane::getText);
        assertTrue(html, html.contains("<var class=\"warn\">note</var>"));
        assertTrue(html, html.contains("<var class=\"hljs-addition\">i</var>"));
        // The CSS given with an overlay becomes a rule for its class in the document's style
        // sheet.
        assertEquals(Color.RED, query(() -> styleSheet().getForeground(styleSheet().getRule(".warn"))));
        // Overlay patterns keep the order they were put in.
        assertEquals(Arrays.asList("warn", "hljs-addition"),
                Arrays.asList(pane.getOverlayPatterns().keySet().toArray()));
        assertEquals("color: red", pane.getOverlayStyles().get("warn"));

        // removeOverlay returns the removed pattern; after the next setPlainText no 'warn' class
        // remains.
        assertEquals("note", pane.removeOverlay("warn").pattern());
        edt(() -> pane.setPlainText("// a note"));
        assertFalse(query(pane::getText).contains("warn"));

        // A tag the overlay replacement cannot take makes highlighting fail; the text stays as is.
        edt(() -> {
            // getPlainText must then return 'a &lt; b' literally, i.e. the source as given rather
            // than an HTML rendering of it.
            pane.putOverlay("$x", "a", "");
            pane.setPlainText("a &lt; b");
        });
        assertEquals("a &lt; b", query(pane::getPlainText));

        // A pane built without a HighlightJ accepts overlay calls but keeps none of them, and
        // removeOverlay returns null.
        HEditorPane withoutHighlightJ = query(() -> new HEditorPane(null));
        withoutHighlightJ.putOverlay("warn", "note", "color: red");
        assertTrue(withoutHighlightJ.getOverlayPatterns().isEmpty());
        assertTrue(withoutHighlightJ.getOverlayStyles().isEmpty());
        assertNull(withoutHighlightJ.removeOverlay("warn"));
    }

    /**
     * Builds a new pane and frame on the event thread and stores them in the fields used by the
     * other helpers and by closeWindow.
     */
    private void show(HighlightJ hj, String style, String lang) throws Exception {
        edt(() -> {
            pane = new HEditorPane(hj, style, lang);
            frame = new JFrame();
            frame.add(new JScrollPane(pane));
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
    }

    /**
     * Runs the action bound to the menu shortcut key with the given key.
     */
    private void press(int keyCode) {
        // Uses the platform's menu shortcut mask, so the same test means Ctrl on most systems and
        // Command on macOS.
        KeyStroke key = KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        // Looks up the action name bound to the stroke and calls its action directly, with the
        // pane as the event source.
        pane.getActionMap().get(pane.getInputMap().get(key)).actionPerformed(new ActionEvent(pane, 0, null));
    }

    /**
     * Only valid while the pane holds an HTMLDocument; in plain-text mode the cast fails.
     */
    private StyleSheet styleSheet() {
        return ((HTMLDocument) pane.getDocument()).getStyleSheet();
    }

    private int preFontSize() {
        return styleSheet().getFont(styleSheet().getRule("pre")).getSize();
    }

    private Color keywordColor() {
        return styleSheet().getForeground(styleSheet().getRule(".hljs-keyword"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call methods that
     * declare them.
     */
    interface EdtAction {
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread, then lets the highlights it scheduled run.
     */
    private static void edt(EdtAction action) throws Exception {
        query(() -> {
            action.run();
            return null;
        });
    }

    /**
     * The empty second invokeAndWait returns only after events queued during the task have been
     * handled, since the event queue runs in order; future.get rethrows a task failure wrapped in
     * an ExecutionException.
     */
    private static <T> T query(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        SwingUtilities.invokeAndWait(() -> { });
        return future.get();
    }
}
