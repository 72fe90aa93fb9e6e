/*
 * Moves the selection from an element to the other end of a link: from a link source to its target
 * anchor, from an anchor back to the links that point at it, or to the previous or next element
 * holding an equivalent link. prepare parses the spec, sets op and builds a cache of the links and
 * anchors found on the selected element. doExecute reads op and that cache, so it depends on a
 * successful prepare just before it. Candidates are gathered in the current document first and
 * then, after a confirmation, in the other members of its document set. One candidate is followed
 * directly and several are offered in a chooser; following selects an element or opens another
 * document through the "XXE.edit" command, and the starting location is added to the navigation
 * history.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Anchors;
import com.obdelio.xmleditapp.linktype.Link;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkHandlers;
import com.obdelio.xmleditapp.linktype.LinkParser;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.LinkXPointerScheme;
import com.obdelio.xmleditapp.linktype.Links;
import com.obdelio.xmleditapp.linktype.RefList;
import com.obdelio.xmleditapp.linktype.StringList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Holds per-instance state between prepare and doExecute: the parsed op and a cache keyed by the
 * start element, the undo-manager document state and the link type name.
 */
public final class SelectLink extends CommandBase
{
    /**
     * What SelectLink must do.
     */
    private static enum Op
    {
        /**
         * Go from link source to link target.
         */
        TARGET,
        /**
         * Go from link target to link source.
         */
        SOURCE,
        /**
         * Go from link source to next link source.
         */
        NEXT_SOURCE,
        /**
         * Go from link source to previous link source.
         */
        PREVIOUS_SOURCE,
        /**
         * Go from link target to opposite end or link for a source.
         */
        OPPOSITE_END;
    }

    /**
     * Element from where the link traversal started.
     */
    private Element startElement;

    /**
     * Document state when caches were initialized.
     */
    private int documentState = -1;

    /**
     * Name of the link type given in the spec, if any.
     */
    private String linkTypeName;

    /**
     * List of links out of {@link #startElement} and/or bound to
     * #startElement.
     */
    private ArrayList<Link> startLinkList = new ArrayList<Link>();

    /**
     * List of anchors bound to {@link #startElement}
     **/
    private ArrayList<Anchor> startAnchorList = 
        new ArrayList<Anchor>();

    // Set to true when user checks "Do not show this dialog
    // again" checkbox.
    private boolean[] stopConfirm = new boolean[1];

    /**
     * What SelectLink must do.
     */
    private Op op;

    /**
     * Cached state.
     */
    private RefList     linkList = new RefList();
    /**
     * Scratch buffers filled by LinkParser.parseLink in initCache; linkList and anchorList are
     * emptied before each link type is parsed, so each type's results are copied into
     * startLinkList and startAnchorList separately.
     */
    private StringList  anchorList = new StringList();
    private StringList  errorList = new StringList();

    public SelectLink()
    {
        super(/*pooled=*/false, /*async=*/true);
    }
    
