/*
 * Checks, on a worker thread, that each external reference gathered by CheckExternalRefs can be
 * reached. For HTML-like pages it also checks that the fragment names an id or anchor in the page.
 * run works in two passes: it first fetches each distinct URL and caches the outcome in checked.
 * It then walks the refs in their sorted order and sends errors and warnings to the dialog, each
 * prefixed with an href that points back to the referring element.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.Console;
import com.obdelio.util.LoadText;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.load.CharEntities;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CheckExternalRefsThread extends CheckDocThread
{
    /**
     * Seconds. The loaders receive it multiplied by 1000, and the progress message shows twice
     * this value.
     */
    private final static int CHECK_TIMEOUT = 5; // 5 sec.

    private final CheckExternalRefs.Ref[] refs;
    /**
     * Result per URL, without its fragment: Boolean.TRUE if it exists, Boolean.FALSE if it is
     * missing or unreadable, or the Set of ids found in an HTML-like page.
     */
    private final HashMap<URL, Object> checked;

    public CheckExternalRefsThread(URL docURL, CheckExternalRefs.Ref[] refs,
            CheckExternalRefsDialog dialog)
    {
        super("CheckExternalRefsThread", docURL, dialog);

        this.refs = refs;
        checked = new HashMap<URL, Object>();
    }

    // -----------------------------------------------------------------------
    // Thread's body
    // -----------------------------------------------------------------------

    public void run()
    {
        String docURLString = docURL.toExternalForm();

        String detail;

        for (CheckExternalRefs.Ref ref : refs) {
            if (ref.url != null) {
                Object result = checked.get(ref.url);

                // A URL already recorded as TRUE is checked again for a ref that has a fragment,
                // because an existence test collects no ids; a Set or FALSE is reused as is. For
                // example, "a.html" followed by "a.html#top" loads the page a second time to read
                // its ids.
                if (result == null || ((result == Boolean.TRUE) && (ref.fragment != null))) {
                    dialog.showMessage(
                            Msg.msg("checkingExternalRef", URLUtil.toLabel(ref.url),
                                    Integer.toString(2 * CHECK_TIMEOUT)), Console.MessageType.INFO);

                    // An I/O failure leaves FALSE, so the URL is later reported as not found; the
                    // reason only goes out as a debug message.
                    result = Boolean.FALSE;
                    try {
                        result = check(ref);
                    } catch (IOException e) {
                        detail = Msg.msg("failedToCheckExternalRef", URLUtil.toLabel(ref.url),
                                ThrowableUtil.reason(e));
                        dialog.showMessage(detail, Console.MessageType.DEBUG);
                    }

                    checked.put(ref.url, result);
                }
            }
        }

        Console.MessageType type;

        // Second pass, giving at most one message per ref. A null url is a malformed-URL error,
        // FALSE is a not-found error, and a fragment missing from the page's ids is only a
        // warning. A TRUE result with a fragment is accepted without looking at the fragment.
        for (CheckExternalRefs.Ref ref : refs) {
            type = Console.MessageType.ERROR;
            detail = null;

            if (ref.url == null) {
                detail = Msg.msg("malformedURL", ref.location);
            } else {
                Object result = checked.get(ref.url);

                if (result == Boolean.FALSE) {
                    detail = Msg.msg("didNotFindURL", URLUtil.toLabel(ref.url));
                } else if (ref.fragment != null && (result instanceof Set)) {
                    Set<?> ids = (Set<?>) result;

                    if (ids.contains(ref.fragment) == false) {
                        detail = Msg.msg("didNotFindId", ref.fragment, URLUtil.toLabel(ref.url));

                        type = Console.MessageType.WARNING;
                    }
                }
            }

            if (detail != null) {
                String message = prependLocation(docURLString, ref, detail);
                dialog.showMessage(message, type);
            }
        }

        dialog.checkComplete(true);
    }

    private static String prependLocation(String docURLString, CheckExternalRefs.Ref ref,
            String detail)
    {
        StringBuilder buf = new StringBuilder(docURLString);

        buf.append("#element(");
        buf.append(ref.elementPointer);
        buf.append(')');
        buf.append("\ueeee:: ");

        buf.append(detail);

        return (buf.toString());
    }

    private final static LoadText.EncodingDetector[] XHTML_ENCODING_DETECTORS = {
            LoadText.XML_ENCODING_DETECTOR, LoadText.HTML_CHARSET_DETECTOR };

    /**
     * Matches '=' followed by an attribute value in double quotes, single quotes or bare, captured
     * in groups 1, 2 and 3. A value containing whitespace, '<' or '>' does not match, so such ids
     * are never collected.
     */
    private final static String ATTR_VALUE_REGEX = "\\s*=\\s*" + "(?:"
            + "(?:\"([^\\s<>\"]+)\")|" // Group #1
            + "(?:'([^\\s<>']+)')|" // Group #2
            + "([^\\s<>'\"]+)"
            // Group #3
            + ")"; // e.g. id = "id3"

    /**
     * Requires whitespace before "id", so "data-id" is not taken; case is ignored, so "ID=" counts
     * too. A_NAME_ATTR_PATTERN only sees name when it is the first attribute of an a tag, as in
     * "<a name='top'>", which yields "top" from group 2.
     */
    private final static Pattern ID_ATTR_PATTERN = Pattern.compile("\\s+id" + ATTR_VALUE_REGEX,
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final static Pattern A_NAME_ATTR_PATTERN = Pattern.compile("<a\\s+name"
            + ATTR_VALUE_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final static Pattern[] ID_ATTR_PATTERNS = { ID_ATTR_PATTERN, A_NAME_ATTR_PATTERN };

    /**
     * Returns the Set of ids when the ref has a fragment and its path has an extension containing
     * "htm" or "xht" (html, xhtml, shtml); the page is loaded as text with the XHTML encoding
     * detectors. Otherwise it returns TRUE or FALSE from an existence test. A page that loads
     * always gives a Set, possibly empty, which run treats as found.
     */
    private static Object check(CheckExternalRefs.Ref ref) throws IOException
    {
        Object result = null;

        if (ref.fragment != null) {
            // If the URL's file part has an HTML or XHTML
            // extension and if it has a reference, then
            // reads it and looks for id and a name attributes.
            // Otherwise considers that the fragment is
            // always abided by.

            LoadText.EncodingDetector[] encodingDetectors = null;

            String path = ref.url.getPath();
            // A path ending in '/' or without an extension gets only the existence test.
            if (path != null && path.length() > 0 && path.endsWith("/") == false) {
                String ext = URIComponent.getExtension(path);

                if (ext != null) {
                    ext = ext.toLowerCase();

                    if (ext.indexOf("htm") >= 0 || ext.indexOf("xht") >= 0) {
                        encodingDetectors = XHTML_ENCODING_DETECTORS;
                    }
                }
            }

            if (encodingDetectors != null) {
                String[] usedEncoding = new String[1];

                String text = LoadText.loadText(ref.url, true, // close
                        CHECK_TIMEOUT * 1000, null, // encoding
                        usedEncoding, encodingDetectors);

                // Used to unescape the HTML entities found in IDs.
                CharEntities charEntities = CharEntities.getHTMLInstance();

                Set<String> ids = new HashSet<String>();
                Matcher matcher;
                String id;

                for (Pattern pattern : ID_ATTR_PATTERNS) {
                    matcher = pattern.matcher(text);

                    while (matcher.find()) {
                        id = matcher.group(1);
                        if (id == null) {
                            id = matcher.group(2);
                            if (id == null) {
                                id = matcher.group(3);
                            }
                        }

                        if (id != null && id.length() > 0) {
                            if (id.indexOf('&') >= 0) {
                                id = unescapeCharEntities(id, charEntities);
                            }

                            ids.add(id);
                        }
                    }
                }

                result = ids;
            }
        }

        if (result == null) {
            result = Boolean.FALSE;

            if (URLUtil.exists(ref.url, true, // close
                    CHECK_TIMEOUT * 1000)) {
                result = Boolean.TRUE;
            }
        }

        return (result);
    }

    /**
     * Replaces each "&...;" run with the single character that parseCharRef returns: "a&amp;b"
     * becomes "a&b" and "&#x41;" becomes "A". A reference without ';' consumes the rest of the
     * value.
     */
    private static String unescapeCharEntities(String value, CharEntities charEntities)
    {
        StringBuilder buf = new StringBuilder();

        char ch;
        StringBuilder buf2;
        int len = value.length();

        for (int j = 0; j < len; ++j) {
            ch = value.charAt(j);
            if (ch == '&') {
                buf2 = new StringBuilder();
                for (++j; j < len; ++j) {
                    ch = value.charAt(j);
                    if (ch == ';') {
                        break;
                    }
                    buf2.append(ch);
                }

                ch = parseCharRef(buf2.toString(), charEntities);
            }

            buf.append(ch);
        }

        return (buf.toString());
    }

    /**
     * ref is the text between '&' and ';'. "#65" and "#x41" both give 'A'. The five XML entities
     * are handled directly and other names go to charEntities. Codes outside 0 to 0xFFFF and
     * unparsable numbers give '?'.
     */
    private static char parseCharRef(String ref, CharEntities charEntities)
    {
        int code;

        if (ref.length() >= 2 && ref.charAt(0) == '#') {
            code = -1;

            try {
                if (ref.charAt(1) == 'x' || ref.charAt(1) == 'X') {
                    code = Integer.parseInt(ref.substring(2), 16);
                } else {
                    code = Integer.parseInt(ref.substring(1));
                }
            } catch (NumberFormatException ignored) {
            }

            return (code >= 0 && code <= 0xFFFF ? (char) code : '?');
        }

        if (ref.equals("amp")) {
            return ('&');
        } else if (ref.equals("apos")) {
            return ('\'');
        } else if (ref.equals("quot")) {
            return ('"');
        } else if (ref.equals("lt")) {
            return ('<');
        } else if (ref.equals("gt")) {
            return ('>');
        }

        code = -1;
        if (charEntities != null) {
            code = charEntities.getChar(ref);
        }

        return (code >= 0 && code <= 0xFFFF ? (char) code : '?');
    }
}
