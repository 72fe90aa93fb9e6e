/*
 * Base class for items loaded from a GUI spec XML document: it records where each item was
 * defined, turns SAX attribute strings into typed values, and reports problems into the loader's
 * error list. The static attribute readers take the SAX Attributes, a local name and a default,
 * and they return the default rather than throwing when the attribute is absent, malformed or out
 * of range. The static error reporters locate errors at the loader's current Locator position. The
 * instance reporters pass this item itself to GUISpec.newError instead.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Utility code common to the GUI* classes.
 *
 * Since this class is package visible, it is not part of the "API".
 */
abstract class GUIItemSpec implements GUIItemLoad
{
    // ---------------------------------------------------------------
    // Methods inherited from GUIItemLoad
    // ---------------------------------------------------------------

    public void translate(Map<String, String> map)
    {
    }

    public abstract void list(PrintWriter out);

    // ---------------------------------------------------------------
    // GUIItemSpec
    // ---------------------------------------------------------------

    // "URI of the XML document that defined this item".
    public String systemId;

    // "1-based line number where this item was defined".
    public int lineNumber;

    // "1-based column number where this item was defined".
    public int columnNumber;

    /**
     * Copies the parser's current position from the loader's SAX Locator; by the SAX contract a
     * line or column the parser cannot supply comes back as -1.
     */
    protected void recordLocation(GUISpec loader)
    {
        Locator loc = loader.getLocator();
        systemId = loc.getSystemId();
        lineNumber = loc.getLineNumber();
        columnNumber = loc.getColumnNumber();
    }

    protected static final String getClassName(char[] ch, int length)
    {
        // Only the first length characters are used, and surrounding whitespace is trimmed: "
        // com.x.Foo \n" gives "com.x.Foo", while whitespace-only text gives null.
        String s = new String(ch, 0, length).trim();

        return (s.length() == 0) ? null : s;
    }

    protected static final String getNMTOKEN(Attributes atts,
        String localname, String dflt)
    {
        String s = atts.getValue(localname);
        if (s == null) {
            return dflt;
        }

        s = s.trim();
        // After trimming, a value that is not a valid NMTOKEN is replaced by dflt, so "a b" falls
        // back to the default because of its inner space.
        if (! XMLText.isNmtoken(s)) {
            s = dflt;
        }

        return s;
    }

    protected static final String getNonEmptyToken(Attributes atts,
        String localname, String dflt)
    {
        String s = atts.getValue(localname);
        if (s == null) {
            return dflt;
        }

        // Whitespace is collapsed by XMLText before the empty test; if the collapsed result is
        // empty, dflt is returned instead.
        s = XMLText.collapseWhiteSpace(s);
        if (s.length() == 0) {
            s = dflt;
        }

        return s;
    }

    protected static final boolean getBoolean(Attributes atts,
        String localname, boolean dflt)
    {
        String value = atts.getValue(localname);
        if (value == null) {
            return dflt;
        }

        // Only the exact trimmed strings "true" and "false" change the result; "TRUE", "yes" or
        // "1" all leave dflt.
        boolean b = dflt;

        value = value.trim();
        if ("true".equals(value)) {
            b = true;
        } else if ("false".equals(value)) {
            b = false;
        }

        return b;
    }

    protected static final int getInt(Attributes atts,
        String localname, int min, int max, int dflt)
    {
        String s = atts.getValue(localname);
        if (s == null) {
            return dflt;
        }

        int value;

        try {
            value = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            value = dflt;
        }

        // The range is inclusive, and dflt itself is not checked against it; with min 1 and max
        // 10, "12" and "abc" both yield dflt, while " 7 " yields 7.
        if (value < min || value > max) {
            value = dflt;
        }

        return value;
    }

    protected static final double getDouble(Attributes atts,
        String localname, double min, double max, double dflt)
    {
        String s = atts.getValue(localname);
        if (s == null) {
            return dflt;
        }

        double value;

        try {
            value = Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            value = dflt;
        }

        // Both parse failures and out-of-range values fall back to dflt; Double.parseDouble also
        // accepts forms such as "1e3", which is then range-checked as 1000.
        if (value < min || value > max) {
            value = dflt;
        }

        return value;
    }

