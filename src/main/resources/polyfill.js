// Evaluated by HighlightJ before highlight.js, in plain ES5 for the JavaScript engine.

// highlight.js registers its global hljs only on a browser's window or self object.
var window = this;

var HTML_ENTITIES = {'&amp;': '&', '&lt;': '<', '&gt;': '>', '&quot;': '"', '&#39;': "'"};

function unescapeHtml(text) {
    return text.replace(/&(amp|lt|gt|quot|#39);/g, function (entity) {
        return HTML_ENTITIES[entity];
    });
}

/**
 * Highlights escaped code in which overlays have wrapped their matches in var elements. Each var
 * element keeps wrapping the same characters: it is closed before a highlight tag and reopened
 * after it. A language that highlight.js lacks returns the code as it came.
 */
function highlight(html, lang) {
    if (!hljs.getLanguage(lang)) {
        return html;
    }
    // Odd parts are the overlays' var tags; each is kept with its offset in the plain code.
    var parts = html.split(/(<\/?var\b[^>]*>)/);
    var code = '';
    var marks = [];
    for (var i = 0; i < parts.length; i++) {
        if (i % 2) {
            marks.push({pos: code.length, tag: parts[i]});
        } else {
            code += unescapeHtml(parts[i]);
        }
    }
    var highlighted = hljs.highlight(lang, code, true).value;
    if (!marks.length) {
        return highlighted;
    }
    // Tokens of the result: a tag, an entity or one character of code.
    var tokens = highlighted.match(/<[^>]*>|&[^;]*;|[\s\S]/g) || [];
    var out = '';
    var pos = 0;
    var m = 0;
    var open = [];
    var shown = true;

    function putMarks() {
        for (; m < marks.length && marks[m].pos === pos; m++) {
            if (shown) {
                out += marks[m].tag;
            }
            if (marks[m].tag.charAt(1) === '/') {
                open.pop();
            } else {
                open.push(marks[m].tag);
            }
        }
    }

    for (var t = 0; t < tokens.length; t++) {
        var isTag = tokens[t].charAt(0) === '<';
        if (isTag && shown) {
            out += new Array(open.length + 1).join('</var>');
            shown = false;
        }
        putMarks();
        if (!isTag) {
            if (!shown) {
                out += open.join('');
                shown = true;
            }
            pos++;
        }
        out += tokens[t];
    }
    putMarks();
    return out;
}
