package com.syratec.ui.highlightj;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.TextAction;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Editor pane with syntax highlighting.
 */
@SuppressWarnings({"OverloadedVarargsMethod", "unused"})
public class HEditorPane extends JEditorPane {

    private static final Logger LOG = Logger.getGlobal();

    private static final String DEFAULT_STYLE = "xcode";
    private static final String DEFAULT_LANG = "plaintext";

    // The template is loaded while the class initializes, so a missing template.html on the
    // classpath makes the class unusable.
    private static final String HTML_TEMPLATE = getResourceAsString("template.html");
    private static final String BODY_TEMPLATE = "<pre id='pre' class='%1$s'>%n%2$s</pre>";
    private static final String STYLESHEET_PATH = "highlight.js/styles/%1$s.css";

    // Matches an opening span that is directly followed by a line break. The replacement doubles
    // that break, so `<span class="x">\n` becomes `<span class="x">\n\n`.
    private static final Pattern FIX_FOR_LINE_BREAK_RIGHT_AFTER_SPAN_OPEN_PATTERN = Pattern
            .compile("<span class=\"(?<className>[^\"]+)\">\n");
    private static final String FIX_FOR_LINE_BREAK_RIGHT_AFTER_SPAN_OPEN_PATTERN_REPLACEMENT = "$0\n";
    // Matches a line break directly before a closing span. The character before the break must not
    // be '>' or a line break, and the character after the span must not be a line break.
    // `a\n</span>b` becomes `a\n</span>\nb`.
    private static final Pattern FIX_FOR_LINE_BREAK_RIGHT_BEFORE_SPAN_CLOSE_PATTERN = Pattern
            .compile("([^>\n])(\n</span>)([^\n])");
    private static final String FIX_FOR_LINE_BREAK_RIGHT_BEFORE_SPAN_CLOSE_PATTERN_REPLACEMENT = "$1$2\n$3";


    // 65535 characters. Both document filters beep and reject any edit that would make the
    // document longer than this.
    private static final int MAX_LEN = Character.MAX_VALUE;
    private static final int DEFAULT_TAB_WIDTH = 4;
    private static final int UNDO_LIMIT = 256;
    // If any line is this long or longer, the pane drops to plain text mode.
    private static final int LINE_LENGTH_THRESHOLD = 2048;
    // Texts of this length or more are highlighted on the background thread instead of on the
    // calling thread.
    private static final int TEXT_LENGTH_THRESHOLD = 32768;
    private static final int ASYNC_HIGHLIGHT_DELAY = 512;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactoryBuilder()
            .setNameFormat("HEditorPane-%d")
            .build();
    private static final ThreadPoolExecutor.DiscardOldestPolicy DISCARD_OLDEST_POLICY =
            new ThreadPoolExecutor.DiscardOldestPolicy();
    private static final String TEXT_PLAIN = "text/plain";

    private static final Supplier<Font> DEFAULT_FONT = Suppliers.memoize(() ->
            UIManager.getLookAndFeelDefaults().getFont("EditorPane.font")
    );

    private final HighlightJ highlightJ;
    private final Map<String, String> overlays = new HashMap<>();
    // One worker and a queue of one, with discard-oldest. At most one highlight runs and one
    // waits. A newer request replaces the waiting one, so a burst of edits is highlighted only for
    // its latest text.
    private ExecutorService executor = newExecutor();

    private String style;
    private String textStyle;
    private String lang;
    private boolean highlightingIsInProgress;
    private int selectionStart;
    private int selectionEnd;

    private int tabWidth = DEFAULT_TAB_WIDTH;
    private HUndoManager undoManager = new HUndoManager();