    /**
     * Returns whether the command applies to the current selection: it parses the spec, rebuilds
     * the cache when needed, then checks that the list the chosen op reads from is non-empty. For
     * example, "[myType] target" gives typeName "myType" and op TARGET, and prepare then returns
     * true only if the selected element carries at least one link of that type.
     */
    public boolean prepare(DocumentView view, String spec, int x, int y)
    {
        Document doc = view.getDocument();

        // Every false return clears the cache, so a later call cannot reuse links cached for an
        // older selection.
        if (doc == null || spec == null) {
            clearCache();
            return false;
        }

        // Parse spec: [typeName] operation

        String typeName = null;
        // An optional "[name]" prefix selects one link type. An empty "[]" fails the length test
        // and leaves the brackets in spec, and a missing ']' gives -1; in both cases spec no
        // longer equals an operation name and prepare returns false. For example, "[ xlink ]
        // nextSource" yields typeName "xlink" and spec "nextSource".
        int bracketBegin = spec.indexOf('[');

        if (bracketBegin >= 0) {
            int bracketEnd = spec.indexOf(']', bracketBegin + 1);

            if (bracketEnd > bracketBegin + 1) {
                typeName = spec.substring(bracketBegin + 1, bracketEnd).trim();
                spec = spec.substring(bracketEnd + 1).trim();
            }
        }

        // The match is exact and case-sensitive. Without a bracket prefix spec is not trimmed, so
        // " target" is rejected.
        if (spec.equals("target"))
            op = Op.TARGET;
        else if (spec.equals("source"))
            op = Op.SOURCE;
        else if (spec.equals("nextSource"))
            op = Op.NEXT_SOURCE;
        else if (spec.equals("previousSource"))
            op = Op.PREVIOUS_SOURCE;
        else if (spec.equals("oppositeEnd"))
            op = Op.OPPOSITE_END;
        else {
            clearCache();
            return false;
        }

        Element element = view.getSelectedElement(/*dataOnly=*/true);

        if (element == null) {
            clearCache();
            return false;
        }

        // Rebuild the cache when the selection, the document or the link
        // type has changed.

        if (element != startElement ||
            documentState < 0 ||
            documentState != getDocumentState(doc) ||
            !ObjectUtil.equals(typeName, linkTypeName)) {
            // A stored state below zero means either no cache has been built or the document has
            // no undo manager, so in the second case the cache is rebuilt on every call.
            clearCache();

            // initCache returns false only when typeName matches no link type of the document; the
            // cache then stays empty.
            if (!initCache(view, doc, typeName, element))
                return false;
        }

        // SOURCE needs anchors, because the start element must be a link target. TARGET,
        // NEXT_SOURCE and PREVIOUS_SOURCE need links, because it must be a link source.
        // OPPOSITE_END works from either.
        switch (op) {
        case SOURCE:
            return startAnchorList.size() > 0;
        case TARGET:
        case NEXT_SOURCE:
        case PREVIOUS_SOURCE:
            return startLinkList.size() > 0;
        case OPPOSITE_END:
            return startAnchorList.size() > 0 ||
                   startLinkList.size() > 0;
        default:
            return false;
        }
    }

    /**
     * Returns -1 when the document has no undo manager. prepare treats that value as "always
     * rebuild".
     */
    private static int getDocumentState(Document doc)
    {
        UndoManager undoManager = (UndoManager) doc.getProperty(
              Constants.UNDO_MANAGER_PROPERTY);

        return (undoManager != null) ? undoManager.getDocumentState() : -1;
    }

    /**
     * initCache fills the lists only after it has set startElement, so a null startElement means
     * the lists are already empty and nothing has to be reset.
     */
    private void clearCache()
    {
        if (startElement != null) {
            startElement = null;
            documentState = -1;
            linkTypeName = null;
            startLinkList.clear();
            startAnchorList.clear();
        }
    }

    /**
     * Resolves the link types to use, records the cache key, and lets each type's parser collect
     * the links and anchors of element. It then gives a root element one hidden anchor per type.
     */
    private boolean initCache(DocumentView view, Document doc,
        String typeName, Element element) 
    {
        LinkType[] types = LinkHandler.getLinkTypes(doc);

        // The first type with an equal name is kept and all other types are dropped.
        if (typeName != null) {
            // Select only a given kind of links.
            LinkType type = null;
            for (LinkType t : types) {
                if (typeName.equals(t.getName())) {
                    type = t;
                    break;
                }
            }

            if (type == null)
                return false;

            types = new LinkType[] {type};
        }

        // The key is recorded before parsing, so the next prepare compares against these values
        // even when no link or anchor is found.
        linkTypeName = typeName;
        startElement = element;
        documentState = getDocumentState(doc);
        
        ElementType elementType = null;
        Structure structure = null;

        for (LinkType type : types) {
            LinkParser parser = type.getLinkParser();

            // The element type and structure are computed at most once, for the first type that
            // needs them, by having the view's ElementEditor edit the element. Later types reuse
            // the same values, and if no type needs them every parser gets null.
            if (elementType == null && type.needsElementType()) {
                ElementEditor editor = view.getElementEditor();
                editor.editElement(element);

                StructureInfo structureInfo =
                    editor.getEditedElementStructureInfo();

                elementType = structureInfo.elementType;
                structure = structureInfo.structure;
            }

            linkList.clear();
            anchorList.clear();

            // The result is a bit mask: 1 means linkList was filled and 2 means anchorList was
            // filled.
            int what = parser.parseLink(

                element, elementType, structure,
                linkList, anchorList, errorList);

            // Bit 1: links found; bit 2: anchors found.
            if ((what & 1) != 0) {
                // linkList holds flat pairs, with entry i read as the link URL and entry i+1 as
                // the reference string. A size of 4 therefore yields two Link objects.
                for (int i = 0, n = linkList.size;
                     i < n; i += 2) {

                    startLinkList.add(new Link(
                        type, (URL) linkList.list[i], (String) linkList.list[i+1]));
                }
            }

            if ((what & 2) != 0) {
                for (int i = 0, n = anchorList.size; i < n; ++i) {
                    startAnchorList.add(new Anchor(
                                            type, anchorList.list[i]));
                }
            }
        }

        // These hidden anchors let SOURCE find links that name this document without a fragment.
        // findLink turns ROOT_ANCHOR_NAME back into a null reference.
        if (element.getParentElement() == null) {
            // Root element may be the target of any link type.
            for (LinkType type : types) {
                startAnchorList.add(new Anchor(
                                        type, ROOT_ANCHOR_NAME));
            }
        }

        return true;
    }

