/*
 * Supplies the choices for editing an element's class attribute: each list holds the class names
 * already used anywhere in the document by elements with the same name as the edited one.
 * createChoices wraps listItems in a choices object whose getAll rebuilds the list from the whole
 * document tree on every call. collectClassNames walks that tree recursively into a set, so a name
 * used many times counts once. Any typed value is accepted, including a whitespace-separated list
 * of names.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Proposes already existing class names.
 */
public final class ClassChoicesFactory implements SetAttribute.ChoicesFactory {
    /**
     * Create a {@code ClassChoicesFactory}.
     */
    public ClassChoicesFactory() {
    }

    //--------------------------------------------------------------------------
    // SetAttribute.ChoicesFactory implementation
    //--------------------------------------------------------------------------

    @Override
    public boolean allowAnyValue() {
        // Values outside the proposed list are accepted, so a class name not yet in the document
        // can be typed.
        return true;
    }

    @Override
    public boolean allowWhitespace() {
        // Whitespace is allowed because a class attribute holds a space-separated list of names.
        return true;
    }

    @Override
    public AutoCompletion.Choices createChoices(Element element, Name attrName,
                                                boolean slowList) {

        // Both branches return the same items; slowList only picks which AutoCompletion choices
        // class wraps them.
        if (slowList) {
            return new AutoCompletion.MinimalChoices(null) {
                    @Override
                    public Object[] getAll() {
                        return listItems(element);
                    }
                };
        } else {
            return new AutoCompletion.SimpleChoices(null) {
                    @Override
                    public Object[] getAll() {
                        return listItems(element);
                    }
                };
        }
    }

    //--------------------------------------------------------------------------

    // Class names used by elements having the same name as docElem,
    // sorted, without the "???" placeholder.
    private static SetAttribute.ListItem[] listItems(Element docElem) {
        // The HashSet drops duplicates, so a class used on ten p elements appears once.
        HashSet<String> names = new HashSet<String>();
        collectClassNames(docElem.getDocument().getRootElement(),
                          docElem.getName(), names);

        names.remove("???");

        String[] sorted = names.toArray(StringList.EMPTY_LIST);
        final int n = sorted.length;
        // An empty set returns the shared NO_LIST_ITEMS array rather than a new empty one.
        if (n == 0) {
            return SetAttribute.NO_LIST_ITEMS;
        }

        if (n > 1) {
            Arrays.sort(sorted);
        }

        SetAttribute.ListItem[] listItems = new SetAttribute.ListItem[n];
        for (int i = 0; i < n; ++i) {
            listItems[i] = new SetAttribute.ListItem(sorted[i], null);
        }

        return listItems;
    }

    private static void collectClassNames(Element elem, Name docElemName,
                                          Set<String> names) {

        // Names are compared by identity, not equals; a matching element contributes every token
        // of its class list, e.g. class="note wide" adds both note and wide.
        if (elem.getName() == docElemName) {
            String[] classNames = elem.getListAttribute(Name.CLASS,
                                                        StringList.EMPTY_LIST);
            for (String name : classNames) {
                names.add(name);
            }
        }

        // Only element children are descended into, so text and other node kinds are skipped while
        // the whole subtree under the root is visited.
        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getType() == Node.Type.ELEMENT) {
                collectClassNames((Element) child, docElemName, names);
            }
        }
    }
}
