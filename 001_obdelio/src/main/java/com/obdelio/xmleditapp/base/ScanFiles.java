/*
 * Gathers the application's startup settings into a caller-supplied map. It finds the install
 * directory (throwing if there is none), resolves the user preferences directory and configures
 * proxies. It then scans add-on locations and copies what it found into the map under fixed keys.
 * Add-on locations come in this order: the addon folder of the preferences directory, the entries
 * of the XXE_ADDON_PATH system property, then the addon folder of the install directory. Each
 * location is either a local directory walked recursively or an "@"-prefixed URL whose content
 * lists relative paths. Files are sorted by name into instance lists, and problems that aren't
 * fatal become messages under "startErrors" instead of exceptions; the lists are never cleared, so
 * one instance serves one scan.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.netutil.ProxyUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.JarUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.product.Product;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

/**
 * Scans installation files in order to construct "app specs".
 *
 * @exclude
 */
public class ScanFiles implements AppSpecKeys
{
    /**
     * Add-on directory.
     */
    protected static final String
	addonBaseName = "addon";

    /**
     * System property which specifies [a list of] directories
     * containing additional files (typically JAR files and configuration
     * files) to be loaded by the application.
     */
    protected static final String
	addonPathProperty = "XXE_ADDON_PATH";

    /**
     * The literal "%XXE_ADDON_PATH%" is what a launcher leaves when it passes the variable
     * reference unexpanded; a property equal to it is treated as unset.
     */
    protected static final String
	addonPathPropertyRef = "%" + addonPathProperty + "%";

    /**
     * System property which specifies the User Preferences directory.
     * When set, it overrides the dir returned by
     * {@link SystemUtil#userPreferencesDir}.
     */
    protected static final String
	userPreferencesDirProperty = "XXE_PREFS_DIR";

    /**
     * Same rule as the add-on path: a value equal to "%XXE_PREFS_DIR%" is ignored, so the
     * preferences directory of SystemUtil is left unchanged.
     */
    protected static final String
	userPreferencesDirPropertyRef = "%" + userPreferencesDirProperty + "%";

    /**
     * A JAR whose basename ends with one of these suffixes is opened and probed for the matching
     * service below. The suffixes are tested in this order in an if-else chain, so only the first
     * match is probed.
     */
    protected static final String
	drivePluginSuffix = "_vdrive.jar";
    protected static final String
	foProcessorPluginSuffix = "_foprocessor.jar";
    protected static final String
	imageToolkitPluginSuffix = "_imagetoolkit.jar";
    protected static final String
	spellCheckerPluginSuffix = "_spellchecker.jar";
    protected static final String
	documentFormatPluginSuffix = "_docformat.jar";

    /**
     * Configuration files are collected per scanned root and then sorted by basename across all
     * roots when the map is filled.
     */
    protected static final String
	configurationSuffix = ".xxe";

    /**
     * Matched with endsWith, so both "catalog.xml" and "Catalog.xml", or any longer name with that
     * ending, count as XML catalogs.
     */
    protected static final String
	xmlCatalogSuffix = "atalog.xml";

    /**
     * Dictionary archives are added to jarList, so they end up on the application class path next
     * to the JARs.
     */
    protected static final String
	dictionarySuffix = ".dar";

    /**
     * Compared with equals, not endsWith: only a file named exactly this is taken as a GUI
     * customization.
     */
    protected static final String
	guiCustomizationBaseName = "customize.xxe_gui";

    /**
     * Service names looked up in a plugin JAR's service provider map; each pairs with the suffix
     * of the same plugin kind above.
     */
    protected static final String
	drivePluginService =
	"com.obdelio.xmleditapp.vdrive.DriveFactory";
    protected static final String
	foProcessorPluginService =
	"com.obdelio.foprocessor.FOProcessor";
    protected static final String
	imageToolkitPluginService =
	"com.obdelio.xmledit.imagetoolkit.ImageToolkit";
    protected static final String
	spellCheckerPluginService =
	"com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory";
    protected static final String
	documentFormatPluginService =
	"com.obdelio.xmleditapp.docformat.DocumentFormat";

