/*
 * Lets the user pick two opened documents, compares them with Diff, lists one line per change and,
 * when a change is selected, selects the concerned node in every editor of both documents. The
 * Compare button does not compare directly: it hands the chosen pair to the app's
 * CompareRevisionsService. compareRevisions fills changes and listModel in step, so a list index
 * is also an index into changes. The previous and next buttons go through select, list selection
 * events reach showChange, and updateButtons keeps both buttons matched to the selection. initApp
 * must be called before the Compare button is used, because compareChosen reads app without a null
 * check.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmleditapp.cmd.diff.AttributeChange;
import com.obdelio.xmleditapp.cmd.diff.Change;
import com.obdelio.xmleditapp.cmd.diff.ContentChange;
import com.obdelio.xmleditapp.cmd.diff.Diff;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPane;
import com.obdelio.xmleditapp.desktop.CompareRevisionsService;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the changes between an original and a revised document, chosen among the opened
 * documents. Selecting a change selects the elements it concerns in both documents.
 */
public final class ComparePane extends JPanel implements AppPane
{
    private final CommandEnv commandEnv;
    private App app;
    private String id;
    private String label;
    private Icon icon;
    private String helpId;

    /**
     * The documents of the last comparison, used by showChange and as fallback choices; null
     * before any comparison and after destroyApp.
     */
    private OpenedDocument originalDoc;
    private OpenedDocument revisedDoc;
    /**
     * Entry i describes the same change as line i of listModel; never null, possibly empty.
     */
    private Change[] changes = new Change[0];

    private final JComboBox<OpenedDocument> originalChoice;
    private final JComboBox<OpenedDocument> revisedChoice;
    private final JLabel title;
    private final DefaultListModel<String> listModel;
    private final JList<String> list;
    private final JButton previousButton;
    private final JButton nextButton;

    public ComparePane(CommandEnv commandEnv)
    {
	super(new BorderLayout());
	this.commandEnv = commandEnv;
	label = Msg.msg("CP.label");
	icon = new IconResource(ComparePane.class, "compare.png");

	JPanel choices = new JPanel(new GridLayout(0, 1));
	choices.add(new JLabel(Msg.msg("CP.original")));
	originalChoice = new JComboBox<OpenedDocument>();
	choices.add(originalChoice);
	choices.add(new JLabel(Msg.msg("CP.revised")));
	revisedChoice = new JComboBox<OpenedDocument>();
	choices.add(revisedChoice);
	JButton compareButton = new JButton(Msg.msg("CP.compare"));
	compareButton.addActionListener(e -> compareChosen());
	choices.add(compareButton);

	title = new JLabel(Msg.msg("CP.noComparison"));
	JPanel top = new JPanel(new BorderLayout());
	top.add(choices, BorderLayout.NORTH);
	top.add(title, BorderLayout.SOUTH);
	add(top, BorderLayout.NORTH);

	listModel = new DefaultListModel<String>();
	list = new JList<String>(listModel);
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.addListSelectionListener(e -> {
	    // Intermediate events while the selection is being dragged are skipped, so editors are
	    // updated once per choice.
	    if (!e.getValueIsAdjusting())
		showChange(list.getSelectedIndex());
	});
	add(new JScrollPane(list), BorderLayout.CENTER);

	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
	previousButton = new JButton(Msg.msg("CP.previous"));
	previousButton.addActionListener(e -> select(list.getSelectedIndex() - 1));
	buttons.add(previousButton);
	nextButton = new JButton(Msg.msg("CP.next"));
	nextButton.addActionListener(e -> select(list.getSelectedIndex() + 1));
	buttons.add(nextButton);
	add(buttons, BorderLayout.SOUTH);

	// With no changes and no selection, both buttons start disabled.
	updateButtons();
    }