    public HEditorPane(HighlightJ highlightJ) {
        this(highlightJ, DEFAULT_STYLE, DEFAULT_LANG);
    }
    /**
     * Construct HEditorPane for given highlightJ instance, style and language.
     *
     * @param highlightJ Highlight.js instance (can be null)
     * @param style CSS style name or null for plain text mode
     * @param lang language name
     */
    public HEditorPane(HighlightJ highlightJ, String style, String lang) {
        this.highlightJ = highlightJ;
        this.style = style;
        this.lang = lang;
        setBorder(BorderFactory.createEmptyBorder());
        // The mode switch runs before the undo bindings. It can use undoManager because field
        // initializers have already run.
        setHighlightingEnabled(style != null);
        //overrides default select-all action
        getActionMap().put(SelectAllAction.NAME, new SelectAllAction());
        // redefine "undo" action to use UndoManager instead of document's undo
        getActionMap().put(UndoAction.NAME, new UndoAction(undoManager));
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                        UndoAction.NAME);
        getActionMap().put(RedoAction.NAME, new RedoAction(undoManager));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                        RedoAction.NAME);
        undoManager.setLimit(UNDO_LIMIT);
        // The executor is shut down while the pane is hidden or removed, and made anew when it is
        // shown again.
        addAncestorListener(new MyAncestorListener());
    }

    /**
     * Get plain text of editor pane (without HTML markup).
     *
     * @return current text of the editor
     * @see JTextComponent#getText()
     */
    public final String getPlainText() {
        return getBodyText();
    }

    /**
     * Set plain text editor pane content.
     *
     * @param text text to set
     * @see JTextComponent#setText(String)
     */
    public final void setPlainText(String text) {
        // The mode is chosen from the new text before it is set, so the text is escaped only when
        // it goes into HTML.
        setHighlightingEnabled(text);
        setBodyText(isHighlightingEnabled() ? escapeHtml(text) : text);
        // The loaded text becomes the undo baseline; undo cannot go back past it.
        undoManager.discardAllEdits();
    }

    public final void setPlainText(URL url) {
            setPlainText(getResourceAsString(url));
    }

    /**
     * Returns current CSS style used for highlighting.
     * @see #setStyle(String)
     * @return style name (see highlight.js/styles folder )
     */
    public final String getStyle() {
        return style;
    }

    /**
     * Set CSS style used for highlighting. Use {@code null} value to disable
     * highlighting. The editor supports two modes: basic plain text mode and
     * HTML content with highlighting.
     *
     * @param style CSS style used for highlighting or {@code null} for plain text
     *              mode
     */
    public final void setStyle(String style) {
        this.style = style;
        // Dropping the document first makes the next one import only the new style's rules.
        setHighlightingOff();
        setHighlightingEnabled(style != null);
        highlight();
    }

    /**
     * Get the language used for code highlighting.
     *
     * @return Language name
     */
    public final String getLang() {
        return lang;
    }

    /**
     * Set language used for highlighting.
     *
     * @see #setStyle(String)
     * @param lang Highlighting language
     */
    public final void setLang(String lang) {
        // A null language falls back to plaintext.
        this.lang = (lang != null) ? lang : DEFAULT_LANG;
        highlight();
    }

    /**
     * Returns CSS rule last set for the <b>pre</b> tag.
     *
     * @return CSS rule or null if not set
     * @see #setTextStyle(String)
     */
    public String getTextStyle() {
        return textStyle;
    }

    /**
     * Set CSS style for text (html content). The style must be entered in
     * CSS format, e.g.:
     * <br>setTextStyle( "font-size: 15pt; font-style: italic" );</br>
     * @param font CSS text format
     * @see #getTextStyle()
     */
    public void setTextStyle(String font) {
        // In plain text mode there is no stylesheet, so the call changes nothing and textStyle
        // keeps its old value.
        HTMLDocument htmlDoc = getHtmlDocument();
        if (htmlDoc != null) {
            this.textStyle = font;
            htmlDoc.getStyleSheet().addRule("pre { " + font + " }");
        }
    }

    /**
     * Get tab width.
     * @see #setTabWidth(int)
     * @return tab width
     */
    public final int getTabWidth() {
        return tabWidth;
    }

    /**
     * Set tab width for HEditorPane. Default width is {@value DEFAULT_TAB_WIDTH}
     *
     * @param tabWidth tab width
     */
    public final void setTabWidth(int tabWidth) {
        // The width is kept even in plain text mode. The filter created on the next switch to HTML
        // mode picks it up.
        this.tabWidth = tabWidth;
        HTMLDocument htmlDoc = getHtmlDocument();
        if (htmlDoc != null && htmlDoc.getDocumentFilter() instanceof HEditorPaneDocumentFilter) {
            ((HEditorPaneDocumentFilter) htmlDoc.getDocumentFilter()).setTabWidth(tabWidth);
        }
    }

    /**
     * Schedule overlay for specified regular expression and name of the style.
     *
     * @param tag tag name
     * @param regexp regular expression
     * @param style CSS style name
     * @see #putOverlay(String)
     */
    public void putOverlay(String tag, String regexp, String style) {
        // Without a HighlightJ instance, overlays are ignored and no style is stored.
        if (highlightJ == null) {
            return;
        }
        highlightJ.putOverlay(tag, regexp);
        overlays.put(tag, style);
        addStyleSheetRule(tag, style);
    }

    /**
     * Schedule overlay for specified regular expression using the
     * "hljs-addition" tag and an empty style rule.
     *
     * @param regexp regular expression
     * @see #putOverlay(String, String, String)
     */
    public void putOverlay(String regexp) {
        // The empty rule adds no properties of its own; the span only gets the hljs-addition
        // class.
        putOverlay("hljs-addition", regexp, "");
    }

    /**
     * Remove an overlay by tag name.
     * @param tag tag name of overlay
     * @return compiled regular expression
     */
    public Pattern removeOverlay(String tag) {
        if (highlightJ == null) {
            return null;
        }
        HTMLDocument htmlDoc = getHtmlDocument();
        if (htmlDoc != null) {
            htmlDoc.getStyleSheet().removeStyle("." + tag);
        }
        overlays.remove(tag);
        return highlightJ.removeOverlay(tag);
    }

    /**
     * Return the map of all overlay patterns used in editor pane,
     * empty map if nothing set.
     *
     * @return map of overlays
     * @see #removeOverlay(String)
     * @see #putOverlay(String, String, String)
     * @see #putOverlay(String)
     */
    public Map<String, Pattern> getOverlayPatterns() {
        return highlightJ != null
                ? highlightJ.getOverlays()
                : Collections.emptyMap();
    }

    /**
     * Returns the immutable copy of all styles used for overlays, empty map
     * if nothing set.
     *
     * @return copy of all overlay styles for this HEditorPane
     * @see #getOverlayPatterns()
     */
    public Map<String, String> getOverlayStyles() {
        // A copy, so callers cannot change the pane's overlay map.
        return ImmutableMap.copyOf(overlays);
    }

    /**
     * Set text caret to specified row and column (where the first row and column
     * numbers are 1).
     *
     * @param row row number (1 <= row)
     * @param col column number (1 <= col)
     * @see #getCaretRow()
     * @see #getCaretColumn()
     */
    public void setCaret(int row, int col) {
        // The offset adds each earlier line's length plus one for its line break. For
        // "ab\ncde\nf", row 3 gives 2+1+3+1 = 7, and col 1 puts the dot at start + 7.
        int offset = 0;
        if (row > 0) {
            offset += new BufferedReader(new StringReader(getBodyText()))
                    .lines()
                    .limit(row - 1)
                    .mapToInt(String::length)
                    .reduce(0, (total, current) -> total + current + 1);
        } else {
            offset += col + getStartOffset();
        }
        getCaret().setDot(getStartOffset() + offset + col - 1);
    }

    /**
     * Get row number of caret where the first line is {@code 1}.
     *
     * @return row caret row
     * @see #getCaretColumn()
     * @see #setCaret(int, int)
     */
    public int getCaretRow() {
    int rn = 0;
        int pos = getCaret().getDot();
         // At position 0 the loop below never runs, so the row is set to 1 here.
         if (pos == 0) rn = 1;
         try {
             // Steps back one row at a time, from each row start to the character before it.
             // Utilities works on view rows, so a wrapped line counts as several rows.
             for (int offs = pos; offs > 0; ) {
                 offs = Utilities.getRowStart(this, offs) - 1;
                 rn++;
             }
         } catch (BadLocationException e) {
             logException("Failed to get caret row for pos=" + pos, e);
         }
         return rn;
    }

    /**
     * Get column number of caret where the first column is {@code 1}.
     *
     * @return caret column
     */
    public int getCaretColumn() {
        int pos = getCaret().getDot();
        try {
            // The column is counted within the view row, so it restarts after a wrap. It is -1 if
            // the position cannot be resolved.
            return pos - Utilities.getRowStart(this, pos) + 1;
        } catch (BadLocationException e) {
            logException("Failed to get caret column for pos=" + pos, e);
            return - 1;
        }
    }

    private void setHighlightingOn() {
        // A null style keeps plain text mode.
        if (isHighlightingEnabled() || style == null) {
            return;
        }
        // Read the text before setEditorKit, which replaces the document.
        String bodyText = getBodyText();
        saveCaretAndSelection();
        setEditorKit(new MyHTMLEditorKit());
        HTMLDocument doc = getHtmlDocument();
        if (doc != null) {
            // The new document brings a fresh stylesheet. Theme, font size and overlay rules must
            // be added to it again.
            doc.getStyleSheet().importStyleSheet(getStyleSheet(style));
            doc.getStyleSheet().addRule("pre { font-size: "
                    + DEFAULT_FONT.get().getSize2D() + " }");
            if (textStyle != null) {
                setTextStyle(textStyle);
            }
            doc.getStyleSheet().addRule("var { font-style: regular;"
                    + " font-weight: regular; }");
            addStyleSheetRule("hljs", "padding-left: 4px; padding-right: 4px;");
            overlays.forEach(this::addStyleSheetRule);
            // The template has to be loaded first. It provides the body and pre elements that
            // setBodyText and the filter's auto-indent read from.
            setText(getBlankHtml());
            doc.setDocumentFilter(new HEditorPaneDocumentFilter(undoManager, this, tabWidth, MAX_LEN));
            // Any edit schedules a new highlight, except the body swap done by updateUI itself,
            // which would otherwise retrigger forever. invokeLater is needed because the document
            // cannot be changed while it is notifying listeners.
            doc.addDocumentListener(new HEditorPaneDocumentListener(() -> {
                if (!highlightingIsInProgress) {
                    SwingUtilities.invokeLater(this::highlight);
                }
            }));
            // Escaped, so the raw text shows literally instead of being parsed as markup.
            setBodyText(escapeHtml(bodyText));
            restoreCaretAndSelection();
        }
    }

    private void setHighlightingOff() {
        if (!isHighlightingEnabled()) {
            return;
        }
        // Read the text before the kit change replaces the document.
        String bodyText = getBodyText();
        setContentType(TEXT_PLAIN);
        setEditorKit(createDefaultEditorKit());
        setText(bodyText);
        // switch highlighting back on once no line is too long
        getDocument().addDocumentListener(new HEditorPaneDocumentListener(() -> {
            if (findLongestLine(getText()).length() < LINE_LENGTH_THRESHOLD) {
                setHighlightingOn();
            }
        }));
        ((PlainDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                    throws BadLocationException {
                if (fb.getDocument().getLength() + string.length() <= MAX_LEN) {
                    super.insertString(fb, offset, string, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                if (fb.getDocument().getLength() + text.length() - length <= MAX_LEN) {
                    super.replace(fb, offset, length, text, attrs);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });
    }

    private boolean isHighlightingEnabled() {
        return getEditorKit() instanceof MyHTMLEditorKit;
    }

    private void setHighlightingEnabled(boolean enabled) {
        if (enabled) {
            setHighlightingOn();
        } else {
            setHighlightingOff();
        }
    }

    private void setHighlightingEnabled(String text) {
        setHighlightingEnabled(findLongestLine(text).length() < LINE_LENGTH_THRESHOLD);
    }

    private HTMLDocument getHtmlDocument() {
        Document doc = getDocument();
        return (doc instanceof HTMLDocument) ? (HTMLDocument) doc : null;
    }

    private Element getBody() {
        HTMLDocument doc = getHtmlDocument();
        return (doc != null) ? doc.getElement("body") : null;
    }

    private String getBodyText() {
        if (!isHighlightingEnabled()) {
            return getText();
        }
        try {
            HTMLDocument doc = getHtmlDocument();
            Element body = getBody();
            // Leaves out the body element's last character, its implied line end.
            return (doc != null && body != null)
                    ? doc.getText(body.getStartOffset(), body.getEndOffset() - body.getStartOffset() - 1)
                    : "";
        } catch (BadLocationException unexpected) {
            logException("Failed to getBodyText", unexpected);
            return "";
        }
    }

    private void setBodyText(String text) {
        if (!isHighlightingEnabled()) {
            setText(text);
            return;
        }
        HTMLDocument doc = getHtmlDocument();
        Element body = getBody();
        if (doc != null && body != null) {
            try {
                // With lang "java" and text "x", this sets `<pre id='pre' class='java'>`, a line
                // separator, then `x</pre>`.
                doc.setInnerHTML(body, formatBody(text));
            } catch (BadLocationException | IOException unexpected) {
                logException("Failed to setInnerHTML", unexpected);
            }
        }
    }

    private void addStyleSheetRule(String tag, String rule) {
        HTMLDocument htmlDoc = getHtmlDocument();
        if (htmlDoc != null) {
            htmlDoc.getStyleSheet().addRule("." + tag + " { " + rule + " }");
        }
    }

    private void highlight() {
        highlight(getBodyText());
    }

    private void highlight(String text) {
        // The mode is checked again first. If a line has grown too long, doHighlight returns the
        // text unchanged.
        setHighlightingEnabled(text);
        if (text.length() < TEXT_LENGTH_THRESHOLD) {
            highlightNow(text);
        } else {
            highlightLater(text);
        }
    }

    private void highlightLater(String saved) {
        executor.execute(() -> {
            try {
                // While this task sleeps, newer requests replace the one waiting in the queue.
                Thread.sleep(ASYNC_HIGHLIGHT_DELAY);
                String highlighted = doHighlight(saved);
                SwingUtilities.invokeAndWait(() -> {
                    if (isHighlightingEnabled()) {
                        String currentText = getBodyText();
                        // The result is applied only if the text has not changed since the
                        // snapshot. Otherwise it highlights the current text, which may queue
                        // another background run.
                        if (currentText.equals(saved)) {
                            updateUI(highlighted);
                        } else {
                            highlight(currentText);
                        }
                    }
                });
            } catch (InvocationTargetException e) {
                logException("Failed to highlight text (later)", e);
            } catch (InterruptedException e) {
                // An interruption is logged only at FINE.
                LOG.log(Level.FINE, e.getMessage(), e);
            }
        });
    }

    private String formatBody(String text) {
        return String.format(BODY_TEMPLATE, getLang(), text);
    }

    private void updateUI(String highlighted) {
        if (highlightJ == null) {
            return;
        }
        // The flag stops the document listener from scheduling another highlight for this body
        // swap.
        if (!highlightingIsInProgress) {
            highlightingIsInProgress = true;
            // setInnerHTML replaces the content, so the caret and selection are saved and restored
            // around it.
            saveCaretAndSelection();
            setBodyText(highlighted);
            restoreCaretAndSelection();
            highlightingIsInProgress = false;
        }
    }

    private String doHighlight(String text) {
        if (isHighlightingEnabled() && highlightJ != null) {
            try {
                String highlighted = highlightJ.highlight(getLang(), text);
                // add extra line breaks next to span tags that open or close right at a line break
                String fixed = FIX_FOR_LINE_BREAK_RIGHT_AFTER_SPAN_OPEN_PATTERN
                        .matcher(highlighted)
                        .replaceAll(FIX_FOR_LINE_BREAK_RIGHT_AFTER_SPAN_OPEN_PATTERN_REPLACEMENT);
                fixed = FIX_FOR_LINE_BREAK_RIGHT_BEFORE_SPAN_CLOSE_PATTERN
                        .matcher(fixed)
                        .replaceAll(FIX_FOR_LINE_BREAK_RIGHT_BEFORE_SPAN_CLOSE_PATTERN_REPLACEMENT);
                return fixed;
            } catch (HighlightJException e) {
                logException("Failed to highlight text", e);
                // Escaped, as the text goes into the HTML document.
                return escapeHtml(text);
            }
        }
        // The input comes back unchanged when highlighting is off or there is no HighlightJ
        // instance.
        return text;
    }

    private void highlightNow(String text) {
        updateUI(doHighlight(text));
    }

    private void saveCaretAndSelection() {
        selectionStart = getSelectionStart();
        selectionEnd = getSelectionEnd();
    }

    private void restoreCaretAndSelection() {
        int startOffset = getStartOffset();
        int length = getDocument().getLength();
        // Clamps to the range from the pre start to the document length. For example, a saved end
        // of 50 in a document now 30 long becomes 30.
        setSelectionStart(Math.max(startOffset, Math.min(selectionStart, length)));
        setSelectionEnd(Math.max(startOffset, Math.min(selectionEnd, length)));
    }

    private int getStartOffset() {
        HTMLDocument doc = getHtmlDocument();
        // In plain text mode, or when there is no pre element, offsets start at 0.
        if (doc == null) {
            return 0;
        }
        Element pre = doc.getElement("pre");
        if (pre == null) {
            return 0;
        }
        return pre.getStartOffset();
    }

    private static URL getResource(String name) {
        // Looked up through the context class loader. A missing resource throws instead of
        // returning null.
        URL result = Thread.currentThread().getContextClassLoader().getResource(name);
        if (result == null) {
            throw new HighlightJRuntimeException("Resource " + name + " not found in classpath");
        }
        return result;
    }

    private static String getResourceAsString(URL url) {
        try {
            return Resources.toString(url, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HighlightJRuntimeException(e);
        }
    }

    private static String getResourceAsString(String name) {
        return getResourceAsString(getResource(name));
    }

    private static String getBlankHtml() {
        return HTML_TEMPLATE;
    }

    private static URL getStyleSheet(String style) {
        return getResource(String.format(STYLESHEET_PATH, style));
    }

    private static ExecutorService newExecutor() {
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1),
                THREAD_FACTORY, DISCARD_OLDEST_POLICY);
    }

    private static String findLongestLine(String text) {
        // Splits on \n, \r or \r\n. Empty text yields "", whose length of 0 allows highlighting.
        return new BufferedReader(new StringReader(text))
                .lines()
                .max(Comparator.comparingInt(String::length))
                .orElse("");
    }

    private static String escapeHtml(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    private static void logException(String msg, Exception e) {
        // Only the message goes out at INFO. The stack trace is logged at FINE.
        LOG.info(() -> msg + ": " + e.getMessage());
        LOG.log(Level.FINE, e.getMessage(), e);
    }

    // Serialization is always refused, in both directions.
    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new NotSerializableException(getClass().getName());
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        throw new NotSerializableException(getClass().getName());
    }

    // The kit's class is the mode marker: isHighlightingEnabled only checks for an instance of it.
    private static final class MyHTMLEditorKit extends HTMLEditorKit {

        MyHTMLEditorKit() {
            setDefaultCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }

        @Override
        public String getContentType() {
            return TEXT_PLAIN;
        }
    }

    private final class MyAncestorListener implements AncestorListener {
        @Override
        public void ancestorAdded(AncestorEvent event) {
            if (executor.isShutdown()) {
                executor = newExecutor();
            }
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            executor.shutdown();
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
        }
    }

    private static final class SelectAllAction extends TextAction {
        public static final String NAME = "select-all";

        SelectAllAction() {
            super(NAME);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if (target != null) {
                Document doc = target.getDocument();
                if (doc instanceof HTMLDocument) {
                    HTMLDocument htmlDoc = (HTMLDocument) doc;
                    // In HTML mode, only the pre content is selected, not the surrounding
                    // template. The end minus one leaves out the element's trailing line end.
                    Element pre = htmlDoc.getElement("pre");
                    if (pre != null) {
                        target.setCaretPosition(pre.getStartOffset());
                        target.moveCaretPosition(pre.getEndOffset() - 1);
                    }
                } else {
                    target.setCaretPosition(0);
                    target.moveCaretPosition(doc.getLength());
                }
            }
        }
    }

    private static final class UndoAction extends TextAction {
        public static final String NAME = "undo";
        private final UndoManager undoManager;
        UndoAction(UndoManager undoManager) {
            super(NAME);
            this.undoManager = undoManager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (undoManager.canUndo()) {
                try {
                    undoManager.undo();
                } catch (RuntimeException ignored) {
                    // some error in undoable edit, impossible to undo/redo
                    // clearing all edits to keep the state consistent
                    undoManager.discardAllEdits();
                }
            }
        }
    }

    private static final class RedoAction extends TextAction {
        public static final String NAME = "redo";
        private final UndoManager undoManager;
        RedoAction(UndoManager undoManager) {
            super(NAME);
            this.undoManager = undoManager;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (undoManager.canRedo()) {
                try {
                    undoManager.redo();
                } catch(RuntimeException ignored) {
                    // some error in undoable edit, impossible to undo/redo
                    // clearing all edits to keep the state consistent
                    undoManager.discardAllEdits();
                }
            }
        }
    }
}
