/*
 * A dialog edits the targetdoc and targetptr of an olink. chooseOlinkTarget lists the documents
 * beside the edited one and fills both combo boxes from the olink's attributes. It then shows the
 * dialog and returns what ok or cancel stored in result. Changing targetdoc refills targetptr with
 * the IDs of the chosen document, keeping the targetptr already typed.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog letting the user choose the targetdoc and targetptr of an olink. The targetdoc choices
 * are the documents found beside the edited one (see {@link OlinkedDocuments}); the targetptr
 * choices are the IDs of the chosen document. Both fields are editable.
 */
final class OlinkTargetChooser extends DialogBase
{
    private JComboBox<String> targetdocCombo;
    private JComboBox<String> targetptrCombo;
    /**
     * Maps each targetdoc to its document's URL; set by chooseOlinkTarget and read whenever
     * targetdoc changes.
     */
    private TreeMap<String, URL> documents;
    /**
     * Holds [targetdoc, targetptr] after ok and null after cancel.
     */
    private String[] result;

    public OlinkTargetChooser(Component dialogAnchor)
    {
        super(dialogAnchor, Msg.msg("OTC.title"),
              OK_CANCEL_BUTTONS|HELP_BUTTON|RESIZABLE);
        setHelpId("set_olink_target_dialog");
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        targetdocCombo = new JComboBox<String>();
        targetdocCombo.setEditable(true);
        // The listener reads documents, which chooseOlinkTarget sets before adding any item.
        targetdocCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The typed targetptr is read before fillTargetptrs empties the list, so it is
                // kept.
                String targetptr = fieldValue(targetptrCombo);
                fillTargetptrs(fieldValue(targetdocCombo), targetptr);
            }
        });
        addField(form, 0, Msg.msg("OTC.targetdoc"), targetdocCombo);

        targetptrCombo = new JComboBox<String>();
        targetptrCombo.setEditable(true);
        addField(form, 1, Msg.msg("OTC.targetptr"), targetptrCombo);

        return form;
    }

    private static void addField(JPanel form, int row, String label,
                                 JComboBox<String> combo)
    {
        GridBagConstraints c = new GridBagConstraints();
        JLabel l = new JLabel(DialogUtil.buttonLabel(label));
        l.setLabelFor(combo);
        DialogUtil.setDisplayedMnemonic(l, label);

        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        // Rows after the first get 5 units of space above; the label gets 5 on its right.
        c.insets.top = (row == 0)? 0 : 5;
        c.insets.right = 5;
        form.add(l, DialogUtil.px(c));

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 0;
        form.add(combo, DialogUtil.px(c));
    }

    private static String fieldValue(JComboBox<String> combo)
    {
        String value = DialogUtil.getTextField(combo).getText().trim();
        // Reads the editor's text, so a value typed rather than picked from the list counts too.
        return (value.length() == 0)? null : value;
    }

    private void fillTargetptrs(String targetdoc, String selected)
    {
        targetptrCombo.removeAllItems();
        // The empty first item lets the user clear targetptr.
        targetptrCombo.addItem("");
        // A targetdoc absent from documents, such as a name typed by hand, gets no ID choices.
        URL url = (targetdoc == null)? null : documents.get(targetdoc);
        if (url != null) {
            for (String id : OlinkedDocuments.listIds(url)) {
                targetptrCombo.addItem(id);
            }
        }
        // The combo is editable, so a targetptr not among the IDs is still shown as is.
        targetptrCombo.setSelectedItem((selected == null)? "" : selected);
    }

    public void ok()
    {
        String targetdoc = fieldValue(targetdocCombo);
        // targetdoc is required: after the error the dialog stays open and result is unchanged.
        if (targetdoc == null) {
            Alert.showError(this, Msg.msg("OTC.noTargetdoc"));
            return;
        }

        // targetptr is null when left blank.
        result = new String[] { targetdoc, fieldValue(targetptrCombo) };
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Shows this dialog initialized with the attributes of olink. Returns
     * <tt>[targetdoc, targetptr]</tt>, where targetptr is null if left blank, or null if the user
     * canceled.
     */
    public String[] chooseOlinkTarget(Element olink, DocumentView view)
    {
        documents = OlinkedDocuments.list(view.getDocument().getSourceURL());

        String targetdoc = olink.getAttribute(OlinkedDocuments.TARGETDOC_ATTR);
        String targetptr = olink.getAttribute(OlinkedDocuments.TARGETPTR_ATTR);

        targetdocCombo.removeAllItems();
        targetdocCombo.addItem("");
        for (String name : documents.keySet()) {
            targetdocCombo.addItem(name);
        }
        targetdocCombo.setSelectedItem((targetdoc == null)? "" : targetdoc.trim());
        // Selecting above may already run the listener; this call fills the IDs using the olink's
        // own targetptr rather than the field's.
        fillTargetptrs((targetdoc == null)? null : targetdoc.trim(), targetptr);

        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */
        pack();
        setLocationRelativeTo(dialogAnchor);

        // Reset so a result left from an earlier use of this dialog is not returned.
        result = null;
        setVisible(true);
        return result;
    }
}
