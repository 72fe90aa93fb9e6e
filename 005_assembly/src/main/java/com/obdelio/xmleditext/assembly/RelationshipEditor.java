/*
 * Provides a dialog for editing an existing assembly relationship or defining a new one. A
 * relationship here is a free-text association plus an ordered list of instances, each a resource
 * id with an optional linking mode. A caller invokes editRelationship, which loads the fields and
 * shows the dialog; after setVisible returns, it hands back the Relationship built by ok(), or
 * null as left by cancel(). The buttons and popup menu items use action commands equal to the
 * names of the public methods addInstances, removeInstances, changeLinking and the setLinking_
 * variants. Candidate resource ids are gathered from the assembly element once per editor and
 * cached, while the linking icons are static and shared by all editors.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.assembly.Instance;
import com.obdelio.assembly.Linking;
import com.obdelio.assembly.Relationship;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class RelationshipEditor extends DialogBase implements Constants
{
    private JTextField associationField;

    private DefaultListModel<Instance> instanceListModel;

    private JList<Instance> instanceList;

    private JButton addInstancesButton;

    private JButton removeInstancesButton;

    private JButton changeLinkingButton;

    private JPopupMenu changeLinkingMenu;

    /**
     * Assembly element searched for xml:id values; set by editRelationship before the dialog is
     * shown.
     */
    private Element assembly;
    /**
     * True when editRelationship was given null, which makes ok() insist on at least one instance.
     */
    private boolean addingRelationship;
    /**
     * Carried unchanged from the edited relationship into the result; null for a new one.
     */
    private String relationshipType;
    /**
     * Cache of selectable ids, filled by the first collectResourceIds call and kept for this
     * editor's lifetime.
     */
    private ResourceId[] resourceIds;

    /**
     * Output of the dialog: set by ok(), cleared by cancel() and read by editRelationship once the
     * dialog closes.
     */
    private Relationship result;

    /**
     * Icons are static and loaded lazily in createForm, so all editors share one copy.
     */
    private static IconResource linkingTargetOnlyIcon;
    private static IconResource linkingSourceOnlyIcon;
    private static IconResource linkingNormalIcon;
    private static IconResource linkingNoneIcon;
    /**
     * Blank icon sized like the normal linking icon, used for instances without a linking so their
     * text lines up with the other rows.
     */
    private static PlaceholderIcon noLinkingIcon;

    private static IconResource comboIcon;

    /**
     * Entry of the id-picking list: an xml:id value plus the local name of the element carrying
     * it.
     */
    private static final class ResourceId implements Comparable<ResourceId> {
        public final String elementName;
        public final String id;

        public ResourceId(String elementName, String id) {
            this.elementName = elementName;
            this.id = id;
        }

        public String toString() {
            // A null element name marks plain text entries, such as the wait message and the
            // prototype value, shown without HTML.
            if (elementName == null) {
                return id;
            } else {
                // Renders as HTML: the id in bold, four non-breaking spaces, then the element name
                // as a smaller monospace tag; an id intro on a module element shows as bold intro
                // followed by <module>.
                StringBuilder sb = new StringBuilder("<html><b>");
                sb.append(id);
                sb.append("</b>");
                sb.append("&#xA0;&#xA0;&#xA0;&#xA0;");
                sb.append("<tt style=\"font-size: 90%;\">");
                sb.append("&lt;");
                sb.append(elementName);
                sb.append("&gt;</tt>");

                return sb.toString();
            }
        }

        /**
         * Orders by id alone, which is what Arrays.sort uses in collectResourceIds; element names
         * play no part.
         */
        public int compareTo(ResourceId resourceId) {
            return id.compareTo(resourceId.id);
        }
    };

    public RelationshipEditor(Component dialogAnchor, String title)
    {
        // 91: dialog button flags.
        super(dialogAnchor, title, 91);
        setHelpId("edit_or_add_relationship_dialog");
    }

    /**
     * Builds the form: the association field with its hint, above a framed panel holding the
     * instance list, its side buttons and a reorder hint.
     */
    protected Component createForm()
    {
        // Testing one icon field is enough because all of the static icons are assigned together
        // in this block.
        if (linkingNormalIcon == null) {
            linkingTargetOnlyIcon =
                new IconResource(RelationshipEditor.class, "linking_targetonly.png");
            linkingSourceOnlyIcon =
                new IconResource(RelationshipEditor.class, "linking_sourceonly.png");
            linkingNormalIcon =
                new IconResource(RelationshipEditor.class, "linking_normal.png");
            linkingNoneIcon =
                new IconResource(RelationshipEditor.class, "linking_none.png");

            noLinkingIcon = new PlaceholderIcon(
                linkingNormalIcon.getIconWidth(),
                linkingNormalIcon.getIconHeight());

            comboIcon = new IconResource(RelationshipEditor.class, "combo.png");
        }
        
        // One GridBagConstraints object is reused row after row, so each field changed for one
        // component stays in force for the next unless reset; for instance insets.top drops to 2
        // for the hint and rises to 15 for the instance panel.
        JPanel p5 = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        String string;
        JLabel label;

        string = Msg.msg("RE.association");
        label = new JLabel(DialogUtil.buttonLabel(string));
        DialogUtil.setDisplayedMnemonic(label, string);
        c.gridx = 0;
        c.gridy = 0;
        p5.add(label, DialogUtil.px(c));
        
        associationField = new JTextField(40);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        p5.add(associationField, DialogUtil.px(c));
        
        label.setLabelFor(associationField);

        HintLabel hint = new HintLabel(Msg.msg("RE.associationHint"));
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 2;
        p5.add(hint, DialogUtil.px(c));

        JPanel p4 = new JPanel(new GridBagLayout());
        // A titled border with a null title just draws a frame around the instance controls.
        p4.setBorder(BorderFactory.createTitledBorder((Border)null));

        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets.top = 15;
        c.insets.bottom = 5;
        p5.add(p4, DialogUtil.px(c));

        GridBagConstraints c4 = new GridBagConstraints();
        c4.insets.top = 5;
        c4.insets.left = 5;
        c4.anchor = GridBagConstraints.NORTHWEST;

        string = Msg.msg("RE.instances");
        label = new JLabel(DialogUtil.buttonLabel(string));
        DialogUtil.setDisplayedMnemonic(label, string);
        DialogUtil.setDisplayedMnemonic(label, string);
        c4.gridx = 0;
        c4.gridy = 0;
        c4.gridwidth = 2;
        c4.insets.right = 5;
        p4.add(label, DialogUtil.px(c4));
        
        instanceListModel = new DefaultListModel<Instance>();
        instanceList = new JList<Instance>(instanceListModel);
        instanceList.setSelectionMode(
            ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        instanceList.setVisibleRowCount(10);

        instanceList.setCellRenderer(new InstanceRenderer());
        
        // Intermediate events during a drag selection are skipped, so the buttons are toggled once
        // the selection settles.
        instanceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event)
                {
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    toggleButtons();
                }
            });
        
        // Enables drag-and-drop reordering; the list order is the order ok() writes into the
        // relationship.
        ReorderJList.initDnD(instanceList);
        
        label.setLabelFor(instanceList);

        JScrollPane pane = DialogUtil.createScrollPane(instanceList);
        
        c4.gridy++;
        c4.gridwidth = 1;
        // The list spans four rows so that the add button, remove button, strut and change-linking
        // button stack beside it.
        c4.gridheight = 4;
        c4.fill = GridBagConstraints.BOTH;
        c4.weightx = 1.0;
        c4.weighty = 1.0;
        c4.insets.top = 2;
        c4.insets.right = 0;
        p4.add(pane, DialogUtil.px(c4));
        
        string = Msg.msg("RE.addInstances");
        addInstancesButton = new JButton(DialogUtil.buttonLabel(string));
        DialogUtil.setMnemonic(addInstancesButton, string);
        addInstancesButton.setActionCommand("addInstances");
        addInstancesButton.addActionListener(this);

        c4.gridx++;
        c4.fill = GridBagConstraints.HORIZONTAL;
        c4.weightx = 0.0;
        c4.weighty = 0.0;
        c4.gridheight = 1;
        c4.insets.left = 2;
        c4.insets.right = 5;
        p4.add(addInstancesButton, DialogUtil.px(c4));
        
        string = Msg.msg("RE.removeInstances");
        removeInstancesButton = new JButton(DialogUtil.buttonLabel(string));
        DialogUtil.setMnemonic(removeInstancesButton, string);
        removeInstancesButton.setActionCommand("removeInstances");
        removeInstancesButton.addActionListener(this);

        c4.gridy++;
        p4.add(removeInstancesButton, DialogUtil.px(c4));

        // A strut of 100 scaled pixels fills the middle of the button column, pushing the
        // change-linking button toward the bottom.
        int w = AWTUtil.px(100);
        Component a = Box.createVerticalStrut(w);
        c4.gridy++;
        c4.fill = GridBagConstraints.VERTICAL;
        p4.add(a, DialogUtil.px(c4));
        
        string = Msg.msg("RE.changeLinking");
        changeLinkingButton = new JButton(DialogUtil.buttonLabel(string));
        // The same arrow icon is used for the enabled and disabled states, so the button keeps its
        // look when toggleButtons disables it.
        changeLinkingButton.setIcon(comboIcon);
        changeLinkingButton.setDisabledIcon(comboIcon);
        changeLinkingButton.setIconTextGap(AWTUtil.px(4));
        changeLinkingButton.setHorizontalTextPosition(SwingConstants.LEFT);
        DialogUtil.setMnemonic(changeLinkingButton, string);
        changeLinkingButton.setActionCommand("changeLinking");
        changeLinkingButton.addActionListener(this);

        c4.gridy++;
        c4.fill = GridBagConstraints.HORIZONTAL;
        // Southwest anchoring keeps this button at the bottom, level with the end of the list.
        c4.anchor = GridBagConstraints.SOUTHWEST;
        p4.add(changeLinkingButton, DialogUtil.px(c4));

        hint = new HintLabel(Msg.msg("RE.reorderInstancesHint"));
        c4.gridx = 0;
        c4.gridy++;
        c4.gridwidth = 2;
        c4.fill = GridBagConstraints.NONE;
        c4.anchor = GridBagConstraints.WEST;
        c4.insets.left = 5;
        c4.insets.bottom = 5;
        p4.add(hint, DialogUtil.px(c4));

        return p5;
    }

    /**
     * Remove and change-linking act on the selection, so they are enabled only while at least one
     * row is selected; adding needs no selection and is never touched here.
     */
    private void toggleButtons()
    {
        boolean enabled = (instanceList.getSelectedIndex() >= 0);

        removeInstancesButton.setEnabled(enabled);
        changeLinkingButton.setEnabled(enabled);
    }

    /**
     * Shows each Instance as its resource id preceded by an icon for its linking mode.
     */
    private static final class InstanceRenderer extends DefaultListCellRenderer
    {
        public InstanceRenderer()
        {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(5));
        }

        public Component getListCellRendererComponent(
            JList<?> list, Object value, 
            int index, boolean selected, boolean focus)
        {
            Icon icon = null;

            // Values that are not Instance objects fall through with a null icon and are rendered
            // as the default renderer would.
            if (value != null && value instanceof Instance) {
                Instance instance = (Instance)value;
                value = instance.resourceId;

                // A null linking means no mode is set; the blank placeholder keeps the text
                // aligned with the other rows.
                if (instance.linking == null) {
                    icon = noLinkingIcon;
                } else {
                    switch (instance.linking) {
                        case TARGET_ONLY:
                            icon = linkingTargetOnlyIcon;
                            break;
                        case SOURCE_ONLY:
                            icon = linkingSourceOnlyIcon;
                            break;
                        case NORMAL:
                            icon = linkingNormalIcon;
                            break;
                        case NONE:
                            icon = linkingNoneIcon;
                            break;
                    }
                }
            }

            super.getListCellRendererComponent(
                list, value, index, selected, focus);

            // Set after the superclass call, because DefaultListCellRenderer clears the icon for
            // any value that is not an Icon.
            setIcon(icon);
            setDisabledIcon(icon);

            return this;
        }
    };

    /**
     * Asks the user to pick ids from the assembly and appends each chosen one to the end of the
     * instance list, with no linking.
     */
    public void addInstances()
    {
        // Starts with a single disabled wait message, which the timer later replaces with the real
        // ids.
        final DefaultListModel<ResourceId> idListModel =
            new DefaultListModel<ResourceId>();
        idListModel.addElement(
            new ResourceId(null, Msg.msg("RE.pleaseWait")));

        final JList<ResourceId> idList = new JList<ResourceId>(idListModel);
        idList.setEnabled(false);

        // Scanning the assembly for resource IDs may take some time, so the
        // list is filled in from a timer once the dialog is displayed.

        Timer timer = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    collectResourceIds(idListModel);
                    idList.setEnabled(true);

                    idList.clearSelection();
                    idList.ensureIndexIsVisible(0);
                }
            });
        // Single shot: the list is filled once per call, about 250 ms after start.
        timer.setRepeats(false);
        timer.start();
        
        idList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The 40-character prototype fixes the cell size, so the list keeps a stable width and
        // need not measure every HTML entry.
        idList.setPrototypeCellValue(
            new ResourceId(null, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"));
        idList.setVisibleRowCount(20);
        idList.setCellRenderer(new ZebraRenderer());

        JScrollPane pane = DialogUtil.createScrollPane(idList);

        Object message = new Object[] {
            DialogUtil.buttonLabel(Msg.msg("RE.selectIds")),
            pane
        }; 

        if (JOptionPane.showConfirmDialog(
                this, message,
                DialogUtil.dialogTitle(Msg.msg("RE.addInstances")),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                new IconResource(Alert.class, "question.png"))
            != JOptionPane.OK_OPTION) {
            return;
        }

        // Indices map straight into idListModel, which by now lists only ids not already in the
        // instance list.
        int idIndexes[] = idList.getSelectedIndices();

        for (int ii = 0; ii < idIndexes.length; ++ii) {
            int index = idIndexes[ii];
            String resourceId = idListModel.getElementAt(index).id;

            // New instances carry a null linking and show the blank icon until the user sets one.
            instanceListModel.addElement(new Instance(null, resourceId));
        }
    }

    /**
     * Fills idListModel with the cached resource ids, minus those already used by an instance, in
     * id order.
     */
    private void collectResourceIds(DefaultListModel<ResourceId> idListModel)
    {
        if (resourceIds == null) {
            HashMap<String,ResourceId> ids = new HashMap<String,ResourceId>();

            XNode[] candidates = null;

            try {
                // Selects the xml:id attributes at or below the assembly element; on any exception
                // candidates stays null and the list ends up empty.
                candidates = XPathUtil.evalAsNodeSet(
                    ".//@xml:id", DOCBOOK_PREFIXES, assembly, null);
            } catch (Exception e) {
                // Ignore.
            }

            if (candidates != null) {
                // Walking from the end means that when two kept elements share an id, the one at
                // the lower index in candidates is put last and wins in the map.
                for (int ii = candidates.length-1; ii >= 0; --ii) {
                    Attribute attr = (Attribute)candidates[ii];
                    Element elem = attr.element;
                    Name elemName = elem.getName();

                    // Keeps ids on resource and structure elements, and on module elements unless
                    // their contentonly attribute is exactly true; Name values are compared by
                    // reference here.
                    if (elemName == RESOURCE_ELEM ||
                        (elemName == MODULE_ELEM &&
                         !"true".equals(elem.getNmtokenAttribute(
                                            CONTENTONLY_ATTR, null))) ||
                        elemName == STRUCTURE_ELEM) {
                        String id = attr.value;
                        ids.put(id, new ResourceId(elemName.localPart, id));
                    }
                }
            }
            
            resourceIds = new ResourceId[ids.size()];
            ids.values().toArray(resourceIds); 

            // Ordering comes from ResourceId.compareTo, so ids sort by plain String order, where B
            // comes before a.
            if (resourceIds.length > 1) {
                Arrays.sort(resourceIds);
            }
        }

        String[] instanceIds = getInstanceIds();

        // The model is rebuilt on every call, so ids whose instances were removed earlier are
        // offered again.
        idListModel.removeAllElements();

        for (ResourceId id : resourceIds) {
            // Filtering against the current instances keeps the same id from being added twice;
            // with cached ids a, b, c and an instance b, only a and c are offered.
            if (!StringList.contains(instanceIds, id.id)) {
                idListModel.addElement(id);
            }
        }
    }

    /**
     * Snapshot of the instance resource ids in list order, used for the duplicate check in
     * collectResourceIds.
     */
    private String[] getInstanceIds()
    {
        int count = instanceListModel.getSize();
        String[] result = new String[count];

        for (int ii = 0; ii < count; ++ii) {
            result[ii] = instanceListModel.getElementAt(ii).resourceId;
        }

        return result;
    }

    /**
     * Removes from the highest selected index down. With rows 1 and 3 selected, deleting row 1
     * first would shift the old row 3 to index 2, and the wrong item would be removed.
     */
    public void removeInstances() 
    {
        int[] indexes = instanceList.getSelectedIndices();
        for (int ii=indexes.length-1; ii >= 0; --ii) {
            instanceListModel.removeElementAt(indexes[ii]);
        }
        
        // Clearing the selection fires the selection listener, which disables remove and
        // change-linking again.
        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);
    }

    /**
     * Shows a popup menu of the five linking choices just below the change-linking button,
     * building the menu on first use.
     */
    public void changeLinking()
    {
        if (changeLinkingMenu == null) {
            changeLinkingMenu = new JPopupMenu();
            
            // actionNames and icons are parallel arrays. Each name yields both the message key
            // RE.linking_<name> and the action command setLinking_<name>, which matches a method
            // of this class.
            String[] actionNames = {
                "unset", "targetonly", "sourceonly", "normal", "none"
            };

            Icon icons[] = {
                noLinkingIcon, linkingTargetOnlyIcon, linkingSourceOnlyIcon, 
                linkingNormalIcon, linkingNoneIcon
            }; 
            
            for (int ii = 0; ii < actionNames.length; ++ii) {
                String actionName = actionNames[ii];
                Icon icon = icons[ii];

                JMenuItem item = new JMenuItem(
                    Msg.msg("RE.linking_" + actionName));
                item.setIcon(icon);
                item.setDisabledIcon(icon);
                item.addActionListener(this);
                item.setActionCommand("setLinking_" + actionName);

                changeLinkingMenu.add(item);
            }
        }

        // x is the button width minus the menu width, so the menu's right edge lines up with the
        // button's; a 120-pixel button and a 150-pixel menu give x = -30.
        Dimension d = changeLinkingMenu.getPreferredSize();
        changeLinkingMenu.show(changeLinkingButton,
                               changeLinkingButton.getWidth()-d.width,
                               changeLinkingButton.getHeight());
    }
    
    /**
     * Menu targets: each setLinking_ method applies one mode to all selected instances, with null
     * meaning unset.
     */
    public void setLinking_unset() 
    {
        changeLinking(null);
    }

    public void setLinking_targetonly() 
    {
        changeLinking(Linking.TARGET_ONLY);
    }

    public void setLinking_sourceonly() 
    {
        changeLinking(Linking.SOURCE_ONLY);
    }

    public void setLinking_normal() 
    {
        changeLinking(Linking.NORMAL);
    }

    public void setLinking_none() 
    {
        changeLinking(Linking.NONE);
    }

    /**
     * Replaces each selected Instance with a new one carrying the given linking and the same
     * resource id, leaving the list order unchanged.
     */
    private void changeLinking(Linking linking) 
    {
        int[] indexes = instanceList.getSelectedIndices();
        for (int ii = indexes.length-1; ii >= 0; --ii) {
            int index = indexes[ii];
            Instance instance = instanceListModel.getElementAt(index);
            instanceListModel.setElementAt(
                new Instance(linking, instance.resourceId), index);
        }

        // The selection is cleared afterwards, so the user must reselect rows before making
        // another change.
        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);
    }

    /**
     * Builds result from the form and closes the dialog. When adding, an empty instance list is
     * refused with an error and the dialog stays open; an edited relationship may end with zero
     * instances.
     */
    public void ok()
    {
        int count = instanceListModel.getSize();

        if (addingRelationship && count == 0) {
            Alert.showError(this, Msg.msg("RE.noInstances"));
            return;
        }

        result = new Relationship();
        result.type = relationshipType;
        result.association = 
            XMLText.collapseWhiteSpace(associationField.getText());
        // Instances are copied in displayed order, so drag-and-drop reordering carries into the
        // relationship.
        result.instances = new Instance[count];
        for (int ii = 0; ii < count; ++ii) {
            result.instances[ii] = instanceListModel.getElementAt(ii);
        }

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // Leaving result null tells editRelationship that the user chose nothing.
        result = null;
        
        setVisible(false);
        dispose();
    }

    /**
     * Loads the form from relationship, or clears it for a new one when relationship is null, then
     * shows the dialog and returns its result. It depends on createForm having built the widgets
     * first.
     */
    public Relationship editRelationship(Relationship relationship, 
                                         Element assembly) {
        this.assembly = assembly;

        if (relationship != null) {
            addingRelationship = false;
            relationshipType = relationship.type;

            associationField.setText(relationship.association);

            instanceListModel.removeAllElements();
            // The list holds the given relationship's own Instance objects; linking changes
            // replace list entries rather than altering these objects.
            for (Instance instance : relationship.instances) {
                instanceListModel.addElement(instance);
            }
        } else {
            addingRelationship = true;
            relationshipType = null;

            associationField.setText("");
            
            // Clearing matters because the same editor may be shown again after an earlier edit.
            instanceListModel.removeAllElements();
        }
        
        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);

        toggleButtons();
        
        // Making OK the default button lets Enter in the association field accept the dialog.
        getRootPane().setDefaultButton(dialogButtons[0]); /* OK */

        pack();
        setLocationRelativeTo(dialogAnchor);

        associationField.requestFocus();

        // Reset before showing, so a result from an earlier call is never returned.
        result = null;

        setVisible(true);

        // Null when the user cancelled; otherwise the relationship ok() built.
        return result;
    }
}
