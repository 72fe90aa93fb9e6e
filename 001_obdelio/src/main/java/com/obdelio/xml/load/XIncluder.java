package com.obdelio.xml.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.validate.DocumentType;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Replaces the directives of some {@link XInclusionScheme}s by the nodes they include.
 */
public final class XIncluder
{
    private final XInclusionScheme[] schemes;
    private int loadOptions = LoadOptions.INCLUSIONS;

    /** The documents being included, to detect loops, and those loaded. */
    private final ArrayList<String> loading = new ArrayList<String>();
    private final HashMap<String, Document> loaded = new HashMap<String, Document>();

    private List<LoadError> errors;
    private List<LoadError> warnings;
    private List<Object> trace;

    public XIncluder(XInclusionScheme[] schemes)
    {
        this.schemes = (schemes == null) ? new XInclusionScheme[0] : schemes;
    }

    public XInclusionScheme[] getSchemes()
    {
        return schemes;
    }

    /**
     * The options used to load the included documents.
     */
    public void setLoadOptions(int loadOptions)
    {
        this.loadOptions = loadOptions;
    }

    /**
     * Replaces the directives found in node, node included, by what they include. Errors are
     * added to errors (inclusions left undone), warnings to warnings and, if trace is not null,
     * each inclusion made to it as two entries: its directive and the Node[] it included. Returns
     * true if something was included.
     */
    public boolean process(Node node, List<Object> trace,
                           Map<Document, Element> doc2elem,
                           List<LoadError> errors, List<LoadError> warnings)
    {
        this.errors = errors;
        this.warnings = warnings;
        this.trace = trace;

        Document doc = node.getDocument();
        URL url = (doc == null) ? null : doc.getSourceURL();
        if (url != null && loading.isEmpty()) {
            loading.add(url.toExternalForm());
        }

        return processNode(node);
    }

    private boolean processNode(Node node)
    {
        if (node.getType() == Node.Type.ELEMENT) {
            Element element = (Element) node;
            XInclusionScheme scheme = findScheme(element);
            if (scheme != null) {
                return include(element, scheme);
            }
        }

        boolean done = false;
        if (node instanceof Tree) {
            for (Node child = ((Tree) node).getFirstChild(); child != null;) {
                Node next = child.getNextSibling();
                done |= processNode(child);
                child = next;
            }
        }
        return done;
    }

    private XInclusionScheme findScheme(Element element)
    {
        Node[] directive = {element, element};
        for (XInclusionScheme scheme : schemes) {
            try {
                if (scheme.detectXInclusion(directive, true, warnings)) {
                    return scheme;
                }
            } catch (InclusionException e) {
                error(element, e.getMessage());
                return null;
            }
        }
        return null;
    }

    private boolean include(Element directive, XInclusionScheme scheme)
    {
        Node[] nodes;
        try {
            nodes = scheme.include(directive, this);
        } catch (InclusionException e) {
            error(directive, e.getMessage());
            return false;
        }

        Tree parent = directive.getParent();
        Inclusion outer = directive.getInclusion();
        for (Node node : nodes) {
            if (outer != null && node.getInclusion() == null) {
                node.putProperty(Constants.INCLUSION_PROPERTY, outer);
            }
        }
        processSpace(nodes, parent, directive);
        if (nodes.length > 0) {
            parent.updateInclusion(directive, directive, nodes);
        } else {
            parent.removeChild(directive);
        }

        if (trace != null) {
            trace.add(directive);
            trace.add(nodes);
        }
        return true;
    }

    /**
     * Makes again the inclusions of docs marked for update. Returns true if one was made again.
     */
    public boolean update(Document[] docs, List<Object> trace,
                          List<LoadError> errors, List<LoadError> warnings)
    {
        this.errors = errors;
        this.warnings = warnings;
        this.trace = trace;

        boolean done = false;
        for (Document doc : docs) {
            loaded.clear();
            done |= update(doc);
        }
        return done;
    }

    private boolean update(Tree tree)
    {
        boolean done = false;
        for (Node child = tree.getFirstChild(); child != null;) {
            Inclusion inclusion = child.getInclusion();
            Node last = child;
            if (inclusion != null) {
                while (last.getNextSibling() != null &&
                       last.getNextSibling().getInclusion() == inclusion) {
                    last = last.getNextSibling();
                }
            }
            Node next = last.getNextSibling();

            if (inclusion instanceof XInclusion &&
                ((XInclusion) inclusion).isMarkedForUpdate()) {
                Node[] directives = ((XInclusion) inclusion).uninclude(child, last);
                tree.updateInclusion(child, last, directives);
                for (Node directive : directives) {
                    done |= processNode(directive);
                }
            } else {
                for (Node node = child; node != next; node = node.getNextSibling()) {
                    if (node instanceof Tree) {
                        done |= update((Tree) node);
                    }
                }
            }
            child = next;
        }
        return done;
    }

    /**
     * Loads the document at url for an inclusion: it is loaded once by this includer, and its own
     * directives are processed. Throws InclusionException if it cannot be loaded or includes
     * itself.
     */
    public Document loadDocument(URL url)
        throws InclusionException
    {
        String key = url.toExternalForm();
        int hash = key.indexOf('#');
        if (hash >= 0) {
            key = key.substring(0, hash);
        }

        if (loading.contains(key)) {
            throw new InclusionException(Msg.msg("inclusionLoop", URLUtil.toLabel(url)));
        }
        Document doc = loaded.get(key);
        if (doc != null) {
            return doc;
        }

        try {
            URL docURL = URLUtil.createURL(key);
            DocumentLoader loader = new DocumentLoader();
            loader.setOptions(loadOptions);
            loader.setErrorLists(errors, warnings);
            doc = loader.load(docURL);
        } catch (SAXParseException e) {
            throw new InclusionException(DocumentLoader.format(e), e);
        } catch (IOException | SAXException e) {
            throw new InclusionException(ThrowableUtil.reason(e), e);
        }

        loading.add(key);
        try {
            if ((loadOptions & LoadOptions.INCLUSIONS) != 0) {
                processNode(doc);
            }
        } finally {
            loading.remove(loading.size() - 1);
        }
        loaded.put(key, doc);
        return doc;
    }

    /**
     * Removes from the element nodes included before directive, a child of parent, the white space
     * that LoadDocument removes with the document type of the document (none if it has no
     * type). They are put in place for this, the document being told nothing of it.
     */
    private static void processSpace(Node[] nodes, Tree parent, Node directive)
    {
        Document doc = parent.getDocument();
        DocumentType type = (doc == null) ? null :
            (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (type == null || !(parent instanceof Element)) {
            return;
        }

        boolean notifyDisabled = doc.isNotifyDisabled();
        doc.setNotifyDisabled(true);
        try {
            SpaceNormalizer normalizer = new SpaceNormalizer(type);
            for (Node node : nodes) {
                if (node.getType() == Node.Type.ELEMENT) {
                    parent.insertChild(directive, node);
                    normalizer.processSpace((Element) node);
                    parent.removeChild(node);
                }
            }
        } finally {
            doc.setNotifyDisabled(notifyDisabled);
        }
    }

    private void error(Node node, String message)
    {
        if (errors != null) {
            int[] lineColumn = (int[]) node.getProperty(Constants.LINE_COLUMN_PROPERTY);
            errors.add(new LoadErrorImpl(LoadError.Type.INCLUSION, node.getSourceURL(),
                (lineColumn == null) ? -1 : lineColumn[0],
                (lineColumn == null) ? -1 : lineColumn[1], node, message));
        }
    }
}