    // The name given to a hidden root anchor.
    private static final String ROOT_ANCHOR_NAME = 
        Msg.msg("SL.rootAnchorName");

    // ----------------------------------------------------------------------
    // Candidate targets
    // ----------------------------------------------------------------------

    private static final class Target
    {
        /**
         * Every constructor sets exactly one of link or anchor, and exactly one of element or url.
         * A link field means the candidate is a link source, an anchor field means it is a link
         * target. A url field means it lies in another document.
         */
        public final Link link;
        public final Anchor anchor;
        public final Element element;
        public final URL url;

        /**
         * A link source found in the current document.
         */
        public Target(Link link, Element element)
        {
            this.link = link;
            this.anchor = null;
            this.element = element;
            this.url = null;
        }

        /**
         * A link source found in another member of the document set, addressed by a URL built with
         * LinkXPointerScheme.getLinkURL.
         */
        public Target(Link link, URL url)
        {
            this.link = link;
            this.anchor = null;
            this.element = null;
            this.url = url;
        }

        // Local target.
        public Target(Anchor anchor, Element element)
        {
            this.link = null;
            this.anchor = anchor;
            this.element = element;
            this.url = null;
        }

        // Cross/external target.
        public Target(Anchor anchor, URL url)
        {
            this.link = null;
            this.anchor = anchor;
            this.element = null;
            this.url = url;
        }

        /**
         * Two targets are equal when they refer to the same element instance or to equal URLs;
         * link and anchor are ignored. So two links that resolve to one element produce a single
         * entry through addTarget.
         */
        public boolean equals(Object thatObj)
        {
            if (thatObj == null || !(thatObj instanceof Target))
                return false;

            Target that = (Target) thatObj;

            return (this.element != null && this.element == that.element) ||
                   (this.url != null && this.url.equals(that.url));
        }
    }

    // Display a list of candidate targets.
    private static final class TargetChooser
                extends ItemChooserDialog
    {
        /**
         * Lists candidates drawn by TargetRenderer, which prints paths relative to docURL;
         * single-click mode makes one click choose an entry.
         */
        public TargetChooser(Component parent, final URL docURL)
        {
            super(parent, Msg.msg("SL.chooseDestination"),
                          10, 60);

            list.setFont(AWTUtil.pxDeriveFont(list.getFont(), 0, 0));
            list.setCellRenderer(new TargetRenderer(docURL));
            setSingleClick(true);
        }
    }