    /**
     * Every JAR that passed the OS/arch filter plus every dictionary archive, in scan order;
     * published as "jarURLs", from which Start builds the class loader.
     */
    protected ArrayList<URL>
	jarList = new ArrayList<URL>();

    /**
     * Provider class names of drive plugins, kept free of duplicates so that two JARs declaring
     * the same class register it once; the same holds for the four lists below.
     */
    protected ArrayList<String>
	drivePluginClassNameList = new ArrayList<String>();
    protected ArrayList<String>
	foProcessorPluginClassNameList = new ArrayList<String>();
    protected ArrayList<String>
	imageToolkitPluginClassNameList = new ArrayList<String>();
    protected ArrayList<String>
	spellCheckerPluginClassNameList = new ArrayList<String>();
    protected ArrayList<String>
	documentFormatPluginClassNameList = new ArrayList<String>();

    protected ArrayList<URL>
	configurationList = new ArrayList<URL>();

    protected ArrayList<URL>
	xmlCatalogList = new ArrayList<URL>();

    protected ArrayList<URL>
	guiCustomizationList = new ArrayList<URL>();

    /**
     * Messages for problems that don't stop the scan (bad path entries, unreadable listings,
     * unlistable directories, JARs without the expected service); published as "startErrors".
     */
    protected ArrayList<String>
	errorList = new ArrayList<String>();

    protected static final class Listing
    {
	public final String[] paths;
	public final URL baseURL;

	public Listing(String[] paths, URL baseURL)
	{
	    this.paths = paths;
	    this.baseURL = baseURL;
	}
    }

    protected static final class CompareURLByBaseName
	implements Comparator<URL>
    {
	public CompareURLByBaseName()
	{
	}

	/**
	 * Null basenames sort first; other names use String.compareTo, which is case-sensitive, so
	 * "B.xxe" sorts before "a.xxe" because uppercase letters have lower code points.
	 */
	public int compare(URL u1, URL u2)
	{
	    String b1 = URLUtil.getBaseName(u1);
	    String b2 = URLUtil.getBaseName(u2);

	    if (b1 == null && b2 == null) {
		return 0;
	    } else if (b1 == null) {
		return -1;
	    } else if (b2 == null) {
		return 1;
	    } else {
		return b1.compareTo(b2);
	    }
	}
    }

    /**
     * The comparator keeps no state, so one shared instance is enough.
     */
    protected static final CompareURLByBaseName
	compareURLByBaseName = new CompareURLByBaseName();

    /*-------------------------------------------------------------------
     | Constructor/scanFiles
     *-----------------------------------------------------------------*/

    /**
     * Inits {@literal appSpecs} with info from installation files.
     *
     * @param appSpecs where to store gathered info.
     * @exception RuntimeException couldn't find installation directory.
     */
    public void scanFiles(Map<String, Object> appSpecs)
	throws RuntimeException
    {
	// Runs first, so a missing install directory throws before anything is put into appSpecs.
	File installDir = installDir();
	appSpecs.put("installDirectory", installDir);

	File userPreferencesDir = userPrefsDir();
	if (userPreferencesDir != null) {
	    appSpecs.put("userPreferencesDirectory", userPreferencesDir);
	}

	// Proxies are configured even when there is no preferences directory; configureProxies then
	// passes no file to ProxyUtil.
	Properties preferenceProperties =
	    configureProxies(userPreferencesDir);
	if (preferenceProperties != null) {
	    appSpecs.put("preferenceProperties", preferenceProperties);
	}

	// The public entry always filters JARs by OS and architecture; callers of the four-argument
	// overload can turn that off.
	scanFiles(installDir, userPreferencesDir, true, appSpecs);
    }

    protected File installDir()
	throws RuntimeException
    {
	// A null lookup result is turned into a RuntimeException with a localized message instead of
	// being returned.
	File installDir = Product.findInstallDirectory("xxe.jar");
	if (installDir == null) {
	    throw new RuntimeException(Msg.msg("installDirNotFound"));
	}

	return installDir;
    }

    /**
     * Overridable hook; by default it delegates to the static userPreferencesDir.
     */
    protected File userPrefsDir()
    {
	return userPreferencesDir();
    }

