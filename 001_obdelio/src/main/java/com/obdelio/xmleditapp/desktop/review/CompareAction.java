/*
 * Opens the compare view as an app action and also serves other code as the revision-compare
 * service. compareRevisions checks that the two documents can be compared, then queues steps on
 * the Swing event thread in order. Those steps move the original's tab to the start and the
 * revised one's to the end, and activate the original and then the revised document. They then
 * find or create the single compare pane, run the comparison, show the first change and focus the
 * pane. The queued tasks run in the order they are posted, and a one-element array hands the pane
 * from one task to the next.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.xmleditapp.desktop.AppAction;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.CompareRevisionsService;
import com.obdelio.xmleditapp.desktop.OpenedDocSettings;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.desktop.TabPosition;
import com.obdelio.xmleditapp.desktop.ToggleOptionAction;

import javax.swing.SwingUtilities;

public class CompareAction extends AppAction implements CompareRevisionsService
{
	public CompareAction()
	{
	}

//-method CompareRevisionsService

	public boolean canCompareRevisions(OpenedDocument doc1, OpenedDocument doc2)
	{
		return ComparePane.canCompareRevisions(doc1, doc2, null);
	}

	public boolean compareRevisions(OpenedDocument originalDoc,
		OpenedDocument revisedDoc, boolean forceVerticalSplit)
	{
		// Unlike canCompareRevisions, this passes the frame host as the third argument.
		if (!ComparePane.canCompareRevisions(originalDoc, revisedDoc,
			app.getFrameHost()))
		{
			return false;
		}

		ensureWindowsAreSplit(originalDoc, revisedDoc, forceVerticalSplit);
		
		// An array is used because anonymous Runnables can only capture effectively final locals
		// but must share the pane found later.
		final ComparePane[] comparePane = new ComparePane[1];

		SwingUtilities.invokeLater(new Runnable() { public void run() { 
			comparePane[0] = ensureComparePaneIsVisible();
		}});

		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if (comparePane[0] != null) {
				comparePane[0].compareRevisions(originalDoc, revisedDoc);
			}
		}});

		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if (comparePane[0] != null) {
				comparePane[0].showFirstChange();
				comparePane[0].focusPane();
			}
		}});

		// True means the comparison was queued, not that it has finished; if called on the event
		// thread, it runs only after this method returns.
		return true;
	}

	private void ensureWindowsAreSplit(final OpenedDocument originalDoc,
		final OpenedDocument revisedDoc, boolean forceVerticalSplit)
	{
		// Clicks the horizontal-split toggle only when it is currently selected, which switches
		// the view out of horizontal split.
		if (forceVerticalSplit) {
			AppPart part = app.getPart("toggleHorizontalSplitAction");

			if (part != null && part instanceof ToggleOptionAction) {
				final ToggleOptionAction toggleAction = (ToggleOptionAction)part;
				if (toggleAction.isSelected()) {
					SwingUtilities.invokeLater(new Runnable() { public void run() { 
						toggleAction.doIt();
					}});			
				}
			}
		}
		
		OpenedDocSettings oriDS = 
			(OpenedDocSettings)app.getOpenedDocumentSettings(originalDoc);
				
		OpenedDocSettings revDS = 
			(OpenedDocSettings)app.getOpenedDocumentSettings(revisedDoc);

		TabPosition oriPos = oriDS.tabPosition;
		TabPosition revPos = revDS.tabPosition;
		final TabbedSplitPane tabs = app.getOpenedDocumentTabs();

		// Moves the original document's tab to the start side and the revised one's to the end
		// side, each only if it is not already there.
		if (oriPos != null && !oriPos.atStart) {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				tabs.moveTab(oriPos.index, true);
			}});
		}

		if (revPos != null && revPos.atStart) {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				tabs.moveTab(revPos.index, false);
			}});
		}
	
		// Activating the original first and the revised second leaves the revised document active.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if (app.getActiveOpenedDocument() != originalDoc) {
				app.setActiveOpenedDocument(originalDoc);
			} 
		}});

		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if (app.getActiveOpenedDocument() != revisedDoc) {
				app.setActiveOpenedDocument(revisedDoc);
			} 
		}});
	}

//-method AppAction

	public void doIt()
	{
		// The pane becomes visible now and is focused in a later event, after the tab change has
		// been processed.
		final ComparePane comparePane = ensureComparePaneIsVisible();

		SwingUtilities.invokeLater(new Runnable() { public void run() { 
			comparePane.focusPane();
		}});
	}

	/**
	 * Reuses the first ComparePane among the app's parts; only when there is none does it create
	 * one and add it as a tab.
	 */
	private ComparePane ensureComparePaneIsVisible()
	{
		ComparePane comparePane = null;
		for(AppPart part : app.getParts()) {
			if (part instanceof ComparePane) {
				comparePane = (ComparePane)part;
				break;
			}
		}

		if (comparePane != null) {
			app.ensurePartIsVisible(comparePane);
		} else {
			comparePane = new ComparePane(app.getCommandEnv());
			app.addTab(new CompareTab(comparePane), null, false);
		}

		return comparePane;
	}

	public void updateEnabled()
	{
	}
}
