/*
 * Connects the desktop's About, Open Files, Open URI, Preferences and Quit events to the
 * application. It works through reflection against java.awt.desktop on Java 9 and later, or
 * against com.apple.eawt on older Java running on macOS. The constructor locates the platform
 * object and resolves its five handler setters. It then builds one dynamic proxy that implements
 * all five handler interfaces and uses this object as its InvocationHandler, and passes that proxy
 * to each setter. invoke routes each callback by method name to a handler that acts on the focused
 * App in appList. Event accessors are resolved lazily, and failures are logged rather than thrown.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.Timer;

/**
 * Call-backs. This class uses reflection.
 */
class DesktopIntegration
    implements InvocationHandler
{
    /**
     * Shared list of open application windows; it is consulted on every event to find the focused
     * one.
     */
    private final List<App> appList;

    /**
     * Package prefix of the handler and event classes, used to build their names. It stays null
     * when no desktop object was found.
     */
    private String envClassNamePrefix;
    /**
     * Resolved on first use and cached; a failed lookup leaves the field null, so the lookup is
     * tried again on the next event.
     */
    private Method getFilesMethod;
    private Method getURIMethod;
    private Method cancelQuitMethod;

    public DesktopIntegration(List<App> appList)
    {
        this.appList = appList;

        // The static flag is set once, by the first instance. It becomes true when the
        // XXE_DEBUG_DESKTOP environment variable or system property exists, whatever its value.
        // Any exception while reading them leaves it false.
        if (debug == null) {
            debug = Boolean.FALSE;
            try {
                if (System.getenv("XXE_DEBUG_DESKTOP") != null ||
                    System.getProperty("XXE_DEBUG_DESKTOP") != null) {
                    debug = Boolean.TRUE;
                }
            } catch (Exception ignored) {
            }
        }

        // Add call-backs.

        envClassNamePrefix = null;
        Class envClass = null;
        Object env = null;

        try { // Obtain Java's own desktop integration object
            // Class Application present only on OS X -> always
            // *protect* any reference to this class
            if (SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_9_0_0) >= 0) {
                if (Desktop.isDesktopSupported()) {
                    envClassNamePrefix = "java.awt.desktop.";
                    envClass = java.awt.Desktop.class;
                    env = Desktop.getDesktop();
                }
            } else {
                if (SystemUtil.IS_MAC_OS) {
                    envClassNamePrefix = "com.apple.eawt.";
                    envClass = Class.forName("com.apple.eawt.Application");
                    Method getApplication = 
                        envClass.getMethod("getApplication");
                    env = getApplication.invoke(null);
                }
            }

            debug("envClass=" + envClass);
        } catch (Throwable e) {
            error("No desktop integration object:\n" +
                  ThrowableUtil.detailedReason(e));
        }

        if (env == null) {
            // Unknown object, unknown desktop -> don't touch it.
            return;
        }

        // Slots follow the order of the interfaces given to the proxy below: about, open files,
        // open URI, preferences, quit.
        final Method[] methods = new Method[5];
        Object proxy = null;

        try { // Make sure desktop integration object is compatible.
            Class aboutHandler = Class.forName(envClassNamePrefix + "AboutHandler");
            methods[0] = envClass.getMethod("setAboutHandler", aboutHandler);

            Class openFilesHandler = Class.forName(envClassNamePrefix + "OpenFilesHandler");
            methods[1] = envClass.getMethod("setOpenFileHandler", openFilesHandler);

            Class openURIHandler = Class.forName(envClassNamePrefix + "OpenURIHandler");
            methods[2] = envClass.getMethod("setOpenURIHandler", openURIHandler);

            Class preferencesHandler = Class.forName(envClassNamePrefix + "PreferencesHandler");
            methods[3] = envClass.getMethod("setPreferencesHandler", 
                                            preferencesHandler);

            Class quitHandler = Class.forName(envClassNamePrefix + "QuitHandler");
            methods[4] = envClass.getMethod("setQuitHandler", quitHandler);

            // A single proxy implements all five interfaces, so the same object is passed to every
            // setter and each callback arrives in invoke.
            proxy = Proxy.newProxyInstance(
                DesktopIntegration.class.getClassLoader(),
                new Class[] { aboutHandler, openFilesHandler, openURIHandler, 
                              preferencesHandler, quitHandler },
                this);
        } catch (Throwable e) {
            error("incompatible desktop integration object:\n" +
                  ThrowableUtil.detailedReason(e));
            // If any handler class or setter is missing, no handler is installed at all.
            return;
        }

        // Setters are invoked one by one; a failing setter is logged and the others are still
        // installed.
        for (Method method : methods) {
            try {
                method.invoke(env, proxy);
            } catch (Throwable e) {
                error("failed to invoke method '" + method.getName() + "':\n" +
                      ThrowableUtil.detailedReason(e));
            }
        }
    }

    // InvocationHandler -----------------------------------------------

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        // Dispatch looks only at the method name and the argument count; any other method called
        // on the proxy returns null without doing anything.
        final String name = method.getName();
        debug("invoke " + name);

        if ("handleAbout".equals(name)) { // args.length == 1
            if (args != null && args.length == 1) {
                handleAbout(args[0]);
            }
        } else if ("openFiles".equals(name)) { // args.length == 1
            if (args != null && args.length == 1) {
                handleOpenFiles(args[0]);
            }
        } else if ("openURI".equals(name)) {  // args.length == 1
            if (args != null && args.length == 1) {
                handleOpenURI(args[0]);
            }
        } else if ("handlePreferences".equals(name)) { // args.length == 1
            if (args != null && args.length == 1) {
                handlePreferences(args[0]);
            }
        } else if ("handleQuitRequestWith".equals(name)) { // args.length == 2
            if (args != null && args.length == 2) {
                handleQuit(args[0], args[1]);
            }
        }

        // The handler methods declare no result, so null is returned for all of them.
        return null;
    }

    // ---------------------------------------------------------------

    private void handleAbout(Object event)
    {
        debug("handleAbout " + event);

        // Runs the focused window's "aboutAction" part. Nothing happens if no window is focused or
        // it has no such part.
        final App focusedApp = AppList.getFocusedApp(appList);
        if (focusedApp == null) {
            return;
        }

        final AppAction about = (AppAction) focusedApp.getPart("aboutAction");
        if (about == null) {
            return;
        }

        about.doIt();
    }

    private void handleOpenFiles(Object event)
    {
        debug("handleOpenFiles " + event);

        final App focusedApp = AppList.getFocusedApp(appList);
        if (focusedApp == null) {
            return;
        }

        final List files = getFiles(event);
        if (files == null) {
            return;
        }

        final Iterator iter = files.iterator();
        while (iter.hasNext()) {
            final File file = (File) iter.next();
            final URL url = FileUtil.fileToURL(file);
            if (url != null) {
                openDocument(focusedApp, url);
            }
        }
    }

    /**
     * On java.awt.desktop the event class is the top-level OpenFilesEvent. On com.apple.eawt it is
     * nested, so the name becomes com.apple.eawt.AppEvent$OpenFilesEvent.
     */
    private List<File> getFiles(Object event)
    {
        if (getFilesMethod == null) {
            getFilesMethod = getMethod(envClassNamePrefix +
                                       ("java.awt.desktop.".equals(envClassNamePrefix) ?
                                        "" : "AppEvent$") + "OpenFilesEvent",
                                       "getFiles");
        }

        List<File> files = null;

        if (getFilesMethod != null) {
            final Object result = invokeMethod(getFilesMethod, event);
            if (result != null && result instanceof List) {
                files = (List<File>) result;
            }
        }

        return files;
    }

    /**
     * Opening is deferred through a one-shot Swing Timer of 100 ms, so the document is opened on
     * the event dispatch thread rather than inside the desktop callback.
     */
    private static void openDocument(final App app, final URL url)
    {
        final Timer timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    app.browseFilesOrOpenDocument(url, false);
                }
            });
        timer.setRepeats(false);
        timer.start();
    }

    private void handleOpenURI(Object event)
    {
        debug("handleOpenURI " + event);

        final App focusedApp = AppList.getFocusedApp(appList);
        if (focusedApp == null) {
            return;
        }

        final URI uri = getURI(event);
        if (uri == null) {
            return;
        }

        URL url = null;

        // The URI is converted through its ASCII form; a URI that cannot become a URL is silently
        // dropped.
        try {
            url = URLUtil.newURL(uri.toASCIIString());
        } catch (MalformedURLException ignored) {
        }

        if (url == null) {
            return;
        }

        openDocument(focusedApp, url);
    }

    private URI getURI(Object event)
    {
        if (getURIMethod == null) {
            getURIMethod = getMethod(envClassNamePrefix +
                                     ("java.awt.desktop.".equals(envClassNamePrefix) ?
                                      "" : "AppEvent$") + "OpenURIEvent",
                                     "getURI");
        }

        URI uri = null;

        if (getURIMethod != null) {
            final Object result = invokeMethod(getURIMethod, event);
            if (result != null && result instanceof URI) {
                uri = (URI) result;
            }
        }

        return uri;
    }

    private void handlePreferences(Object event)
    {
        debug("handlePreferences " + event);

        final App focusedApp = AppList.getFocusedApp(appList);
        if (focusedApp == null) {
            return;
        }

        final AppAction pref = (AppAction)
            focusedApp.getPart("editPreferencesAction");
        if (pref == null) {
            return;
        }

        pref.doIt();
    }

    /**
     * Asks the focused window's quit service to quit the application. It then always cancels the
     * platform's quit request, so the platform never ends the process on its own and the quit
     * service decides what happens.
     */
    private void handleQuit(Object event, Object response)
    {
        debug("handleQuit " + event + " " + response);

        final App focusedApp = AppList.getFocusedApp(appList);
        if (focusedApp != null) {
            final QuitApplicationService quitAppSerice =
                focusedApp.getQuitApplicationService();
            if (quitAppSerice != null) {
                quitAppSerice.quitApplication(false);
            }
        }

        final Method cancel = cancelQuitMethod();
        if (cancel != null) {
            invokeMethod(cancel, response);
        }
    }

    private Method cancelQuitMethod()
    {
        if (cancelQuitMethod == null) {
            // QuitResponse is a top-level class in both packages, so no AppEvent$ part is added to
            // its name.
            cancelQuitMethod = getMethod(envClassNamePrefix + "QuitResponse",
                                         "cancelQuit");
        }
        return cancelQuitMethod;
    }

    /**
     * Resolves a public method with no parameters. It returns null after logging when the class or
     * the method is missing.
     */
    private static Method getMethod(String className, String methodName)
    {
        Method method = null;

        try {
            final Class clazz = Class.forName(className);
            method = clazz.getMethod(methodName);
        } catch (Throwable e) {
            error("Cannot get method " + className + "." + methodName + ":\n" +
                  ThrowableUtil.detailedReason(e));
        }

        return method;
    }

    /**
     * Calls a method with no arguments on obj. It returns null after logging when the call fails.
     */
    private static Object invokeMethod(Method method, Object obj)
    {
        Object result = null;

        try {
            result = method.invoke(obj);
        } catch (Throwable e) {
            error("Cannot invoke method " + 
                  method.getDeclaringClass().getName() + "." +
                  method.getName() + ":\n" +
                  ThrowableUtil.detailedReason(e));
        }

        return result;
    }

    // ---------------------------------------------------------------

    private static Boolean debug;

    private static void debug(String msg)
    {
        // An identity comparison is enough because the flag is only ever assigned Boolean.TRUE or
        // Boolean.FALSE.
        if (debug == Boolean.TRUE) {
            Log.getLog("Desktop Integration").debug(msg);
        }
    }

    private static void error(String msg)
    {
        Log.getLog("Desktop Integration").error(msg);
    }
}
