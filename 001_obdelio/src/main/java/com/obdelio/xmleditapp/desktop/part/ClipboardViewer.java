/*
 * Shows the current clipboard content in a modal dialog as an image, as plain text or as indented,
 * colored XML, and lets the user turn text into XML and back. createForm reads the clipboard once
 * into textContent and isXMLContent, then builds a scroller and three radio buttons. formatChanged
 * keeps the buttons' selection and enabled state in step with those two fields. The XML and text
 * buttons carry action commands that match textToXML and xmlToText; these rewrite textContent,
 * write it back to the clipboard and refresh the pane through updateTextPane. The pane is first
 * filled after showContent displays the dialog, and close stores the scroller size in a static
 * field for the next dialog.
 */
package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardHelper;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import org.xml.sax.InputSource;

/**
 * Clipboard content dialog.
 */
public final class ClipboardViewer extends DialogBase
{
    private final App app;
    private final XMLClipboard xmlClipboard;

    /**
     * Current content as text; null when the clipboard holds no text, in which case an image is
     * shown instead.
     */
    private String textContent;
    /**
     * Decides whether updateTextPane renders colored HTML or plain text, and which radio button
     * formatChanged selects.
     */
    private boolean isXMLContent;
    
    private JScrollPane scroller;
    private JEditorPane textPane;
    
    private JRadioButton xmlToggle;
    private JRadioButton textToggle;
    private JRadioButton imageToggle;
    private ButtonGroup formatGroup;
    
    /**
     * Set while textToXML or xmlToText runs, so a second conversion request arriving meanwhile
     * returns at once instead of working on half-updated state.
     */
    private boolean changingFormat;
    
    // Used only if textContent contains XML.
    private XMLColorizer colorizer;
    
    /**
     * Shared by all dialogs: computed from the font on first use, then replaced in close by the
     * last scroller size, so each new dialog opens at the size the previous one had.
     */
    private static Dimension preferredSize;
    
    public ClipboardViewer(Component dialogAnchor, App app)
    {
        // The final true makes the dialog modal, so showContent's setVisible call blocks until
        // close.
        super(dialogAnchor, Msg.msg("CV.title"), true);
        
        this.app = app;
        xmlClipboard = app.getCommandEnv().getXMLClipboard();

        initialize(dialogAnchor, 106);
        setHelpId("clipboardTool");
        initGlassPane();
    }

