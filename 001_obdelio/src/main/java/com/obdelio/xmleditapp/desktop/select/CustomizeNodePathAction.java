/*
 * Lets the user choose which attributes appear in the node path of the active customizable
 * configuration, and add one more by name. init shows a dialog with one check box per current
 * entry and a name field, then builds newEntries. exec then passes them to setEntries, which
 * replaces the configuration's nodePathAttributes info, stores the customized configuration,
 * applies it to the active editor's document and tells every NodePathTool to refresh. toggleEntry
 * goes through setEntries directly for a single entry. init must run before exec, which discards
 * newEntries afterwards.
 */
package com.obdelio.xmleditapp.desktop.select;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.nodepath.NodePathAttributes;
import com.obdelio.xmleditapp.config.NodePathAttributesInfo;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.CustomizableConfig;
import com.obdelio.xmleditapp.desktop.CustomizeConfigAction;
import com.obdelio.xmleditapp.desktop.Editor;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Chooses the attributes shown in the node path of the documents of the active configuration:
 * the choice is stored in the customized configuration.
 */
public final class CustomizeNodePathAction extends CustomizeConfigAction
{
    /**
     * Set by init(), used by exec().
     */
    private NodePathAttributes.Entry[] newEntries;

    /**
     * Shows or hides the attribute of entry, one of the entries of the active configuration.
     */
    public void toggleEntry(NodePathAttributes.Entry entry, boolean show)
    {
	CustomizableConfig config = getActiveCustomizableConfig(false);
	if (config == null)
	    return;

	// The array is cloned so that the entries held by the stored NodePathAttributes, or the shared
	// NO_ENTRIES, are never changed in place.
	NodePathAttributes.Entry[] entries = getEntries(config).clone();
	for (int i = 0; i < entries.length; ++i) {
	    // Only the first equal entry is changed; if none matches, nothing is stored.
	    if (entries[i].equals(entry)) {
		entries[i] = entry.changeVisiblity(show);
		setEntries(config, entries);
		break;
	    }
	}
    }

    private static NodePathAttributes.Entry[] getEntries(CustomizableConfig config)
    {
	NodePathAttributesInfo info = (NodePathAttributesInfo)
	    config.get("nodePathAttributes");
	return (info == null) ? NodePathAttributes.NO_ENTRIES :
	    info.getNodePathAttributes().entries;
    }

    private void setEntries(CustomizableConfig config,
			    NodePathAttributes.Entry[] entries)
    {
	// The configuration is replaced and stored first; the document and the tools are updated only
	// when an editor is active.
	NodePathAttributes attrs = new NodePathAttributes(entries);
	config.replace(new NodePathAttributesInfo(attrs));
	app.storeCustomizedConfiguration(config);

	Editor editor = app.getActiveXMLEditor();
	if (editor != null) {
	    Document doc = editor.getDocument();
	    NodePathAttributes.set(doc, attrs);
	    // Lets the node path tools be redrawn with the new attributes.
	    for (AppPart part : app.getParts()) {
		if (part instanceof NodePathTool)
		    part.editingContextChanged();
	    }
	}
    }

    @Override
    protected boolean init()
    {
	CustomizableConfig config = getActiveCustomizableConfig(false);
	if (config == null)
	    return false;

	NodePathAttributes.Entry[] entries = getEntries(config);

	JPanel checkBoxes = new JPanel();
	checkBoxes.setLayout(new BoxLayout(checkBoxes, BoxLayout.Y_AXIS));
	// boxes[i] belongs to entries[i], so the loop after the dialog can pair them by index.
	JCheckBox[] boxes = new JCheckBox[entries.length];
	for (int i = 0; i < entries.length; ++i) {
	    boxes[i] = new JCheckBox(Msg.msg("NPT.showAttribute",
					     entries[i].attributeName.toString()),
				     entries[i].show);
	    checkBoxes.add(boxes[i]);
	}

	JPanel addPanel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
	addPanel.add(new JLabel(Msg.msg("CNPA.addAttribute")), BorderLayout.WEST);
	JTextField field = new JTextField(20);
	addPanel.add(field, BorderLayout.CENTER);

	JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
	panel.add(checkBoxes, BorderLayout.CENTER);
	panel.add(addPanel, BorderLayout.SOUTH);

	int answer = JOptionPane.showConfirmDialog(
	    DialogUtil.getDialogAnchor(app.getFrameHost()), panel,
	    DialogUtil.dialogTitle(Msg.msg("CNPA.title")),
	    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	if (answer != JOptionPane.OK_OPTION)
	    return false;

	ArrayList<NodePathAttributes.Entry> list =
	    new ArrayList<NodePathAttributes.Entry>();
	for (int i = 0; i < entries.length; ++i) {
	    // An entry whose box was left unchanged is kept as the same object; a toggled one becomes
	    // a copy with the new visibility.
	    list.add(entries[i].show == boxes[i].isSelected() ? entries[i] :
		     entries[i].changeVisiblity(boxes[i].isSelected()));
	}

	// An unprefixed name has no namespace; "xml:" is the only prefix known without a document.
	String name = field.getText().trim();
	if (name.length() > 0) {
	    Name attrName = null;
	    // For example, "xml:lang" becomes lang in the XML namespace and "id" becomes id in no
	    // namespace, while "a:b" or "1x" match neither branch.
	    if (name.startsWith("xml:") && XMLText.isNCName(name.substring(4)))
		attrName = Name.get(Namespace.XML, name.substring(4));
	    else if (XMLText.isNCName(name))
		attrName = Name.get(Namespace.NONE, name);

	    if (attrName == null) {
		app.getCommandEnv().reportError(
		    Msg.msg("CNPA.invalidName", name));
		// An invalid name cancels the whole action, so changes made to the check boxes are lost as
		// well.
		return false;
	    }
	    // The added attribute goes after the existing entries; no check is made for a name that is
	    // already listed.
	    list.add(new NodePathAttributes.Entry(attrName, null, '#', false,
						  true));
	}

	newEntries = list.toArray(new NodePathAttributes.Entry[list.size()]);
	return true;
    }

    @Override
    protected void exec()
    {
	// The configuration is fetched again, and if there is none by now, nothing is stored.
	CustomizableConfig config = getActiveCustomizableConfig(false);
	if (config != null)
	    setEntries(config, newEntries);
	// Cleared after use, so each exec needs a fresh init.
	newEntries = null;
    }
}
