package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates data describing the target media and selected profiling 
 * criteria for a filtered view of a DITA document.
 */
public final class FilterInfo
{

    /**
     * URL of the input DITAVAL file for filtering. 
     * Null if none.
     */
    public final URL ditavalURL;

    /**
     * The target media (also called <em>computing platform</em>). 
     * Null if none.
     */
    public final Media targetMedia;

    /**
     * URL of a <em>subject-scheme</em> map. 
     * Null if none.
     */
    public final URL subjectSchemeURL;

    public FilterInfo(
	URL ditavalURL, Media targetMedia, URL subjectSchemeURL)
    {
	this.ditavalURL = ditavalURL;
	this.targetMedia = targetMedia;
	this.subjectSchemeURL = subjectSchemeURL;
    }

    /**
     * Encodes this FilterInfo in a DITAVAL URL.
     *
     * @return null if ditavalURL or targetMedia is null.
     */
    public URL toDitavalURL()
    {
	// Both parts are required, so a FilterInfo holding only a subject-scheme URL cannot be encoded
	// this way.
	if (ditavalURL == null || targetMedia == null)
	    return null;

	String ditaval = ditavalURL.toExternalForm();
	// Anything after the last '?' or, failing that, the last '#' is dropped before the media query
	// is appended. For example, "a.ditaval#x" becomes "a.ditaval?media=" followed by the media
	// string.
	int q = ditaval.lastIndexOf('?');
	int f = ditaval.lastIndexOf('#');

	if (q >= 0) {
	    ditaval = ditaval.substring(0, q);
	} else if (f >= 0) {
	    ditaval = ditaval.substring(0, f);
	}

	StringBuilder buffer = new StringBuilder(ditaval);
	buffer.append("?media="); 
	buffer.append(targetMedia.toString());

	URL url = null;
	try {
	    // A malformed result yields null rather than an exception.
	    url = URLUtil.newURL(buffer.toString());
	} catch (MalformedURLException e) {
	}

	return url;
    }

    /**
     * Decodes ditavalURL. 
     *
     * @return null if ditavalURL is an invalid DITAVAL URL.
     */
    public static FilterInfo fromDitavalURL(URL ditavalURL) 
    {
	if (ditavalURL == null)
	    return null;

	String query = ditavalURL.getQuery();
	if (query == null ||
	    ! query.startsWith("media=")) {
	    return null;
	}

	// "media=" is 6 characters long, so the rest of the query is taken as the media string. An
	// unknown value rejects the whole URL.
	Media targetMedia = Media.fromString(query.substring(6));
	if (targetMedia == null)
	    return null;

	String path = ditavalURL.getPath();
	if (path == null ||
	    path.length() == 0 ||
	    path.endsWith("/")) {
	    // An empty ditaval isn't OK.
	    return null;
	}

	URL url = null;

	try {
	    // The URL is rebuilt from protocol, host, port and path only, which drops the query and
	    // any fragment. This reverses toDitavalURL.
	    url = URLUtil.newURL(
		ditavalURL.getProtocol(), ditavalURL.getHost(), 
		ditavalURL.getPort(), path);
	} catch (MalformedURLException e) {
	}

	if (url == null)
	    return null;

	return new FilterInfo(url, targetMedia, null);
    }

    /*
     * Returns null if doc isn't associated with a FilterInfo.
     */
    public static FilterInfo getFilterInfo(Document doc)
    {
	URL profilingURL = getProfilingURL(doc);
	if (profilingURL == null)
	    return null;
	else
	    return fromProfilingURL(profilingURL);
    }

    /*
     * Use reflection to avoid throwing ClassNotFoundExceptions or
     * NoClassDefFoundError when class ProfileHelp is not available.
     */
    public static URL getProfilingURL(Document doc)
    {
	URL url = null;

	// Any failure here, whether the class is absent, the method is missing or the call throws,
	// leaves url null. The preferences lookup below then applies.
	try {
	    Class<?> clazz = 
		Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");

	    Method method = 
		clazz.getMethod("getProfilingURL",  new Class[]{Document.class});

	    url = (URL) method.invoke(null, 
		new Object[]{doc});
	} catch (Exception e) {
	}

	if (url == null) {
	    URL docURL = doc.getSourceURL();
	    // Documents without a source URL have no preferences key, so they get null.
	    if (docURL != null) {
		url = getProfilingURL(
		    DocumentView.getCommandEnv(doc, true).getUserPreferences(),
		    docURL);
	    }
	}

	return url;
    }

    public static URL getProfilingURL(Preferences prefs, URL docURL)
    {
	return prefs.getURLEntry("selectedProfiles", docURL, null);
    }

    /*
     * Returns null if profilingURL cannot be converted.
     */
    public static FilterInfo fromProfilingURL(URL profilingURL)
    {
	if (profilingURL == null)
	    return null;

	// A URL already in DITAVAL form with a media query is decoded directly. The reflective
	// conversions below run only when that fails.
	FilterInfo filtering = fromDitavalURL(profilingURL);
	if (filtering != null)
	    return filtering;
	
	// Use reflection to avoid ClassNotFoundError.

	URL ditavalURL = null;

	try {
	    Class<?> clazz = 
		Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");

	    Method method = 
		clazz.getMethod("profilingToDitavalURL", 
		    new Class[]{URL.class});

	    ditavalURL = (URL) method.invoke(null, 
		new Object[]{profilingURL});
	} catch (Exception e) {
	    // Ignore.
	}

	URL subjectSchemeURL = null;

	try {
	    Class<?> clazz = 
		Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");

	    Method method = 
		clazz.getMethod("profilingToSubjectSchemeURL", 
		    new Class[]{URL.class});

	    subjectSchemeURL = (URL) method.invoke(null, 
		new Object[]{profilingURL});
	} catch (Exception e) {
	    // Ignore.
	}

	// Each conversion may fail on its own. Null is returned only when both fail, and the result
	// never carries a target media.
	if (ditavalURL == null && subjectSchemeURL == null) {
	    return null;
	} else {
	    return new FilterInfo(ditavalURL, null, subjectSchemeURL);
	}
    }

    public static void saveProfilingURL(
	Preferences prefs, URL docURL, URL profilingURL)
    {
	// The document URL is the key of the preferences entry.
	assert(docURL != null);

	prefs.putURLEntry("selectedProfiles", docURL, profilingURL, 100);
    }
}
