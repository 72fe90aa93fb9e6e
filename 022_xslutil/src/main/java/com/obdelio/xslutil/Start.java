/*
 * Launches the application after locating the installation directory from the class path and
 * applying a -p preferences-directory option. It scans the user's addon directory and then the
 * installation's for JAR files, FO processor plug-ins, specification files and XML catalogs. When
 * add-on JARs exist, a fresh class loader over the JVM class path plus those JARs loads the
 * application class. The findings and scan errors go to the application's Map constructor, and its
 * run method is then invoked by reflection. A missing installation directory exits with status 2;
 * failure to create or run the application exits with status 3.
 */
package com.obdelio.xslutil;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.JarUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the application class by storing the locations of
 * additional resources found in the addon directories in the
 * application constructor's Map parameter. Those additional resources are:
 * <ul>
 *
 * <li>additional JAR files (including FO processor plug-ins),
 *
 * <li>additional specification files,
 *
 * <li>additional XML catalogs.
 *
 * </ul>
 */
public final class Start
{
    /**
     * Filled by the addon scan in discovery order; getClassPath later inserts the JVM class path
     * entries at its front.
     */
    private ArrayList<URL> jarList = new ArrayList<URL>();
    private ArrayList<String> foProcessorPluginClassNameList =
        new ArrayList<String>();
    private ArrayList<File> specificationList = new ArrayList<File>();
    private ArrayList<URL> xmlCatalogList = new ArrayList<URL>();
    /**
     * Scan problems are collected here rather than printed, and reach the application under the
     * key startErrors.
     */
    private ArrayList<String> errorList = new ArrayList<String>();

    private static final String addonBaseName = "addon";

    private static final String foProcessorPluginSuffix =
        "_foprocessor.jar";
    private static final String specificationBaseName =
        "xslutil.conversions";
    private static final String xmlCatalogSuffix =
        "atalog.xml"; // Matches catalog.xml and Catalog.xml.
    
    private static final String foProcessorPluginService =
        "com.obdelio.foprocessor.FOProcessor";
    
    public static void main(String[] args)
    {
        new Start().start("com.obdelio.xslutil.App", args);
    }

    private Start()
    {
    }

    private void start(String appClassName, String[] args)
    {
        File appDir = appDir();
        if (appDir == null) {
            System.err.println(Msg.msg("appDirNotFound"));
            System.exit(2);
        }

        // Has to run before SystemUtil.userPreferencesDir is read below, so a directory given with
        // -p decides which user addon directory is scanned.
        args = setUserPreferencesDir(args);

        // <userPrefsDir>/addon is scanned before <installDir>/addon.
        File userPrefsDir = SystemUtil.userPreferencesDir();
        if (userPrefsDir != null && userPrefsDir.isDirectory()) {
            File addonDir = new File(userPrefsDir, addonBaseName);
            if (addonDir.isDirectory())
                scanAddonDir(addonDir);
        }

        {
            File addonDir = new File(appDir, addonBaseName);
            if (addonDir.isDirectory())
                scanAddonDir(addonDir);
        }

        // Built after both scans because it depends on the complete jarList.
        ClassLoader loader = createClassLoader();
        
        try {
            Object app = createApp(loader, appClassName, appDir, userPrefsDir, args);
            runApp(app);
        } catch (Exception e) {
            Throwable cause;
            // A constructor or run method that throws arrives wrapped in
            // InvocationTargetException; unwrapping it reports the real cause.
            if (e instanceof InvocationTargetException)
                cause = ((InvocationTargetException) e).getTargetException();
            else
                cause = e;

            System.err.println(Msg.msg("cannotCreateApp",
                                       ThrowableUtil.detailedReason(cause)));
            System.exit(3);
        }
    }

    private static File appDir()
    {
        String classpath = System.getProperty("java.class.path");
        if (classpath == null)
            return null;

        File appDir = null;

        String[] entry = StringUtil.split(classpath, File.pathSeparatorChar);
        for (int i = 0; i < entry.length; ++i) {
            String e = entry[i].trim();
            if (e.length() == 0)
                continue;

            // The first existing file entry ending in xslutil.jar decides the result, and the
            // grandparent of its canonical path is taken, so <install_dir>/<subdir>/xslutil.jar
            // gives <install_dir>. An IOException or a missing parent ends the search with null.
            if (e.endsWith("xslutil.jar")) {
                File libxslutil = new File(e);
                if (libxslutil.isFile()) {
                    try {
                        // e: <install_dir>/<subdir>/xslutil.jar
                        appDir = libxslutil.getCanonicalFile().getParentFile();
                        if (appDir == null)
                            break;

                        appDir = appDir.getParentFile(); // <install_dir>
                        break;
                    } catch (IOException ignored) {
                        break;
                    }
                }
            }
        }

        return appDir;
    }

    private static String[] setUserPreferencesDir(String[] args)
    {
        int nargs = args.length;

        for (int i = 0; i < nargs; ++i) {
            // Only the first "-p" that has a following value is used, and both are removed, so
            // {"-p", "d", "x.xml"} becomes {"x.xml"}.
            if ("-p".equals(args[i]) && i + 1 < nargs) {
                File dir = new File(args[i + 1]);
                SystemUtil.setUserPreferencesDir(dir);

                args = ArrayUtil.removeAt(args, i, 2);
                break;
            }
        }

        return args;
    }