    /**
     * Renders each Target as an HTML label: an optional "[type]" prefix, the link reference or
     * anchor name, then a smaller part naming where the candidate lies.
     */
    private static final class TargetRenderer
        extends ZebraRenderer 
    {
        private final URL docURL;
        private IconResource selectLinkIcon;
        private IconResource selectAnchorIcon;
        /**
         * Hex form of the muted color used for secondary text on rows that are not selected.
         */
        private String infoFg;

        public TargetRenderer(URL docURL)
        {
            this.docURL = docURL;
            setIconTextGap(AWTUtil.px(2));
        }

        public Component getListCellRendererComponent(
            JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            IconResource icon = null;

            // The icons and secondary color are derived from the list background on first use.
            // They are built once per renderer and then reused.
            if (selectLinkIcon == null) {
                Color infoFgColor = AWTUtil.editHSB(list.getBackground(),
                                               240, 0.3f, -0.6f, true);
                infoFg = AWTUtil.toHexString(infoFgColor);

                selectLinkIcon = new IconResource(TargetRenderer.class,
                                                  "link.png", infoFgColor, null);
                selectAnchorIcon = new IconResource(TargetRenderer.class,
                                                    "anchor.png", infoFgColor, null);
            }

            // Values that are not Target instances are passed to the superclass unchanged.
            if (value != null && value instanceof Target) {
                Target target = (Target) value;
                StringBuilder buf = new StringBuilder("<html>");

                String typeName;

                if (target.link != null) {
                    icon = selectLinkIcon;
                    typeName = target.link.type.getName();
                } else {
                    icon = selectAnchorIcon;
                    typeName = target.anchor.type.getName();
                }

                // The type name "default" gets no prefix. Selected rows omit the color so they
                // keep the selection foreground.
                if (!typeName.equals("default"))
                {
                    buf.append("<span style=\"font-size: 90%");

                    if (!isSelected) {
                        buf.append("; color: ");
                        buf.append(infoFg);
                    }

                    buf.append(";\">[");
                    XMLText.escapeXML(typeName, buf);
                    buf.append("]</span> ");
                }

                // For a link, the URL is shown relative to docURL unless it equals docURL, then
                // '#' and the reference. A reference "sec1" gives "<path>#sec1" for another
                // document, "#sec1" when the URL equals docURL, and "sec1" when the URL is null.
                if (target.link != null) {
                    Link link = target.link;

                    if (link.url != null) {
                        if (!link.url.equals(docURL))
                            XMLText.escapeXML(URLUtil.
                                getRawRelativePath(link.url, docURL), buf);
                    }

                    if (link.ref != null) {
                        if (link.url != null)
                            buf.append('#');

                        XMLText.escapeXML(link.ref, buf);
                    }
                } else {
                    XMLText.escapeXML(target.anchor.name, buf);
                }

                // Four non-breaking spaces keep the secondary part visually apart in HTML, where
                // ordinary runs of spaces would collapse.
                buf.append("&nbsp;&nbsp;&nbsp;&nbsp;");

                buf.append("<span style=\"font-size: 90%");
                if (!isSelected) {
                    buf.append("; color: ");
                    buf.append(infoFg);
                }
                buf.append(";\">");

                // A remote candidate shows its relative path with the fragment removed. A local
                // one shows the element name in angle brackets followed by its short description,
                // when there is one.
                if (target.url != null) {
                    String path = URLUtil.getRawRelativePath(target.url, docURL);
                    XMLText.escapeXML(URIComponent.setFragment(path, null), buf);
                } else {
                    Element element = target.element;
                    buf.append("&lt;");
                    XMLText.escapeXML(element.getName().
                                        format(false, element),
                                      buf);
                    buf.append("&gt;");

                    String description = element.getDescription(30);

                    if (description != null)
                        XMLText.escapeXML(description, buf);
                }

                buf.append("</span>");

                value = buf.toString();
            }

            // The superclass renders the HTML string. Setting the icon relies on it returning a
            // JLabel.
            Component comp = super.getListCellRendererComponent(list,
                                    value, index, isSelected, cellHasFocus);

            if (icon != null)
                ((JLabel) comp).setIcon(icon);

            return comp;
        }
    }

    // ----------------------------------------------------------------------
    // doExecute()
    // ----------------------------------------------------------------------