    /**
     * Returns User Preferences directory, that is the directory where
     * User Preferences are stored.
     *
     * <p>If the <b>XXE_PREFS_DIR</b> system property is set (and is not
     * the unexpanded "%XXE_PREFS_DIR%"), this property is cleared and
     * its canonical file becomes the User Preferences directory of
     * {@link SystemUtil}. Returns {@link SystemUtil#userPreferencesDir}().
     */
    public static final File userPreferencesDir()
    {
	String prefsDir = getNonEmptyProperty(userPreferencesDirProperty);
	if (prefsDir != null &&
	    !userPreferencesDirPropertyRef.equals(prefsDir)) {
	    // The property is cleared before it is applied, so a later call finds it unset and just
	    // returns what SystemUtil already holds; the override takes effect once.
	    System.clearProperty(userPreferencesDirProperty);

	    // If canonicalization throws IOException, it is swallowed and SystemUtil keeps its
	    // previous directory.
	    try {
		SystemUtil.setUserPreferencesDir(
		    new File(prefsDir).getCanonicalFile()
		);
	    } catch (IOException e) {
	    }
	}

	return SystemUtil.userPreferencesDir();
    }

    /*-------------------------------------------------------------------
     | Scan Files
     *-----------------------------------------------------------------*/

    public void scanFiles(
	File installDir, File userPrefsDir,
	boolean filterJarFiles, Map<String, Object> appSpecs)
    {
	// The add-on scan fills the instance lists first. Each list is then copied into appSpecs only
	// if it is non-empty, so an absent key means nothing of that kind was found.
	scanAddonDirs(installDir, userPrefsDir, filterJarFiles);

	if (drivePluginClassNameList.size() > 0) {
	    appSpecs.put("drivePluginClassNames",
		drivePluginClassNameList.toArray(StringUtil.EMPTY_LIST)
	    );
	}
	if (foProcessorPluginClassNameList.size() > 0) {
	    appSpecs.put("foProcessorPluginClassNames",
		foProcessorPluginClassNameList.toArray(StringUtil.EMPTY_LIST)
	    );
	}
	if (imageToolkitPluginClassNameList.size() > 0) {
	    appSpecs.put("imageToolkitPluginClassNames",
		imageToolkitPluginClassNameList.toArray(StringUtil.EMPTY_LIST)
	    );
	}
	if (spellCheckerPluginClassNameList.size() > 0) {
	    appSpecs.put("spellCheckerPluginClassNames",
		spellCheckerPluginClassNameList.toArray(StringUtil.EMPTY_LIST)
	    );
	}
	if (documentFormatPluginClassNameList.size() > 0) {
	    appSpecs.put("documentFormatPluginClassNames",
		documentFormatPluginClassNameList.toArray(StringUtil.EMPTY_LIST)
	    );
	}

	// Only configurations are sorted. Collections.sort is stable, so two files with the same
	// basename keep root order: the preferences add-on dir wins over add-on path entries, and
	// those win over the install add-on dir.
	int xxeCount = configurationList.size();
	if (xxeCount > 0) {
	    if (xxeCount > 1) {
		Collections.sort(
		    configurationList, compareURLByBaseName
		);
	    }

	    appSpecs.put("configurationURLs",
		configurationList.toArray(URLUtil.EMPTY_LIST)
	    );
	}

	// Catalogs, GUI customizations and JARs keep scan order, which follows the root order built by
	// addonDirs.
	if (xmlCatalogList.size() > 0) {
	    appSpecs.put("xmlCatalogURLs",
		xmlCatalogList.toArray(URLUtil.EMPTY_LIST)
	    );
	}

	if (guiCustomizationList.size() > 0) {
	    appSpecs.put("guiCustomizationURLs",
		guiCustomizationList.toArray(URLUtil.EMPTY_LIST)
	    );
	}

	if (jarList.size() > 0) {
	    appSpecs.put("jarURLs",
		jarList.toArray(URLUtil.EMPTY_LIST)
	    );
	}

	if (errorList.size() > 0) {
	    appSpecs.put("startErrors",
		errorList.toArray(StringUtil.EMPTY_LIST)
	    );
	}
    }

