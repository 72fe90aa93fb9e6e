package com.obdelio.xmleditapp.base;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetectorImpl;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.PreserveSpaceInfo;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.SchemaInfo;
import com.obdelio.xmleditapp.config.ValidateInfo;

import java.net.URL;

/**
 * Document type detector which, in addition to regular detection,
 * consults the configurations of the application.
 **/
public final class AppDocumentTypeDetector extends DocumentTypeDetectorImpl
{
    //----------------------------------------------------------------------
    // Types
    //----------------------------------------------------------------------

    /**
     * Listener for the events triggered by the 
     * {@link AppDocumentTypeDetector}.
     **/
    public interface Listener 
    {
	/**
	 * The specified document type was detected.
	 *
	 * @param document The document whose document type was detected.
	 * @param dtdSpec DTD specified in the document.
	 * @param configuration The detected configuration (maybe null).
	 * @param documentTypeSpec The detected document type (maybe null).
	 **/
	public void detectedDocumentType(Element document, DTDSpec dtdSpec,
	    Configuration configuration, DocumentTypeSpec documentTypeSpec);
    }

    /**
     * Per-thread context used by AppDocumentTypeDetector.detectDocumentType().
     **/
    public static final class Context
    {
	/**
	 * The application.
	 **/
	public final AppBase app;

	/**
	 * The detected configuration.
	 **/
	public Configuration detectedConfiguration;

	/**
	 * Creates a new instance.
	 *
	 * @param app The application using this document type detector.
	 **/
	public Context(AppBase app)
	{
	    this.app = app;
	    detectedConfiguration = null;
	}
    }

    //-----------------------------------------------------------------
    // Listeners
    //-----------------------------------------------------------------

    private Listener[] listeners = new Listener[0];

    /**
     * Registers document type detector listener.
     *
     * <p>This method is <b>thread safe</b>.</p>
     *
     * @param listener the listener to be registered.
     **/
    public void addListener(Listener listener)
    {
	// Copy-on-write: every change builds a new array and swaps it in, so a reader holding an
	// earlier array never sees it modified. The lock is static, so it is shared by all detectors.
	synchronized(LOCK_LISTENERS) {
	    // Duplicates are compared by identity and ignored.
	    if(indexOfListener(listener) >= 0)
		return;

	    final int N = listeners.length;
	    Listener[] array = new Listener[N+1];

	    if(N > 0)
		System.arraycopy(listeners, 0, array, 0, N);

	    array[N] = listener;
	    listeners = array;
	}
    }

    /**
     * Unregisters document type detector listener.
     *
     * <p>This method is <b>thread safe</b>.</p>
     *
     * @param listener the listener to be unregistered.
     **/
    public void removeListener(Listener listener)
    {
	synchronized(LOCK_LISTENERS) {
	    int idx = indexOfListener(listener);

	    if(idx < 0)
		return;

	    final int N = listeners.length;
	    // idx >= 0 implies N >= 1, so the size is never negative.
	    Listener[] array = new Listener[N-1];

	    if(idx > 0)
		System.arraycopy(listeners, 0, array, 0, idx);

	    if(idx+1 < N)
		System.arraycopy(listeners, idx+1, array, idx, N-idx-1);

	    listeners = array;
	}
    }

    private int indexOfListener(Listener listener)
    {
	for(int i = 0, n = listeners.length;  i < n; ++i) {
	    if(listeners[i] == listener)
		return i;
	}

	return -1;
    }

    /**
     * Returns an array containing the listeners which are registered
     * with this detector.
     *
     * <p>This method is <b>thread safe</b>.</p>
     *
     * <p>Do not mutate the returned array!</p>
     *
     * @return list of listeners which are registered with this detector
     * (may be a 0-length array).
     **/
    public Listener[] getListeners()
    {
	synchronized(LOCK_LISTENERS) {
	    // Returns the live array itself, not a copy.
	    return listeners;
	}
    }

    //-----------------------------------------------------------------
    // Context
    //-----------------------------------------------------------------

    private final ThreadLocal<Context> detectionContext = new ThreadLocal<>();

    /**
     * Associates a detection context with the current thread.
     **/
    public void setContext(Context context)
    {
	// A null context removes the thread's entry rather than storing null.
	if(context == null)
	    detectionContext.remove();
	else
	    detectionContext.set(context);
    }

    /**
     * Returns the detection context associated with the current thread.
     **/
    public Context getContext()
    {
	return detectionContext.get();
    }

    //-----------------------------------------------------------------
    // Document type detection
    //-----------------------------------------------------------------

    /**
     * Stored in the detection context when no configuration was detected.
     **/
    public static final Configuration NO_CONFIGURATION = new Configuration();

