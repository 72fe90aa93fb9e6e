/*
 * Splits an element into two at the text cursor. prepare accepts only a bare dot, with no mark and
 * no second selection. It picks the element to split: either the selected element, or the dot's
 * parent element when the parameter is exactly "[implicitElement]". It then asks the text editor
 * whether that split is possible. `doExecute` splits at the recorded text node and offset inside
 * one mark batch, then moves the dot into the element the editor returns. The three fields carry
 * state from prepare to `doExecute` and are cleared afterwards.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 Splits an element into two elements at the text cursor.
 <p>
 Parameters:
 <ul>
 <li>(none)
 <li>[implicitElement]
 </ul>
*/
public final class Split extends CommandBase {
    private Element splitElement;
    private TextNode splitText;
    private int splitOffset;

    public Split() {
        super(false, true);
    }
    
    public boolean prepare(DocumentView view, String param, int x, int y) {
        splitElement = null;
        splitText = null;
        splitOffset = -1;

        MarkManager marks = view.getMarkManager();
        // Any mark or second selection means a range is selected, so there is no single split
        // point.
        if (marks == null ||
            marks.getMark() != null || marks.getSelected2() != null)
            return false;

        TextLocation dot = marks.getDot();
        if (dot == null)
            return false;

        splitText = dot.getTextNode();
        splitOffset = dot.getOffset();

        NodeMark nmark = marks.getSelected();
        if (nmark == null) {
            // Compared with `equals`, so a parameter with extra text leaves no element and fails.
            if ("[implicitElement]".equals(param))
                splitElement = splitText.getParentElement();
        } else {
            Node node = nmark.getNode();
            // A selected node that is not an element cannot be split.
            if (node.getType() == Node.Type.ELEMENT)
                splitElement = (Element) node;
        }
        if (splitElement == null)
            return false;

        return view.getTextEditor().canSplit(splitElement, splitText);
    }

    public CommandResult doExecute(DocumentView view, String param, 
                                   int x, int y) {
        MarkManager marks = view.getMarkManager();     
        // The removal of SELECTED and the dot move below are grouped into one batch.
        marks.beginMark();

        Element result = 
            view.getTextEditor().split(splitElement, splitText, splitOffset);
        view.describeUndo(Msg.msg("S.split"));

        // Drops the node selection, leaving only the dot inside the element the split returned.
        marks.remove("SELECTED");
        view.moveDotInto(result);

        marks.endMark();
        
        // Releases the references to the document.
        splitElement = null;
        splitText = null;
        splitOffset = -1;

        return CommandResult.DONE;
    }
}
