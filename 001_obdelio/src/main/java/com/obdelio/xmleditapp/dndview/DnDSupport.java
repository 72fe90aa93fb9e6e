package com.obdelio.xmleditapp.dndview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.HighlightFactory;
import com.obdelio.xmledit.view.TaggedNodeHighlight;
import com.obdelio.xmledit.view.TextLocationHighlight;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 * One instance is installed per DnDDocumentPane by its constructor. It accepts drops through the
 * TransferHandler API and starts drags from mousePressed.
 */
final class DnDSupport
    extends TransferHandler // for *drop*
    implements MouseListener, // for *drag*
               ActionListener // Timer used to hide the drop location.
{
    public final DnDDocumentPane docPane;

    // Reused for *drag* throughout the whole session.
    private DragEvent dragEvent;
    private String draggedText;
    private Image dragImage;

    private TextOffset dropCaret;
    private Node dropAnchor;
    private Timer dropEraseTimer;

    public DnDSupport(DnDDocumentPane docPane)
    {
        this.docPane = docPane;

        // Highlight drop location. This a simple example. No custom
        // colors and stuff. A better example would use a
        // CustomHighlightFactory with colors based upon context.
        HighlightFactory hf = docPane.getDocumentView().
            getHighlightFactory();

        // Drop highlights are configured only for a BasicHighlightFactory.
        if (hf instanceof BasicHighlightFactory)
        {
            BasicHighlightFactory.Settings s = 
                ((BasicHighlightFactory) hf).getSettings();

            if (true)
            {
                TextLocationHighlight.Settings caretSettings = 
                    new TextLocationHighlight.Settings();
                // Give a neutral color to the drop caret so that it
                // doesn't conflict with the blue caret.
                caretSettings.color = Color.darkGray;
                // The key "dropCaret" must match the "class" property put on the mark in
                // showDropLocation. The same applies to "dropAnchor".
                s.put("dropCaret", caretSettings);
            }

            if (true)
            {
                TaggedNodeHighlight.Settings anchorSettings = 
                    new TaggedNodeHighlight.Settings();
                s.put("dropAnchor", anchorSettings);
            }
        }

        // A single DragEvent is reused for every press. reset() moves it.
        dragEvent = new DragEvent(docPane, -1, -1);

        // Erases the drop highlight 3 s after its last update, so a drag that leaves without
        // dropping doesn't leave it behind.
        dropEraseTimer = new Timer(3000, this);
        dropEraseTimer.setRepeats(false);

        // *drop* is handled by a TransferHandler.
        docPane.setTransferHandler(this);
        // *drag* is handled by DnDSupport.
        docPane.addMouseListener(this);
    }

///////////////////////////////////////////////////////////////////////////
// *drag*
///////////////////////////////////////////////////////////////////////////

    public int getSourceActions(JComponent c)
    {
        // Only COPY is offered, and only after mousePressed obtained text. The drag image is built
        // once per press and cached until the next press.
        if (draggedText != null)
        {
            if (dragImage == null)
            {
                // The text form of the dragged XML is preferred; the raw string is used when there
                // is none.
                String text = TextTransferable.draggedXMLToText(
                    draggedText, null);
                if (text == null)
                    text = draggedText;

                dragImage = createDragImage(text);
                setDragImage(dragImage);
            }

            return COPY;
        }

        return NONE;
    }

    private Image createDragImage(String text)
    {
        text = XMLText.collapseWhiteSpace(text);
        // Shorten text for display.
        text = shorten(text, 40);

        return createDragImage(docPane, text);
    }

    // Shortens text longer than length by keeping its start and its end.
    private static String shorten(String text, int length)
    {
        String result = text;

        int textLength = text.length();
        if (textLength > length)
        {
            StringBuilder buf = new StringBuilder(length);
            String suffix, prefix;

            int n;
            if (text.startsWith("<?xml") && 
                (n=text.indexOf("?>")) >= 0)
            {
                text = text.substring(n+"?>".length());
                textLength = text.length();
                buf.append("<?xml\u2026");
                length -= 6; //"<?xml\u2026".length();
            }

            if (textLength > length && length >= 10)
            {
                prefix = text.substring(0, length/2);
                suffix = text.substring(textLength-(length-length/2-1), textLength);
                buf.append(prefix);
                buf.append('\u2026');
                buf.append(suffix);
            }
            else
            {
                buf.append(text);
            }

            result = buf.toString();
        }

        return result;
    }

    // A "sticky note": some black text over a white background surrounded
    // by a thin black line.
    private static BufferedImage createDragImage(DnDDocumentPane docPane, 
        String text)
    {
        Font font = AWTUtil.pxDeriveFont(docPane.getFont(), Font.PLAIN, -1);
        TextIcon icon = new TextIcon(text, font, 
            Color.black, null, docPane);

        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();

        // Padding is at least 2 px, otherwise a quarter of the font size: a 12 px font gives 3.
        int padding = Math.max(2, font.getSize()/4);

        int imageWidth = iconWidth + 2*padding;
        int imageHeight = iconHeight + 2*padding;

        BufferedImage image = new BufferedImage(imageWidth, imageHeight, 
            BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = image.createGraphics();
        try
        {
            g2.setColor(Color.white);
            g2.fillRect(0, 0, imageWidth, imageHeight);

            icon.paintIcon(docPane, g2, padding, padding);

            g2.setColor(Color.black);
            // drawRect covers width+1 by height+1 pixels, so the -1 keeps the border inside the
            // image.
            g2.drawRect(0, 0, imageWidth-1, imageHeight-1);
        }
        finally
        {
            g2.dispose();
        }

        return image;
    }

    /**
     * Returning null when no press produced text means no drag starts.
     */
    protected Transferable createTransferable(JComponent c)
    {
        // *drag* is handled by DnDSupport.

        // If draggedText == null then this handler isn't really a drag
        // source. Only when draggedText != null is one.
        if (draggedText != null)
            return new TextTransferable(draggedText);
        else
            return null;
    }

///////////////////////////////////////////////////////////////////////////
// *drop*
///////////////////////////////////////////////////////////////////////////

    public boolean canImport(TransferHandler.TransferSupport support)
    {
        // *drop* is handled by a TransferHandler.

        if (! support.isDrop())
            return false;

        // Any one of these four flavors is enough to accept. Each accepted case also updates the
        // drop highlight.
        DataFlavor[] flavors = support.getDataFlavors();
        for (int i = 0; i < flavors.length; ++i)
        {
            DataFlavor flavor = flavors[i];

            if (URIListDataFlavor.INSTANCE.equals(flavor))
            {
                // This was probably dropped from a Web browser. Text 
                // dragged from a Web browser is available in several
                // formats, but only this flavor contains a URL.
                showDropLocation(support.
                    getDropLocation().getDropPoint());
                return true;
            }
            else if (DataFlavor.javaFileListFlavor.equals(flavor))
            {
                // This was probably dropped from an OS' desktop.
                showDropLocation(support.
                    getDropLocation().getDropPoint());
                return true;
            }
            else if (TextTransferable.DRAGGED_XML_FLAVOR.equals(flavor))
            {
                // This was dragged from a ObdeLio XML application.
                showDropLocation(support.
                    getDropLocation().getDropPoint());
                return true;
            }
            else if (DataFlavor.stringFlavor.equals(flavor))
            {
                // This was dragged from ... whatever.
                showDropLocation(support.
                    getDropLocation().getDropPoint());
                return true;
            }
        }

        showDropLocation(null); // because canImport is called many times.
        return false;
    }

    private void showDropLocation(Point loc)
    {
        DocumentView docView = docPane.getDocumentView();
        MarkManager markManager = docView.getMarkManager();

        // Without a MarkManager, nothing is drawn and the fields are only cleared.
        if (loc != null && markManager != null)
        {
            TextOffset co = new TextOffset();
            // co becomes null when no text lies under the point.
            if (! docView.pickText(loc.x, loc.y, co))
                co = null;

            Node node = docView.viewToModel(loc.x, loc.y);
            // The anchor is always an element; a non-element node is replaced by its parent
            // element.
            if (node != null && node.getType() != Node.Type.ELEMENT)
                node = node.getParentElement();

            // Marks are touched only when the caret or the anchor moved. Both updates are grouped
            // inside one beginMark/endMark pair.
            boolean caretEqual = ObjectUtil.equals(co, dropCaret);
            boolean nodeEqual = (node == dropAnchor);

            dropCaret = co;
            dropAnchor = node;

            if (! caretEqual || ! nodeEqual)
            {
                markManager.beginMark();

                if (! caretEqual)
                {
                    if (co == null)
                    {
                        markManager.remove("location.dropCaret");
                    }
                    else
                    {
                        markManager.set(
                            "location.dropCaret", co.text, co.offset).
                            putProperty("class", "dropCaret");
                    }
                }

                if (! nodeEqual)
                {
                    if (node == null)
                    {
                        markManager.remove("tagged.dropAnchor");
                    }
                    else
                    {
                        markManager.set("tagged.dropAnchor", node).
                            putProperty("class", "dropAnchor");
                    }
                }

                // The "class" property of each mark names the highlight
                // settings entry ("dropCaret", "dropAnchor") used to
                // display it.

                markManager.endMark();
            }
        }
        else
        {
            dropCaret = null;
            dropAnchor = null;

            if (markManager != null)
            {
                markManager.beginMark();
                markManager.remove("location.dropCaret");
                markManager.remove("tagged.dropAnchor");
                markManager.endMark();
            }
        }

        // The timer restarts on every update while something is shown, and stops once nothing is.
        if (dropCaret == null && dropAnchor == null)
            dropEraseTimer.stop();
        else
            dropEraseTimer.restart();
    }

    /**
     * Flavors are tried in a fixed priority: dragged XML, URI list, file list, plain string. The
     * first non-null result wins. An exception ends the lookup, and if no data was obtained the
     * drop is refused.
     */
    public boolean importData(TransferHandler.TransferSupport support)
    {
        // *drop* is handled by a TransferHandler.

        if (! support.isDrop())
            return false;

        // Hide the drop location.
        showDropLocation(null);

        String data = null;
        // One-element out parameter filled by draggedXMLToText. It stays null for the other
        // flavors.
        URL[] url = new URL[1];

        try
        {
            if (support.isDataFlavorSupported(TextTransferable.DRAGGED_XML_FLAVOR))
            {
                // This was dragged from a ObdeLio XML application.
                String xml = (String) support.getTransferable().
                    getTransferData(TextTransferable.DRAGGED_XML_FLAVOR);
                if (xml != null)
                    data = TextTransferable.draggedXMLToText(xml, url); 
            }

            if (data == null && 
                support.isDataFlavorSupported(URIListDataFlavor.INSTANCE))
            {
                // This was probably dropped from a Web browser.
                Object obj = support.getTransferable().
                    getTransferData(URIListDataFlavor.INSTANCE);
                URI[] list = URIListDataFlavor.uriListFromString((String) obj);
                // Only the first URI is used. The file list case below likewise uses only the
                // first file.
                if (list != null && list.length > 0)
                {
                    data = list[0].toASCIIString();
                }
            }

            if (data == null && 
                support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // This was probably dropped from an OS' desktop.
                List<?> list = (List<?>) support.getTransferable().
                    getTransferData(DataFlavor.javaFileListFlavor);
                if (list.size() > 0)
                {
                    File f = (File) list.get(0);
                    URL u = FileUtil.fileToURL(f);
                    if (u != null)
                        data = u.toExternalForm();
                }
            }

            if (data == null && 
                support.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                // This was dragged from ... whatever.
                data = (String) support.getTransferable().
                    getTransferData(DataFlavor.stringFlavor);
            }
        }
        catch (Exception ignored)
        {
        }

        if (data == null)
            return false;

        Point loc = support.getDropLocation().getDropPoint();
        final DropEvent dropEvent = new DropEvent(docPane, data, url[0], loc.x, loc.y);

        // Find the Gadget which handles DropEvent.DROP.
        final Gadget handler = docPane.findAppEventHandler(dropEvent);
        if (handler == null)
            return false;

        // The drop event is handled after a short delay.
        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                handler.handleAppEvent(dropEvent);
            }
        });
        timer.setRepeats(false);
        timer.start();

        return true;
        
    }

    // dropEraseTimer.
    public void actionPerformed(ActionEvent e)
    {
        showDropLocation(null);
    }

