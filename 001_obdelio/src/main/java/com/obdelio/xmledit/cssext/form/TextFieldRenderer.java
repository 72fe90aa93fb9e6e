/*
 * Renders an editable value as a single-line Swing text field whose width comes from a "columns"
 * style parameter, falling back to 20 columns. setParameters reads that parameter after the
 * superclass has processed the list, and equals and hashCode include columns, so renderers that
 * differ only in width are not treated as equal. getTemplate lazily builds one unwired field,
 * while doCreateComponent builds a fresh field for each editor and attaches document, action,
 * focus and Escape-key handlers that read and set the commit-needed state kept through the
 * superclass. setValue brackets its own text changes with the "settingValue" client property so
 * the document listener does not count them as user edits.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * An implementation of the text-field renderer, which generates a
 * single-line text field.
 * <p>
 * The optional <b>columns</b> parameter specifies the width (ie, the number
 * of columns) of the text field. When it is not specified or not positive,
 * a width of 20 columns is used.
 * <p>
 * Changes made to the text field contents get committed when the user
 * presses the Return key or when the text field loses focus. Pressing the
 * Escape key reverts uncommitted changes.
 */
public class TextFieldRenderer 
    extends ValueEditorRenderer
{
    /** Number of columns; not positive means the default width. */
    public int columns = -1;
    
    /** Cached template. */
    protected JTextField template = null;
    
    public TextFieldRenderer()
    {
        // The public constructor uses the type name "text-field"; the protected one lets
        // subclasses pass their own type name.
        super("text-field");
    }
    
    protected TextFieldRenderer(String type)
    {
        super(type);
    }

    public void setParameters(StyleValue[] parameters, Style style, 
        StyledViewFactory viewFactory, Element context, Name attrName)
    {
        super.setParameters(parameters, style, viewFactory, context, attrName);

        final int n = parameters.length;

        // The list is read as identifier/value pairs, and m = n/2*2 rounds the length down to even
        // so a trailing unpaired value is skipped; e.g. n = 5 gives m = 4 and the pairs (0,1) and
        // (2,3). A key that is not an identifier ends the scan, so every later pair is ignored
        // too.
        for (int m = n/2*2, i = 0; i < m; i += 2) {
            StyleValue p = parameters[i];
            if (p.type != StyleValue.Type.IDENTIFIER) {
                break; // Silently ignored
            }
            String id = p.string;

            p = parameters[i+1];

            // Unknown keys are skipped. If "columns" appears more than once, the last value wins.
            if ("columns".equals(id)) {
                // Any non-positive result, including the -1 passed here, makes getColumns fall
                // back to 20.
                columns = p.intValue(context, -1);
            }
        }        
    }
    
    public int hashCode()
    {
        // XOR-ing columns into the superclass hash keeps hashCode consistent with equals, which
        // also compares columns.
        return super.hashCode() ^ columns;
    }

    public boolean equals(Object obj)
    {
        // Subclass instances also pass this test, and they are compared on the base fields plus
        // columns.
        if (obj != null && obj instanceof TextFieldRenderer) {
            return sameTextFieldRenderer((TextFieldRenderer)obj);
        }
        
        return false;
    }
    
    protected boolean sameTextFieldRenderer(TextFieldRenderer o)
    {
        if (!sameValueEditorRenderer(o)) {
            return false;
        }
 
        return (columns == o.columns);
    }
    
    public Component getTemplate()
    {
        // The template is built on first use and then reused. It gets none of the listeners that
        // doCreateComponent adds.
        if (template == null) {
            template = createTextField();
        }
        
        return template;
    }

    protected JTextField createTextField()
    {
        // Both the template and every per-editor field are built here, so a subclass that
        // overrides this method changes both.
        return new JTextField(getColumns());
    }

    protected int getColumns()
    {
        // Worked values: columns = -1 or 0 gives 20, and columns = 35 gives 35.
        return (columns <= 0) ? 20 : columns;
    }
    
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        // Each editor gets its own field. The listeners below capture this editor and this field.
        final JTextField textField = createTextField();
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                needCommit();
            }
            public void removeUpdate(DocumentEvent e) {
                needCommit();
            }
            // Attribute changes do not change the text, so they are ignored.
            public void changedUpdate(DocumentEvent e) {}
            
            private void needCommit() {
                // Only the first user edit after a commit sets the flag and reports pending
                // changes to the document, because later keystrokes find isCommitNeeded already
                // true. Text set through setValue is excluded by the "settingValue" property.
                if (!Boolean.TRUE.equals(textField.getClientProperty("settingValue")) &&
                    !isCommitNeeded(editor, textField)) {
                    setCommitNeeded(editor, textField, true);
                    SendDocumentEvent.pendingChanges(
                        editor.getView().getModel().getDocument());
                }
            }
        });
        // Sets the property explicitly before any setValue call. A null value would also read as
        // "not setting", because the test uses Boolean.TRUE.equals.
        textField.putClientProperty("settingValue", Boolean.FALSE);
        
        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Return fires an action event. It commits only when an edit is pending, so
                // pressing Return on an unchanged field does nothing.
                if (isCommitNeeded(editor, textField)) {
                    commit(editor, textField, true);
                }
            }
        });
        textField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (isCommitNeeded(editor, textField)) {
                    // On focus loss the field does not commit itself but hands the event to
                    // editor.autoCommit.
                    editor.autoCommit(e);
                }
            }
        });
        // addKeymap with a null name creates an unnamed keymap whose parent is the field's current
        // keymap. The default bindings still resolve through the parent, while Escape is bound
        // only on this field.
        Keymap keymap = JTextComponent.addKeymap(null, 
            textField.getKeymap());
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Escape with a pending edit re-runs configure on this field; with nothing
                    // pending it does nothing.
                    if (isCommitNeeded(editor, textField)) {
                        configure(editor, textField);
                    }
                }
            });
        textField.setKeymap(keymap);
        
        return textField;
    }
    
    protected boolean setValue(ValueEditorVP editor, Component c, String value) 
    {
        JTextField textField = (JTextField)c;
        // setText fires remove and insert document events, so the flag must be TRUE before it and
        // FALSE again after it for those events to be skipped. A null value becomes an empty
        // field.
        textField.putClientProperty("settingValue", Boolean.TRUE);
        textField.setText((value != null) ? value : "");
        textField.putClientProperty("settingValue", Boolean.FALSE);
        return true;
    }
    
    protected String getValue(ValueEditorVP editor, Component c) 
    {
        // Returns the raw text without trimming; an empty field yields "".
        return ((JTextField)c).getText();
    }
    
    protected void showError(ValueEditorVP editor, Component c) 
    {
        // Selecting all the text after the superclass shows the error lets the user type over the
        // whole rejected value.
        super.showError(editor, c);
        ((JTextField)c).selectAll();
    }
    
    public int getFirstBaseLine(ComponentImageBox gadget)
    {
        ValueEditorVP editor = (ValueEditorVP)gadget;
        // The cast requires the gadget to be a ValueEditorVP; the baseline itself comes from
        // FormUtil.
        return FormUtil.getBaseLine(editor); 
    }
    
    /**
     * A text field has a single line: same as the first baseline.
     */
    public int getLastBaseLine(ComponentImageBox gadget)
    {
        return getFirstBaseLine(gadget); 
    }
}
