package com.obdelio.xmleditapp.desktop.part;

import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.Editor;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Makes an opened document the master document of a {@link DocumentSet}: the set, created by the
 * factory of its configuration, is stored in the {@link Constants#DOCUMENT_SET_PROPERTY} property
 * of the master document and of its opened members.
 */
public final class MasterDocumentManager
{
    private MasterDocumentManager() {}

    /**
     * Returns the factory named by the configuration of masterDoc, or null.
     */
    public static DocumentSetFactory getDocumentSetFactory(OpenedDocument masterDoc)
    {
	Configuration config = masterDoc.getConfiguration();
	if (config == null)
	    return null;

	DocumentSetFactoryInfo info = (DocumentSetFactoryInfo) config.get("documentSetFactory");
	return (info == null) ? null : info.getDocumentSetFactory();
    }

    /**
     * Creates the set specified by masterDoc and adds it to the master document and its opened
     * members. Returns null, the errors being reported to the console of app, if the set cannot be
     * created.
     */
    public static DocumentSet addDocumentSet(App app, OpenedDocument masterDoc)
    {
	DocumentSetFactory factory = getDocumentSetFactory(masterDoc);
	if (factory == null)
	    return null;

	DocumentSet docSet = factory.createDocumentSet(masterDoc.getDocument(), console(app));
	if (docSet != null) {
	    masterDoc.getDocument().putProperty(Constants.DOCUMENT_SET_PROPERTY, docSet);
	    setMembers(app, docSet, null);
	}
	return docSet;
    }

    /**
     * Gives openedDoc, just opened, the set of an opened document having it as a member, if any.
     */
    public static void joinDocumentSet(App app, OpenedDocument openedDoc)
    {
	for (OpenedDocument doc : app.getOpenedDocuments()) {
	    DocumentSet docSet =
		(DocumentSet) doc.getDocument().getProperty(Constants.DOCUMENT_SET_PROPERTY);
	    if (docSet != null && docSet.getMemberURLSet().contains(openedDoc.getLocation())) {
		openedDoc.getDocument().putProperty(Constants.DOCUMENT_SET_PROPERTY, docSet);
		return;
	    }
	}
    }

    /**
     * Removes docSet from the master document and from all the opened documents.
     */
    public static void removeDocumentSet(App app, DocumentSet docSet, OpenedDocument masterDoc)
    {
	masterDoc.getDocument().removeProperty(Constants.DOCUMENT_SET_PROPERTY);
	for (OpenedDocument doc : app.getOpenedDocuments()) {
	    Document document = doc.getDocument();
	    if (document.getProperty(Constants.DOCUMENT_SET_PROPERTY) == docSet) {
		document.removeProperty(Constants.DOCUMENT_SET_PROPERTY);
		rebuildViews(app, doc);
	    }
	}
    }

    /**
     * Computes the members of docSet again and updates the opened documents accordingly.
     */
    public static void updateDocumentSet(App app, DocumentSet docSet, OpenedDocument masterDoc)
    {
	if (docSet.update(console(app)))
	    setMembers(app, docSet, masterDoc);
    }

    /**
     * Creates the set again from the specification, as if it were removed then added.
     */
    public static void reloadDocumentSet(App app, DocumentSet docSet, OpenedDocument masterDoc)
    {
	removeDocumentSet(app, docSet, masterDoc);
	addDocumentSet(app, masterDoc);
    }

    /**
     * Records masterDoc in the "masterDocumentList" preference when it has a set, and otherwise in
     * the "nonMasterDocumentList" one, so that it is not made a master document automatically.
     */
    public static void updatePreferences(App app, OpenedDocument masterDoc, DocumentSet docSet)
    {
	URL url = masterDoc.getLocation();
	if (url == null)
	    return;

	Preferences prefs = app.getPreferences();
	boolean isMaster = (docSet != null);
	prefs.putURLs("masterDocumentList",
		      update(prefs.getURLs("masterDocumentList", null), url, isMaster));
	prefs.putURLs("nonMasterDocumentList",
		      update(prefs.getURLs("nonMasterDocumentList", null), url, !isMaster));
    }

    private static URL[] update(URL[] urls, URL url, boolean add)
    {
	ArrayList<URL> list = new ArrayList<URL>();
	if (urls != null)
	    list.addAll(Arrays.asList(urls));
	list.remove(url);
	if (add)
	    list.add(url);
	return list.toArray(new URL[list.size()]);
    }

    /**
     * Gives docSet to its opened members; when masterDoc is not null, also removes docSet from the
     * opened documents which are no longer members (the master document excepted).
     */
    private static void setMembers(App app, DocumentSet docSet, OpenedDocument masterDoc)
    {
	for (OpenedDocument doc : app.getOpenedDocuments()) {
	    Document document = doc.getDocument();
	    if (doc == masterDoc || doc.getLocation() == null)
		continue;

	    if (docSet.getMemberURLSet().contains(doc.getLocation())) {
		document.putProperty(Constants.DOCUMENT_SET_PROPERTY, docSet);
		rebuildViews(app, doc);
	    } else if (masterDoc != null &&
		       document.getProperty(Constants.DOCUMENT_SET_PROPERTY) == docSet) {
		document.removeProperty(Constants.DOCUMENT_SET_PROPERTY);
		rebuildViews(app, doc);
	    }
	}
    }

    /**
     * Rebuilds the styled views of doc, whose style sheets may read its set (e.g. its keys).
     */
    private static void rebuildViews(App app, OpenedDocument doc)
    {
	for (Editor editor : app.getEditors(doc)) {
	    if (editor.getStyleSheetInfo() != null) {
		DocumentView view = editor.getDocumentView();
		view.rebuildView(view.getDocument().getRootElement());
	    }
	}
    }

    private static Console console(App app)
    {
	return app.getCommandEnv().getConsole();
    }
}
