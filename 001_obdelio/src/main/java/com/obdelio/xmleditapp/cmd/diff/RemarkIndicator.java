/*
 * Returns a RemarkIndicatorTVP for a text node view whose node is an xxe-remark processing
 * instruction, drawn in a bold sans-serif variant of the given style, and null for every other
 * node.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Font;

/**
 * Creates the gadget which represents an <tt>xxe-remark</tt> processing
 * instruction in the editor's GUI.
 **/
public final class RemarkIndicator implements GadgetFactory2 {
    public Gadget createGadget(TextNodeView view, 
                               Style style, StyleValue[] values,
                               StyledViewFactory factory) {
        TextNode node = view.getTextNode();
        if (node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
            "xxe-remark".equals(((ProcessingInstruction) node).getTarget())) {
            // The style is copied so the given one stays unchanged, and the copy keeps its font
            // size. The adjusted copy then goes through factory.shareStyle, and the style that
            // call returns is the one handed to the gadget.
            Style s = style.copy();
            s.fontSpec = FontSpec.get(
                "sans-serif", Font.BOLD, style.fontSpec.size);

            s = factory.shareStyle(s);
            
            return new RemarkIndicatorTVP(s, view);
        }
        return null;
    }
}
