/*
 * Checks HighlightJ directly, without Swing: its HTML for java and for plaintext, concurrent calls
 * from two threads, and regex overlays that wrap matches in var elements. A single instance is
 * built in loadScripts and shared by all tests; overlays are state on that instance, so the
 * overlay test removes its own in a finally block.
 */
package com.syratec.ui.highlightj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.regex.PatternSyntaxException;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighlightJTest {
    private static HighlightJ highlightJ;

    @BeforeClass
    public static void loadScripts() throws HighlightJException {
        highlightJ = new HighlightJ();
    }

    @Test
    public void highlightsEscapedCodeForKnownLanguagesOnly() throws HighlightJException {
        // A '<' inside a string must come out as &lt;, and plaintext output is only escaped; null
        // code raises HighlightJException.
        String html = highlightJ.highlight("java", "int a = \"<\";");
        assertTrue(html, html.contains("<span class=\"hljs-keyword\">int</span>"));
        assertTrue(html, html.contains("&lt;"));
        assertEquals("a &lt; b", highlightJ.highlight("plaintext", "a < b"));
        assertThrows(HighlightJException.class, () -> highlightJ.highlight("java", null));
    }

    @Test
    public void highlightsFromTwoThreadsAtOnce() throws Exception {
        // A thousand lines keep the background call busy while the loop below highlights a short
        // snippet again and again; both results must match single-threaded runs.
        String large = Strings.repeat("int a = 1; // note\n", 1000);
        String expected = highlightJ.highlight("java", large);
        FutureTask<String> background = new FutureTask<>(() -> highlightJ.highlight("java", large));
        new Thread(background).start();
        while (!background.isDone()) {
            assertEquals("<span class=\"hljs-keyword\">int</span> b;", highlightJ.highlight("java", "int b;"));
        }
        assertEquals(expected, background.get());
    }

    @Test
    public void overlaysKeepWrappingTheirMatchesAcrossHighlightSpans() throws HighlightJException {
        // Overlays are kept in the order they were put in, as keySet shows.
        highlightJ.putOverlay("note", "todo");
        highlightJ.putOverlay("cross", "int a");
        try {
            assertEquals(Arrays.asList("note", "cross"), Arrays.asList(highlightJ.getOverlays().keySet().toArray()));
            String html = highlightJ.highlight("java", "int a; // todo");
            assertTrue(html, html.contains("<span class=\"hljs-comment\">// <var class=\"note\">todo</var></span>"));
            // A match crossing a span boundary is split into one var inside the keyword span and
            // another after it, so the tags stay nested.
            assertTrue(html, html.contains("<span class=\"hljs-keyword\"><var class=\"cross\">int</var></span>"
                    + "<var class=\"cross\"> a</var>"));
            // Overlays apply to plaintext too, with the escaped ampersand left outside the var.
            assertEquals("<var class=\"note\">todo</var> &amp;", highlightJ.highlight("plaintext", "todo &"));

            assertEquals("todo", highlightJ.removeOverlay("note").pattern());
            assertNull(highlightJ.getOverlays().get("note"));
            assertEquals("todo", highlightJ.highlight("plaintext", "todo"));
            // An invalid regex fails in putOverlay itself, before any highlight runs.
            assertThrows(PatternSyntaxException.class, () -> highlightJ.putOverlay("bad", "("));
        } finally {
            highlightJ.removeOverlay("note");
            highlightJ.removeOverlay("cross");
        }
    }
}
