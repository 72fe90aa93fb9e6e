/*
 * Holds the browsing state of an HTML help view of a document's schema, with one documentation
 * generator per sub document type and a back/forward history of page hrefs. getState creates it on
 * first use and caches it as a property of the Document. The navigation methods turn an href or an
 * Element into an index, namespaces or element page, have the matching generator fill a PageInfo,
 * and return a three-string array of title, html and anchor. Each successful move ends in
 * setCurrentHref, which updates the two stacks. goTo(String) reads currentHref without a null
 * check, so a page must be shown first through goTo(Element) or goToIndex.
 */
package com.obdelio.xmledit.cmd.help;

import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.rng.validate.DocumentationGenerator;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.DocumentationGeneratorBase.PageInfo;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.util.Stack;

final class ShowContentModelState {
    /**
     * History entry: a page name, possibly followed by "#anchor", plus the index into
     * documentationGenerators of the generator that made it. Two entries are equal only when both
     * parts match, and setCurrentHref relies on this to skip duplicate back entries.
     */
    private static final class HrefInfo {
        public final String href;
        public final int subDocumentTypeIndex; // of documentType

        public HrefInfo(String href, int subDocumentTypeIndex) {
            this.href = href;
            this.subDocumentTypeIndex = subDocumentTypeIndex;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof HrefInfo))
                return false;

            HrefInfo info = (HrefInfo) o;

