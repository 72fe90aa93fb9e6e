/*
 * Collects the visible text gadgets that make up one screen line relative to a position in a text
 * node: the line containing it (CURRENT), or the line above or below (PREVIOUS, NEXT). get finds
 * the TextNodeViewText gadget that holds the offset, then walks gadgets of that node and, through
 * Traversal, of neighbouring text nodes. processGadget groups gadgets whose vertical ranges
 * overlap into bounds and records each one as a Part. The results are read with getParts,
 * getPartCount and getBounds after get; the arrays and rectangle are reused, so the next get
 * overwrites them.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewText;

import java.awt.Point;
import java.awt.Rectangle;

final class TextLineParts implements Traversal.Handler, RectangleList {
    /**
     * Both codes are negative so callers can tell them apart from a part count, which is 0 or
     * more.
     */
    public static final int NO_TEXT_NODE_VIEW = -2;
    public static final int NO_TEXT_NODE_VIEW_TEXT = -1;

    public static enum Op { CURRENT, PREVIOUS, NEXT };

    /**
     * Root-relative position of a gadget on the collected line.
     */
    public static class Part {
        public int x, y;
        public Gadget gadget;
    };

    /**
     * Grows on demand and keeps its Part objects for reuse; only the first partCount entries
     * belong to the current result.
     */
    private Part[] parts;
    private int partCount;

    private Rectangle bounds;
    private int rootWidth, rootHeight;
    private int viewIndex;
    private GadgetListImpl gadgetList;
    private GadgetListImpl gadgetList2;
    private Point point;
    /**
     * When true, the first gadget off the current line starts a new line instead of ending the
     * scan; it is cleared after that one crossing.
     */
    private boolean crossLine;

    /**
     * Direction in which processTextNode walks another node's gadgets, matching the direction of
     * the traversal in progress.
     */
    private boolean backwards;

    public TextLineParts() {
        this.parts = new Part[0];
        this.partCount = 0;

        this.bounds = new Rectangle();

        this.gadgetList = new GadgetListImpl();
        this.gadgetList2 = new GadgetListImpl();
        this.point = new Point();
    }

    /**
     * Resets bounds and partCount first, so early returns leave an empty result.
     */
    public int get(Op op, TextNode text, int offset, int viewIndex) {
        this.bounds.x = this.bounds.y = this.bounds.width = this.bounds.height =
            0;
        partCount = 0;

        // The node's view for this view index is stored as document listener data; without it
        // there is nothing to measure.
        TextNodeView view = (TextNodeView) text.getDocumentListenerData(
            viewIndex);
        if(view == null) {
            return NO_TEXT_NODE_VIEW;
        }

        gadgetList.removeAll();
        view.getTextGadgets(gadgetList, viewIndex);

        int start = -1;
        for(int i = 0; i < gadgetList.size; ++i) {
            Gadget gadget = gadgetList.list[i];

            if((gadget instanceof TextNodeViewText)) {
                TextNodeViewText gadget2 = (TextNodeViewText) gadget;
                // A positive result identifies the gadget holding the offset; this object is
                // passed as the RectangleList, and its appendRectangle discards what it receives.
                if(gadget2.modelToGadget(offset, 0, this) > 0) {
                    start = i;
                    break;
                }
            }
        }

        if(start < 0) {
            return NO_TEXT_NODE_VIEW_TEXT;
        }

        // The root size taken from the first gadget bounds the visibility test in processGadget.
        RootGadget rootGadget = gadgetList.list[0].getRoot();
        rootWidth = rootGadget.width;
        rootHeight = rootGadget.height;
        this.viewIndex = viewIndex;

        switch(op) {
        // A forward pass collects the current line; it stops at the first gadget below, continuing
        // into following nodes if this node runs out. A backward pass with crossLine set then
        // absorbs the rest of the current line, restarts at the first gadget above, and collects
        // that line until a gadget fits neither.
        case PREVIOUS:
            {
                int i;

                crossLine = false;
                for(i = start; i < gadgetList.size; ++i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i >= gadgetList.size) {
                    backwards = false;
                    Traversal.traverseAfter(text, this);
                }

                // At this point we have our part.

                // Now search for the previous part on the same line as current
                // part.
                crossLine = true;
                for(i = start - 1; i >= 0; --i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i < 0) {
                    backwards = true;
                    Traversal.traverseBefore(text, this);
                }

                // crossLine = true indicates that we have seen only one line of
                // text view gadgets so far. In this case, ignore this line
                // because it is the line that contains the text view gadget that
                // we looked for in the first place.

                if(crossLine) {
                    this.bounds.x = this.bounds.y =
                        this.bounds.width = this.bounds.height = 0;
                    this.partCount = 0;
                }
                break;
            }
        // Mirror of PREVIOUS: the backward pass fixes the current line, then a forward pass with
        // crossLine set switches to the line below.
        case NEXT:
            {
                int i;

                crossLine = false;
                for(i = start; i >= 0; --i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i < 0) {
                    backwards = true;
                    Traversal.traverseBefore(text, this);
                }

                // At this point we have our part.

                // Now search for the next line of text view gadget(s) which
                // follows this part.
                crossLine = true;
                for(i = start + 1; i < gadgetList.size; ++i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i >= gadgetList.size) {
                    backwards = false;
                    Traversal.traverseAfter(text, this);
                }

                // crossLine = true indicates that we have seen only one line of
                // text view gadgets so far. In this case, ignore this line
                // because it is the line that contains the text view gadget that
                // we looked for in the first place.

                if(crossLine) {
                    this.bounds.x = this.bounds.y =
                        this.bounds.width = this.bounds.height = 0;
                    this.partCount = 0;
                }
                break;
            }
        // CURRENT scans both directions with crossLine false, so each scan stops at the first
        // gadget off the line, and the result is the whole current line.
        default:
            {
                int i;

                crossLine = false;
                for(i = start; i < gadgetList.size; ++i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i >= gadgetList.size) {
                    backwards = false;
                    Traversal.traverseAfter(text, this);
                }

                // At this point we have our part.

                // Now search backwards for part(s) which precede the first part
                // and are on the same line as it.
                for(i = start - 1; i >= 0; --i) {
                    if(!processGadget(gadgetList.list[i])) {
                        break;
                    }
                }

                if(i < 0) {
                    backwards = true;
                    Traversal.traverseBefore(text, this);
                }
                break;
            }
        }

        return partCount;
    }

    /**
     * Returns true to continue the scan and false to stop. Non-text gadgets and gadgets lying
     * entirely outside the root area are skipped.
     */
    private boolean processGadget(Gadget gadget) {
        if(!(gadget instanceof TextNodeViewText)) {
            return true;
        }

        point.x = point.y = 0;
        gadget.gadgetToRoot(point);

        if(!(point.x < rootWidth && point.y < rootHeight &&
                        (point.x + gadget.width) > 0 &&
                        (point.y + gadget.height) > 0))
        {
            return true;
        } else if(bounds.height <= 0) {
            bounds.x = point.x;
            bounds.y = point.y;
            bounds.width = gadget.width;
            bounds.height = gadget.height;

            addPart(point, gadget);
            return true;
        } else if((point.y >= bounds.y &&
                        point.y < bounds.y + bounds.height) ||
                ((point.y + gadget.height) > bounds.y &&
                        (point.y + gadget.height) <= bounds.y + bounds.height) ||
                (bounds.y >= point.y &&
                        bounds.y < point.y + gadget.height) ||
                ((bounds.y + bounds.height) > point.y &&
                        (bounds.y + bounds.height) <= point.y + gadget.height))
        {
            union(bounds, point.x, point.y, gadget.width, gadget.height);

            addPart(point, gadget);
            return true;
        } else if(crossLine) {
            bounds.x = point.x;
            bounds.y = point.y;
            bounds.width = gadget.width;
            bounds.height = gadget.height;

            partCount = 0;

            addPart(point, gadget);
            crossLine = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grows to max(10, twice the length), so the first part allocates 10 slots and later growth
     * gives 20, 40 and so on; new slots are filled with Part objects so addPart never meets null.
     */
    private void addPart(Point point, Gadget gadget) {
        if(partCount == parts.length) {
            Part[] array = new Part[Math.max(10, 2 * parts.length)];
            System.arraycopy(parts, 0, array, 0, parts.length);
            for(int i = parts.length; i < array.length; ++i) {
                array[i] = new Part();
            }

            parts = array;
        }

        Part part = parts[partCount++];
        part.x = point.x;
        part.y = point.y;
        part.gadget = gadget;
    }

    /**
     * Empty input is ignored; an empty result is replaced by the input instead of being merged
     * with its zero-size origin.
     */
    private static final void union(
            Rectangle result, int x, int y, int width, int height) {
        if(width > 0 && height > 0) {
            if(result.width > 0 && result.height > 0) {
                int x1 = Math.min(result.x, x);
                int x2 = Math.max(result.x + result.width, x + width);
                int y1 = Math.min(result.y, y);
                int y2 = Math.max(result.y + result.height, y + height);

                result.x = x1;
                result.y = y1;
                result.width = x2 - x1;
                result.height = y2 - y1;
            } else {
                result.x = x;
                result.y = y;
                result.width = width;
                result.height = height;
            }
        }
    }

    public Part[] getParts() {
        return parts;
    }

    public int getPartCount() {
        return partCount;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    // RectangleList

    public void appendRectangle(int x, int y, int width, int height) {
        // Dummy.
    }

    // Traversal.Handler

    public Object enterElement(Element elem) {
        return null;
    }

    public Object leaveElement(Element elem) {
        return null;
    }

    public Object processText(Text text) {
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi);
    }

    public Object processComment(Comment comment) {
        return processTextNode(comment);
    }

    /**
     * Returns the node to stop the traversal as soon as processGadget rejects a gadget, or null to
     * move on to the next node.
     */
    private Object processTextNode(TextNode text) {
        TextNodeView view = (TextNodeView) text.getDocumentListenerData(
            viewIndex);
        if(view == null) {
            return null;
        } else {
            // A second list is used because get still reads gadgetList after the traversal
            // returns.
            gadgetList2.removeAll();
            view.getTextGadgets(gadgetList2, viewIndex);

            if(backwards) {
                for(int i = gadgetList2.size - 1; i >= 0; --i) {
                    Gadget gadget = gadgetList2.list[i];
                    if(!processGadget(gadget)) {
                        return text;
                    }
                }
            } else {
                for(int i = 0; i < gadgetList2.size; ++i) {
                    Gadget gadget = gadgetList2.list[i];
                    if(!processGadget(gadget)) {
                        return text;
                    }
                }
            }

            return null;
        }
    }
}