    @Override
    public DocumentTypeSpec detectDocumentType(Element document, 
	DTDSpec dtdSpec)
    {
	// Perform regular detection first:

	DocumentTypeSpec docTypeSpec = super.detectDocumentType(document,
	    dtdSpec);

	SubDocumentTypeSpec subDocTypeSpec = null;

	if(docTypeSpec != null)
	    subDocTypeSpec = docTypeSpec.mainDocumentTypeSpec;

	SchemaKind schemaKind = SchemaKind.NONE;

	if(subDocTypeSpec != null)
	    schemaKind = subDocTypeSpec.schemaKind;

	String publicId = null;
	String systemId = null;

	if(dtdSpec != null) {
	    publicId = dtdSpec.publicId;
	    systemId = dtdSpec.systemId;
	}

	String sourceExt = null;
	Document doc = document.getDocument();

	if(doc != null) {
	    URL sourceURL = doc.getSourceURL();

	    // sourceExt stays null when the document or its source URL is unknown.
	    if(sourceURL != null)
		sourceExt = URLUtil.getExtension(sourceURL);
	}

	SubDocumentTypeSpec[] uriRelatedSpec = null;
	Namespace[] rootNamespaces = null;

	Configuration config = null;
	Context context = getContext();

	if(context != null) {
	    if(context.app != null) {
		config = detectConfiguration(document, schemaKind, 
		    publicId, systemId, sourceExt, null, 
		    context.app.getConfigurations(false));
	    }

	    // Only the first detection run under a context records its result; later runs on the same
	    // context leave it unchanged. NO_CONFIGURATION marks "detected, none found" so it can be
	    // told apart from null, "not detected yet".
	    if(context.detectedConfiguration == null)
		context.detectedConfiguration = 
		    (config != null) ? config : NO_CONFIGURATION;
	}

	if(config != null) {
	    // Configurations are shared, so reads happen under the config's own lock. config is
	    // non-null only when context and context.app were non-null, so context.app is usable here.
	    synchronized(config) {
		if(config instanceof LazyConfig)
		    ((LazyConfig) config).realize(context.app);

		// The configuration supplies a schema only when regular detection found none. Order of
		// precedence: dtd, then relaxng, then schema. A relaxng entry with no location URL still
		// prevents the schema entry from being used.
		if(subDocTypeSpec == null) {
		    DtdInfo dtd = (DtdInfo) config.get("dtd");

		    if(dtd != null) {
			subDocTypeSpec = new SubDocumentTypeSpec(
			    dtd.getPublicId(), dtd.getSystemId().url);
		    } else {
			RelaxngInfo relaxng = (RelaxngInfo)
			    config.get("relaxng");

			if(relaxng != null) {
			    URL locationURL = relaxng.getLocation().url;

			    if(locationURL != null) {
				subDocTypeSpec = new
				    SubDocumentTypeSpec(locationURL,
				    relaxng.isCompactSyntax(),
				    relaxng.getEncoding());
			    }
			} else {
			    SchemaInfo schema = (SchemaInfo)
				config.get("schema");

			    if(schema != null) {
				subDocTypeSpec = new
				    SubDocumentTypeSpec(schema.getLocations());
			    }
			}
		    }
		}

		if(subDocTypeSpec != null) {
		    PreserveSpaceInfo preserveSpace = (PreserveSpaceInfo)
			config.get("preserveSpace");

		    if(preserveSpace != null) {
			subDocTypeSpec.preserveSpaceElements =
			    preserveSpace.getElementMatcher();
		    }

		    InclusionSchemeInfo inclusionScheme = 
			(InclusionSchemeInfo)
			config.get("inclusionScheme");

		    if(inclusionScheme != null) {
			XInclusionScheme[] schemes = 
			    inclusionScheme.getXInclusionSchemes();

			// A null or empty scheme array leaves the spec's existing inclusion schemes unchanged.
			if(schemes != null && schemes.length > 0)
			    subDocTypeSpec.xInclusionSchemes = schemes;
		    }

		    ValidateInfo validate = (ValidateInfo) 
			config.get("validate");

		    if(validate != null) {
			uriRelatedSpec = 
			    validate.getSubDocumentTypeSpecs();
			rootNamespaces = 
			    validate.getNamespaces();
		    }
		}
	    }
	}

	// Whenever a spec exists, the result is rebuilt from subDocTypeSpec, with the validate entry's
	// specs and namespaces when present. Without a spec the result is null, even if regular
	// detection returned a DocumentTypeSpec.
	if(subDocTypeSpec == null)
	    docTypeSpec = null;
	else if(uriRelatedSpec != null)
	    docTypeSpec = 
		new DocumentTypeSpec(subDocTypeSpec, uriRelatedSpec, 
		    rootNamespaces);
	else
	    docTypeSpec = new DocumentTypeSpec(subDocTypeSpec);

	// Listeners run on a snapshot of the array, outside the listener lock. They receive null
	// config and docTypeSpec when nothing was detected.
	Listener[] list = getListeners();

	for(Listener listener : list) {
	    listener.detectedDocumentType(document, dtdSpec, 
		config, docTypeSpec);
	}

	return docTypeSpec;
    }

    /**
     * Configurations are tried in array order and the first match wins. Those without a "detect"
     * entry never match. Returns null for a null list or when nothing matches.
     */
    private static final Configuration detectConfiguration(Element 
	document, SchemaKind schemaKind, String publicId,
	String systemId, String sourceExt, String customId,
	Configuration[] configList)
    {
	if(configList != null) {
	    for(Configuration config : configList) {
		synchronized(config) {
		    DetectInfo detectInfo = (DetectInfo) config.get("detect");

		    if(detectInfo != null &&
			detectInfo.match(document, schemaKind, publicId,
			    systemId, sourceExt, customId)) {
			return config;
		    }
		}
	    }
	}

	return null;
    }

    //-----------------------------------------------------------------

    private static final Object LOCK_LISTENERS = new Object();
}
