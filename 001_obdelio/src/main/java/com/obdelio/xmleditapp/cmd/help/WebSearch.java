/*
 * Opens a web search for a piece of text in the default viewer. Services are name and URI-template
 * pairs, taken from the WebSearch.services system property or from built-in defaults, and turned
 * into WebSearchService objects on the first lookup. prepare parses the parameter "[service]text".
 * When no text is given, prepare only checks that a text selection or a word at the caret exists
 * and stores a marker constant, which doExecute replaces with the actual characters. doExecute
 * then fills the template with the encoded text, a language from the document's attributes and the
 * default locale, and hands the URL to the helper.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;

import java.awt.Component;
import java.util.Locale;

public final class WebSearch extends CommandBase {
    /**
     * Service names and request URI templates alternate, with names at even indexes.
     */
    public static final String[] DEFAULT_SERVICE_SPECS = new String[]{
        "Google",
        "https://www.google.com/search?" +
        "q=${searched}&hl=${locale2}&lr=lang_${lang2}",

        "Google (phrase)",
        "https://www.google.com/search?" +
        "as_epq=${searched}&hl=${locale2}&lr=lang_${lang2}",

        // MediaWiki-based.
        "Wikipedia",
        "https://${lang2}.wikipedia.org/w/index.php?" +
        "title=Special%3ASearch&search=${searched}&fulltext=Search",

        "TheFreeDictionary",
        "https://${lang2}.thefreedictionary.com/${searched}",

        "Wiktionary",
        "https://${lang2}.wiktionary.org/wiki/${searched}",

        "Google Translate",
        "https://translate.google.com/?q=${searched}&sl=${lang2}&tl=fr",
    };

    public static WebSearchService[] getDefaultServices(CommandEnv env) {
        return toServices(getDefaultServiceSpecs(env));
    }

    public static WebSearchService[] toServices(String[] spec) {
        int nspecs = (spec == null) ? 0 : spec.length;
        WebSearchService[] servs = new WebSearchService[nspecs];

        int nserv = 0;
        for (int i = 0; i < nspecs; i += 2) {
            String name = spec[i];
            String requestURI = spec[i+1];

            if (name.length() > 0 &&
                (requestURI.startsWith("http://") || 
                 requestURI.startsWith("https://"))) {
                servs[nserv++] = new WebSearchService(name, requestURI);
            }
        }

        if (nserv != nspecs) {
            servs = ArrayUtil.trimToSize(servs, nserv);
        }
        return servs;
    }

    public static String[] getDefaultServiceSpecs(CommandEnv env) {
        String[] defaultServiceSpec = null;
        int nspecs = 0;

        // There is one entry per line; lines are trimmed and blank ones dropped, so five non-blank
        // lines keep the first four as two pairs and ignore the last.
        String sysProp = env.getSystemProperty("WebSearch.services");
        if (sysProp != null) {
            String[] spec = StringUtil.split(sysProp.trim(), '\n');
            int nspecs0 = spec.length;
            if (nspecs0 > 0) {
                defaultServiceSpec = new String[nspecs0];

                for (int i = 0; i < nspecs0; ++i) {
                    String str = spec[i].trim();
                    if (str.length() > 0) {
                        defaultServiceSpec[nspecs++] = str;
                    }
                }
            }
        }

        nspecs = (nspecs / 2) * 2; // specs come in name/URI pairs

        // An absent property, or one with fewer than two entries, falls back to the built-in
        // specs.
        if (nspecs == 0) {
            return DEFAULT_SERVICE_SPECS;
        }

        if (nspecs != defaultServiceSpec.length) {
            defaultServiceSpec = ArrayUtil.trimToSize(
                defaultServiceSpec, nspecs);
        }

        return defaultServiceSpec;
    }

    public void setServices(WebSearchService[] services) {
        this.serviceList = services;
    }

    public WebSearchService[] getServices() {
        return serviceList;
    }

    /**
     * Services are built lazily from the environment on first use unless setServices supplied
     * them. Names match ignoring case, and the result is null when no service has that name.
     */
    public WebSearchService getService(String name, CommandEnv env) {
        if (serviceList == null) { // not initialized
            // Initialize with default settings.
            this.serviceList = getDefaultServices(env);
        }

        for (int i = 0; i < serviceList.length; ++i) {
            if (serviceList[i].name.equalsIgnoreCase(name)) {
                return serviceList[i];
            }
        }
        return null;
    }

    public WebSearch() {
        super(false, true);
    }

    private static final String TEXT_SELECTION = "TEXT_SELECTION";
    private static final String CURRENT_WORD = "CURRENT_WORD";

    public boolean prepare(DocumentView view, String name, 
                           int x, int y) {
        // Reset so that a failed prepare leaves no stale service or text from the previous run.
        service = null;
        searched = null;
        isSelection = false;

        MarkManager mmgr = view.getMarkManager();
        if (mmgr == null) {
            return false;
        }

        // ---------------------------------------------------------------
        // Parsing name := [service]searched.

        if (name == null) {
            return false;
        }

        int len = name.length();

        // For example, "[Wikipedia] XML schema" gives the service Wikipedia and the text "XML
        // schema"; with "[Google]" alone, the text comes from the editor.
        int start = name.indexOf('[');
        if (start < 0) {
            return false; // no service name
        }

        int end = name.indexOf(']', start+1);
        if (end < 0) {
            return false; // missing ']'
        }

        String s;

        // ---------------------------------------------------------------
        // Setting service.

        s = name.substring(start+1, end).trim();

        // As usual, service names are not case-sensitive.
        service = getService(s, view.getCommandEnv());
        if (service == null) {
            return false;
        }

        // ---------------------------------------------------------------
        // Setting searched.

        start = end + 1;
        searched = (start < len) ? name.substring(start).trim() : null;
        if (searched == null || searched.length() == 0) {
            searched = null;
        }

        if (searched == null) {
            // No to-be-searched string specified. Take the selected text
            // or the word under the caret (dot).

            searched = getSelectedChars(view, mmgr, true);
            
            // Tells lookupLang to take the language from the element that holds the caret rather
            // than from the root.
            isSelection = true;
        }

        // ---------------------------------------------------------------

        return (searched != null);
    }

    /**
     * Returns null for a node selection or when there is no caret. A non-empty text range gives
     * TEXT_SELECTION in check mode, or the copied characters otherwise. Otherwise, the word around
     * the caret gives CURRENT_WORD in check mode, or the word itself.
     */
    public static final String getSelectedChars(
        DocumentView view, MarkManager mmgr, boolean checkOnly) {
        if (mmgr == null) {
            return null;
        }

        if (mmgr.getSelected() != null) {
            return null; // node selection
        }

        final TextLocation dot = mmgr.getDot();
        if (dot == null) {
            return null; // no text selection
        }

        final TextNode textNode1 = dot.getTextNode();
        final int textOffset1 = dot.getOffset();

        TextNode textNode2 = textNode1;
        int textOffset2 = textOffset1;

        final TextLocation mark = mmgr.getMark();

        if (mark != null) {
            textNode2 = mark.getTextNode();
            textOffset2 = mark.getOffset();

            if (textNode2 != textNode1 || textOffset2 != textOffset1) {
                if (checkOnly) {
                    return TEXT_SELECTION;
                }

                return view.getTextEditor().copyChars(
                    textNode2, textOffset2, textNode1, textOffset1);
            }
        }

        final char[] buffer = textNode1.getTextChars();
        final int nchars = buffer.length;

        int start = -1;
        int end = -1;

        if (checkOnly) {
            // The check requires word characters on both sides of the caret, so a caret at either
            // edge of a word, or of the node, gives null.
            if (textOffset1 == 0 
                || textOffset1 == nchars
                || !isWordChar(buffer[textOffset1])
                || !isWordChar(buffer[textOffset1-1])) {
                return null;
            }

            return CURRENT_WORD;
        }

        // Search beginning of word.
        {
            // Scans left and right from the caret over word characters; end is the last word index
            // and is made exclusive afterwards. In "foo-bar baz" with the caret at 5, start
            // becomes 0 and end 7, which gives "foo-bar".
            for (int index = textOffset1; index >= 0; --index) {
                char ch = buffer[index];
                if (isWordChar(ch)) {
                    start = index;
                } else {
                    break;
                }
            }
        }

        // Search end of word.
        {
            for (int index = textOffset1; index < nchars; ++index) {
                char ch = buffer[index];
                if (isWordChar(ch)) {
                    end = index;
                } else {
                    break;
                }
            }
        }
        ++end;

        if (start >= 0 && end > start) {
            return new String(buffer, start, end-start);
        }

        return null;
    }

    // Word characters: Unicode identifier parts and hyphens.
    private static final boolean isWordChar(char ch) {
        return Character.isUnicodeIdentifierPart(ch) || ch == '-';
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y) {
        Component parent = view.getDialogParent();
        if (parent == null) {
            // Without a dialog parent nothing can be shown, so the command stops instead of
            // failing.
            return CommandResult.STOPPED;
        }

        // Replace the placeholder by the actual selected text or word.
        if (searched == CURRENT_WORD || searched == TEXT_SELECTION) {
            // The identity test works because prepare stores the marker constants themselves,
            // while a text taken from the parameter is a separate string object.
            final MarkManager mmgr = view.getMarkManager();
            searched = getSelectedChars(view, mmgr, false);
            // The real text is trimmed, so a selection of only whitespace fails the command.
            if (searched == null || (searched = searched.trim()).length() == 0) {
                return CommandResult.FAILED;
            }
        }

        String lang = lookupLang(view);
        // The locale string is computed once for each command instance and then cached.
        if (locale == null) {
            initLocale();
        }

        String requestURI = service.expandRequestURI(searched, lang, locale);

        if (HelperApplications.invokeCommand(
                "helper(defaultViewer) \"" + requestURI + "\"", parent)) {
            return CommandResult.DONE;
        }

        return CommandResult.FAILED;
    }

    private void initLocale() {
        // Builds "language-COUNTRY-variant" from the default locale and stops at the first empty
        // part; English (United States) gives "en-US", and an empty language gives an empty
        // string.
        StringBuilder buffer = new StringBuilder();
        Locale locale = Locale.getDefault();

        String s = locale.getLanguage();

        if (s != null && s.length() > 0) {
            buffer.append(s);

            s = locale.getCountry();
            if (s != null && s.length() > 0) {
                buffer.append('-');
                buffer.append(s);

                s = locale.getVariant();
                if (s != null && s.length() > 0) {
                    buffer.append('-');
                    buffer.append(s);
                }
            }
        }

        this.locale = buffer.toString();
    }

    /**
     * Language attributes come from the spell-check options, or default to xml:lang and lang. The
     * fallback language comes from the options, then from the last language chosen in spell
     * checking, then "en".
     */
    private String lookupLang(DocumentView view) {
        Name[] langAtts = null;
        String defaultLang = null;

        final Document document = view.getDocument();
        SpellCheckOptions options = (SpellCheckOptions)
            document.getProperty(
                SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);

        if (options != null) {
            langAtts = options.languageAttributes;
            defaultLang = options.defaultLanguage;
        }

        if (langAtts == null) {
            // Default language attributes.
            langAtts = new Name[] {
                Name.XML_LANG,
                Name.LANG
            };
        }

        if (defaultLang == null) {
            defaultLang = SpellCheckEnv.getLastSelectedLanguage();
         
            if (defaultLang == null) {
                defaultLang = "en";
            }
        }

        String lang = null;
        Element parent = null;

        // A selection-based search uses the caret's parent element; a text given in the parameter
        // is looked up from the root element.
        if (isSelection) {
            MarkManager mmgr = view.getMarkManager();
            TextLocation dot = mmgr.getDot();
            if (dot != null) {
                TextNode textNode = dot.getTextNode();
                parent = textNode.getParentElement();
            }
        }

        if (parent == null) {
            parent = document.getRootElement();
        }

        lang = AttributeUtil.lookupAttribute(
            parent, langAtts, null);

        if (lang == null) {
            lang = defaultLang;
        }

        return lang;
    }

    // ---------------------------------------------------------------------

    private WebSearchService[] serviceList;
    private String locale; // cache locale as computed by initLocale()

    // Following fields inited by prepare().
    private WebSearchService service;
    /**
     * Holds the parameter text or a marker constant until doExecute resolves it.
     */
    private String searched;
    private boolean isSelection;
}
