/*
 * Builds a label gadget from name-value pairs in a style specification: "attribute" gives a
 * LabelVP showing an attribute value, "xpath" gives a label or, with "word-wrap", a paragraph
 * showing an XPath result. "dimmed" fades the text colour, and "async" asks for background
 * evaluation, which is kept only if the user preferences favour it for the document's URL. Names
 * that are not recognised cause the whole list to be read as style properties. Each gadget made is
 * registered with the factory's CustomViewManager, and null is returned on a bad value or when
 * neither attribute nor xpath is given.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.net.URL;

/**
 * A GadgetFactory implementation creating label gadgets.
 */
public class Label
    implements GadgetFactory
{
    /**
     * Creates a label gadget.
     *
     * @param view the StyledElementView.
     * @param role the Role.
     * @param style the Style passed to the gadget's constructor.
     * @param styleSpec the StyleValue's specifying the gadget.
     * @param viewFactory the StyledViewFactory.
     * @return null if an error is detected or if a label gadget must not be
     * created.
     * @see GadgetFactory
     */
    public Gadget createGadget(
        StyledElementView view, StyledElementViewPart.Role role,
        Style style, StyleValue[] styleSpec, StyledViewFactory viewFactory)
    {
        Element element = view.getElement();

        // Set when a name is not recognised; the whole styleSpec is then reread as a style below.
        boolean invalidSpec = false;
        Name attrName = null;
        StringExpr xpathExpr = null;
        boolean wordWrap = false;
        boolean dimmed = false;
        boolean async = false;

        // The length is rounded down to even so a trailing unpaired value is ignored, e.g. 5
        // values give n = 4 and pairs (0,1) and (2,3).
        for (int i = 0, n = (styleSpec.length / 2 * 2); i < n; i += 2) {
            // A name that is not an identifier aborts the whole gadget, not just this pair.
            if (styleSpec[i].type != StyleValue.Type.IDENTIFIER)
                return null;

            String name = styleSpec[i].string;

            if ("attribute".equals(name)) {
                // An attribute name that cannot be resolved means no gadget.
                attrName = styleSpec[i + 1].nameValue(
                    element, viewFactory.getStyleSheet());
                if (attrName == null)
                    return null;
            } else if ("xpath".equals(name)) {
                String xpath = styleSpec[i + 1].stringValue(element);
                if (xpath == null)
                    return null;

                try {
                    // An XPath expression that does not parse means no gadget.
                    xpathExpr = ExprParser.parseStringExpr(
                        xpath, viewFactory.getStyleSheet());
                } catch (ParseException x) {
                    return null;
                }
            } else if ("word-wrap".equals(name))
                wordWrap = styleSpec[i + 1].booleanValue(element, false);
            else if ("dimmed".equals(name))
                dimmed = styleSpec[i + 1].booleanValue(element, false);
            else if ("async".equals(name))
                async = styleSpec[i + 1].booleanValue(element, false);
            else
                invalidSpec = true;
        }

        // A new style is made only when needed; dimming works on a copy, so the shared style is
        // never changed in place.
        if (invalidSpec || dimmed) {
            Style newStyle;

            if (invalidSpec)
                newStyle = StyleValueUtil.valueListToStyle(
                    viewFactory, styleSpec, style, element);
            else
                newStyle = style.copy();

            // If valueListToStyle gives null, the original style is kept and dimming is dropped
            // with it.
            if (newStyle != null) {
                if (dimmed)
                    newStyle.color = dimmed(newStyle.color);

                // shareStyle is given the new style and its result is what the gadget uses.
                style = viewFactory.shareStyle(newStyle);
            }
        }

        Gadget gadget = null;

        // When both are given, "attribute" wins and the xpath is ignored.
        if (attrName != null) {
            gadget = new LabelVP(style, view, role, attrName);

            CustomViewManager customViewManager =
                viewFactory.getCustomViewManager();
            customViewManager.add(
                (CustomViewManager.AttributeValueEditor) gadget, element, attrName);
        } else if (xpathExpr != null) {
            if (async) {
                URL url = null;

                Document doc = element.getDocument();
                if (doc != null)
                    url = doc.getSourceURL();

                // Without a source URL, or when the preferences do not favour it, evaluation falls
                // back to synchronous.
                if (url == null || !AsyncXPathText.isPreferredFor(
                        viewFactory.getDocumentView().getCommandEnv().getUserPreferences(), url))
                    async = false;
            }

            if (wordWrap)
                gadget = new XPathParagraphTextVP(style, view, role, xpathExpr, async);
            else
                gadget = new XPathLabelVP(style, view, role, xpathExpr, async);

            CustomViewManager customViewManager =
                viewFactory.getCustomViewManager();
            // Registered like the attribute case, through the CustomViewManager.XPathLabel
            // interface.
            customViewManager.add((CustomViewManager.XPathLabel) gadget, element);
        }

        // null when neither "attribute" nor "xpath" was given.
        return gadget;
    }

    // ---------------------------------------------------------------------

    protected static final Color dimmed(Color color)
    {
        // Keeps the hue, lowers saturation by 0.6 and raises brightness by 0.2, each clamped to
        // [0, 1]; e.g. red (255,0,0) has HSB (0,1,1), which becomes (0,0.4,1), about
        // (255,153,153).
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(),
                                     color.getBlue(), null);

        // Decrease saturation by a lot.
        hsb[1] -= 0.6f;
        if (hsb[1] < 0.0f)
            hsb[1] = 0.0f;
        else if (hsb[1] > 1.0f)
            hsb[1] = 1.0f;

        // Increase brightness by a bit.
        hsb[2] += 0.2f;
        if (hsb[2] < 0.0f)
            hsb[2] = 0.0f;
        else if (hsb[2] > 1.0f)
            hsb[2] = 1.0f;

        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
}