            return this.subDocumentTypeIndex == info.subDocumentTypeIndex &&
                   this.href.equals(info.href);
        }
    };

    /**
     * An element type together with the index of the generator able to document it, so that
     * generateElementPage picks the right generator.
     */
    private static final class ElementTypeInfo {
        public final ElementType elementType;
        public final int subDocumentTypeIndex; // of documentType

        public ElementTypeInfo(ElementType elementType,
                               int subDocumentTypeIndex) {
            this.elementType = elementType;
            this.subDocumentTypeIndex = subDocumentTypeIndex;
        }
    };

    private final DocumentType documentType;
    private final boolean isMultiDocumentType;
    /**
     * For a single document type this array has exactly one generator, at index 0.
     */
    private final DocumentationGeneratorBase [] documentationGenerators;

    // Of combined main SubDocumentType and aux SubDocumentType's.
    private final Stack<HrefInfo> backStack = new Stack<HrefInfo>();
    /**
     * Popped by goForward and filled only by goBack; any new navigation (goTo, goToIndex) empties
     * it.
     */
    private final Stack<HrefInfo> forwardStack = new Stack<HrefInfo>();
    /**
     * Null until the first page is shown; goBack does not push a null current entry onto
     * forwardStack.
     */
    private HrefInfo currentHref = null;

    /**
     * Any document type that is not a MultiDocumentType is cast to SingleDocumentType, so one of
     * those two kinds is required.
     */
    public ShowContentModelState(DocumentType documentType,
                                 PrefixPreferences prefixPreferences) {
        this.documentType = documentType;

        if (this.documentType instanceof MultiDocumentType) {
            isMultiDocumentType = true;

            MultiDocumentType mdt = (MultiDocumentType) documentType;
            int auxLen = mdt.auxDocumentTypes.length;

            // documentationGenerators[0] corresponds to mdt.mainDocumentType.
            // documentationGenerators[1+i] corresponds to
            // mdt.auxDocumentTypes[i].
            documentationGenerators = new DocumentationGeneratorBase[1 + auxLen];

            DocumentationGeneratorBase gen =
                createGenerator(mdt.mainDocumentType, prefixPreferences);
            documentationGenerators[0] = gen;

            for (int i = 0; i < auxLen; ++i) {
                gen = createGenerator(mdt.auxDocumentTypes[i],
                                      prefixPreferences);
                documentationGenerators[1 + i] = gen;
            }
        } else {
            isMultiDocumentType = false;

            SingleDocumentType sdt = (SingleDocumentType) documentType;

            DocumentationGeneratorBase gen =
                createGenerator(sdt.subDocumentType, prefixPreferences);
            documentationGenerators = new DocumentationGeneratorBase[] {
                gen
            };
        }
    }

    /**
     * RNG schemas get the annotated RNG generator, and every other schema kind gets the WXS
     * generator. The options are set before initSubDocumentType binds the generator to its sub
     * document type.
     */
    private static DocumentationGeneratorBase
    createGenerator(SubDocumentType subDocumentType,
                    PrefixPreferences prefixPreferences) {
        DocumentationGeneratorBase generator = null;

        if (subDocumentType.getSchemaKind() == SchemaKind.RNG) {
            DocumentationGenerator gen = new DocumentationGenerator();
            gen.setAnnotated(true);
            generator = gen;
        } else {
            generator = new com.obdelio.xml.wxs.validate.DocumentationGenerator();
        }

        generator.setContentMetaAdded(false);
        generator.setNavigationBars(0);
        generator.setPrefixPreferences(prefixPreferences);
        generator.initSubDocumentType(subDocumentType);

        return generator;
    }

    /**
     * For a multi document type, the validation root of the element gives its sub document type,
     * which is matched by identity to an index: 0 for the main type, 1 + i for auxDocumentTypes[i]
     * (the aux type at position 2 gives index 3). For a single document type, the document's root
     * element serves as validation root. The result is null when no element type is found or the
     * sub document type matches no index.
     */
    public ElementTypeInfo getElementType(Element element) {
        ElementType elementType = null;
        SubDocumentType subDocumentType = null;
        int subDocumentTypeIndex = -1;

        if (isMultiDocumentType) {
            MultiDocumentType mdt = (MultiDocumentType) documentType;

            MultiDocumentType.ValidationRoot vr = mdt.getValidationRoot(element);
            subDocumentType = vr.subDocumentType;

            if (subDocumentType == mdt.mainDocumentType) {
                subDocumentTypeIndex = 0;
            } else {
                int auxLen = mdt.auxDocumentTypes.length;

                for (int i = 0; i < auxLen; ++i) {
                    if (mdt.auxDocumentTypes[i] == subDocumentType) {
                        subDocumentTypeIndex = 1 + i;
                        break;
                    }
                }
            }

            elementType = subDocumentType.getElementType(element,
                                                         vr.validationRoot);
        } else {
            subDocumentType = ((SingleDocumentType) documentType).subDocumentType;
            subDocumentTypeIndex = 0;

            Element rootElement = element.getDocument().getRootElement();
            elementType = subDocumentType.getElementType(element,
                                                         rootElement);
        }

        if (elementType == null || subDocumentTypeIndex < 0) {
            return null;
        } else {
            return new ElementTypeInfo(elementType, subDocumentTypeIndex);
        }
    }

    /**
     * Maps a generated page name, without its anchor, back to its element type through the
     * generator at the given index, or returns null if that generator does not recognize the name.
     */
    private ElementTypeInfo getElementType(int subDocumentTypeIndex,
                                           String html) {
        DocumentationGeneratorBase gen = documentationGenerators[subDocumentTypeIndex];

        ElementType elementType = gen.getElementType(html);

        if (elementType == null) {
            return null;
        } else {
            return new ElementTypeInfo(elementType,
                                       subDocumentTypeIndex);
        }
    }

    private void generateIndexPage(int subDocumentTypeIndex,
                                   PageInfo pageInfo) {
        DocumentationGeneratorBase gen = documentationGenerators[subDocumentTypeIndex];
        gen.generateIndexPage(pageInfo);
    }

    private void generateNamespacesPage(int subDocumentTypeIndex,
                                        PageInfo pageInfo) {
        DocumentationGeneratorBase gen = documentationGenerators[subDocumentTypeIndex];
        gen.generateNamespacesPage(pageInfo);
    }

    /**
     * Returns false when the generator cannot build a page for the element type, leaving pageInfo
     * unused.
     */
    private boolean generateElementPage(ElementTypeInfo elementTypeInfo,
                                        PageInfo pageInfo) {
        DocumentationGeneratorBase gen = documentationGenerators[elementTypeInfo.subDocumentTypeIndex];
        return gen.generateElementPage(elementTypeInfo.elementType, pageInfo);
    }

    // Static methods ---------------------------------------------------------

    private static final Name STATE_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "showContentModelState");

    /**
     * Returns null for a null document or for a document whose type is not an actual document
     * type; nothing is cached then, so a later call tries again. A namespace prefix map is used
     * only when it also implements PrefixPreferences, otherwise the generators get null
     * preferences.
     */
    public static ShowContentModelState getState(Document document) {
        if (document == null)
            return null;

        ShowContentModelState state = (ShowContentModelState)
            document.getProperty(STATE_PROPERTY);

        if (state != null) {
            return state;
        }

        DocumentType documentType = (DocumentType)
            document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

        if (!DocumentTypeUtil.isActualDocumentType(documentType))
            return null;

        PrefixPreferences preferences = null;

        NamespacePrefixMap prefixMap = (NamespacePrefixMap)
            document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (prefixMap != null && prefixMap instanceof PrefixPreferences)
            preferences = (PrefixPreferences) prefixMap;

        state = new ShowContentModelState(documentType, preferences);

        document.putProperty(STATE_PROPERTY, state);

        return state;
    }

    // Navigation -------------------------------------------------------------

    public boolean canGoBack() {
        return backStack.size() > 0;
    }

    /**
     * The popped entry is shown without pushing to the back stack, and the page being left goes
     * onto the forward stack instead, so goForward can return to it.
     */
    public String [] goBack() {
        if (backStack.empty())
            return null;

        HrefInfo info = backStack.pop();

        if (currentHref != null)
            forwardStack.push(currentHref);

        return go(info, false, false);
    }

    public boolean canGoForward() {
        return forwardStack.size() > 0;
    }

    /**
     * Pushes the page being left onto the back stack but keeps the rest of the forward stack, so
     * several forward steps can follow one another.
     */
    public String [] goForward() {
        if (forwardStack.empty())
            return null;

        HrefInfo info = forwardStack.pop();

        return go(info, true, false);
    }

    /**
     * Splits at the last '#': "x.html#y" gives page "x.html" and anchor "y", while "x.html#" gives
     * anchor null. "index.html" and "namespaces.html" are regenerated from the entry's generator;
     * any other name is looked up as an element page.
     */
    private String [] go(HrefInfo info,
                         boolean pushToBackStack,
                         boolean clearForwardStack) {
        String href = info.href;
        String anchor = null;

        int pos = info.href.lastIndexOf('#');

        if (pos >= 0) {
            href = info.href.substring(0, pos);

            if (pos + 1 < info.href.length())
                anchor = info.href.substring(pos + 1);
        }

        if (href.equals("index.html") || href.equals("namespaces.html")) {
            PageInfo pageInfo = new PageInfo();

            if (href.equals("index.html"))
                generateIndexPage(info.subDocumentTypeIndex, pageInfo);
            else // namespaces.html
                generateNamespacesPage(info.subDocumentTypeIndex, pageInfo);

            return go(pageInfo, info.subDocumentTypeIndex, anchor,
                      pushToBackStack, clearForwardStack);
        } else { // some ElementType ...
            ElementTypeInfo elementTypeInfo = getElementType(info.subDocumentTypeIndex,
                                                   href);
            if (elementTypeInfo == null) {
                // On failure null is returned and the history stays unchanged, although goBack has
                // already popped the entry.
                System.err.println("Internal error: don't find ElementType corresponding to HTML page named '" + href + "'");
                return null;
            } else {
                return go(elementTypeInfo, anchor, pushToBackStack, clearForwardStack);
            }
        }
    }

    private String [] go(ElementTypeInfo elementTypeInfo,
                         String anchor,
                         boolean pushToBackStack,
                         boolean clearForwardStack) {
        PageInfo pageInfo = new PageInfo();

        boolean generatedPage = generateElementPage(elementTypeInfo, pageInfo);

        if (!generatedPage) {
            System.err.println("Internal error: cannot generate HTML page documenting ElementType " + elementTypeInfo);
            return null;
        } else {
            return go(pageInfo, elementTypeInfo.subDocumentTypeIndex, anchor,
                      pushToBackStack, clearForwardStack);
        }
    }

    /**
     * Shows the index of the generator of the current page, or of the main generator (index 0)
     * when nothing has been shown yet.
     */
    public String [] goToIndex() {
        int subDocumentTypeIndex = 0;

        if (currentHref != null)
            subDocumentTypeIndex = currentHref.subDocumentTypeIndex;

        return goToIndex(subDocumentTypeIndex);
    }

    private String [] goToIndex(int subDocumentTypeIndex) {
        PageInfo pageInfo = new PageInfo();
        generateIndexPage(subDocumentTypeIndex, pageInfo);
        // Treated as new navigation: the current page goes onto the back stack and forward history
        // is discarded.
        return go(pageInfo, subDocumentTypeIndex, null, true, true);
    }

    public String [] goTo(String uri) {
        // A fragment-only uri stays on the current page: the new href is the current href after
        // URIComponent.setRawFragment(..., null), followed by uri, and it is recorded as a new
        // history entry.
        if (uri.startsWith("#")) {
            String href = URIComponent.setRawFragment(currentHref.href, null) + uri;

            setCurrentHref(new HrefInfo(href,
                                        currentHref.subDocumentTypeIndex),
                           true, true);

            // Null title and html tell the caller to keep the shown page and only move to the
            // anchor: "#y" returns {null, null, "y"}.
            return new String [] {
                null,
                null,
                uri.substring(1)
            };
        }

        // Any other uri is taken as a page name of the current page's generator, so links never
        // cross to another sub document type.
        HrefInfo info = new HrefInfo(uri, currentHref.subDocumentTypeIndex);
        return go(info, true, true);
    }

    public String [] goTo(Element element) {
        ElementTypeInfo elementTypeInfo = getElementType(element);

        // When the element has no known element type, the main index page is shown instead.
        if (elementTypeInfo == null)
            return goToIndex(0);

        return go(elementTypeInfo, null, true, true);
    }

    /**
     * Common end of every successful move: the result is {title, html, anchor} and the recorded
     * href is pageInfo.name, plus "#anchor" when an anchor is given.
     */
    private String [] go(PageInfo pageInfo,
                          int subDocumentTypeIndex,
                          String anchor,
                          boolean pushToBackStack,
                          boolean clearForwardStack) {
        String [] result = new String [] {
            pageInfo.title,
            pageInfo.html,
            anchor
        };

        String href;

        if (anchor == null) {
            href = pageInfo.name;
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append(pageInfo.name);
            buffer.append('#');
            buffer.append(anchor);
            href = buffer.toString();
        }

        setCurrentHref(new HrefInfo(href, subDocumentTypeIndex),
                       pushToBackStack, clearForwardStack);

        return result;
    }

    // -------------------------------------------------------------------------

    private void setCurrentHref(HrefInfo newHref,
                                boolean pushCurrentToBackStack,
                                boolean clearForwardStack) {
        // The current entry is pushed only when it differs from the new one, so showing the same
        // page twice, such as calling goToIndex twice, adds no back entry.
        if (pushCurrentToBackStack && currentHref != null &&
            !newHref.equals(currentHref)) {
            backStack.push(currentHref);
        }

        // Clearing forward history on new navigation means goForward cannot return to pages left
        // through goBack.
        if (clearForwardStack) {
            while (!forwardStack.empty()) {
                forwardStack.pop();
            }
        }

        currentHref = newHref;
    }
};