    @Override
    protected Component createForm()
    {
        JPanel contentPane = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        contentPane.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        Font font = new Font(Font.MONOSPACED, Font.PLAIN,
                             contentPane.getFont().getSize());
        
        // Only the very first dialog measures the font; e.g. a 'x' width of 7 px gives a 700x350
        // viewport.
        if (preferredSize == null) {
            // 100x50 times the width of character 'x'.
            FontMetrics fontMetrics = contentPane.getFontMetrics(font);
            int w = fontMetrics.charWidth('x');
            preferredSize = new Dimension(100*w, 50*w);
        }
        
        scroller = new JScrollPane();
        DialogUtil.configureScrollPane(scroller);
        scroller.setPreferredSize(preferredSize);
        contentPane.add(scroller, BorderLayout.CENTER);
        
        // Initialize textContent.
        
        textContent = xmlClipboard.get();
        isXMLContent = false;

        // getInfo is only asked when there is text, so isXMLContent stays false for image or empty
        // clipboards.
        if (textContent != null) {
            isXMLContent = xmlClipboard.getInfo(null).isXMLContent;
        }
        
        // An image is shown only when the clipboard offers no text at all; text always wins.
        if (textContent == null &&
            ClipboardHelper.hasImage(xmlClipboard.clipboard)) {
            // Just show the image.

            Image image = ClipboardHelper.getImage(xmlClipboard.clipboard);

            // getImage can still give null after hasImage; the empty-string fallback then creates
            // an empty text pane below instead of leaving the viewport blank.
            if (image != null) {
                JLabel imageLabel = new JLabel(new ImageIcon(image));
                scroller.setViewportView(imageLabel);
            } else {
            	// Display an empty textPane.
            	textContent = "";
            	isXMLContent = false;
            }
        }
        
        // Reached both for real clipboard text and for the empty-string fallback above, so
        // textPane exists whenever textContent is non-null, which updateTextPane relies on.
        if (textContent != null) {
            textPane = new JEditorPane();
            textPane.setBackground(UIManager.getColor("TextField.background"));
            textPane.setForeground(UIManager.getColor("TextField.foreground"));
            textPane.setFont(font);
            textPane.setEditable(false);
            
            // A Kit for MIME type "text/html".
            HTMLEditorKit kit = (HTMLEditorKit)
                textPane.getEditorKitForContentType("text/html");
            // Installs the HTML kit up front; updateTextPane later switches the content type per
            // format.
            textPane.setEditorKit(kit);

            scroller.setViewportView(textPane);
        }

        JPanel footer = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 0));
        contentPane.add(footer, BorderLayout.SOUTH);

        String label;

        label = Msg.msg("CV.format");
        JLabel footerLabel = new JLabel(label);
        footer.add(footerLabel);

        label = Msg.msg("CV.xml");
        xmlToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(xmlToggle, label);
        xmlToggle.addActionListener(this);
        xmlToggle.setActionCommand("textToXML");
        footer.add(xmlToggle);
        
        label = Msg.msg("CV.text");
        textToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(textToggle, label);
        textToggle.addActionListener(this);
        textToggle.setActionCommand("xmlToText");
        footer.add(textToggle);
        
        label = Msg.msg("CV.image");
        imageToggle = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(imageToggle, label);
        // The image button gets no listener or command; it only reports the current state and
        // formatChanged keeps it disabled.
        footer.add(imageToggle);
        
        formatGroup = new ButtonGroup();
        formatGroup.add(xmlToggle);
        formatGroup.add(textToggle);
        formatGroup.add(imageToggle);
        
        // Sets the initial selection and enabled state from the content just read.
        formatChanged();
        return contentPane;
    }
    
    private void formatChanged()
    {
        // Exactly one button is selected: image when there is no text, else XML or text according
        // to isXMLContent.
        if (textContent == null) {
            imageToggle.setSelected(true);
        } else if (isXMLContent) {
            xmlToggle.setSelected(true);
        } else {
            textToggle.setSelected(true);
        }

        // Cannot convert the content to an image.
        imageToggle.setEnabled(false);
        
        // Conversion between text and XML is only offered when there is text content.
        textToggle.setEnabled(textContent != null);
        xmlToggle.setEnabled(textContent != null);
    }
    
    public void textToXML()
    {
        // Returns early while another conversion is running.
        if (changingFormat) {
            return;
        }
        
        changingFormat = true;
        waitCursor(true);
        
        try {
            String newTextContent = convertTextToXML(textContent);

            // On failure the selection goes back to text, since the user had just picked XML, and
            // both buttons are disabled so the failed conversion cannot be retried; textContent
            // and the clipboard stay unchanged.
            if (newTextContent == null) {
                Alert.showError(this, Msg.msg("CV.cannotConvertTextToXML"));
                
                textToggle.setSelected(true);
                
                textToggle.setEnabled(false);
                xmlToggle.setEnabled(false);
            } else {
                textContent = newTextContent;
                isXMLContent = true;
                
                // The converted XML replaces the clipboard content, so the conversion affects
                // later pastes, not only this view.
                copyToClipboard(textContent);
                updateTextPane();
                formatChanged();
            }
        } finally {
            waitCursor(false);
            changingFormat = false;
        }
    }

    // Returns null if the text cannot be converted to XML.
    private String convertTextToXML(String text)
    {
        boolean isXML = false;
        
        String s = text.trim();
        int i;
        
        // Trim off the XML declaration, if any.
        if (s.startsWith("<?xml ") && (i = s.indexOf("?>")) >= 6) {
            s = s.substring(i+2).trim();
            isXML = true; // Because we start with a XML declaration...
        }
        
        // Text that was empty or only a declaration cannot become XML.
        if (s.length() == 0) {
            return null;
        }
        
        // Without a declaration, the text counts as a whole document only if a document marker
        // appears before the first "</" or "/>"; e.g. "<a>x</a>" has none and is wrapped instead.
        // Text with neither "</" nor "/>" skips the test and is always wrapped.
        if (! isXML) {
            // Try to find out if the input looks like an XML document.
            
            int lt = s.indexOf("</"); // End element.
            if (lt < 0) {
                lt = Integer.MAX_VALUE;
            }
            
            int gt = s.indexOf("/>"); // Empty element.
            if (gt < 0) {
                gt = Integer.MAX_VALUE;
            }
            
            i = Math.min(lt, gt);
            if (i != Integer.MAX_VALUE) {
                // Look for document markers before the first end or empty
                // element.
                
                String head = s.substring(0, i);
                String[] tests = {
                    "http://www.obdelio.com/xmleditor/namespace/clipboard",
                    "<!DOCTYPE ",
                    ":schemaLocation=",
                    ":noNamespaceSchemaLocation=",
                    "<?xml-model "
                };

                for (String test : tests) {
                    if (head.indexOf(test) >= 0) {
                        isXML = true;
                        break;
                    }
                }
            }
        }
        
        Node[] nodes = null;
        PrefixEntry[] pentries = null;
        
        if (isXML) {
            // Parsing as a document may still fail; nodes then stays null and the wrapping path
            // below is tried.
            nodes = loadXMLNodes(s);
        }
        
        // Wrapping in a clipboard element lets fragments such as "<a/><b/>" or bare text like
        // "hello" parse as the children of one root.
        if (nodes == null) {
            // Wrap the text in a clip:clipboard element. 
            
            String xml = wrapText(s, null);
            nodes = loadXMLNodes(xml);
            
            // Text that is not well formed even when wrapped, such as "a < b", cannot be
            // converted.
            if (nodes == null) {
                return null;
            }
            
            Namespace namespace = getActiveNamespace();
            
            // Let's check if the user wants a default namespace for the
            // content...

            if (namespace != null && namespace != Namespace.NONE &&
                getNamespace(nodes) == Namespace.NONE &&
                Alert.approve(this, Msg.msg("CV.useDefaultNS", namespace))) {
                
                // Reload the text, using this default namespace.
                xml = wrapText(s, namespace);
                nodes = loadXMLNodes(xml);
                if (nodes == null) {
                    return null;
                }
                
                // The empty prefix maps the default namespace so the formatted output keeps it
                // unprefixed.
                pentries = new PrefixEntry[] {
                    new PrefixEntry("", namespace)
                };

                // When the first element lies in the clipboard namespace, the clip prefix is kept
                // for it as well.
                if (getNamespace(nodes) == ClipboardFormat.CLIPBOARD_NAMESPACE) {
                    pentries = ArrayUtil.append(
                        pentries,
                        new PrefixEntry("clip", ClipboardFormat.CLIPBOARD_NAMESPACE)
                    );
                }
            }
        }

        String xml = ClipboardFormat.format(nodes, nodes.length, pentries,
                                            false);

        // Only output that begins with an XML declaration is accepted as a successful conversion.
        if (! xml.startsWith("<?xml ")) {
            return null;
        }

        return xml;
    }
    
    /**
     * Parses with space trimming and turns the document into clipboard nodes; null when parsing
     * fails.
     */
    private static Node[] loadXMLNodes(String xml)
    {
        Node[] nodes = null;

        Document doc = loadXML(xml, true);
        if (doc == null) {
            return null;
        }
        
        nodes = ClipboardFormat.docToNodes(doc);
        return nodes;
    }
    
    /**
     * Parses a string into a Document, or gives null on any load error, so callers handle bad
     * input with one null check.
     */
    private static Document loadXML(String xml, boolean trimSpace)
    {
        Document doc = null;

        InputSource source = new InputSource(new StringReader(xml));
        
        // Dummy system ID.
        String name = "(string)";
        // The dummy file URL gives the parser a system ID for the in-memory string; it is resolved
        // against the working directory.
        String systemId = FileUtil.fileToURL(new File(name)).toExternalForm();
        source.setSystemId(systemId);

        DocumentLoader loader = new DocumentLoader();
        
        try {
            doc = loader.load(source); 
        } catch (Exception ex) {
            doc = null;
        }

        // Space trimming is optional: loadXMLNodes asks for it, while indentXML does not, so the
        // indenter works on the text as written.
        if (doc != null && trimSpace) {
            SpaceTrimmer.trimSpace(doc.getRootElement());
        }

        return doc;
    }
    
    /**
     * Builds a clipboard document around raw text; e.g. wrapText("<a/>", null) gives a declaration
     * line, then a clip:clipboard start tag declaring the clip prefix, "<a/>", and the end tag.
     * The text is inserted unescaped, so a stray "&" or "<" makes the later parse fail.
     */
    private static String wrapText(String text, Namespace defaultNamespace)
    {
        StringBuilder xml = new StringBuilder();
        
        xml.append("<?xml version='1.0'?>\n");

        xml.append("<clip:clipboard");
        
        xml.append(" xmlns:clip='");
        xml.append(ClipboardFormat.CLIPBOARD_NAMESPACE.uri);
        xml.append('\'');
        
        if (defaultNamespace != null && defaultNamespace != Namespace.NONE) {
            xml.append(" xmlns='");
            xml.append(defaultNamespace.uri);
            xml.append('\'');
        }
        
        xml.append('>');
        
        xml.append(text);
        
        xml.append("</clip:clipboard>");
        
        return xml.toString();
    }
    
    /**
     * Gives the namespace of the active document's root element, or null when there is no active
     * view or document.
     */
    private Namespace getActiveNamespace()
    {
        Namespace namespace = null;
        
        DocumentView activeView = app.getActiveDocumentView();
        if (activeView != null) {
            Document doc = activeView.getDocument();
            if (doc != null) {
                namespace = doc.getRootElement().getNamespace();
            }
        }
        
        return namespace;
    }
    
    // Returns null if nodes contains no element.
    private static Namespace getNamespace(Node[] nodes)
    {
        Namespace namespace = null;
        
        for (Node node : nodes) {
            if (node.getType() == Node.Type.ELEMENT) {
                namespace = ((Element)node).getNamespace();
                break;
            }
        }
        
        return namespace;
    }
    
    private void copyToClipboard(String textOrXML)
    {
        // The clipboard is updated at once; listeners are told afterwards.
        xmlClipboard.set(textOrXML);

        // Deferred to the event queue so views learn of the change after the current event is
        // handled; the active view is notified if there is one, else the clipboard content tool
        // part is refreshed when present.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                DocumentView dview = app.getActiveDocumentView();
                if (dview != null) {
                    dview.notifyContextChangeListeners();
                } else {
                    AppPart clipboardContentTool =
                        app.getPart("clipboardContentTool");

                    if (clipboardContentTool != null &&
                        clipboardContentTool instanceof ClipboardContentTool) {
                        clipboardContentTool.activeEditorChanged();
                    }
                }
            }
        });
    }
    
    public void xmlToText()
    {
        if (changingFormat) {
            return;
        }
        
        changingFormat = true;
        waitCursor(true);
        
        try {
            // If the XML cannot be parsed, indentXML returns it unchanged, yet it is still marked
            // and shown as plain text.
            textContent = indentXML(textContent, true);
            isXMLContent = false;
            
            copyToClipboard(textContent);
            updateTextPane();
            formatChanged();
        } finally {
            waitCursor(false);
            changingFormat = false;
        }
    }
    
    /**
     * Re-indents XML for display or for text mode; returns the input unchanged when parsing or
     * writing fails.
     */
    private static String indentXML(String xml, boolean dropDeclaration)
    {
        Document doc = loadXML(xml, false);
        if (doc == null) {
            return xml;
        }

        StringWriter writer = new StringWriter();
        DocumentIndenter indenter = new DocumentIndenter(writer);

        // Two-space indent and lines of at most 70 characters.
        indenter.setIndent(2);
        indenter.setMaxLineLength(70);
        indenter.setAddOpenLines(false);
        
        PrefixEntry[] pentries = doc.getPrefixPreferences(true);

        // When the root is the clipboard element, the clip prefix is forced: an existing entry for
        // that namespace is replaced, otherwise one is appended.
        if (doc.getRootElement().getNamespace() == ClipboardFormat.CLIPBOARD_NAMESPACE) {
            // Use prefix "clip" for the clipboard namespace.
            PrefixEntry entry = new PrefixEntry("clip", ClipboardFormat.CLIPBOARD_NAMESPACE);
            
            if (pentries != null) {
                final int length = pentries.length;
                
                int i;
                for (i = 0; i < length; ++i) {
                    if (pentries[i].namespace == ClipboardFormat.CLIPBOARD_NAMESPACE) {
                        pentries[i] = entry;
                        break;
                    }
                }
                
                // The loop ran to the end, so no entry for the clipboard namespace exists yet.
                if (i >= length) {
                    pentries = ArrayUtil.append(pentries, entry);
                }
            } else {
                pentries = new PrefixEntry[] { entry };
            }
        }
        
        if (pentries != null) {
            indenter.setPrefixPreferences(pentries);
        }
        
        try {
            indenter.write(doc);
            
            // Text mode drops the declaration; the display path keeps the original declaration
            // text up to the first "?>", then the indented body.
            if (dropDeclaration) {
                xml = writer.toString();
            } else {
                // Keep the original XML declaration.
                xml = xml.substring(0, xml.indexOf("?>")+2) + "\n" + writer.toString();
            }
            
        } catch (Exception ex) {
            // Keep the original content.
        }

        return xml;
    }
    
    private void updateTextPane()
    {
        // Clears the old content before the content type changes.
        textPane.setText(null);

        String content;

        // XML is shown indented with its declaration and turned into colored HTML; text is shown
        // as is.
        if (isXMLContent) {
            textPane.setContentType("text/html");
            content = colorizeXML(indentXML(textContent, false));
        } else {
            textPane.setContentType("text/plain");
            content = textContent;
        }
        
        try {
            textPane.read(new StringReader(content), null);
        } catch (IOException ex) {
            // Should not happen.
        }
        
        // Scrolls back to the top-left after each refill.
        textPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }
    
    private String colorizeXML(String xml)
    {
        StringBuilder html = new StringBuilder();
        
        html.append("<html><head><title></title></head>\n");
        // The pre block uses the pane's font size in points so colored XML matches the plain-text
        // size.
        html.append("<body text='black' bgcolor='white'><pre style=\"font-size: ");
        html.append(textPane.getFont().getSize());
        html.append("pt; background-color: white; border-width: 0;");
        html.append("margin: 0; padding: 0;\">");
        
        // The colorizer is built once per dialog from the tree view colors and then reused for
        // every refresh.
        if (colorizer == null) {
            TreeViewSettings settings = Editor.getTreeViewFontsAndColors();

            colorizer = new XMLColorizer();
            colorizer.setProcessingInstructionColor(AWTUtil.toHexString(settings.piColor));
            
            // The markup color serves both doctype and entity references.
            String color = AWTUtil.toHexString(settings.markupColor);
            colorizer.setDoctypeColor(color);
            colorizer.setElementColor(AWTUtil.toHexString(settings.elementNameColor));
            colorizer.setAttributeNameColor(AWTUtil.toHexString(settings.attributeNameColor));
            colorizer.setAttributeValueColor(AWTUtil.toHexString(settings.attributeValueColor));
            
            colorizer.setEntityColor(color);
            
            // Text and CDATA share the text color.
            color = AWTUtil.toHexString(settings.textColor);
            colorizer.setTextColor(color);
            colorizer.setCdataColor(color);
            
            colorizer.setCommentColor(AWTUtil.toHexString(settings.commentColor));
            
            // Constructs the colorizer does not recognize are shown in red.
            colorizer.setUnknownColor("red");
        }
        
        // Appends the colored markup into html between the pre tags opened above.
        colorizer.colorize(xml, html);

        html.append("</pre></body></html>\n");
        
        return html.toString();
    }

    // ----------------------------------------------------------------------
    // Closing
    // ----------------------------------------------------------------------

    @Override
    public void close()
    {
        // Save preferred size for next time.
        preferredSize = scroller.getSize();
        // Each saved dimension is at least px(100); e.g. a scroller shrunk to 80x300, with px(100)
        // being 100, is saved as 100x300.
        int px = AWTUtil.px(100);
        
        if (preferredSize.width < px) {
            preferredSize.width = px; 
        }
        
        if (preferredSize.height < px) {
            preferredSize.height = px; 
        }
        
        setVisible(false);
        dispose();
    }

    // ----------------------------------------------------------------------
    // Show
    // ----------------------------------------------------------------------
    
    public void showContent()
    {
        // Sizes and places the dialog before it is shown.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        
        // The queued refill runs while the modal setVisible below is blocking, so the pane is
        // filled once the dialog is on screen; with an image there is no text pane to fill.
        if (textContent != null) {
            // Fill the text pane once the dialog is shown.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateTextPane();
                }
            });
        }
        
        setVisible(true);
    }
}
// end of ClipboardViewer