    /**
     * If java.net.useSystemProxies is set to any value, nothing is configured and null is
     * returned. Otherwise preferences.properties is passed to ProxyUtil only when it exists as a
     * regular file, and null is passed in its place otherwise.
     */
    protected final static Properties configureProxies(File preferencesDir)
    {
	if (System.getProperty("java.net.useSystemProxies") != null) {
	    return null;
	}

	File preferencesFile = null;
	if (preferencesDir != null) {
	    preferencesFile = new File(
		preferencesDir, "preferences.properties"
	    );
	}
	if (preferencesFile != null && !preferencesFile.isFile()) {
	    preferencesFile = null;
	}

	return ProxyUtil.configureProxies(preferencesFile);
    }
    
    /*-------------------------------------------------------------------
     | Add-on Directories
     *-----------------------------------------------------------------*/

    protected void scanAddonDirs(
	File installDir, File userPreferencesDir, boolean filterJarFiles)
    {
	// Each element is either a Listing or a File, and the else branch casts to File, so addonDirs
	// must return only these two types.
	Object[] addonDirList = 
	    addonDirs(installDir, userPreferencesDir);

	for (Object obj : addonDirList) {
	    if (obj instanceof Listing) {
		Listing listing = (Listing) obj;
		scanAddonListing(listing.paths, listing.baseURL, filterJarFiles);
	    } else {
		File dir = (File) obj;
		scanAddonDir(dir, filterJarFiles);
	    }
	}
    }

    protected Object[] addonDirs(File installDir, File userPreferencesDir)
    {
	// The order of this list is the scan order: preferences add-on dir, then add-on path entries
	// as written, then the install add-on dir.
	ArrayList<Object> addonDirList = new ArrayList<Object>();

	if (userPreferencesDir != null && userPreferencesDir.isDirectory()) {
	    File userAddonDir = new File(userPreferencesDir, addonBaseName);
	    if (userAddonDir.isDirectory()) {
		addonDirList.add(userAddonDir);
	    }
	}

	boolean scanInstallAddonDir = true;

	// Check %XXE_ADDON_PATH%; the install add-on dir is scanned only
	// when this path ends with ";+".
	{
	    String addonPath = getNonEmptyProperty(addonPathProperty);
	    if (addonPath != null &&
		!addonPathPropertyRef.equals(addonPath)) {
		// For example, "/opt/a;/opt/b;+" becomes "/opt/a;/opt/b" and the install add-on dir is
		// still scanned, while "/opt/a;/opt/b" replaces it.
		if (addonPath.endsWith(";+")) {
		    addonPath = addonPath.substring(0, addonPath.length() - 2);
		} else {
		    scanInstallAddonDir = false;
		}

		String[] addonPathDirs = StringUtil.split(addonPath, ';');
		for (String addonPathDir : addonPathDirs) {
		    // Blank entries, such as the middle one in "a;;b", are skipped without an error.
		    addonPathDir = addonPathDir.trim();
		    if (addonPathDir.length() == 0) {
			continue;
		    }

		    if (addonPathDir.startsWith("@")) {
			// Extract URL and grab the list of
			// file path expressions defined in it.

			String urlString = addonPathDir.substring(1);
			URL baseURL = null;

			boolean ok = true;
			try {
			    // A malformed URL is recorded as badSystemProperty1 and only this entry is
			    // skipped; later entries are still processed.
			    baseURL = URLUtil.newURL(urlString);
			} catch (MalformedURLException e) {
			    ok = false;
			}
			if (!ok) {
			    errorList.add(Msg.msg("badSystemProperty1",
				addonPathProperty,
				urlString
			    ));
			    continue;
			}

			String listingString = null;
			try {
			    // The whole listing is read as text; a read failure is recorded with the exception
			    // message and the entry is skipped.
			    listingString = URLUtil.loadString(baseURL);
			} catch (IOException e) {
			    errorList.add(Msg.msg("badSystemProperty2",
				addonPathProperty,
				urlString, e.getMessage()
			    ));
			    continue;
			}

			String[] listing = StringUtil.split(listingString);
			// A listing with no paths is reported as an error rather than added as an empty
			// Listing.
			if (listing.length == 0) {
			    errorList.add(Msg.msg("badSystemProperty3",
				addonPathProperty,
				urlString
			    ));
			} else {
			    addonDirList.add(new Listing(listing, baseURL));
			}
		    } else {
			// Check that dir exists.
			File f = null;
			try {
			    // The entry is tried first as a URL converted to a file. If it isn't a valid URL,
			    // or converts to no file, it is used as a plain file path.
			    f = URLUtil.urlToFile(URLUtil.newURL(addonPathDir));
			} catch (MalformedURLException e) {
			    f = null;
			}
			if (f == null) {
			    f = new File(addonPathDir);
			}

			try {
			    // Canonicalization normalizes the path; if it fails, f becomes null and the entry
			    // is reported below.
			    f = f.getCanonicalFile();
			} catch (IOException e) {
			    f = null;
			}

			// Anything that isn't an existing directory is reported as badSystemProperty4 and not
			// scanned.
			if (f != null && f.isDirectory()) {
			    addonDirList.add(f);
			} else {
			    errorList.add(Msg.msg("badSystemProperty4",
				addonPathProperty,
				addonPathDir
			    ));
			}
		    }
		}
	    }
	}

	if (scanInstallAddonDir) {
	    File installAddonDir = new File(installDir, addonBaseName);
	    if (installAddonDir.isDirectory()) {
		addonDirList.add(installAddonDir);
	    }
	}

	Object[] addonDirs = new Object[addonDirList.size()];
	addonDirList.toArray(addonDirs);

	return addonDirs;
    }

