/*
 * Launches the application. It builds app specs with a ScanFiles scan, strips the leading -class
 * and -gui options from the command line and builds a class loader over the collected JAR URLs. It
 * then loads the application class by name, calls its public constructor taking the specs map, and
 * calls its public no-argument initialize method. The launch runs either on the calling thread,
 * exiting with status 2 on failure, or later on the Swing event thread, showing an error alert on
 * failure.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Subclasses can replace newScanFiles or the protected steps to change how specs are gathered and
 * the application is created.
 */
public abstract class Start implements AppSpecKeys
{
    /*-------------------------------------------------------------------
     | Constructor
     *-----------------------------------------------------------------*/

    protected Start()
    {
    }

    /*-------------------------------------------------------------------
     | Start
     *-----------------------------------------------------------------*/

    public void start(
	boolean runSynchronous, String appClassName, String[] args)
    {
	// Construct app specs from actual installation files.

	Map<String, Object> appSpecs = createAppSpecs();

	// Options are recognized only at the front and only in this order. For example,
	// {"-class","C","-gui","g","f.xml"} gives class C, guiSpecLocation "g" and
	// commandLineArguments {"f.xml"}, while "-gui g -class C" leaves "-class C" as arguments.
	if (args.length >= 2 && "-class".equals(args[0])) {
	    appClassName = args[1];
	    args = shiftArgs(args, 2);
	}

	final String classNameFinal = appClassName;

	if (args.length >= 2 && "-gui".equals(args[0])) {
	    appSpecs.put("guiSpecLocation", args[1]);
	    args = shiftArgs(args, 2);
	}

	// The key is set only when arguments remain.
	if (args.length > 0) {
	    appSpecs.put("commandLineArguments", args);
	}

	// When the scan found no JARs, "jarURLs" is absent, the cast yields null, and the loader of
	// this class is used.
	ClassLoader loader = createClassLoader(
	    (URL[]) appSpecs.get("jarURLs")
	);

	final ClassLoader loaderFinal = loader;
	final Map<String, Object> appSpecsFinal = appSpecs;

	// The synchronous path prints the error and ends the VM with status 2. The asynchronous path
	// defers creation to the Swing event thread and reports the error in a dialog.
	if (runSynchronous) {
	    String errorMsg = startApp(loader, appClassName, appSpecs);
	    if (errorMsg != null) {
		System.err.println(errorMsg);
		System.exit(2);
	    }
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			String errorMsg = startApp(loaderFinal, 
			    classNameFinal, appSpecsFinal);
			if (errorMsg != null) {
			    Alert.showError(null, errorMsg);
			}
		    }
		}
	    );
	}
    }

    // Skip n args.
    protected static final String[] shiftArgs(String[] args, int n)
    {
	// n must not exceed args.length, or the array size is negative; callers first check that at
	// least two arguments exist.
	String[] newArgs = new String[args.length - n];
	System.arraycopy(args, n, newArgs, 0, newArgs.length);
	return newArgs;
    }

    // Instantiate/initialize the application class.
    protected String startApp(
	ClassLoader loader, String appClassName, Map<String, Object> appSpecs)
    {
	// Any Throwable from construction or initialize is turned into a message; null means success.
	String errorMsg = null;

	Object app = null;
	try {
	    app = createApp(loader, appClassName, appSpecs);
	    initializeApp(app);
	} catch (Throwable e) {
	    errorMsg = Msg.msg("cannotCreateApp",
		ThrowableUtil.detailedReason(e)
	    );
	}

	return errorMsg;
    }

    /*-------------------------------------------------------------------
     | ClassLoader
     *-----------------------------------------------------------------*/

    // Construct "app specs" from actual "installation files".

    protected Map<String, Object> createAppSpecs()
    {
	HashMap<String, Object> s = new HashMap<String, Object>();
	newScanFiles().scanFiles(s);
	return s;
    }

    // Can be overriden.
    protected ScanFiles newScanFiles()
    {
	return new ScanFiles();
    }

    /*
     * @param jarURLs either:
     *        <ul>
     *        <li>the null reference or an empty array in which case the
     *        class loader is the one that loaded this class;
     *        <li>a non-empty array of jar/zip URLs in which case a new
     *        URLClassLoader is created.
     *        </ul>
     */
    protected static ClassLoader createClassLoader(URL[] jarURLs)
    {
	ClassLoader classLoader;

	if (jarURLs == null || jarURLs.length <= 0) {
	    classLoader = Start.class.getClassLoader();
	} else {
	    URL[] classpath = getClasspath(jarURLs);

	    // The parent is the system loader's parent, not the system loader itself, so application
	    // classes on java.class.path are loaded again by this loader, where they can see the
	    // add-on JARs.
	    ClassLoader parentClassLoader = null;
	    ClassLoader appClassLoader = ClassLoader.getSystemClassLoader();
	    if (appClassLoader != null) {
		parentClassLoader = appClassLoader.getParent();
	    }

	    classLoader = new URLClassLoader(classpath, parentClassLoader);
	}

	return classLoader;
    }

    // Entries of "java.class.path" followed by jarURLs.

    public static final URL[] getClasspath(URL[] jarURLs)
    {
	URL[] classpath = null;

	// Without java.class.path, the add-on JARs alone form the class path.
	String classpathProperty = System.getProperty("java.class.path");
	if (classpathProperty == null) {
	    classpath = jarURLs;
	} else {
	    String[] classpathLocations = StringUtil.split(classpathProperty,
		File.pathSeparatorChar
	    );
	    // Sized for the worst case and trimmed afterwards. For example, three locations with one
	    // blank plus two JAR URLs allocate 5 slots, fill 4 and trim to 4; a location for which
	    // urlOrFile returns null also leaves a slot empty.
	    classpath = new URL[classpathLocations.length + jarURLs.length];
	    int count = 0;

	    for (String location : classpathLocations) {
		location = location.trim();
		if (location.length() == 0) {
		    continue;
		}

		URL url = URLUtil.urlOrFile(location, false, true);

		if (url != null) {
		    classpath[count] = url;
		    count++;
		}
	    }

	    for (URL jarURL : jarURLs) {
		classpath[count] = jarURL;
		count++;
	    }

	    if (count != classpath.length) {
		classpath = ArrayUtil.trimToSize(classpath, count);
	    }
	}

	return classpath;
    }

    // Load class appClassName and invoke XXXApp(Map appSpecs) constructor.

    protected static Object createApp(
	ClassLoader loader, String appClassName, Map<String, Object> appSpecs)
	throws Exception
    {
	Class<?> clazz = loader.loadClass(appClassName);
	// The application class must declare a public constructor taking a Map; reflection failures
	// propagate to startApp.
	Constructor<?> ctor = clazz.getConstructor(new Class<?>[]{ Map.class });
	return ctor.newInstance(new Object[]{ appSpecs });
    }

    // Invoke XXXApp.initialize().

    protected static void initializeApp(Object app)
	throws Exception
    {
	// The application class must have a public no-argument method named initialize, called right
	// after construction.
	Method method = app.getClass().getMethod("initialize", new Class<?>[]{});
	method.invoke(app, new Object[]{});
    }
}