    public CommandResult doExecute(
        DocumentView view, String spec, int x, int y)
    {
        // A null dialog parent disables both dialogs: other documents are not searched, and the
        // first of several candidates is taken.
        Component parent = view.getDialogParent();

        Document doc = view.getDocument();
        URL docURL = doc.getSourceURL();

        ArrayList<Target> targetList = new ArrayList<Target>();
        String notFoundMessage = null;

        // Each op searches the current document first. OPPOSITE_END runs both searches into one
        // list, and addTarget drops duplicates.
        switch (op) {
        case TARGET:
            findAnchor(startLinkList, doc, docURL, targetList);
            notFoundMessage = Msg.msg("SL.targetNotFound");
            break;
        case SOURCE:
            findLink(startAnchorList, doc, docURL, targetList);
            notFoundMessage = Msg.msg("SL.sourceNotFound");
            break;
        case NEXT_SOURCE:
            findNextLink(startLinkList, doc, docURL, targetList);
            notFoundMessage = Msg.msg("SL.nextSourceNotFound");
            break;
        case PREVIOUS_SOURCE:
            findPreviousLink(startLinkList, doc, docURL, targetList);
            notFoundMessage = Msg.msg("SL.previousSourceNotFound");
            break;
        case OPPOSITE_END:
            findAnchor(startLinkList, doc, docURL, targetList);
            findLink(startAnchorList, doc, docURL, targetList);
            notFoundMessage = Msg.msg("SL.oppositeEndNotFound");
            break;
        }

        int n = targetList.size();

        // Other documents are searched only when nothing was found here, because that search
        // starts with a confirmation dialog that needs a parent.
        if (n == 0 && parent != null) {
            // Nothing found in the current document. Search
            // in other documents belonging to the same "document set".

            if (searchOtherDocs(view, doc, docURL, notFoundMessage, targetList))
                n = targetList.size();
        }

        Target target;

        // No candidate reports the op's not-found message and fails. Several candidates open the
        // chooser, and closing it without a choice cancels the command.
        if (n == 0) {
            view.showStatus(notFoundMessage);
            return CommandResult.FAILED;
        } else if (n > 1) {
            if (parent != null) {
                Target[] targets = new Target[n];
                targetList.toArray(targets);

                target = (Target) new TargetChooser(parent, docURL).
                            chooseItem(targets, 0);

                if (target == null)
                    return CommandResult.CANCELED;
            } else {
                // No dialog parent: take the first candidate.
                target = targetList.get(0);
            }
        } else {
            target = targetList.get(0);
        }

        // Select/follow target.

        NavigationHistory.Location location = null;
        // The location is taken before the selection moves and added only after the move succeeds,
        // so going back returns to the start element. location is non-null only when history is
        // non-null.
        NavigationHistory history = view.getCommandEnv().getNavigationHistory();

        if (history != null)
            location = NavigationHistory.locationFromMarks(view.getMarkManager());
        
        CommandResult result;

        // A URL target is opened as a document. An element target is selected and shown in this
        // view.
        if (target.url != null)
            result = openDocument(view, target.url);
        else {
            view.selectShowNode(target.element);
            result = CommandResult.DONE;
        }

        if (CommandResult.isDone(result) && (location != null))
            history.add(location);

        return result;
    }

    // Opens url using the "XXE.edit" command.
    protected CommandResult openDocument(DocumentView view, URL url)
    {
        // The URL is passed with a "[confirm] " prefix to the registered "XXE.edit" command. DONE
        // is returned once that command's prepare accepts the spec; the value returned by its
        // doExecute is not examined.
        String spec = "[confirm] "+url.toExternalForm();
        Command editCommand = view.getCommandRegistry().getCommand("XXE.edit");

        if (editCommand != null && editCommand instanceof CommandBase &&
            ((CommandBase) editCommand).prepare(view, spec, -1, -1)) {
            ((CommandBase) editCommand).doExecute(view, spec, -1, -1);
            return CommandResult.DONE;
        } else {
            return CommandResult.FAILED;
        }
    }

    // ----------------------------------------------------------------------
    // Find in current document
    // ----------------------------------------------------------------------

