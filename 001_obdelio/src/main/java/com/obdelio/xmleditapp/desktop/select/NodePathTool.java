/*
 * Shows the chain of nodes from the document down to the current selection or caret of the active
 * document view, and turns gestures on that bar into edits of the selection. editingContextChanged
 * reads the view's marks and element editor to decide which item is bold and which gets a dotted
 * orange or red underline, then calls setNode. layoutItems turns that decision into bits of each
 * item's state, and tagWidth and paintTag read those bits when measuring and drawing. The tool
 * registers itself for its own NodePathEvents: nodeSelected selects a node, its children, or opens
 * the contextual menu. The document icon opens a popup built once and refilled on each showing.
 * initApp must run before any event arrives, because most handlers dereference app.
 */
package com.obdelio.xmleditapp.desktop.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.ContextualMenu;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.nodepath.NodePath;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmledit.nodepath.NodePathEvent;
import com.obdelio.xmledit.nodepath.NodePathListener;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.MacroRecorder;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public final class NodePathTool extends NodePath
    implements AppTool, NodePathListener
{
    // App/Java property
    private String helpId;

    /**
     * Set by initApp; null until then, and nodeSelected, editingContextChanged and the menu
     * actions all call methods on it.
     */
    private App app;
    private String id;

    /**
     * Kind of underline under an element tag: UNCHECKED (orange) for a lax element type,
     * UNCONSTRAINED (red) for an any-element type. editingContextChanged also uses UNCONSTRAINED
     * as a temporary "check the type" value.
     */
    private enum Annotate
    {
        NONE, UNCHECKED, UNCONSTRAINED;
    }

    /**
     * Which tag is bold: NODES bolds the last item, IMPLICIT_ELEMENT bolds the item before the
     * last one, and NONE and TEXT bold nothing.
     */
    private enum Select
    {
        NONE, TEXT, NODES, IMPLICIT_ELEMENT;
    }

    // Item.state

    private static final byte STATE_SELECTED = 1 << 4;
    /**
     * These bits are ORed into Item.state by layoutItems and tested by tagWidth and paintTag.
     */
    private static final byte STATE_UNCHECKED = 1 << 5;
    private static final byte STATE_UNCONSTRAINED = 1 << 6;

    private Annotate annotate;
    private Select select;

    private Font normalFont, selectFont;
    /**
     * Static and created once by the first constructor, so all instances share them.
     */
    private static float PATTERN[];
    private static BasicStroke STROKE1, STROKE2;

    public NodePathTool()
    {
        super();

        // Set on the field directly because setDragEnabled below ignores its argument.
        dragEnabled = true;

        // Each dash is 2 px long and is followed by a 2 px gap. STROKE2 uses a 2 px phase, so its
        // dashes fall where STROKE1 has gaps.
        if (PATTERN == null) {
            float DASH = AWTUtil.px(2.0f);
            PATTERN = new float[] {DASH, DASH};
            STROKE1 = new BasicStroke(
                AWTUtil.px(1.0f), BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, AWTUtil.px(10.0f),
                PATTERN, 0.0f);
            STROKE2 = new BasicStroke(
                AWTUtil.px(1.0f), BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER, AWTUtil.px(10.0f),
                PATTERN, AWTUtil.px(2.0f));
        }

        Font font = MultiLineJLabel.getLabelFont();
        normalFont = AWTUtil.pxDeriveFont(font, Font.PLAIN, 0);
        selectFont = AWTUtil.pxDeriveFont(font, Font.BOLD, 0);
        setFont(normalFont);

        annotate = Annotate.NONE;
        select = Select.NONE;

        // The tool listens to itself, so its own node clicks reach nodeSelected.
        addNodePathListener(this);
    }

    /**
     * Ignoring every call keeps dragging on, as set in the constructor.
     */
    public void setDragEnabled(boolean enable) {} // read-only

    @Override
    protected Icon createDocumentIcon()
    {
        Icon icon = super.createDocumentIcon();
        return new MenuIcon(icon);
    }

    @Override
    protected String getToolTipText(Document doc)
    {
        // A null from the base class means no tooltip, and it is passed on unchanged.
        String tooltip = super.getToolTipText(doc);
        if (tooltip == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Text that is already HTML is kept verbatim. Plain text is escaped and given an <html>
        // prefix, so the HTML hints appended below render correctly.
        if (tooltip.startsWith("<html>")) {
            sb.append(tooltip);
        } else {
            sb.append("<html>");
            XMLText.escapeXML(tooltip, sb);
        }

        // Each hint goes on its own line, starting with a dash and a non-breaking space in an
        // italic run that NL closes.
        String NL = "</i>";

        sb.append("<br>\n<br>\n-\u00a0<i>");
        XMLText.escapeXML(Msg.msg("dragLocationHint"), sb);
        sb.append(NL);

        sb.append("<br>\n-\u00a0<i>");
        XMLText.escapeXML(Msg.msg("contextualMenuHint"), sb);
        sb.append(NL);

        return sb.toString();
    }

    @Override
    protected String getToolTipText(Node node)
    {
        String tooltip = super.getToolTipText(node);
        if (tooltip == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (tooltip.startsWith("<html>")) {
            sb.append(tooltip);
        } else {
            sb.append("<html>");
            XMLText.escapeXML(tooltip, sb);
        }

        String NL = "</i>";

        sb.append("<br>\n<br>\n-\u00a0<i>");
        XMLText.escapeXML(Msg.msg("NPT.selectNodeHint"), sb);
        sb.append(NL);

        // The hint about selecting child nodes is shown only for element nodes.
        if (node.getType() == Node.Type.ELEMENT) {
            sb.append("<br>\n-\u00a0<i>");
            XMLText.escapeXML(Msg.msg("NPT.selectChildNodesHint"), sb);
            sb.append(NL);
        }

        sb.append("<br>\n-\u00a0<i>");
        XMLText.escapeXML(Msg.msg("NPT.editMenuHint"), sb);
        sb.append(NL);

        return sb.toString();
    }

    @Override
    protected int layoutItems(Item[] items, FontMetrics fm)
    {
        // States are marked before the base layout runs, so tagWidth already measures bold tags in
        // the bold font. Example: with items document, section, para and a text node in
        // IMPLICIT_ELEMENT mode, para is bolded and also receives the underline bit.
        if (items != null) {
            int lastItem = items.length - 1;
            if (lastItem >= 0) {
                Item item = null;

                switch (select) {
                case NODES:
                    item = items[lastItem];
                    break;
                case IMPLICIT_ELEMENT:
                    item = (lastItem > 0 ? items[lastItem-1] : null);
                    break;
                default: /*NONE*/
                    break;
                }

                if (item != null) {
                    item.state |= STATE_SELECTED;
                }

                if (annotate != Annotate.NONE) {
                    item = items[lastItem];

                    // When the last item is not an element (for example a text node at the caret),
                    // the annotation moves to the item before it. A path of one non-element item
                    // gets no annotation.
                    if (item.node.getType() != Node.Type.ELEMENT) {
                        item = (lastItem > 0 ? items[lastItem-1] : null);
                    }

                    if (item != null) {
                        if (annotate == Annotate.UNCHECKED) {
                            item.state |= STATE_UNCHECKED;
                        } else { /*UNCONSTRAINED*/
                            item.state |= STATE_UNCONSTRAINED;
                        }
                    }
                }
            }
        }

        return super.layoutItems(items, fm);
    }

    @Override
    protected int tagWidth(Item item, FontMetrics fm)
    {
       // Selected tags are painted in selectFont, so they must be measured in it too, or the bold
       // text would overflow its slot.
       if ((item.state & STATE_SELECTED) != 0) {
            fm = getFontMetrics(selectFont);
        }

        return fm.stringWidth(item.tag);
    }

    @Override
    protected void paintTag(
        Graphics g, Item item, int x, int y, Color fg, boolean tagBackgroundIsSpecial)
    {
        if ((item.state & STATE_SELECTED) != 0) {
            g.setFont(selectFont);
        } else {
            g.setFont(normalFont);
        }

        super.paintTag(g, item, x, y, fg, tagBackgroundIsSpecial);

        if ((item.state & (STATE_UNCHECKED | STATE_UNCONSTRAINED)) != 0) {
            FontMetrics fm = g.getFontMetrics(g.getFont());
            // The line sits near the bottom of the text box, in the descent area under the tag.
            int baseline = MARGIN_HEIGHT + fm.getAscent() + fm.getDescent() - 1;

            int right = x + item.width - 1;

            if ((item.state & STATE_UNCHECKED) != 0) {
                g.setColor(Color.orange);
            } else {
                g.setColor(Color.red);
            }

            int descent = fm.getDescent();

            // A descent of 3 px or more leaves room for two stacked rows. Otherwise a single solid
            // line is drawn in the current stroke.
            if (descent > 2) { // Room for a double dotted line.
                Graphics2D g2 = (Graphics2D) g;
                Stroke savedStroke = g2.getStroke();
                AWTUtil.setLineAntialiasing(g, false);

                g2.setStroke(STROKE1);
                g2.drawLine(x, baseline, right, baseline);

                // The second row is 1 px higher and drawn with the shifted dash phase, so the two
                // rows form a checkered dotted band.
                baseline -= AWTUtil.px(1);

                g2.setStroke(STROKE2);
                g2.drawLine(x, baseline, right, baseline);

                g2.setStroke(savedStroke);
                // Antialiasing is turned on again after it was disabled to keep the 1 px dashes
                // crisp.
                AWTUtil.setLineAntialiasing(g, true);
            } else {
                g.drawLine(x, baseline, right, baseline);
            }
        }
    }

    // Document menu
    // -------------------------------------------------------------------------

    private JPopupMenu documentMenu;
    /**
     * The number of fixed items created once. Items past this index are rebuilt at each showing.
     */
    private int documentMenuSize;

    @Override
    protected void showDocumentMenu(MouseEvent e)
    {
        // The menu is built lazily the first time it is shown.
        if (documentMenu == null) {
            documentMenu = createDocumentMenu();
            documentMenuSize = documentMenu.getComponentCount();
        }

        // The fixed items are enabled according to the document and the
        // attribute items which follow them are rebuilt each time.

        enableDocumentMenuItems(documentMenu);

        documentMenu.show(this, e.getX(), e.getY());
    }

    private JPopupMenu createDocumentMenu()
    {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item;

        item = new JMenuItem(Msg.msg("copyDocumentLocation"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                URL url = getDocumentURL();
                if (url != null) {
                    File file = URLUtil.urlToFile(url);
                    String location;
                    // A local file's path is copied when the URL maps to one; otherwise the full
                    // URL text is copied.
                    if (file != null) {
                        location = file.getPath();
                    } else {
                        location = url.toExternalForm();
                    }

                    // The text goes into the system clipboard held by the app's XML clipboard.
                    ClipboardHelper.setString(
                        app.getCommandEnv().getXMLClipboard().clipboard,
                        location);
                }
            }
        });
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem(Msg.msg("openContainingFolder"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                URL url = getDocumentURL();
                if (url != null) {
                    HelperApplications.openContainingFolder(url, app.getFrameHost());
                }
            }
        });
        menu.add(item);

        return menu;
    }

    private void enableDocumentMenuItems(JPopupMenu menu)
    {
        // The loop removes from the end down to documentMenuSize, so only the attribute and
        // customize items from the previous showing are dropped.
        for (int i = menu.getComponentCount()-1; i >= documentMenuSize; --i) {
            menu.remove(i);
        }

        // Component 0 is the copy-location item. Index 1 is the separator, so the open-folder item
        // is at index 2.
        JMenuItem item = (JMenuItem) menu.getComponent(0);
        URL url = getDocumentURL();
        item.setEnabled(url != null);

        item = (JMenuItem) menu.getComponent(2);
        item.setEnabled(url != null &&
                        HelperApplications.canOpenContainingFolder(url));

        addCustomizeNodePathItems();
    }

    private void addCustomizeNodePathItems()
    {
        Document doc = getDocument();
        if (doc == null) {
            return;
        }

        // Attribute items are added only when a part registered under this id is a
        // CustomizeNodePathAction and is currently enabled.
        AppPart part = app.getPart("customizeNodePathAction");
        if (part == null || !(part instanceof CustomizeNodePathAction)) {
            return;
        }
        final CustomizeNodePathAction customizeNodePathAction =
            (CustomizeNodePathAction) part;
        if (!customizeNodePathAction.isEnabled()) {
            return;
        }

        NodePathAttributes attrs = NodePathAttributes.get(doc);
        if (attrs != null) {
            NodePathAttributes.Entry[] entries = attrs.entries;
            int count = entries.length;

            if (count > 0) {
                documentMenu.addSeparator();

                for (int i = 0; i < count; ++i) {
                    final NodePathAttributes.Entry entry = entries[i];
                    // The current visibility is captured when the menu is built. Since the menu is
                    // rebuilt on each showing, toggling to !show always inverts the state the user
                    // saw.
                    final boolean show = entry.show;
                    String name = entry.attributeName.format(true, doc);

                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(
                        Msg.msg("NPT.showAttribute", name), show);

                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            customizeNodePathAction.toggleEntry(entry, !show);
                        }
                    });

                    documentMenu.add(item);
                }
            }
        }

        // The separator and the customize item are added even when the document has no attribute
        // entries.
        documentMenu.addSeparator();

        JMenuItem item = new JMenuItem(customizeNodePathAction);
        // The tooltip the item inherits from the action is removed.
        item.setToolTipText(null);
        documentMenu.add(item);
    }

    // Node selection from document component
    // -------------------------------------------------------------------------

    public void nodeSelected(NodePathEvent e)
    {
        int ctrlMask;
        if (SystemUtil.IS_MAC_OS) {
            ctrlMask = InputEvent.META_MASK;
        } else {
            ctrlMask = InputEvent.CTRL_MASK;
        }

        DocumentView docView = app.getActiveXMLDocumentView();
        if (docView != null) {
            Node node = e.node;
            int mod = e.modifiers;

            // Modifiers are compared exactly, so a click with any extra key or button matches no
            // branch and does nothing. A plain left click selects the node, and Shift with a left
            // click selects its children. A right click, or Ctrl with a left click on macOS,
            // selects the node and opens the contextual menu.
            if (mod == InputEvent.BUTTON1_MASK) {
                selectNode(docView, node);
            } else if (mod == (InputEvent.BUTTON1_MASK|InputEvent.SHIFT_MASK)) {
                selectChildNodes(docView, node);
            } else if (mod == InputEvent.BUTTON3_MASK ||
                       (SystemUtil.IS_MAC_OS &&
                        mod == (InputEvent.CTRL_MASK|InputEvent.BUTTON1_MASK))) {
                selectNode(docView, node);

                CommandMenu menu = ContextualMenu.buildMenu(docView, -1, -1);
                if (menu != null) {
                    GadgetPanel gadgetPanel = docView.getGadgetPanel();
                    Point p = e.point;
                    // Show the menu just below the clicked tag.
                    p = SwingUtilities.convertPoint(
                        this, p.x, getHeight()-MARGIN_HEIGHT, gadgetPanel);

                    CommandMenu.showMenu(menu, docView, p.x, p.y);
                }
            }
        }
    }

    /**
     * Does nothing when the node is already selected. Otherwise any macro recording is disposed
     * with a "not recordable" message before the selection changes.
     */
    private static final void selectNode(DocumentView docView, Node node)
    {
        int flags = 0;

        if (docView.getSelectedNode() != node) {
            MacroRecorder recorder = docView.getMacroRecorder();

            if (recorder != null) {
                recorder.dispose(Msg.msg("NPT.notRecordable"));
            }

            docView.selectNode(node);
        }
    }

    /**
     * Selects the node first, so the registry's "selectNode" command with parameter "children"
     * acts on it. The command runs only if it is a CommandBase and prepare accepts it.
     */
    private static final void selectChildNodes(DocumentView docView, Node node)
    {
        selectNode(docView, node);

        Command cmd = docView.getCommandRegistry().getCommand("selectNode");

        if (cmd != null && cmd instanceof CommandBase) {
            CommandBase ct = (CommandBase) cmd;
            if (ct.prepare(docView, "children", -1, -1)) {
                ct.execute(docView, "children", -1, -1);
            }
        }
    }

    // AppTool
    // -------------------------------------------------------------------------

    public void setHelpId(String id) { helpId = id; }
    public String getHelpId() { return helpId; }

    /**
     * Must be called before the tool receives events or context changes.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences() {}
    public void flushPreferences() {}

    /**
     * A different editor means a different selection, so the whole path is recomputed.
     */
    public void activeEditorChanged()
    {
        editingContextChanged();
    }

    /**
     * Decision: with a node mark, NODES is used. With only a caret, IMPLICIT_ELEMENT is used, or
     * TEXT when a distinct mark exists. Without a view, nothing is selected and setNode(null) is
     * called. Example: caret and mark both at offset 5 of one text node gives IMPLICIT_ELEMENT,
     * while mark at offset 9 gives TEXT with no underline.
     */
    public void editingContextChanged()
    {
        Node selnode = null;
        select = Select.NONE;
        annotate = Annotate.NONE;

        DocumentView docView = app.getActiveDocumentView();

        if (docView != null) {
            // a) Node selection?

            MarkManager mm = docView.getMarkManager();
            NodeMark selmark = mm.getSelected();

            if (selmark == null) {
                // b) Implicit element?

                TextLocation dot = mm.getDot();

                if (dot != null) {
                    selnode = dot.getNode();

                    TextLocation mark = mm.getMark();

                    // A range counts as selected when the mark is in another text node or at
                    // another offset than the caret.
                    if (mark != null &&
                        (mark.getTextNode() != dot.getTextNode() ||
                         mark.getOffset() != dot.getOffset())) {
                        // => Text selection.
                        select = Select.TEXT;
                    } else {
                        // => Implicit element.
                        select = Select.IMPLICIT_ELEMENT;
                        annotate = Annotate.UNCONSTRAINED;
                    }
                }
            } else {
                // => Node selection.
                selnode = selmark.getNode();
                select = Select.NODES;
                annotate = Annotate.UNCONSTRAINED;
            }
        }

        // UNCONSTRAINED here only means "inspect the element type"; it is reached only when
        // docView and selnode are non-null. The flag is reset and then set again only for a lax or
        // any-element type.
        if (annotate == Annotate.UNCONSTRAINED) {
            // Is the selected element edited with a lax or unconstrained
            // element type?

            annotate = Annotate.NONE;

            ElementEditor editor = docView.getElementEditor();

            // No underline is computed when the document type is AnyDocumentType.
            if (!(editor.getDocumentType() instanceof AnyDocumentType)) {
                Element selelement;
                if (selnode.getType() == Node.Type.ELEMENT) {
                    selelement = (Element) selnode;
                } else {
                    // A non-element node is judged by its parent element; a node without one gets
                    // no underline.
                    selelement = selnode.getParentElement();
                }

                if (selelement != null) {
                    // The element editor is pointed at the element so that getEditedElementType
                    // reports that element's type.
                    editor.editElement(selelement);
                    ElementType eltype = editor.getEditedElementType();

                    if (eltype instanceof LaxElementType) {
                        annotate = Annotate.UNCHECKED;
                    } else if (eltype instanceof AnyElementType) {
                        annotate = Annotate.UNCONSTRAINED;
                    }
                }
            }
        }

        // Passing the same or a new node makes the base class lay the items out again, which
        // applies the new select and annotate values.
        setNode(selnode);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    public void namespacePrefixesChanged()
    {
        // Resetting the same node relayouts the tags, so changed prefixes appear in them.
        setNode(getNode()); // refresh
    }

    public void validityStateChanged() {}

    public void saveStateChanged() {}

    public void undoStateChanged()
    {
        // Undo can change the nodes or their names, so the path is rebuilt from the current node.
        setNode(getNode()); // refresh
    }

    public void destroyApp() {}
}
