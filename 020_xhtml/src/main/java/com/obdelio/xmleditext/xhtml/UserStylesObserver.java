/*
 * Watches edits to the elements that carry an XHTML document's user style sheets and schedules a
 * full view rebuild when one of them is touched. elementChanged scans a batch of events and stops
 * at the first relevant one. Each event kind comes down to element checks made by matches against
 * the shared patterns table. The rebuild is deferred through the view's command environment. It
 * first resets the console and the shared UserStyleSheets object, then rebuilds the view from the
 * current document.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

// Rebuilds the view when an element which specifies user style sheets
// (<link/>, <style/>, <meta/>) is added, removed or modified.
final class UserStylesObserver
    implements CustomViewManager.BasicElementObserver
{
    /**
     * When created by UserStylesSupport, the style sheets and console are the same instances given
     * to the intrinsic style specs, so resetting them here clears the state those specs read.
     */
    public UserStylesObserver(
        UserStyleSheets userStyleSheets, UserStylesConsole console,
        ViewFactoryBase parentFactory)
    {
        this.userStyleSheets = userStyleSheets;
        this.console = console;
        docView = parentFactory.getDocumentView();
    }

    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
    }

    /**
     * A single flag records whether any event in the batch concerns a style-carrying element. The
     * labeled loop exits at the first hit, so at most one rebuild is queued per call, and an empty
     * array queues nothing.
     */
    public void elementChanged(DocumentEvent[] events)
    {
        boolean rebuild = false;

        done:
        for (int i = 0; i < events.length; ++i) {
            DocumentEvent event = events[i];

            switch (event.getType()) {
            case INCLUSION_UPDATED:
            {
                // Both removed and inserted children are checked, since removing a style element
                // changes the styles as much as adding one does.
                InclusionUpdatedEvent ie = (InclusionUpdatedEvent) event;
                Node[] oldChildren = ie.getOldChildren();

                for (Node child : oldChildren) {
                    if (matches(child)) {
                        rebuild = true;
                        break done;
                    }
                }

                Node[] newChildren = ie.getNewChildren();

                for (Node child : newChildren) {
                    if (matches(child)) {
                        rebuild = true;
                        break done;
                    }
                }

                break;
            }
            case CHILD_ADDED:
            case CHILD_REPLACED:
            case CHILD_REMOVED:
            {
                TreeEvent te = (TreeEvent) event;

                // A tree event may carry only one side, for example no old child on an addition;
                // matches returns false for null.
                if (matches(te.getOldChild()) ||
                    matches(te.getNewChild())) {

                    rebuild = true;
                    break done;
                }

                break;
            }
            case ATTRIBUTE_ADDED:
            case ATTRIBUTE_CHANGED:
            case ATTRIBUTE_REMOVED:
            {
                AttributeEvent ae = (AttributeEvent) event;
                Element element = ae.getElementSource();
                Name elementName = element.getName();
                Name attrName = ae.getName();

                // This checks element and attribute names only, before any value, to catch a
                // change that makes an element stop matching. A link whose rel goes from
                // "stylesheet" to "icon", or loses rel, no longer passes matches but still needs a
                // rebuild. Names are compared by reference.
                for (int j = 0; j < patterns.length; ++j) {
                    Object[] pattern = patterns[j];

                    if (pattern[0] == elementName) {
                        if (pattern[1] == null ||
                            pattern[1] == attrName) {

                            rebuild = true;
                            break done;
                        }
                    }
                }

                // This catches changes to other attributes of an element that still matches. For
                // example, changing href on a link whose rel is "stylesheet" misses the name check
                // above but matches here.
                if (matches(element)) {
                    rebuild = true;
                    break done;
                }

                break;
            }
            default:
                break;
            }
        }

        if (rebuild) {
            // The rebuild runs later instead of inside the event callback. Console and style
            // sheets are reset before rebuildView so the new view does not start from their
            // previous state.
            docView.getCommandEnv().invokeLater(new Runnable() {
                    public void run() {
                        console.reset();
                        userStyleSheets.reset();
                        docView.rebuildView(docView.getDocument());
                    }
                });
        }
    }

    // --------------------------------------------------------------------

    private static boolean matches(Node n)
    {
        // Returns true when n is an element whose name equals a row's element name, and, for rows
        // naming an attribute, that attribute is present. Where the row gives a value, the
        // attribute must equal it after whitespace collapsing and lowercasing, so rel="StyleSheet"
        // becomes "stylesheet" and matches the first link row.
        if (n == null || n.getType() != Node.Type.ELEMENT) {
            return false;
        }

        Element e = (Element) n;
        Name elementName = e.getName();

        for (int j = 0; j < patterns.length; ++j) {
            Object[] pattern = patterns[j];

            if (pattern[0] == elementName) {
                // A row without an attribute, the style row, accepts any element of that name.
                if (pattern[1] == null) {
                    return true;
                }

                String v = e.getAttribute((Name) pattern[1]);
                if (v != null) {
                    String lc = (String) pattern[2];

                    if (lc == null) {
                        return true;
                    }

                    v = XMLText.collapseWhiteSpace(v).toLowerCase();
                    if (lc.equals(v)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // --------------------------------------------------------------------

    public final UserStyleSheets userStyleSheets;
    public final UserStylesConsole console;
    private final DocumentView docView;

    /**
     * Both matches and the attribute branch of elementChanged read these rows. There are two link
     * rows because rel may hold either value.
     */
    private static final Object[][] patterns = {
        // ElementName, AttributeName, LowerCaseValue
        // LowerCaseValue == null means "any value".
        {UserStyleSheets.META_ELEMENT, UserStyleSheets.HTTP_EQUIV_ATTR,
         "default-style"},
        {UserStyleSheets.LINK_ELEMENT, UserStyleSheets.REL_ATTR, "stylesheet"},
        {UserStyleSheets.LINK_ELEMENT, UserStyleSheets.REL_ATTR,
         "alternate stylesheet"},
        {UserStyleSheets.STYLE_ELEMENT, null, null}
    };
}
