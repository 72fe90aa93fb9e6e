/*
 * Static helper callable from XPath; uniqueId scans every element of the document for ids made of
 * a prefix and a number, and returns the prefix with the next number.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.XPathUtil;

public final class XPathFunctions implements Constants {

    private XPathFunctions() {}

    // Returns prefix followed by one plus the largest number found after
    // prefix in any id of the document containing elementOrNull.
    // Returns "???" if elementOrNull does not specify an element.
    
    public static String uniqueId(String prefix, NodeIterator elementOrNull) {
        Element parent =  XPathUtil.toElement(elementOrNull);
        if (parent == null) {
            return "???";
        }

        // One-element array shared by the recursion as a running maximum, starting at 0. With ids
        // "fig3", "fig12" and "figA" and prefix "fig", "figA" fails to parse and is ignored,
        // giving "fig13"; with no match the result is "fig1".
        int[] maxNumber = new int[1];
        findMaxNumber(prefix, prefix.length(), parent.getDocument().getRootElement(), maxNumber);
        return prefix + Integer.toString(maxNumber[0] + 1);
    }

    private static void findMaxNumber(String prefix, int prefixLength,
        Element parent, int[] maxNumber_) 
    {
        String id = parent.getAttribute(ID_ATTR);

        if (id != null) {
            id = id.trim();

            if (id.startsWith(prefix)) {
                // A suffix that does not parse keeps -1, which never beats the maximum, so
                // negative suffixes are ignored too.
                int number = -1;

                try {
                    number = Integer.parseInt(id.substring(prefixLength));
                } catch (NumberFormatException nfe) {
                }

                if (number > maxNumber_[0]) {
                    maxNumber_[0] = number;
                }
            }
        }

        for (Node child = parent.getFirstChild(); 
             child != null; 
             child = child.getNextSibling()) 
        {
            if (child.getType() == Node.Type.ELEMENT) {
                findMaxNumber(prefix, prefixLength, (Element) child, maxNumber_);
            }
        }
    }
}
