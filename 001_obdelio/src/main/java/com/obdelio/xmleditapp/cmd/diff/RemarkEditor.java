/*
 * Shows a remark and its reply thread as a tree in a dialog, and lets the current editor reply to,
 * edit or delete entries before the rebuilt remark is returned. edit copies the given RemarkInfo
 * into tree nodes through populateTree, expands every node, shows the dialog and returns whatever
 * ok or cancel stored in result. Replies are rebuilt only in ok, by walking the tree with
 * collectTreeInfo, so the node structure decides the returned thread. The static editRemark opens
 * the text prompt used for both replies and edits. The tree's selection decides which buttons are
 * enabled.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.IconResource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class RemarkEditor extends DialogBase implements TreeSelectionListener {
    public RemarkEditor(Component dialogAnchor) {
        super(dialogAnchor, Msg.msg("editRemark"), 
              19);
    }

    /**
     * Builds a grid with the tree's scroll pane in column 0, spanning the three button rows, and
     * the Reply, Edit and Delete buttons stacked in column 1; only the scroll pane takes extra
     * space, through its weights of 1.
     */
    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        remarkTreeRoot = new DefaultMutableTreeNode();
        remarkTreeModel = new DefaultTreeModel(remarkTreeRoot);
        remarkTree = new JTree(remarkTreeModel);

        remarkTree.setEditable(false);
        remarkTree.setToggleClickCount(2);
        remarkTree.setRootVisible(false);
        // A non-positive row height makes the tree ask the renderer for each row's height, which
        // the multi-line HTML labels need.
        remarkTree.setRowHeight(-1);
        remarkTree.setCellRenderer(new RemarkRenderer());
        remarkTree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Every selection change re-runs toggleButtons through valueChanged.
        remarkTree.addTreeSelectionListener(this);

        String replyLabel = Msg.msg("reply");
        replyButton = new JButton(DialogUtil.buttonLabel(replyLabel));
        DialogUtil.setMnemonic(replyButton, replyLabel);
        // The action command strings equal the names of the public methods replyAction, editAction
        // and deleteAction.
        replyButton.setActionCommand("replyAction");
        replyButton.addActionListener(this);

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        form.add(replyButton, DialogUtil.px(constraints));

        String editLabel = Msg.msg("edit");
        editButton = new JButton(DialogUtil.buttonLabel(editLabel));
        DialogUtil.setMnemonic(editButton, editLabel);
        editButton.setActionCommand("editAction");
        editButton.addActionListener(this);

        ++constraints.gridy;
        form.add(editButton, DialogUtil.px(constraints));

        String deleteLabel = Msg.msg("delete");
        deleteButton = new JButton(DialogUtil.buttonLabel(deleteLabel));
        DialogUtil.setMnemonic(deleteButton, deleteLabel);
        deleteButton.setActionCommand("deleteAction");
        deleteButton.addActionListener(this);

        ++constraints.gridy;
        // This bottom inset stays in the constraints and also applies to the scroll pane added
        // below.
        constraints.insets.bottom = 5;
        form.add(deleteButton, DialogUtil.px(constraints));

        {
            JScrollPane scrollPane = DialogUtil.createScrollPane(remarkTree);

            FontMetrics metrics = 
                remarkTree.getFontMetrics(remarkTree.getFont());
            // Sized to about 90 average characters wide and 25 text lines high in the tree's font.
            scrollPane.setPreferredSize(new Dimension(
                90*metrics.charWidth('x'), 25*metrics.getHeight()));

            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridheight = 3;
            // No right inset for the tree, because the button column already has a left inset of
            // 5.
            constraints.insets.right = 0;
            form.add(scrollPane, DialogUtil.px(constraints));
        }

        return form;
    }

    //---------------------------------------------------------------

    public void valueChanged(TreeSelectionEvent event) {
        toggleButtons();
    }

    /**
     * Reply is enabled only for remarks written by someone other than currentEditor, while Edit
     * and Delete are enabled only for the current editor's own remarks. All three are disabled
     * when nothing is selected. currentEditor must be set first, which edit does before calling
     * this.
     */
    private void toggleButtons() {
        boolean somethingSelected = false;
        boolean editorsNode = false;

        RemarkInfo selectedInfo = getSelectedInfo(null);
        if (selectedInfo != null) {
            somethingSelected = true;
            editorsNode =
                (selectedInfo != null && 
                 currentEditor.equals(selectedInfo.editor));
        }

        replyButton.setEnabled(somethingSelected && !editorsNode);
        editButton.setEnabled(somethingSelected && editorsNode);
        deleteButton.setEnabled(somethingSelected && editorsNode);
    }

    /**
     * Returns the RemarkInfo of the selected node, or null. When an array is passed, its first
     * slot receives the selection path, but only when a node with a non-null user object is
     * selected; otherwise the slot is left null.
     */
    private RemarkInfo getSelectedInfo(TreePath[] selectedPath) {
        if (selectedPath != null) {
            selectedPath[0] = null;
        }

        TreePath path = remarkTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) 
                path.getLastPathComponent();
            RemarkInfo selectedInfo = (RemarkInfo) treeNode.getUserObject();

            if (selectedPath != null && selectedInfo != null) {
                selectedPath[0] = path;
            }

            return selectedInfo;
        }

        return null;
    }

    //---------------------------------------------------------------

    public void replyAction() {
        // The one-element array lets getSelectedInfo hand back the selected path along with the
        // info.
        TreePath[] selectedPath = new TreePath[1];
        if (getSelectedInfo(selectedPath) == null) {
            return;
        }

        // The prompt starts from an empty remark by the current editor, so any non-blank text
        // differs from it and yields a reply. Blank input or cancelling returns null.
        RemarkInfo reply = editRemark(
            this, new RemarkInfo(currentEditor, new Date(), "", null),
            currentEditor);
        if (reply == null) {
            return;
        }
                
        DefaultMutableTreeNode selectedNode = 
            (DefaultMutableTreeNode) selectedPath[0].getLastPathComponent();
        
        // The new reply goes last: a node that already has two replies gets the new one at index
        // 2, and that index is reported to the model.
        int replyIdx = selectedNode.getChildCount();
        DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(reply);
        selectedNode.add(newChild);
        
        // The node is added directly to the tree node, so the model must be told or the JTree
        // would not show it.
        remarkTreeModel.nodesWereInserted(
            selectedNode, new int[] {replyIdx});

        selectShowTreePath(remarkTree, selectedPath[0].pathByAddingChild(newChild));
    }

    //---------------------------------------------------------------

    public void editAction() {
        TreePath[] selectedPath = new TreePath[1];
        RemarkInfo selectedInfo = getSelectedInfo(selectedPath);
        if (selectedInfo == null) {
            return;
        }

        // On success this is a new RemarkInfo with the current editor as author, the current time
        // and the selected remark's reply list.
        RemarkInfo editedInfo = 
            editRemark(this, selectedInfo, currentEditor);
        if (editedInfo == null) {
            return;
        }

        DefaultMutableTreeNode selectedNode = 
            (DefaultMutableTreeNode) selectedPath[0].getLastPathComponent();
        selectedNode.setUserObject(editedInfo);

        // reload refreshes the node and its subtree from the new user object; selectShowTreePath
        // then expands and selects the same path again.
        remarkTreeModel.reload(selectedNode);
        selectShowTreePath(remarkTree, selectedPath[0]);
    }

    /**
     * With a path, expands it, scrolls it into view and selects it; with null, scrolls to the
     * first row and clears the selection.
     */
    private static void selectShowTreePath(JTree tree, TreePath treePath) {
        if (treePath != null) {
            tree.expandPath(treePath);
            tree.scrollPathToVisible(treePath);
            tree.setSelectionPath(treePath);
        } else {
            tree.scrollRowToVisible(0);
            tree.clearSelection();
        }
    }

    //---------------------------------------------------------------

    public void deleteAction() {
        TreePath[] selectedPath = new TreePath[1];
        if (getSelectedInfo(selectedPath) == null) {
            return;
        }

        // After the deletion the parent becomes the selection.
        TreePath previousPath = selectedPath[0].getParentPath();

        DefaultMutableTreeNode selectedNode = 
            (DefaultMutableTreeNode) selectedPath[0].getLastPathComponent();
        
        DefaultMutableTreeNode parentNode = 
            (DefaultMutableTreeNode) selectedNode.getParent();
        // The index is taken before removal because nodesWereRemoved needs the old index and node.
        int selectedIdx = parentNode.getIndex(selectedNode);
        if (selectedIdx < 0) {
            return;
        }
        parentNode.remove(selectedIdx);
        remarkTreeModel.nodesWereRemoved(parentNode,
            new int[] {selectedIdx}, new Object[] {selectedNode});

        // The root is hidden, so when a top-level remark is deleted there is no visible parent to
        // select.
        if (parentNode == remarkTreeRoot) {
            previousPath = null;
        }
        selectShowTreePath(remarkTree,previousPath);
    }

    //---------------------------------------------------------------

    public void ok() {
        // When the top remark was deleted the root has no children, and the NOT_A_REMARK_INFO
        // marker is returned in place of a remark.
        if (remarkTreeRoot.getChildCount() == 0) {
            result = RemarkInfo.NOT_A_REMARK_INFO;
        } else {
            // The root's first child holds the top remark; collectTreeInfo then fills its reply
            // lists from the tree, depth first.
            DefaultMutableTreeNode edInfoNode = 
                (DefaultMutableTreeNode) remarkTreeRoot.getFirstChild();
            result = (RemarkInfo) edInfoNode.getUserObject();

            collectTreeInfo(edInfoNode, result);
        }

        // Comparing string forms against the snapshot taken in edit turns an unchanged thread into
        // null, the same result that cancel gives.
        if (result.toString().equals(editedRemark)) {
            result = null; // remark not actually edited
        }

        setVisible(false);
        dispose();
    }

    /**
     * Appends each child node's RemarkInfo to info.replies in child order and recurses, so nested
     * replies are rebuilt at every depth.
     */
    private static void collectTreeInfo(DefaultMutableTreeNode node, 
                                        RemarkInfo info) {
        ArrayList replies = info.replies;
        int replyCount = node.getChildCount();
        for (int i = 0; i < replyCount; ++i) {
            DefaultMutableTreeNode replyNode =
                (DefaultMutableTreeNode) node.getChildAt(i);
            RemarkInfo reply = (RemarkInfo) replyNode.getUserObject();
            replies.add(reply);
            collectTreeInfo(replyNode, reply);
        }
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }

    //---------------------------------------------------------------

    public RemarkInfo edit(RemarkInfo selectedInfo, String currentEditor) {
        // This string form is what ok compares against to detect that nothing changed.
        editedRemark = selectedInfo.toString();

        this.currentEditor = currentEditor;
        populateTree(selectedInfo, remarkTreeRoot);

        expandTree(remarkTree);
        toggleButtons();

        // Enter triggers the first of the dialog's buttons.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        remarkTree.requestFocus();

        // result is cleared before showing, and the value returned is whatever ok or cancel left
        // in it.
        result = null;
        setVisible(true);
        return result;
    }

    /**
     * Adds a node holding a new RemarkInfo built from info's editor, date and text, then recurses
     * over info.replies so the tree mirrors the thread. Later tree edits replace or add nodes
     * holding these new objects, not the given ones.
     */
    private static void populateTree(RemarkInfo info, DefaultMutableTreeNode parentNode) {
        RemarkInfo clonedInfo = new RemarkInfo(info.editor, info.date, info.text, null);
        DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(clonedInfo);
        parentNode.add(newChild);

        if (info.replies.size() > 0) {
            for (Iterator it = info.replies.iterator(); it.hasNext();) {
                populateTree((RemarkInfo) it.next(), newChild);
            }
        }    
    }            

    private static void expandTree(JTree tree) {
        // A depth-first walk expands every node's path, so the whole thread is visible when the
        // dialog opens.
        Enumeration enu = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (enu.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) enu.nextElement();
            tree.expandPath(new TreePath(node.getPath()));
        }
    }

    //---------------------------------------------------------------

    private final class RemarkRenderer extends DefaultTreeCellRenderer {
        public RemarkRenderer() {
            // Text is aligned with the top of the icon so that multi-line labels hang from it.
            setVerticalTextPosition(SwingConstants.TOP);
            setHorizontalTextPosition(SwingConstants.TRAILING);
            setIconTextGap(AWTUtil.px(2));
        }

        public Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean sel, boolean expanded, 
            boolean leaf, int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);

            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
            RemarkInfo info = (RemarkInfo) treeNode.getUserObject();
            if (info != null) {
                StringBuilder buffer = new StringBuilder("<html>");
                // The tree passes a much wider wrapping width and a later cut than the tooltip in
                // RemarkIndicatorTVP, which passes 200 and 60.
                RemarkInfo.toHTML(
                    info.editor, RemarkInfo.getEditorColor(info.editor),
                    info.date, info.text,
                    4096 /* word wrapping width */, 80 /* character cut at */,
                    buffer);
                setText(buffer.toString());

                // Only replies, the nodes below the top remark, get the reply icon; the top remark
                // keeps the icon set by the superclass call. The icon is loaded once and shared
                // through a static field.
                if (treeNode.getParent() != remarkTreeRoot) {
                    if (replyIcon == null) {
                        replyIcon = new IconResource(
                            RemarkEditor.class, "reply.png");
                    }
                    setIcon(replyIcon);
                }
            }
            return this;
        }
    }

    //---------------------------------------------------------------

    // Returns null if the text was cancelled, emptied or left unchanged.

    public static RemarkInfo editRemark(Component dialogAnchor,
                                        RemarkInfo info,
                                        String author) {
        // Loaded on first use and kept in a static field for later calls.
        if (editRemarkIcon == null) {
            editRemarkIcon = new IconResource(RemarkEditor.class, "editRemark.png");
        }

        String title = Msg.msg("editRemark");
        String date = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT).format(info.date);
        String label = Msg.msg("remarkBy", date, info.editor);

        String text = EditText.editText(
            dialogAnchor, title, label, info.text, 
            true, 10, 50, editRemarkIcon);
        // The text is trimmed before the checks, so whitespace-only input counts as empty and
        // surrounding whitespace is dropped from the stored remark.
        if (text == null || (text = text.trim()).length() == 0 ||
            text.equals(info.text)) {
            return null;
        }
        // The result takes the given author and the current time in place of the original editor
        // and date, and keeps the original reply list.
        return new RemarkInfo(author, new Date(), text, info.replies);
    }

    //---------------------------------------------------------------

    private DefaultMutableTreeNode remarkTreeRoot;
    private DefaultTreeModel remarkTreeModel;
    private JTree remarkTree;
    private JButton replyButton;
    private JButton editButton;
    private JButton deleteButton;

    private String editedRemark;
    private String currentEditor;
    private RemarkInfo result;

    private static IconResource replyIcon;
    private static IconResource editRemarkIcon;
}