    /**
     * Returns true if both documents can be compared. Otherwise, an error is shown in a dialog
     * box having parent as its owner, unless parent is null.
     */
    public static boolean canCompareRevisions(OpenedDocument doc1, OpenedDocument doc2,
					      Component parent)
    {
	String error;
	// A missing document or the same document twice is refused before Diff is consulted; canDiff
	// gives an error message or null.
	if (doc1 == null || doc2 == null || doc1 == doc2)
	    error = Msg.msg("CP.needTwoDocuments");
	else
	    error = Diff.canDiff(doc1.getDocument(), doc2.getDocument());

	if (error != null && parent != null)
	    Alert.showError(parent, error);
	return error == null;
    }

    /**
     * Compares both documents and lists the changes found.
     */
    public void compareRevisions(OpenedDocument originalDoc, OpenedDocument revisedDoc)
    {
	this.originalDoc = originalDoc;
	this.revisedDoc = revisedDoc;

	ArrayList<Change> found = new ArrayList<Change>();
	// If the comparison fails, the changes collected before the failure are still listed, possibly
	// none, and the title is still updated.
	try {
	    // Elements added since the last save get their serial numbers.
	    DiffSupport.doAddSerialNumbers(originalDoc.getDocument());
	    DiffSupport.doAddSerialNumbers(revisedDoc.getDocument());
	    new Diff().diff(originalDoc.getDocument(), revisedDoc.getDocument(), found);
	} catch (Exception e) {
	    commandEnv.reportError(Msg.msg("CP.cannotCompare", ThrowableUtil.reason(e)));
	}
	// changes is replaced before listModel is rebuilt, so any selection event fired during the
	// rebuild indexes the new array.
	changes = found.toArray(new Change[found.size()]);

	title.setText(Msg.msg("CP.title", URLUtil.toLabel(originalDoc.getLocation()),
			      URLUtil.toLabel(revisedDoc.getLocation()), changes.length));

	listModel.clear();
	for (Change change : changes)
	    listModel.addElement(describe(change));
	// After the refill nothing is selected: previous is disabled and next is enabled when at least
	// one change exists.
	updateButtons();
    }

    private static String describe(Change change)
    {
	// The description uses the revised element when the change has one, otherwise the original
	// one.
	Element element = (change.revisedElement != null) ?
	    change.revisedElement : change.originalElement;
	String name = element.getName().toString();

	if (change instanceof AttributeChange) {
	    AttributeChange ac = (AttributeChange) change;
	    // A null original value means the attribute exists only in the revised document; a null
	    // revised value means it exists only in the original.
	    if (ac.originalValue == null)
		return Msg.msg("CP.attributeAdded", name, ac.attributeName);
	    if (ac.revisedValue == null)
		return Msg.msg("CP.attributeRemoved", name, ac.attributeName);
	    return Msg.msg("CP.attributeChanged", name, ac.attributeName);
	}
	return Msg.msg("CP.contentChanged", name);
    }

    public void showFirstChange()
    {
	// With no changes, select(0) changes nothing but the button states.
	select(0);
    }

    public void focusPane()
    {
	// Refreshing on focus makes the choices reflect documents opened or closed since the last
	// refresh.
	updateChoices();
	list.requestFocusInWindow();
    }

    /**
     * Lists the opened documents in both choices, keeping what is chosen, else the compared
     * documents, else the first and the last documents.
     */
    private void updateChoices()
    {
	OpenedDocument[] docs = (app == null) ? new OpenedDocument[0] : app.getOpenedDocuments();
	updateChoice(originalChoice, docs, originalDoc, 0);
	// The revised choice falls back to the last document; with a single document both choices fall
	// back to index 0.
	updateChoice(revisedChoice, docs, revisedDoc, docs.length - 1);
    }