    private void scanAddonDir(File addonDir)
    {
        // Specification files of this addon tree are appended after those of any tree scanned
        // earlier, keeping the user directory's files ahead of the installation's.
        ArrayList<File> specList = new ArrayList<File>();

        doScanAddonDir(addonDir, specList);

        specificationList.addAll(specList);
    }

    private void doScanAddonDir(File dir, ArrayList<File> specList)
    {
        File[] file = dir.listFiles();
        // listFiles returns null when the directory cannot be read; the problem is recorded and
        // scanning of other directories goes on.
        if (file == null) {
            errorList.add(Msg.msg("cannotListDir", dir));
            return;
        }

        for (int i = 0; i < file.length; ++i) {
            File f = file[i];

            if (f.isDirectory()) {
                // Scan recursively.
                doScanAddonDir(f, specList);
            } else {
                String fileName = f.getName();

                // Names are tested in this order: .jar, then the exact name xslutil.conversions,
                // then the catalog suffix. Every JAR goes on the class path. One ending in
                // _foprocessor.jar is also asked for its FO processor provider, and a provider
                // class name already seen is not added twice.
                if (fileName.endsWith(".jar")) {
                    URL url = FileUtil.fileToURL(f);

                    jarList.add(url);

                    if (fileName.endsWith(foProcessorPluginSuffix)) {
                        String ns = serviceImpl(url, foProcessorPluginService);
                        if (ns != null &&
                            !foProcessorPluginClassNameList.contains(ns))
                            foProcessorPluginClassNameList.add(ns);
                    }
                } else if (fileName.equals(specificationBaseName))
                    specList.add(f);
                else if (fileName.endsWith(xmlCatalogSuffix))
                    xmlCatalogList.add(FileUtil.fileToURL(f));
            }
        }
    }

    private String serviceImpl(URL jar, String service)
    {
        String[] provider;

        try {
            // Maps each service name to the provider classes the jar declares for it.
            provider = JarUtil.getServiceProviders(jar).get(service);
        } catch (IOException e) {
            errorList.add(Msg.msg("cannotLoadPluginJar", jar,
                                  ThrowableUtil.reason(e)));
            return null;
        }

        // Only the first provider declared for the service is used; a JAR declaring none is
        // recorded as not being a plug-in.
        if (provider != null && provider.length > 0) {
            return provider[0];
        }

        errorList.add(Msg.msg("notAPluginJar", jar, service));

        return null;
    }

    private ClassLoader createClassLoader()
    {
        ClassLoader loader;

        // Without add-on JARs, Start's own loader is reused. With them, the URLClassLoader has no
        // parent, so application classes come from its URLs and only bootstrap classes are
        // delegated.
        if (jarList.size() > 0) {
            URL[] url = getClassPath();
            loader = new URLClassLoader(url, null); // parent = null
        } else
            loader = Start.class.getClassLoader();

        return loader;
    }

    private URL[] getClassPath()
    {
        // The entries of the JVM classpath are prepended to the add-on
        // JAR files.

        String classpath = System.getProperty("java.class.path");
        if (classpath != null) {
            String[] entry = StringUtil.split(classpath, File.pathSeparatorChar);
            // Walking the entries backwards while inserting each at index 0 keeps their original
            // order, so "a:b" yields a, b, then the add-on JARs; entries that give no URL are
            // skipped.
            for (int i = entry.length - 1; i >= 0; --i) {
                String e = entry[i].trim();
                if (e.length() == 0)
                    continue;

                URL url = URLUtil.urlOrFile(e, false, true);
                if (url != null)
                    jarList.add(0, url);
            }
        }

        return getJars();
    }

    private URL[] getJars()
    {
        URL[] url = new URL[jarList.size()];
        jarList.toArray(url);

        return url;
    }

    private Object createApp(ClassLoader loader, String appClassName,
                             File appDir, File userPrefsDir, String[] args) throws Exception
    {
        // These keys are what the application's constructor receives; the arrays are fresh copies
        // made by toArray, so later list changes do not reach it.
        Map<String, Object> info = new HashMap<String, Object>();

        info.put("foProcessorPluginClassNames", getFOProcessorPluginClassNames());
        info.put("specificationFiles", getSpecifications());
        info.put("xmlCatalogURLs", getXMLCatalogs());
        info.put("startErrors", getErrors());
        info.put("installDirectory", appDir);
        info.put("userPreferencesDirectory", userPrefsDir);
        info.put("commandLineArguments", args);

        Class c = loader.loadClass(appClassName);
        // The application class must have a public constructor taking a single Map.
        Constructor constructor = c.getConstructor(new Class[] { Map.class });

        return constructor.newInstance(new Object[] { info });
    }

    private String[] getFOProcessorPluginClassNames()
    {
        String[] className = new String[foProcessorPluginClassNameList.size()];
        foProcessorPluginClassNameList.toArray(className);

        return className;
    }

    private File[] getSpecifications()
    {
        File[] spec = new File[specificationList.size()];
        specificationList.toArray(spec);

        return spec;
    }

    private URL[] getXMLCatalogs()
    {
        URL[] url = new URL[xmlCatalogList.size()];
        xmlCatalogList.toArray(url);

        return url;
    }

    private String[] getErrors()
    {
        String[] error = new String[errorList.size()];
        errorList.toArray(error);

        return error;
    }

    private void runApp(Object app) throws Exception
    {
        // The application must declare a public no-argument run method, which is invoked on the
        // current thread right after construction.
        Method run = app.getClass().getMethod("run", new Class[] {});
        run.invoke(app, new Object[] {});
    }
}
