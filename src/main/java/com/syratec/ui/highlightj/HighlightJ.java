/*
 * Highlights source text by running highlight.js inside a javax.script JavaScript engine. The
 * constructor evaluates a polyfill and then highlight.js from the classpath into one engine. Each
 * highlight call HTML-escapes the text, wraps regex overlay matches in var tags and passes the
 * result with the language name to the script's highlight function, returning the string it gives
 * back. Overlays live in an insertion-ordered map, so each pattern runs over the output of those
 * added before it.
 */
package com.syratec.ui.highlightj;

import com.google.common.collect.ImmutableMap;
import com.google.common.html.HtmlEscapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public final class HighlightJ {
    private static final String POLYFILL_SCRIPT = "polyfill.js";
    private static final String HIGHLIGHTJS_SCRIPT = "highlight.js/highlight.js";

    private final ScriptEngine engine;
    private final Invocable engineInvocable;

    private final Map<String, Pattern> overlays = new LinkedHashMap<>();


    public HighlightJ() throws HighlightJException {

        // Casting null succeeds, so a missing engine still reaches the check below.
        engine = new ScriptEngineManager().getEngineByName("js");
        engineInvocable = (Invocable) engine;

        if (engine == null) {
            throw new HighlightJException("Failed to initialize JavaScript engine");
        }

        try {

            try (final Reader highlightJS = getResourceReader(HIGHLIGHTJS_SCRIPT);
                 Reader polyfill = getResourceReader(POLYFILL_SCRIPT);
            ) {
                // The polyfill is evaluated before highlight.js, and FILENAME is set before each
                // eval so script errors name the right file.
                engine.put(ScriptEngine.FILENAME, POLYFILL_SCRIPT);
                engine.eval(polyfill);
                engine.put(ScriptEngine.FILENAME, HIGHLIGHTJS_SCRIPT);
                engine.eval(highlightJS);
            }

        } catch (IOException | ScriptException e) {
            throw new HighlightJException(e);
        }
    }


    // Synchronized: panes call it from the event thread and from their background thread, and
    // the script engine's state is not safe to share between threads.
    public synchronized String highlight(String lang, String text) throws HighlightJException {
        try {

            // Escaping comes before overlays, so patterns see escaped text ('<' as '&lt;') and the
            // var tags they add stay unescaped.
            String overlayed = applyOverlays(HtmlEscapers.htmlEscaper().escape(text));
            // Arguments go in order, text first and language second; a non-string result fails the
            // cast and is wrapped like the other failures.
            return (String) engineInvocable.invokeFunction("highlight", overlayed, lang);
        } catch (NoSuchMethodException | ScriptException | RuntimeException e) {
            throw new HighlightJException(e);
        }
    }

    /**
     * Reusing a tag replaces its pattern but keeps its place in the order; a bad regexp throws
     * PatternSyntaxException here.
     */
    public void putOverlay(String tag, String regexp) {
        overlays.put(tag, Pattern.compile(regexp));
    }

    public Pattern removeOverlay(String tag) {
        return overlays.remove(tag);
    }

    public Map<String, Pattern> getOverlays() {
        // A copy: later puts and removes don't show in it.
        return ImmutableMap.copyOf(overlays);
    }

    private String applyOverlays(String text) {
        String result = text;
        for (Map.Entry<String, Pattern> entry : overlays.entrySet()) {
            String clazz = entry.getKey();
            Pattern pattern = entry.getValue();
            final Matcher matcher = pattern.matcher(result);
            result = matcher.replaceAll("<var class=\"" + clazz + "\">$0</var>");
        }
        return result;
    }


    private static Reader getResourceReader(final String resource) throws IOException {
        final InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (inputStream != null) {
            return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } else {
            throw new IOException(resource + " not found in classpath");
        }
    }
}