    private static void updateChoice(JComboBox<OpenedDocument> choice, OpenedDocument[] docs,
				     OpenedDocument compared, int index)
    {
	// The selection is read before setModel, which replaces it.
	Object chosen = choice.getSelectedItem();
	choice.setModel(new DefaultComboBoxModel<OpenedDocument>(docs));
	if (chosen == null)
	    chosen = compared;
	// A DefaultComboBoxModel built from a non-empty array selects its first item, so clearing is
	// needed for a closed document to leave nothing selected and let the fallback index apply.
	choice.setSelectedItem(null);
	for (OpenedDocument doc : docs) {
	    // Documents are matched by identity, not equality.
	    if (doc == chosen)
		choice.setSelectedItem(doc);
	}
	if (choice.getSelectedItem() == null && docs.length > 0)
	    choice.setSelectedIndex(index);
    }

    private void compareChosen()
    {
	CompareRevisionsService service = app.getCompareRevisionsService();
	if (service != null)
	    service.compareRevisions((OpenedDocument) originalChoice.getSelectedItem(),
				     (OpenedDocument) revisedChoice.getSelectedItem(), false);
    }

    private void select(int index)
    {
	// An out-of-range index, -1 or changes.length, leaves the selection as it was; a valid one
	// fires the list listener, which calls showChange.
	if (index >= 0 && index < changes.length) {
	    list.setSelectedIndex(index);
	    list.ensureIndexIsVisible(index);
	}
	updateButtons();
    }

    private void updateButtons()
    {
	int index = list.getSelectedIndex();
	previousButton.setEnabled(index > 0);
	nextButton.setEnabled(index + 1 < changes.length);
    }

    private void showChange(int index)
    {
	// Buttons are refreshed even for an invalid index, such as a cleared selection.
	updateButtons();
	if (index < 0 || index >= changes.length || app == null)
	    return;

	Change change = changes[index];
	Node original = change.originalElement;
	Node revised = change.revisedElement;
	// For a content change, the first changed node on each side is selected instead of its parent
	// element whenever positionToNode finds one.
	if (change instanceof ContentChange) {
	    ContentChange cc = (ContentChange) change;
	    Node first = ContentChange.positionToNode(cc.originalFirst);
	    if (first != null)
		original = first;
	    first = ContentChange.positionToNode(cc.revisedFirst);
	    if (first != null)
		revised = first;
	}

	selectNode(originalDoc, original);
	selectNode(revisedDoc, revised);
    }

    private void selectNode(OpenedDocument doc, Node node)
    {
	// A node that belongs to another document than doc is ignored.
	if (doc == null || node == null || node.getDocument() != doc.getDocument())
	    return;

	for (Editor editor : app.getEditors(doc)) {
	    MarkManager markManager = editor.getDocumentView().getMarkManager();
	    // The selection is set between beginMark and endMark, and in every editor of doc so that
	    // each view shows it.
	    markManager.beginMark();
	    markManager.set(Mark.SELECTED, node);
	    markManager.endMark();
	}
    }

    // AppPane ---------------------------------------------------------

    public void setLabel(String label)
    {
	this.label = label;
    }

    public String getLabel()
    {
	return label;
    }

    public void setIcon(Icon icon)
    {
	this.icon = icon;
    }

    public Icon getIcon()
    {
	return icon;
    }

    public void setHelpId(String helpId)
    {
	this.helpId = helpId;
    }

    public String getHelpId()
    {
	return helpId;
    }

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
    public void namespacePrefixesChanged() {}
    public void saveStateChanged() {}
    public void validityStateChanged() {}
    public void undoStateChanged() {}
    public void editingContextChanged() {}

    public boolean isEditingContextSensitive()
    {
	return false;
    }

    public void activeEditorChanged()
    {
	updateChoices();
    }

    /**
     * Forgets the compared documents, which may be closed.
     */
    public void destroyApp()
    {
	// Emptying changes makes showChange return at once until the next comparison; the two choices
	// are left as they are.
	originalDoc = revisedDoc = null;
	changes = new Change[0];
	listModel.clear();
    }
}