    /**
     * Returns the trimmed value, or null when the property is unset or blank, so a value of "  "
     * counts as unset.
     */
    protected static final String getNonEmptyProperty(String name)
    {
	String value = System.getProperty(name);

	if (value != null) {
	    value = value.trim();

	    if (value.length() == 0) {
		value = null;
	    }
	}

	return value;
    }

    /**
     * Classifies remote listing paths with the same rules as doScanAddonDir. Paths are resolved
     * against baseURL through createURL, and there is no recursion and no removal-marker handling.
     */
    protected void scanAddonListing(
	String[] listing, URL baseURL, boolean filterJarFiles)
    {
	ArrayList<URL> configs = new ArrayList<URL>();

	for (String path : listing) {
	    String basename = URIComponent.getBaseName(path);
	    // Paths from which no basename can be taken are skipped silently.
	    if (basename == null) {
		continue;
	    }

	    if (basename.endsWith(".jar")) {
		// When filtering is on, a JAR that OsArchUtil.matchesOsArch rejects is dropped entirely:
		// it is neither put on the class path nor probed for services.
		if (filterJarFiles && !OsArchUtil.matchesOsArch(basename)) {
		    continue;
		}

		URL url = createURL(baseURL, path);
		if (url == null) {
		    continue;
		}

		// The JAR goes on the class path before it is probed, so a JAR that fails the service
		// lookup is still loaded; only its plugin registration is missing.
		jarList.add(url);

		if (basename.endsWith(drivePluginSuffix)) {
		    String impl = serviceImpl(url, drivePluginService);
		    if (impl != null) {
			if (!drivePluginClassNameList.contains(impl)) {
			    drivePluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(foProcessorPluginSuffix)) {
		    String impl = serviceImpl(url, foProcessorPluginService);
		    if (impl != null) {
			if (!foProcessorPluginClassNameList.contains(impl)) {
			    foProcessorPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(imageToolkitPluginSuffix)) {
		    String impl = serviceImpl(url, imageToolkitPluginService);
		    if (impl != null) {
			if (!imageToolkitPluginClassNameList.contains(impl)) {
			    imageToolkitPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(spellCheckerPluginSuffix)) {
		    String impl = serviceImpl(url, spellCheckerPluginService);
		    if (impl != null) {
			if (!spellCheckerPluginClassNameList.contains(impl)) {
			    spellCheckerPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(documentFormatPluginSuffix)) {
		    String impl = serviceImpl(url, documentFormatPluginService);
		    if (impl != null) {
			if (!documentFormatPluginClassNameList.contains(impl)) {
			    documentFormatPluginClassNameList.add(impl);
			}
		    }
		}

		// JARs never fall through to the other suffix checks below.
		continue;
	    }

	    if (basename.endsWith(dictionarySuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    jarList.add(url);
		}
	    } else if (basename.endsWith(configurationSuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    configs.add(url);
		}
	    } else if (basename.endsWith(xmlCatalogSuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    xmlCatalogList.add(url);
		}
	    } else if (guiCustomizationBaseName.equals(basename)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    guiCustomizationList.add(url);
		}
	    }
	}

	// Configurations of this root are appended as one batch after the loop.
	configurationList.addAll(configs);
    }

    protected URL createURL(URL baseURL, String s)
    {
	// Returns the resolved URL, or null after recording badSystemProperty5 naming the path and
	// base URL. Null comes from a MalformedURLException or from newURL returning null.
	URL url = null;

	try {
	    url = URLUtil.newURL(baseURL, s);
	} catch (MalformedURLException e) {
	}
	if (url == null) {
	    errorList.add(Msg.msg("badSystemProperty5",
		addonPathProperty,
		s, baseURL
	    ));
	}

	return url;
    }

    /*-------------------------------------------------------------------
     | Scan JAR file
     *-----------------------------------------------------------------*/

    protected String serviceImpl(URL jarURL, String service)
    {
	Map serviceProviders = null;
	try {
	    // An unreadable JAR yields cannotLoadPluginJar and null instead of an exception.
	    serviceProviders = JarUtil.getServiceProviders(jarURL);
	} catch (IOException e) {
	    errorList.add(Msg.msg("cannotLoadPluginJar",
		jarURL, ThrowableUtil.reason(e)
	    ));
	    return null;
	}

	// Only the first provider listed for the service is used. A missing or empty entry records
	// notAPluginJar.
	String[] a = (String[]) serviceProviders.get(service);
	if (a != null && a.length > 0) {
	    return a[0];
	}

	errorList.add(Msg.msg("notAPluginJar", jarURL, service));
	return null;
    }
    
    /*-------------------------------------------------------------------
     | Scan Directory
     *-----------------------------------------------------------------*/

    protected void scanAddonDir(File dir, boolean filterJarFiles)
    {
	// Collects the configurations of the whole directory tree in a local list and appends them
	// only after the recursive walk ends.
	ArrayList<URL> configs = new ArrayList<URL>();
	doScanAddonDir(dir, filterJarFiles, configs);

	configurationList.addAll(configs);
    }

    /**
     * Hook that lets subclasses skip a directory after seeing its listing; by default nothing is
     * skipped.
     */
    protected boolean skipAddonDir(File dir, File[] contents)
    {
	return false;
    }

    protected void doScanAddonDir(
	File dir, boolean filterJarFiles, ArrayList<URL> configs)
    {
	// listFiles returns null when dir can't be listed; that is recorded as cannotListDir, and
	// siblings and other roots are still scanned.
	File[] file = dir.listFiles();

	if (file == null) {
	    errorList.add(Msg.msg("cannotListDir", dir));
	    return;
	}

	if (skipAddonDir(dir, file)) {
	    return;
	}

	for (int i = 0; i < file.length; ++i) {
	    if (file[i].isDirectory()) {
		// A subdirectory carrying the removal marker is never scanned, whether or not removeMarked
		// manages to delete it.
		if (isMarkedAsRemoved(file[i])) {
		    removeMarked(file[i]);
		} else {
		    doScanAddonDir(file[i], filterJarFiles, configs);
		}

		continue;
	    }

	    String basename = file[i].getName();
	    if (basename.endsWith(".jar")) {
		if (filterJarFiles && !OsArchUtil.matchesOsArch(basename)) {
		    continue;
		}

		// Plugin probing and deduplication below follow the same rules as in scanAddonListing,
		// with the URL built from the local file.
		URL url = FileUtil.fileToURL(file[i]);
		jarList.add(url);

		if (basename.endsWith(drivePluginSuffix)) {
		    String impl = serviceImpl(url, drivePluginService);
		    if (impl != null) {
			if (!drivePluginClassNameList.contains(impl)) {
			    drivePluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(foProcessorPluginSuffix)) {
		    String impl = serviceImpl(url, foProcessorPluginService);
		    if (impl != null) {
			if (!foProcessorPluginClassNameList.contains(impl)) {
			    foProcessorPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(imageToolkitPluginSuffix)) {
		    String impl = serviceImpl(url, imageToolkitPluginService);
		    if (impl != null) {
			if (!imageToolkitPluginClassNameList.contains(impl)) {
			    imageToolkitPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(spellCheckerPluginSuffix)) {
		    String impl = serviceImpl(url, spellCheckerPluginService);
		    if (impl != null) {
			if (!spellCheckerPluginClassNameList.contains(impl)) {
			    spellCheckerPluginClassNameList.add(impl);
			}
		    }
		} else if (basename.endsWith(documentFormatPluginSuffix)) {
		    String impl = serviceImpl(url, documentFormatPluginService);
		    if (impl != null) {
			if (!documentFormatPluginClassNameList.contains(impl)) {
			    documentFormatPluginClassNameList.add(impl);
			}
		    }
		}

		continue;
	    }

	    if (basename.endsWith(dictionarySuffix)) {
		jarList.add(FileUtil.fileToURL(file[i]));
	    } else if (basename.endsWith(configurationSuffix)) {
		configs.add(FileUtil.fileToURL(file[i]));
	    } else if (basename.endsWith(xmlCatalogSuffix)) {
		xmlCatalogList.add(FileUtil.fileToURL(file[i]));
	    } else if (guiCustomizationBaseName.equals(basename)) {
		guiCustomizationList.add(FileUtil.fileToURL(file[i]));
	    }
	}
    }

    protected static final boolean removeMarked(File dir)
    {
	// Deletion is attempted only when the parent exists and is writable; otherwise false is
	// returned without touching dir.
	boolean remove = false;

	File parent = dir.getParentFile();
	if (parent != null && parent.canWrite()) {
	    remove = true;
	}

	boolean ok;
	if (remove) {
	    ok = FileUtil.doDeleteFileOrDir(dir);
	} else {
	    ok = false;
	}

	return ok;
    }

    /*-------------------------------------------------------------------
     | Removed Add-on Files
     *-----------------------------------------------------------------*/

    private static final String
	markedRemovedBaseName = "__REMOVED_XXE_ADDON__";

    public static final boolean isMarkedAsRemoved(File file)
    {
	// A directory counts as removed when it contains a file or folder with the marker name; for a
	// regular file the child path can't exist, so the result is false.
	File markedRemoved = new File(file, markedRemovedBaseName);
	return markedRemoved.exists();
    }

    /**
     * Marks add-on directory <tt>dir</tt> as removed by renaming its
     * file <tt>addon</tt> to the "removed" marker file. A marked
     * directory is deleted during the next scan, if its parent
     * directory is writable.
     *
     * @return true if the file has been renamed; false otherwise.
     */
    public static boolean markAsRemoved(File dir, String addon)
    {
	boolean ok = false;

	// A null add-on name, or a name that isn't a regular file in dir, leaves dir unmarked and
	// returns false.
	if (addon != null) {
	    File addonFile = new File(dir, addon);

	    if (addonFile.isFile()) {
		ok = retryRename(
		    addonFile,
		    new File(dir, markedRemovedBaseName)
		);
	    }
	}

	return ok;
    }

    public static boolean retryRename(File src, File dest)
    {
	// A failed first rename is retried only on Windows, and only when dest doesn't already exist.
	if (src.renameTo(dest)) {
	    return true;
	}

	if (!SystemUtil.IS_WINDOWS) {
	    return false;
	}

	if (dest.exists()) {
	    return false;
	}

	try {
	    // One wait of 1000 ms before the single retry; an interrupt cuts the wait short and the
	    // retry still runs.
	    Thread.sleep(1000);
	} catch (InterruptedException e) {
	}

	return src.renameTo(dest);
    }
}