///////////////////////////////////////////////////////////////////////////
// MouseListener, *drag*
///////////////////////////////////////////////////////////////////////////

    // Called when a mouse button is pressed in docPane.
    public void mousePressed(MouseEvent e)
    {
        // Each press discards the previous press's text and image.
        draggedText = null;
        dragImage = null;

        // *drag* is handled by DnDSupport.

        int mx = e.getX();
        int my = e.getY();

        Object result;
        dragEvent.reset(mx, my);
        Gadget handler = docPane.findAppEventHandler(dragEvent);
        if (handler != null)
        {
            int mod = e.getModifiersEx();

            // The document view itself starts a drag only on exactly Alt+button 1. Other gadgets
            // need exactly button 1, and any extra modifier such as Shift cancels the drag.
            if (handler == docPane.getDocumentView())
            {
                // ALT + BTN-1.
                if (mod != (InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK))
                    handler = null;
            }
            else
            {
                // BTN-1.
                if (mod != InputEvent.BUTTON1_DOWN_MASK)
                    handler = null;
            }
        }

        if (handler != null)
            result = handler.handleAppEvent(dragEvent);
        else
            result = null;

        if (result != null && result instanceof CommandResult)
        {
            CommandResult commandResult = (CommandResult) result;
            if (commandResult.status == CommandResult.Status.DONE)
                result = commandResult.value;
            else // ERROR, ABORTED
                result = null;
        }        

        if (result != null)
        {
            // Empty text counts as nothing to drag.
            draggedText = result.toString();
            if (draggedText.length() == 0)
                draggedText = null;
        }

        // No drag session is started unless the handler returned some
        // non-empty text.

        if (draggedText != null)
            // Tell Java that we're ready to initiate a drag gesture.
            exportAsDrag(docPane, e, TransferHandler.COPY);
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }
}
