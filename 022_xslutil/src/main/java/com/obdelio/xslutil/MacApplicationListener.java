/*
 * Hooks the application into the macOS eawt Application API purely by reflection, so nothing here
 * refers to those classes at compile time. The constructor registers this object as the invocation
 * handler of a dynamic proxy implementing ApplicationListener. It also enables the Preferences
 * menu item and looks up ApplicationEvent.setHandled. Any failure during this setup is only
 * printed to standard error. invoke then routes the About, Preferences and Quit callbacks to the
 * App and reports back through setHandled.
 */
package com.obdelio.xslutil;

import com.obdelio.util.ThrowableUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class MacApplicationListener
    implements InvocationHandler
{
    private final App app;
    private Method setHandledMethod;

    public MacApplicationListener(App app)
    {
        this.app = app;

        try {
            Class AppClass =
                Class.forName("com.apple.eawt.Application");

            Object appObject = AppClass.newInstance();

            Class ApplicationListenerClass =
                Class.forName("com.apple.eawt.ApplicationListener");

            Method addApplicationListener =
                AppClass.getMethod("addApplicationListener",
                                   new Class[] { ApplicationListenerClass });

            // The proxy forwards every ApplicationListener call to invoke on this object.
            Object listener =
                Proxy.newProxyInstance(MacApplicationListener.class.getClassLoader(),
                                       new Class[] { ApplicationListenerClass },
                                       this);

            addApplicationListener.invoke(appObject,
                                          new Object[] { listener });

            Method setEnabledPreferencesMenu =
                AppClass.getMethod("setEnabledPreferencesMenu",
                                   new Class[] { Boolean.TYPE });
            setEnabledPreferencesMenu.invoke(appObject,
                                             new Object[] { Boolean.TRUE });

            Class ApplicationEventClass =
                Class.forName("com.apple.eawt.ApplicationEvent");
            // Cached so that setHandled can call it reflectively on each incoming event object.
            setHandledMethod =
                ApplicationEventClass.getMethod("setHandled",
                                                new Class[] { Boolean.TYPE });

        } catch (Throwable e) {
            System.err.println("The initialization of MacApplicationListener has failed:\n" +
                               ThrowableUtil.detailedReason(e));
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();

        // Only these three callbacks, each with exactly one event argument, are acted on; all
        // other listener methods are ignored.
        if ("handleAbout".equals(name)) {
            if (args != null && args.length == 1)
                handleAbout(args[0]);
        } else if ("handlePreferences".equals(name)) {
            if (args != null && args.length == 1)
                handlePreferences(args[0]);
        } else if ("handleQuit".equals(name)) {
            if (args != null && args.length == 1)
                handleQuit(args[0]);
        }

        return null; // handleXXX are of type void
    }

    private void handleAbout(Object event)
    {
        app.about();

        setHandled(event, true);
    }

    private void handlePreferences(Object event)
    {
        app.editPreferences();
        setHandled(event, true); // always
    }

    private void handleQuit(Object event)
    {
        // Unlike About and Preferences, Quit is reported as not handled, and the actual quitting
        // is left to app.quit.
        setHandled(event, false);
        app.quit();
    }

    private void setHandled(Object event, boolean handled)
    {
        try {
            // The boolean is boxed by hand because the reflective call takes an Object array.
            setHandledMethod.invoke(event,
                                    new Object[] { handled? Boolean.TRUE : Boolean.FALSE });
        } catch(Throwable e) {
            System.err.println("Invocation of method ApplicationEvent.setHandled has failed:\n" +
                               ThrowableUtil.detailedReason(e));
        }
    }
}