    protected static final URL getURL(Attributes atts,
        String localname, URL base, URL dflt)
    {
        String uri = atts.getValue(localname);
        if (uri == null) {
            return dflt;
        }

        uri = uri.trim();
        // A blank value returns dflt without any resolution attempt.
        if (uri.length() == 0) {
            return dflt;
        } else {
            // Resolve w.r.t. base. Use XMLCatalog.
            URL url = resolveURL(uri, base);
            // resolveURL signals failure with null, which is replaced here by the default.
            if (url == null) {
                url = dflt;
            }

            return url;
        }
    }

    protected static final URL resolveURL(String url, URL base)
    {
        // XMLCatalogs resolves url against base; a MalformedURLException is swallowed, so the
        // result is null and callers substitute their own default.
        URL resolved = null;

        try {
            resolved = XMLCatalogs.resolveURI(url, base);
        } catch (MalformedURLException e) {
        }

        return resolved;
    }

    // Error handling ------------------------------------------------

    protected static final void missingOrInvalidAttribute(String attName,
        GUISpec loader)
    {
        // Uses the loader's live Locator, so the error points at the element currently being
        // parsed.
        loader.errorList.add(
            GUISpec.newError(loader.getLocator(),
                Msg.msg("missingOrInvalidAttribute", attName)));
    }

    protected static final void multipleMergeSpecs(GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(loader.getLocator(),
                Msg.msg("multipleMergeSpecs", "insert", "replace")));
    }

    protected static final void unknownChildElement(String name, GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(loader.getLocator(),
                Msg.msg("unknownElement", name)));

        // Ignore (skip) unknown child elements.
        GUIItemSkip loader2 = new GUIItemSkip(name);
        // The skip loader is pushed and then handed this start tag directly, because this start
        // event has already been dispatched. The skip loader then handles the element's remaining
        // events, so the unknown subtree is ignored after one error.
        loader.pushLoader(loader2);
        loader2.startElement(name, null, loader);
    }

    protected final void invalidElement(String name, GUISpec loader)
    {
        // Passing this locates the error at the position this item recorded, not at the parser's
        // current position.
        loader.errorList.add(
            GUISpec.newError(this, Msg.msg("invalidElement", name)));
    }

    protected final void invalidElement2(String parent, String name,
        GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(this, Msg.msg("invalidElement2", parent, name)));
    }

    protected final void emptyList(String name, GUISpec loader)
    {
        // Reuses the invalidElement2 message, with the localized emptyList text in place of a
        // child name.
        loader.errorList.add(
            GUISpec.newError(this, Msg.msg("invalidElement2", name,
                Msg.msg("emptyList"))));
    }

    protected final void previousDefinitionNotFound(String tag,
        String classname, GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(this,
                Msg.msg("previousDefinitionNotFound", tag, classname)));
    }

    protected final void componentNotDefined(String tag, String id,
        GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(this,
                Msg.msg("componentNotDefined", tag, id)));
    }

    protected final void mustBeLastComponent(String tag, String id, String containerTag,
        GUISpec loader)
    {
        loader.errorList.add(
            GUISpec.newError(this,
                Msg.msg("mustBeLastComponent", tag, id, containerTag)));
    }

    protected final void cannotInstantiate(String classname,
        Throwable cause, GUISpec loader)
    {
        // Unwraps nested InvocationTargetExceptions from reflective construction to reach the real
        // cause, and stops if a wrapper has no cause.
        while (cause instanceof InvocationTargetException) {
            Throwable cause2 =
                ((InvocationTargetException) cause).getCause();
            if (cause2 == null) {
                break;
            }
            cause = cause2;
        }

        // RuntimeExceptions are described with ThrowableUtil.detailedReason, and all other causes
        // with the shorter ThrowableUtil.reason.
        String reason = (cause instanceof RuntimeException) ?
            ThrowableUtil.detailedReason(cause) : ThrowableUtil.reason(cause);

        loader.errorList.add(
            GUISpec.newError(this,
                Msg.msg("cannotInstantiate", classname, reason)));
    }

    protected final boolean addPart(AppPart part, String id, GUISpec loader,
        App app)
    {
        // The first part registered under an id wins; a duplicate is reported, not added, and the
        // false result tells the caller to drop it.
        if (app.getPart(id) != null) {
            loader.errorList.add(
                GUISpec.newError(this,
                    Msg.msg("partAlreadyDefined", id)));

            return false;
        }

        app.addPart(part, id);
        return true;
    }
}