    // Find link target in current document.
    private void findAnchor(List<Link> linkList, Document doc, URL docURL,
                            List<Target> targetList)
    {
        // A link whose URL is null or equals docURL is resolved in this document, and a null
        // reference means the root element. Other links give a URL target unless their anchor is
        // found in this document. A null reference gives the link URL itself. Otherwise
        // LinkXPointerScheme builds an anchor URL from the link URL.
        for (Link link : linkList) {
            if (link.url == null || link.url.equals(docURL)) {
                // Find intra-document link target.
                Anchor anchor;
                Element element;

                if (link.ref == null) {
                    anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);
                    element = doc.getRootElement();
                } else {
                    anchor = new Anchor(link.type, link.ref);
                    element = LinkHandlers.findAnchor(anchor, doc, true, link.url);
                }

                if (element != null)
                    addTarget(targetList, new Target(anchor, element));
            } else {
                // Find cross-document/external link target.

                if (link.ref == null) {
                    Anchor anchor = new Anchor(link.type, ROOT_ANCHOR_NAME);
                    URL url = link.url;
                    
                    addTarget(targetList, new Target(anchor, url));
                } else {
                    Anchor anchor = new Anchor(link.type, link.ref);
                    // Check if URL directly points to the anchor.
                    Element element = LinkHandlers.findAnchor(anchor, doc, true, link.url);

                    if (element != null) {
                        addTarget(targetList, new Target(anchor, element));
                    } else {
                        URL url = LinkXPointerScheme.getAnchorURL(link.url, anchor);
                        addTarget(targetList, new Target(anchor, url));
                    }
                }
            }
        }
    }

    // Add target to targetList unless already present.
    private void addTarget(List<Target> targetList, Target target)
    {
        // Uses Target.equals, so duplicates are found by element identity or URL equality with a
        // linear scan.
        if (!targetList.contains(target))
            targetList.add(target);
    }

    private void findLink(List<Anchor> anchorList, Document doc, URL docURL,
                          List<Target> targetList)
    {
        // When the start element comes from an inclusion, its own source URL is put in the
        // searched links instead of the document's URL. Without a URL no link can be built, so
        // nothing is searched.
        if (startElement.lookupInclusion() != null) {
            docURL = startElement.getSourceURL();
        }

        if (docURL == null)
            return;

        for (Anchor anchor : anchorList) {
            // The root anchor is recognized by reference identity with ROOT_ANCHOR_NAME, not by
            // string equality, and is turned into a link with no reference.
            String ref = (anchor.name != ROOT_ANCHOR_NAME) ?
                         anchor.name : null;
            Link link = new Link(anchor.type, docURL, ref);

            Element element = LinkHandlers.findLink(link, doc, true);

            if (element != null)
                addTarget(targetList, new Target(link, element));
        }
    }

    private void findPreviousLink(List<Link> linkList, Document doc, URL docURL,
                                  List<Target> targetList)
    {
        for (Link link : linkList) {
            // Each cached link contributes at most one candidate: the nearest element before
            // startElement that findLinkBefore returns.
            Element element = LinkHandlers.findLinkBefore(link, startElement, true);

            if (element != null)
                addTarget(targetList, new Target(link, element));
        }
    }

    private void findNextLink(List<Link> linkList, Document doc, URL docURL,
                              List<Target> targetList)
    {
        for (Link link : linkList) {
            // Like findPreviousLink, but searching forward from startElement with findLinkAfter.
            Element element = LinkHandlers.findLinkAfter(link, startElement, true);

            if (element != null)
                addTarget(targetList, new Target(link, element));
        }
    }

    // ----------------------------------------------------------------------
    // Find in other documents in the document set
    // ----------------------------------------------------------------------

    private boolean searchOtherDocs(DocumentView view, Document doc, URL docURL,
        String notFoundMessage, List<Target> targetList)
    {
        // Returns true only when the search actually ran; doExecute then recounts the candidates.
        // All link types of the document are searched here, whatever type name the spec gave.
        DocumentSet docSet = (DocumentSet) doc.getProperty(
            com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        if (docSet == null)
            return false;

        boolean go = true;

        // stopConfirm is a one-element array so the dialog can store the checkbox state, which
        // lasts as long as this command instance.
        if (!stopConfirm[0]) {
            Component parent = view.getDialogParent();

            go = confirmSearchInOtherDocs(parent, 
                        notFoundMessage + "\n" + Msg.msg("SL.searchInOtherDocs"),
                        stopConfirm);
        }

        if (!go)
            return false;

        // The search runs only if the current document's URL is itself a member of the set.
        if (!docSet.getMemberURLSet().contains(docURL))
            return false;

        URL[] urls = docSet.getMemberURLs();
        LinkType[] types = LinkHandler.getLinkTypes(doc);

        switch (op) {
        case TARGET:
            findAnchor(startLinkList, types, urls, docURL, targetList, view);
            break;
        case SOURCE:
            findLink(startAnchorList, types, urls, docURL, targetList, view);
            break;
        case NEXT_SOURCE:
            findNextLink(startLinkList, types, urls, docURL, targetList, view);
            break;
        case PREVIOUS_SOURCE:
            findPreviousLink(startLinkList, types, urls, docURL, targetList, view);
            break;
        case OPPOSITE_END:
            findAnchor(startLinkList, types, urls, docURL, targetList, view);
            findLink(startAnchorList, types, urls, docURL, targetList, view);
            break;
        }

        return true;
    }

    /**
     * Shows an OK/Cancel question with a "do not show again" checkbox. The checkbox value is
     * stored only when OK is chosen; Cancel leaves stopConfirm unchanged and returns false.
     */
    private static boolean confirmSearchInOtherDocs(Component parent,
        String text, boolean[] stopConfirm)
    {
        JPanel panel = new JPanel(
                            DialogUtil.pxBorderLayout(/*hgap=*/5, /*vgap=*/5));

        panel.add(new MultiLineJLabel(text), BorderLayout.NORTH);

        JCheckBox checkBox = new JCheckBox(Msg.msg("SL.doNotShowThisDialogAgain"));
        checkBox.setSelected(stopConfirm[0]);
        panel.add(checkBox, BorderLayout.SOUTH);

        parent = DialogUtil.getDialogAnchor(parent);

        int answer = JOptionPane.showConfirmDialog(parent, panel,
                        /*title=*/Msg.msg("confirm"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        new IconResource(Alert.class, "question.png"));

        if (answer == JOptionPane.OK_OPTION) {
            stopConfirm[0] = checkBox.isSelected();
            return true;
        } else {
            return false;
        }
    }

    // ----------------------------------------------------------------------

    // Find link target in other documents.
    private void findAnchor(List<Link> linkList, LinkType[] types,
                            URL[] urls, URL docURL,
                            List<Target> targetList, DocumentView view) 
    {
        // n counts the links still unmatched. Each match sets its slot to null so later documents
        // skip it, and the scan returns as soon as n reaches zero. For example, with three links,
        // a match in the first document leaves n at 2.
        int n = linkList.size();

        // cache; null items denote links already found.
        Link[] links = new Link[n];
        linkList.toArray(links);

        for (URL url : urls)
        {
            if (url.equals(docURL))
                continue;
            
            view.showStatus(Msg.msg("SL.searchingInOtherDoc", 
                                    URLUtil.toLabel(url)));
            
            Anchors anchors = null;

            // A member that fails to load is skipped; getAnchors returning null is handled the
            // same way.
            try {
                anchors = Anchors.getAnchors(url, types);
            } catch (IOException ignored) {
            }

            if (anchors == null)
                continue;

            for (int i = 0; i < links.length; ++i) {
                Link link = links[i];

                // Only links with a null URL are looked up here, and each is matched in the first
                // member document whose anchors contain it.
                if (link != null && link.url == null) {
                    // Intra-document link.
                    Anchor anchor = new Anchor(link.type, link.ref);

                    if (anchors.contains(anchor)) {
                        URL anchorURL = LinkXPointerScheme.getAnchorURL(url, anchor);
                        addTarget(targetList, new Target(anchor, anchorURL));

                        if (--n == 0)
                            return;

                        links[i] = null; // "found".
                    }
                }
            }
        }
    }

    // Find link source in other documents.
    private void findLink(List<Anchor> anchorList, LinkType[] types,
                          URL[] urls, URL docURL,
                          List<Target> targetList, DocumentView view)
    {
        // Each anchor is turned into a link pointing at sourceURL, and the link is searched for in
        // each other member. The skip test compares against docURL, not sourceURL.
        URL sourceURL = docURL;
        if (startElement.lookupInclusion() != null) {
            sourceURL = startElement.getSourceURL();
        }

        if (sourceURL == null)
            return;

        int n = anchorList.size();

        // cache; null items denote anchors already found.
        Anchor[] anchors = new Anchor[n];
        anchorList.toArray(anchors);

        for (URL url : urls)
        {
            if (url.equals(docURL))
                continue;
            
            view.showStatus(Msg.msg("SL.searchingInOtherDoc", 
                                    URLUtil.toLabel(url)));
            
            Links links = null;

            try {
                links = Links.getLinks(url, types);
            } catch (IOException ignored) {
            }

            if (links == null)
                continue;

            for (int i = 0; i < anchors.length; ++i) {
                Anchor anchor = anchors[i];

                if (anchor != null) {
                    String ref = (anchor.name != ROOT_ANCHOR_NAME) ?
                                 anchor.name : null;
                    Link link = new Link(anchor.type, sourceURL, ref);
                    
                    // The first member containing an equivalent link supplies the target URL; the
                    // anchor is then marked found and is not looked up again.
                    if (links.containsEquivalentLink(link)) {
                        URL linkURL = LinkXPointerScheme.getLinkURL(url, link);
                        addTarget(targetList, new Target(link, linkURL));
                        
                        if (--n == 0)
                            return;
                        
                        anchors[i] = null; // "found".
                    }
                }
            }
        }
    }

    private void findPreviousLink(List<Link> linkList, LinkType[] types,
                                  URL[] urls, URL docURL,
                                  List<Target> targetList, DocumentView view)
    {
        // Scans only the members before the current one, nearest first. For urls [A, B, C, D] with
        // the current document C at index 2, previousURLs becomes [B, A] and the range 0 to 2
        // covers both. An index of 0 or -1 searches nothing.
        int i = ArrayUtil.indexOf(urls, docURL);

        if (i > 0) {
            // The nearest previous member is searched first.
            URL[] previousURLs = ArrayUtil.subArray(urls, 0, i);
            ArrayUtil.reverse(previousURLs);
            findOtherLink(linkList, types, previousURLs, 0, i, targetList, view);
        }
    }

    private void findNextLink(List<Link> linkList, LinkType[] types, URL[] urls,
                              URL docURL, List<Target> targetList, DocumentView view)
    {
        // Scans only the members after the current one. For the current document B at index 1 in
        // [A, B, C, D], C and D are searched in that order.
        int i = ArrayUtil.indexOf(urls, docURL);

        if (i >= 0 && i + 1 < urls.length)
            findOtherLink(linkList, types, urls, i + 1, urls.length, targetList, view);
    }

    private void findOtherLink(List<Link> linkList, LinkType[] types,
                               URL[] urls, int iStart, int iEnd,
                               List<Target> targetList, DocumentView view)
    {
        // No URL is skipped in this loop, because both callers pass ranges that already exclude
        // the current document. n and the nulled slots work as in findAnchor.
        int n = linkList.size();

        // cache; null items denote links already found.
        Link[] links = new Link[n];
        linkList.toArray(links);

        // Documents are scanned in the order of urls, and each link is matched in the first document
        // that contains an equivalent link.
        for (int i = iStart; i < iEnd; ++i) {
            URL url = urls[i];
            
            view.showStatus(Msg.msg("SL.searchingInOtherDoc", 
                                    URLUtil.toLabel(url)));

            Links fileLinks = null;

            try {
                // A member that cannot be read is skipped and the scan continues with the next
                // one.
                fileLinks = Links.getLinks(url, types);
            } catch (IOException ignored) {
            }

            if (fileLinks == null)
                continue;

            for (int j = 0; j < links.length; ++j) {
                Link link = links[j];

                if (link != null && fileLinks.containsEquivalentLink(link)) {
                    URL linkURL = LinkXPointerScheme.getLinkURL(url, link);
                    addTarget(targetList, new Target(link, linkURL));

                    if (--n == 0)
                        return;

                    links[j] = null; // "found".
                }
            }
        }
    }
}
