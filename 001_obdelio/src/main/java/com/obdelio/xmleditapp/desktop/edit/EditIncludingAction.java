/*
 * Jumps from the active document to an opened document that transcludes it. exec checks every
 * opened document's simple inclusions for a source URL equal to the active document's location. It
 * switches directly when there is exactly one includer and asks the user to choose when there are
 * several. setActiveOpenedDocument then activates the target and maps the included nodes back to
 * their source to place the selection in the target. The location before a switch is added to the
 * navigation history.
 */
package com.obdelio.xmleditapp.desktop.edit;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.desktop.LengthyAction;
import com.obdelio.xmleditapp.desktop.OpenedDocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public final class EditIncludingAction extends LengthyAction
{
    @Override 
    protected boolean init() {
        return true;
    }

    @Override 
    protected void exec() {
	DocumentView view = app.getActiveXMLDocumentView();
	if (view == null) return;

	// If we effectively switch to a different document:
	NavigationHistory.Location beforeSwitching =
	    NavigationHistory.locationFromMarks(view.getMarkManager());

	// Figure out which opened documents transclude the active opened
	// document.

	ArrayList<OpenedDocument> includerList = new ArrayList<OpenedDocument>();

	final OpenedDocument openedDoc = app.getActiveOpenedDocument();
	final URL includedDocURL = openedDoc.getLocation();
	OpenedDocument[] openedDocs = app.getOpenedDocuments();

	// The active document itself is also checked, since it can include its own location.
	for (int i = 0; i < openedDocs.length; ++i) {
	    final OpenedDocument openedDoc2 = openedDocs[i];

	    // The handler returns openedDoc2 for a matching inclusion. A non-null traversal result
	    // therefore marks this document as an includer, added once per loop pass.
	    OpenedDocument includer = (OpenedDocument)
		InclusionTraversal.traverse(openedDoc2.getDocument(),
					    new InclusionTraversal.Handler() {
				public Object processInclusion
				    (Inclusion inclusion, Node firstIncluded,
				     Node lastIncluded) {

				    if (inclusion instanceof SimpleInclusion) {
					URL url = ((SimpleInclusion) inclusion).
					    getSourceURL(firstIncluded);

					if (url != null && url.equals(includedDocURL))
					    return openedDoc2;
				    }

				    return null;
				}
			    });

	    if (includer != null)
		includerList.add(includer);
	}

	boolean switched = false;

	switch (includerList.size()) {
	// updateEnabled only checks for the inclusion-schemes property, so it is possible to find no
	// includer. The action then disables itself.
	case 0:
	    // Should not happen.
	    setEnabled(false);
	    break;

	case 1:
	    // Single including document: switch to this document.
	    setActiveOpenedDocument(openedDoc, includerList.get(0));
	    switched = true;
	    break;

	default:
	    // More than one: prompt the user.

	    String title = getDialogTitle();

	    ItemChooserDialog dialog = 
		new ItemChooserDialog(app.getFrameHost(), title, 10, 60);
	    dialog.setSingleClick(true);

	    int size = includerList.size();
	    LabeledValue[] choices = new LabeledValue[size];

	    for (int i = 0; i < size; ++i) {
		OpenedDocument includer = includerList.get(i);
		String label;

		// When the active document includes itself, its entry gets a parenthesized label from
		// EditInclusionAction.currentDocumentLabel instead of a short label.
		if (includer == openedDoc)
		    label = "(" + EditInclusionAction.currentDocumentLabel(includedDocURL) + ')';
		else
		    label = includer.getShortLabel();

		choices[i] = new LabeledValue(label, includer);
	    }

	    // Choices are shown sorted by label, not in opened-document order.
	    Arrays.sort(choices, LabeledValue.compareByLabel);

	    LabeledValue choice = (LabeledValue) dialog.chooseItem(choices);

	    // A dismissed dialog gives null: no switch happens and nothing is added to the history.
	    if (choice != null) {
		setActiveOpenedDocument(openedDoc, (OpenedDocument) choice.value);
		switched = true;
	    }

	    break;
	}

	if (switched) {
	    NavigationHistory h = app.getCommandEnv().getNavigationHistory();
	    h.add(beforeSwitching);
	}
    }

    private void setActiveOpenedDocument(OpenedDocument openedDoc,
					 OpenedDocument targetDoc) {
	// When the target is the active document, there is no activation and only the selection is
	// placed.
	if (targetDoc != openedDoc)
	    app.setActiveOpenedDocument(targetDoc);

	final Document includedDoc = openedDoc.getDocument();
	final URL includedDocURL = openedDoc.getLocation();

	// For the first matching inclusion whose included nodes are a similar range to their source
	// nodes, a selection is saved over the source nodes and restored over the included ones. The
	// Integer this yields is used as the dot.
	Integer dot = (Integer) InclusionTraversal.traverse
	    (targetDoc.getDocument(),
	     new InclusionTraversal.Handler() {
		     public Object processInclusion(Inclusion inclusion,
						    Node firstIncluded,
						    Node lastIncluded) {

			if (inclusion instanceof SimpleInclusion) {
			    URL url = ((SimpleInclusion) inclusion).
				getSourceURL(firstIncluded);

			    if (url != null && url.equals(includedDocURL)) {
				Node firstRealNode = null;
				Node lastRealNode = null;

				try {
				    Node[] realNodes = ((SimpleInclusion) inclusion).
					getSourceNodes(includedDoc, firstIncluded);

				    // A null or empty source node array, or an InclusionException, leaves
				    // firstRealNode null, so the inclusion is skipped.
				    if (realNodes != null && realNodes.length > 0) {
					firstRealNode = realNodes[0];
					lastRealNode = realNodes[realNodes.length-1];
				    }
				} catch (InclusionException e) {
				}

				if (firstRealNode != null &&
				    SaveSelection.similarRange(firstRealNode, lastRealNode,
							       firstIncluded, lastIncluded)) {

				    SaveSelection s =
					SaveSelection.save(firstRealNode, lastRealNode);

				    if (s != null)
					return s.restore(firstIncluded, lastIncluded);
				}
			    }
			}

			return null;
		     }
	     });

	// showSelection is called only for a non-null, non-zero dot.
	if (dot != null && dot.intValue() != 0) {
	    // Fetched after any activation above, so it is the target document's view.
	    DocumentView targetView = app.getActiveDocumentView();
	    EditInclusionAction.showSelection(targetView, dot); 
	}
    }

    @Override 
    public void updateEnabled() {
	// If the active document has inclusion schemes, enable this command.
	// Do not check if it is actually transcluded by some document.

	boolean enable = false;
	Document activeDoc = null;
	DocumentView view = app.getActiveXMLDocumentView();

	if (view != null) 
	    activeDoc = view.getDocument();

	// Enabled whenever the active document carries the XML inclusion-schemes property, whether or
	// not any opened document includes it.
	if (activeDoc != null) {
	    enable = activeDoc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) 
		!= null;
	}

	setEnabled(enable); 
    }
}
