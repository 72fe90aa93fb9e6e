/*
 * Refreshes inclusions after documents are saved: add queues saved OpenedDocuments, and run
 * processes the queue. run groups the saved documents' URLs by Configuration, keeping only
 * configurations with inclusion schemes. For each one it traverses every opened document of that
 * configuration, and processInclusion marks each SimpleInclusion whose source is a saved URL.
 * saveDocURLs and docMarked are the state shared between run and that callback. Where anything was
 * marked, an XIncluder updates the relevant documents. Errors and warnings from all configurations
 * are shown together at the end.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.include.LoadDoc;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public final class InclusionUpdater
    implements Runnable, InclusionTraversal.Handler
{
    private App app;
    private ArrayList<OpenedDocument> savedList;
    /**
     * Keys are compared by reference, so two equal but distinct Configuration objects stay
     * separate groups.
     */
    private IdentityHashMap<Configuration, URL[]> configToSavedDocURLs;
    private URL[] saveDocURLs;
    private boolean[] docMarked;
    private ArrayList<LoadError> errorList;
    private ArrayList<LoadError> warningList;

    public InclusionUpdater(App app)
    {
        this.app = app;
        savedList = new ArrayList<OpenedDocument>();
        configToSavedDocURLs = new IdentityHashMap<Configuration, URL[]>();
        saveDocURLs = null;
        // One-element flag that processInclusion sets when it marks an inclusion in the document
        // being traversed.
        docMarked = new boolean[1];
        errorList = new ArrayList<LoadError>();
        warningList = new ArrayList<LoadError>();
    }

    /**
     * Queues odoc unless that same reference is already queued, and returns the queue size after
     * the call.
     */
    public int add(OpenedDocument odoc)
    {
        int n = savedList.size();
        boolean add = true;

        for(int i = 0; i < n; i++) {
            if( savedList.get(i) == odoc ) {
                add = false;
                break;
            }
        }

        if( add ) {
            savedList.add(odoc);
            ++n;
        }

        return n;
    }

    @Override
    public void run()
    {
        int n = savedList.size();
        if( n == 0 ) {
            return;
        }

        // First, find Configurations used by saved OpenedDocuments.

        configToSavedDocURLs.clear();

        for(int i = 0; i < n; i++) {
            OpenedDocument odoc = savedList.get(i);
            Configuration config = odoc.getConfiguration();
            if( config == null ) {
                continue;
            }

            URL[] docURLs = configToSavedDocURLs.get(config);
            if( docURLs == null ) {
                // A configuration without inclusion schemes gets no entry, so its saved documents
                // trigger no update.
                if( inclSchemes(config) == null ) {
                    continue;
                }

                docURLs = new URL[] {odoc.getLocation()};
            } else {
                docURLs = ArrayUtil.append(docURLs, odoc.getLocation());
            }

            configToSavedDocURLs.put(config, docURLs); // replace
        }

        // The queue is emptied here, so each batch of saved documents is processed once.
        savedList.clear();

        n = configToSavedDocURLs.size(); // #configurations
        if( n == 0 ) {
            return;
        }

        // Second, for each Configuration, traverse all opened Documents to
        // find those that use this Configuration and mark their inclusions
        // to update.

        OpenedDocument[] openedDocuments = app.getOpenedDocuments();
        n = openedDocuments.length;
        // Sized to all opened documents because each is stored at most once per configuration; the
        // array is reused and refilled from index 0 for each configuration.
        Document[] configDocs = new Document[n];

        errorList.clear();
        warningList.clear();

        for(Map.Entry<Configuration, URL[]> entry :
                configToSavedDocURLs.entrySet()) {

            Configuration config = entry.getKey();
            saveDocURLs = entry.getValue();

            int configDocCount = 0; // from openedDocuments
            int updateDocCount = 0; // from openedDocuments

            for(int i = 0; i < n; i++) {
                OpenedDocument odoc = openedDocuments[i];

                Document doc = odoc.getDocument();
                boolean add = false;

                Configuration odocConfig = odoc.getConfiguration();

                // Documents with no configuration or with this one are passed to the update only
                // when they have no unsaved changes.
                if( (odocConfig == null || odocConfig == config) &&
                    !odoc.isSaveNeeded() && !odoc.isSaveAsNeeded() ) {
                    configDocs[configDocCount++] = doc;
                    add = true;
                }

                // Only documents of this exact configuration are traversed for inclusions of the
                // saved URLs.
                if( odocConfig == config ) {
                    docMarked[0] = false;

                    InclusionTraversal.traverse(doc, this);

                    if( docMarked[0] ) {
                        // Document has at least one marked Inclusion.
                        ++updateDocCount;

                        // A document with unsaved changes is still added when one of its
                        // inclusions was marked; add prevents adding a document twice.
                        if( !add ) {
                            configDocs[configDocCount++] = doc;
                        }
                    }
                }
            }

            if( updateDocCount > 0 ) {
                // At least one Document's Inclusion was marked for update.

                XIncluder xIncluder = new XIncluder(inclSchemes(config));

                Document[] configDocs2 = configDocs;
                // The array is trimmed when fewer documents were collected than its length.
                if( configDocCount != configDocs2.length ) {
                    configDocs2 = ArrayUtil.trimToSize(configDocs, configDocCount);
                }

                xIncluder.update(configDocs2, null, errorList, warningList);
            }
        }

        LoadDoc.showErrors(app.getFrameHost(), null, errorList, warningList);
    }

    /**
     * Returns the configuration's XInclusion schemes, or null when it has none or the array is
     * empty, so callers only need to test for null.
     */
    private static XInclusionScheme[] inclSchemes(Configuration config)
    {
        InclusionSchemeInfo info = (InclusionSchemeInfo) config.get(
            "inclusionScheme");

        if( info != null ) {
            XInclusionScheme[] schemes = info.getXInclusionSchemes();
            if( schemes.length > 0 ) {
                return schemes;
            }
        }

        return null;
    }

    /**
     * Traversal callback; only SimpleInclusions whose source URL is among the current
     * configuration's saved URLs are marked. Its return value is always null.
     */
    @Override
    public Object processInclusion(Inclusion incl, Node firstIncluded, Node lastIncluded)
    {
        if( incl instanceof SimpleInclusion ) {
            SimpleInclusion simpleIncl = (SimpleInclusion) incl;

            URL url = simpleIncl.getSourceURL(firstIncluded);
            if( url != null && ArrayUtil.indexOf(saveDocURLs, url) >= 0 ) {
                simpleIncl.setMarkedForUpdate(true);
                docMarked[0] = true;
            }
        }

        return null;
    }
}
