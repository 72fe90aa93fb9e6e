/*
 * Loads a document for editing or validating, in a fixed order. It parses the source, detects a
 * schema and builds a DocumentType from it, processes inclusions, normalizes white space, then
 * runs an optional completion step. Process-wide settings live in static fields behind
 * synchronized accessors: the detector, schema cache, DTD accelerator, built-in types and step
 * class. Each load reads a setting through its getter at the step that uses it. Results are stored
 * as document properties, so later code reads the detected spec and the document type from the
 * document itself.
 */
package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AutoDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads a document for editing or validating: parses it ({@link DocumentLoader}), detects its
 * schema ({@link DocumentTypeDetector}) and loads it ({@link SubDocumentTypeCache}), processes
 * its inclusions ({@link XIncluder}) and removes the white space its document type says is not
 * content ({@link SpaceNormalizer}).
 */
public final class LoadDocument implements LoadOptions
{
    /**
     * A String[] {version, encoding, standalone ("yes" or null)} from the XML declaration of the
     * loaded document.
     */
    public static final Name XML_DECLARATION_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "xmlDeclaration");

    /**
     * The {@link DocumentTypeSpec} detected for the loaded document.
     */
    public static final Name DOCUMENT_TYPE_SPEC_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "documentTypeSpec");


    /**
     * Used by detectDocumentType; when null, no spec is detected and only the built-in types are
     * tried.
     */
    private static DocumentTypeDetector documentTypeDetector = new DocumentTypeDetectorImpl();
    /**
     * When null, a detected spec still sets its document properties, but no schema is loaded.
     */
    private static SubDocumentTypeCache subDocumentTypeCache = createSubDocumentTypeCache();
    private static DTDAccelerator dtdAccelerator = null;
    /**
     * Guarded by the LoadDocument.class lock, both when added to and when searched in
     * detectDocumentType.
     */
    private static final ArrayList<BuiltInSubDocumentType> builtInSubDocumentTypes =
        new ArrayList<BuiltInSubDocumentType>();
    private static String loadDocumentStepClassName = null;

    private LoadDocument()
    {
    }

    private static SubDocumentTypeCache createSubDocumentTypeCache()
    {
        try {
            // Built with the arguments 10 and null. An IOException here leaves the cache null,
            // which has the same effect as setSubDocumentTypeCache(null).
            return new SubDocumentTypeCacheImpl(10, null);
        } catch (IOException cannotHappen) {
            return null;
        }
    }

    public static int getDefaultOptions()
    {
        // Comments are kept and the parsed entities are not discarded; inclusions, line and column
        // tracking, the automatic document type and guessed ignorable space are all on.
        return INCLUSIONS | LINE_COLUMN | ADD_AUTO_DOCUMENT_TYPE | GUESS_IGNORABLE_SPACE;
    }

    public static synchronized void setDocumentTypeDetector(DocumentTypeDetector detector)
    {
        documentTypeDetector = detector;
    }

    public static synchronized DocumentTypeDetector getDocumentTypeDetector()
    {
        return documentTypeDetector;
    }

    /**
     * Null: no schema is loaded.
     */
    public static synchronized void setSubDocumentTypeCache(SubDocumentTypeCache cache)
    {
        subDocumentTypeCache = cache;
    }

    public static synchronized SubDocumentTypeCache getSubDocumentTypeCache()
    {
        return subDocumentTypeCache;
    }

    /**
     * Null: external DTD subsets and parameter entities are read each time.
     */
    public static synchronized void setDTDAccelerator(DTDAccelerator accelerator)
    {
        dtdAccelerator = accelerator;
    }

    public static synchronized DTDAccelerator getDTDAccelerator()
    {
        return dtdAccelerator;
    }

    public static synchronized void addBuiltInSubDocumentType(BuiltInSubDocumentType type)
    {
        builtInSubDocumentTypes.add(type);
    }

    /**
     * The name of a class, having a no-argument constructor and implementing
     * Consumer&lt;Document&gt;, which completes each loaded document (used to compare documents).
     * Null: none.
     */
    public static synchronized void setLoadDocumentStepClassName(String className)
    {
        loadDocumentStepClassName = className;
    }

    public static synchronized String getLoadDocumentStepClassName()
    {
        return loadDocumentStepClassName;
    }

    /**
     * Returns a namespace aware, non-validating reader.
     */
    public static XMLReader createXMLReader()
    {
        try {
            // The checked SAXException is rethrown unchecked, so callers need no handler.
            return DocumentLoader.createXMLReader();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    // -----------------------------------------------------------------------

    public static Document load(URL url, int options, Console console,
                                List<LoadError> errors, List<LoadError> warnings)
        throws IOException, SAXException
    {
        // The URL serves both as the system id of the source and as the document's URL.
        return load(new InputSource(url.toExternalForm()), url, options, console, errors,
                    warnings);
    }

    /**
     * Loads source; url, if not null, is its URL. Fatal errors are thrown; the other errors and
     * the warnings are added to errors and warnings.
     */
    public static Document load(InputSource source, URL url, int options, Console console,
                                List<LoadError> errors, List<LoadError> warnings)
        throws IOException, SAXException
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(options);
        loader.setErrorLists(errors, warnings);
        // Read once, so the resolver keeps using this accelerator even if another is set during
        // the load. Without an accelerator the loader keeps its default entity resolution.
        final DTDAccelerator accelerator = getDTDAccelerator();
        if (accelerator != null) {
            loader.setEntityResolver(new org.xml.sax.EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException
                {
                    // The catalog resolver is passed to the accelerator with each request.
                    return accelerator.resolveEntity(
                        publicId, systemId,
                        com.obdelio.xml.resolve.XMLCatalogs.getEntityResolver());
                }
            });
        }

        Document document = loader.load(source, url);
        // Parsing errors have already been added to the lists; process appends schema and
        // inclusion errors after them.
        process(document, options, console, errors, warnings);
        return document;
    }

    /**
     * Loads source with reader, with the default options. Errors are fatal.
     */
    public static Document load(InputSource source, URL url, XMLReader reader)
        throws IOException
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(getDefaultOptions());
        loader.setXMLReader(reader);
        try {
            Document document = loader.load(source, url);
            ArrayList<LoadError> errors = new ArrayList<LoadError>();
            // A null console means no loading messages are shown; warnings go to a list that is
            // then dropped.
            process(document, getDefaultOptions(), null, errors, new ArrayList<LoadError>());
            if (!errors.isEmpty()) {
                // Any non-fatal error makes the load fail, reporting only the first one; with two
                // errors, only errors.get(0) is formatted.
                throw new IOException(LoadErrorImpl.format(errors.get(0), false));
            }
            return document;
        } catch (org.xml.sax.SAXParseException e) {
            throw new IOException(DocumentLoader.format(e), e);
        } catch (SAXException e) {
            throw new IOException(ThrowableUtil.reason(e), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void process(Document document, int options, Console console,
                                List<LoadError> errors, List<LoadError> warnings)
    {
        Element root = document.getRootElement();
        if (root == null) {
            // A document without a root element gets no schema, inclusions or space normalization,
            // and the completion step does not run.
            return;
        }

        // Must run first: the detected spec may store the inclusion schemes and the preserved
        // elements that the next two steps read from the document.
        DocumentType documentType = detectDocumentType(document, root, options, console,
                                                       errors, warnings);

        if ((options & INCLUSIONS) != 0) {
            XInclusionScheme[] schemes = (XInclusionScheme[])
                document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
            if (schemes == null) {
                // Stored on the document so that later inclusion work uses the same default
                // scheme.
                schemes = new XInclusionScheme[] {new XIncludeScheme()};
                document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY, schemes);
            }
            XIncluder includer = new XIncluder(schemes);
            includer.setLoadOptions(options);
            includer.process(document, null, null, errors, warnings);
        }

        // Runs after inclusions so that included elements are normalized too. Without a document
        // type, white space is only touched when guessing is allowed.
        if (documentType != null || (options & GUESS_IGNORABLE_SPACE) != 0) {
            new SpaceNormalizer(documentType).processSpace(document.getRootElement());
        }

        String stepClassName = getLoadDocumentStepClassName();
        if (stepClassName != null) {
            // A new instance is created for every load. A reflection failure becomes a
            // RuntimeException, and a class that is not a Consumer fails at the cast.
            try {
                ((Consumer<Document>) Class.forName(stepClassName)
                    .getConstructor().newInstance()).accept(document);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static DocumentType detectDocumentType(Document document, Element root,
                                                   int options, Console console,
                                                   List<LoadError> errors,
                                                   List<LoadError> warnings)
    {
        DocumentTypeDeclaration decl = document.getDocumentTypeDeclaration();
        // The parsed DOCTYPE, when present, is passed to the detector together with the root
        // element.
        DTDSpec dtdSpec = (decl == null) ? null :
            new DTDSpec(decl.rootElementName, decl.publicId, decl.systemId, decl.internalSubset);

        DocumentTypeDetector detector = getDocumentTypeDetector();
        DocumentTypeSpec spec = (detector == null) ? null :
            detector.detectDocumentType(root, dtdSpec);

        DocumentType documentType = null;
        if (spec != null) {
            // Stored even when no schema can be loaded, so the spec is available to later code.
            document.putProperty(DOCUMENT_TYPE_SPEC_PROPERTY, spec);

            SubDocumentTypeSpec main = spec.mainDocumentTypeSpec;
            if (main.preserveSpaceElements != null) {
                document.putProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
                                     main.preserveSpaceElements);
            }
            if (main.xInclusionSchemes != null) {
                document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY,
                                     main.xInclusionSchemes);
            }

            SubDocumentTypeCache cache = getSubDocumentTypeCache();
            if (cache != null) {
                if (console != null) {
                    // A null console loads silently.
                    console.showMessage(Msg.msg("loadingSchema", main),
                                        Console.MessageType.INFO);
                }
                // A null main type leaves documentType null, which may lead to the
                // AutoDocumentType fallback below; the auxiliary types are loaded either way.
                SubDocumentType mainType = cache.getSubDocumentType(main, errors, warnings);
                SubDocumentType[] auxTypes = null;
                if (spec.auxDocumentTypeSpecs != null) {
                    auxTypes = new SubDocumentType[spec.auxDocumentTypeSpecs.length];
                    for (int i = 0; i < auxTypes.length; ++i) {
                        auxTypes[i] = cache.getSubDocumentType(spec.auxDocumentTypeSpecs[i],
                                                               errors, warnings);
                    }
                }
                if (mainType != null) {
                    documentType = createDocumentType(mainType, auxTypes, spec.auxNamespaces);
                }
            }
        } else {
            // Built-in types are tried only when no spec was detected. A detected spec whose
            // schema fails to load does not fall back to them.
            Namespace namespace = root.getNamespace();
            synchronized (LoadDocument.class) {
                for (BuiltInSubDocumentType builtIn : builtInSubDocumentTypes) {
                    // Namespaces are compared by identity; the first registered match wins.
                    if (builtIn.getTargetNamespace() == namespace) {
                        documentType = createDocumentType(builtIn.getSubDocumentType(), null,
                                                          null);
                        break;
                    }
                }
            }
        }

        // Used when neither a spec nor a built-in type gave a type, for example when the cache is
        // null.
        if (documentType == null && (options & ADD_AUTO_DOCUMENT_TYPE) != 0) {
            documentType = new AutoDocumentType(document);
        }
        if (documentType != null) {
            document.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, documentType);
        }
        return documentType;
    }

    /**
     * A SingleDocumentType, or a MultiDocumentType when there are auxiliary types.
     */
    private static DocumentType createDocumentType(SubDocumentType mainType,
                                                   SubDocumentType[] auxTypes,
                                                   Namespace[] auxNamespaces)
    {
        // An empty auxiliary array counts as none, giving a SingleDocumentType.
        if (auxTypes == null || auxTypes.length == 0) {
            return new SingleDocumentType(mainType);
        } else {
            return new MultiDocumentType(mainType, auxTypes, auxNamespaces);
        }
    }
}
