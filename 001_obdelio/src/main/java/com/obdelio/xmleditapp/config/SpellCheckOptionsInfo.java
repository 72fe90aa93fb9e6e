/*
 * Converts between a spellCheckOptions configuration element and a SpellCheckOptions object. load
 * parses every attribute first, returning false at the first invalid one, and only then builds the
 * options object, so a failed load keeps the previous options. save writes only what differs from
 * the load defaults: false booleans and null fields are omitted. The two XPath list attributes go
 * through parseXPaths when loading and through join when saving.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;

import java.util.List;

/**
 * LoadSave for &lt;configuration:spellCheckOptions&gt;, whose attributes are the fields of
 * {@link SpellCheckOptions}: useAutomaticSpellChecker, languageAttributes (qualified names),
 * defaultLanguage, checkComments, checkedProcessingInstructions (PI targets),
 * checkedAttributes and skippedElements (XPath lists).
 */
public final class SpellCheckOptionsInfo extends Info
{
    public static final Name SPELL_CHECK_OPTIONS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "spellCheckOptions");

    private static final Name
        USE_AUTOMATIC_SPELL_CHECKER = Name.get(Namespace.NONE, "useAutomaticSpellChecker"),
        LANGUAGE_ATTRIBUTES = Name.get(Namespace.NONE, "languageAttributes"),
        DEFAULT_LANGUAGE = Name.get(Namespace.NONE, "defaultLanguage"),
        CHECK_COMMENTS = Name.get(Namespace.NONE, "checkComments"),
        CHECKED_PIS = Name.get(Namespace.NONE, "checkedProcessingInstructions"),
        CHECKED_ATTRIBUTES = Name.get(Namespace.NONE, "checkedAttributes"),
        SKIPPED_ELEMENTS = Name.get(Namespace.NONE, "skippedElements");

    /**
     * Null until a load succeeds or options are passed to the constructor; save then writes
     * nothing.
     */
    private SpellCheckOptions options;

    public SpellCheckOptionsInfo()
    {
        this(null);
    }

    public SpellCheckOptionsInfo(SpellCheckOptions options)
    {
        this.options = options;
    }

    @Override
    public SpellCheckOptionsInfo copy()
    {
        // The copy shares the same options object.
        return new SpellCheckOptionsInfo(options);
    }

    public SpellCheckOptions getSpellCheckOptions()
    {
        return options;
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        Name[] languageAttributes = null;
        String[] list = element.getListAttribute(LANGUAGE_ATTRIBUTES, null);
        if (list != null) {
            // An attribute that is present but empty gives a zero-length array, whereas an empty
            // list of processing instruction targets below becomes null.
            languageAttributes = new Name[list.length];
            for (int i = 0; i < list.length; ++i) {
                // Each token goes through Name.parse with the element; a null result for any token
                // rejects the whole element.
                languageAttributes[i] = Name.parse(list[i], true, element);
                if (languageAttributes[i] == null) {
                    LoadError.add(errors, element, "invalidAttribute", "languageAttributes");
                    return false;
                }
            }
        }

        LinearHashtable<String, String> pis = null;
        list = element.getListAttribute(CHECKED_PIS, null);
        if (list != null && list.length > 0) {
            // Each target is stored as both key and value; save reads back only the keys.
            pis = new LinearHashtable<String, String>();
            for (String target : list) {
                pis.put(target, target);
            }
        }

        XPath[] checkedAttributes = parseXPaths(element, CHECKED_ATTRIBUTES, errors);
        XPath[] skippedElements = parseXPaths(element, SKIPPED_ELEMENTS, errors);
        // Both lists are parsed before this check, so one load can report errors from both
        // attributes.
        if (checkedAttributes == INVALID || skippedElements == INVALID) {
            return false;
        }

        String defaultLanguage = element.getTokenAttribute(DEFAULT_LANGUAGE, null);
        // An empty defaultLanguage is treated as absent.
        if (defaultLanguage != null && defaultLanguage.length() == 0) {
            defaultLanguage = null;
        }

        // Null XPath arrays become null matchers, which lets save skip those attributes.
        options = new SpellCheckOptions(
            element.getBooleanAttribute(USE_AUTOMATIC_SPELL_CHECKER, false),
            languageAttributes, defaultLanguage,
            element.getBooleanAttribute(CHECK_COMMENTS, false), pis,
            (checkedAttributes == null) ? null : new AttributeMatcher(checkedAttributes),
            (skippedElements == null) ? null : new ElementMatcher(skippedElements));
        return true;
    }

    /**
     * A zero-length sentinel compared by identity. A valid list never produces it, because an
     * empty list returns null and a non-empty one returns an array of its own length.
     */
    private static final XPath[] INVALID = new XPath[0];

    /**
     * Returns null when the attribute is absent, INVALID after reporting an error.
     */
    private static XPath[] parseXPaths(Element element, Name attribute,
                                       List<LoadError> errors)
    {
        String[] list = element.getListAttribute(attribute, null);
        // An empty list is treated like an absent one.
        if (list == null || list.length == 0) {
            return null;
        }

        XPath[] xpaths = new XPath[list.length];
        for (int i = 0; i < list.length; ++i) {
            xpaths[i] = XPath.fromString(list[i], element);
            if (xpaths[i] == null) {
                LoadError.add(errors, element, "invalidAttribute", attribute.localPart);
                // The first invalid expression stops parsing, and the error names the attribute
                // rather than the expression.
                return INVALID;
            }
        }
        return xpaths;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        if (options == null) {
            return false;
        }

        Element e = new Element(SPELL_CHECK_OPTIONS_ELEMENT);
        parent.appendChild(e);

        if (options.useAutomaticSpellChecker) {
            e.putAttribute(USE_AUTOMATIC_SPELL_CHECKER, "true");
        }
        if (options.languageAttributes != null) {
            // Names are formatted with n2p, so the prefixes written depend on the mapping the
            // caller supplies.
            String[] names = new String[options.languageAttributes.length];
            for (int i = 0; i < names.length; ++i) {
                names[i] = options.languageAttributes[i].format(true, n2p);
            }
            e.putAttribute(LANGUAGE_ATTRIBUTES, StringUtil.join(' ', names));
        }
        if (options.defaultLanguage != null) {
            e.putAttribute(DEFAULT_LANGUAGE, options.defaultLanguage);
        }
        if (options.checkComments) {
            e.putAttribute(CHECK_COMMENTS, "true");
        }
        if (options.checkedProcessingInstructions != null) {
            String[] targets = new String[options.checkedProcessingInstructions.size()];
            // Targets are written in the order copyKeysInto yields them, which need not match the
            // order in the loaded file.
            options.checkedProcessingInstructions.copyKeysInto(targets);
            e.putAttribute(CHECKED_PIS, StringUtil.join(' ', targets));
        }
        if (options.checkedAttributes != null) {
            // The XPath arrays are read back from the matchers built in load.
            e.putAttribute(CHECKED_ATTRIBUTES, join(options.checkedAttributes.xpaths, n2p));
        }
        if (options.skippedElements != null) {
            e.putAttribute(SKIPPED_ELEMENTS, join(options.skippedElements.xpaths, n2p));
        }
        return true;
    }

    /**
     * Each XPath is converted with toString(n2p), and the results are joined with single spaces
     * into one attribute value.
     */
    private static String join(XPath[] xpaths, NamespaceToPrefixes n2p)
    {
        String[] strings = new String[xpaths.length];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = xpaths[i].toString(n2p);
        }
        return StringUtil.join(' ', strings);
    }
}
