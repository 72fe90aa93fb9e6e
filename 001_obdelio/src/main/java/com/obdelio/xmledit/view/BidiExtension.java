/*
 * Looks up the optional bidirectional text classes by reflection and keeps the constructors and
 * static methods it finds in public static fields for other view code to call. init fills these
 * fields once; each lookup that fails leaves its field null instead of throwing. isAvailable is
 * set only when all seven lookups succeed. findDirectionality uses the looked-up method if there
 * is one and falls back to the given default otherwise.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflective glue to the optional bidirectional (bidi) text support
 * found in package <code>com.obdelio.xmleditext.bidi.view</code>.
 */
public final class BidiExtension
{
    private BidiExtension() {
    }

    /**
     * Looks up the bidi classes and methods. Only the first invocation
     * has an effect.
     */
    protected static void init()
    {
        // The one-element array is both the lock and the flag. The flag is set before the lookups
        // run, so a later call skips them even if every lookup failed.
        synchronized (initialized) {
            if(initialized[0] == false) {
                initialized[0] = true;

                // Unchecked cast of the wildcard result; the field stays null when the class or a
                // public constructor with exactly these parameter types is absent.
                charViewConstructor = (Constructor<CharView>)getConstructor(
                    "com.obdelio.xmleditext.bidi.view.CharView",
                    TextNode.class, TreeViewSettings.class);

                wordViewConstructor = (Constructor<WordView>)getConstructor(
                    "com.obdelio.xmleditext.bidi.view.WordView",
                    TextNode.class, TreeViewSettings.class);

                caretConstructor = (Constructor<Caret>)getConstructor(
                    "com.obdelio.xmleditext.bidi.view.Caret",
                    DocumentView.class, TextLocation.class, 
                    Caret.Settings.class);
                
                // Integer.TYPE is the primitive int class, so the looked-up method must take an
                // int, not an Integer.
                findDirectionalityMethod = getMethod(
                    "com.obdelio.xmleditext.bidi.view.BidiSupport",
                    "findDirectionality", Node.class, 
                    Integer.TYPE);
                
                drawCharsMethod = getMethod(
                    "com.obdelio.xmleditext.bidi.view.BidiSupport", "drawChars", 
                    Graphics.class, FontMetrics.class, int.class,
                    char[].class, int.class, int.class, int.class, int.class);
                
                xToOffsetMethod = getMethod(
                    "com.obdelio.xmleditext.bidi.view.BidiSupport", "xToOffset", 
                    Gadget.class, FontMetrics.class, int.class,
                    char[].class, int.class, int.class, int.class);
                
                rangeToRectanglesMethod = getMethod(
                    "com.obdelio.xmleditext.bidi.view.BidiSupport",
                    "rangeToRectangles", 
                    Gadget.class, FontMetrics.class, int.class, char[].class, 
                    int.class, int.class, int.class, int.class, 
                    int.class, int.class, int.class, RectangleList.class);

                // One missing piece makes the whole extension unavailable, even though the other
                // fields may be non-null.
                isAvailable = (charViewConstructor != null) &&
                              (wordViewConstructor != null) &&
                              (caretConstructor != null) &&
                              (findDirectionalityMethod != null) &&
                              (drawCharsMethod != null) &&
                              (xToOffsetMethod != null) &&
                              (rangeToRectanglesMethod != null);
            }
        }
    }

    /**
     * Class.getConstructor finds only public constructors; any exception, such as a missing class
     * or a missing signature, makes this return null.
     */
    private static Constructor<?> getConstructor(
        String className, Class<?> ... parameterTypes)
    {
        Constructor<?> ctor = null;

        try {
            Class<?> c = Class.forName(className);
            ctor = c.getConstructor(parameterTypes);
        } catch(Exception ex) { // ClassNotFoundException or NoSuchMethodException
        }

        return ctor;
    }

    /**
     * Class.getMethod finds only public methods, including inherited ones; any failed lookup
     * returns null.
     */
    private static Method getMethod(
        String className, String methodName, Class<?> ... parameterTypes) 
    {
        Method m = null;

        try {
            Class<?> c = Class.forName(className);
            m = c.getMethod(methodName, parameterTypes);
        } catch(Exception ex) { // ClassNotFoundException or NoSuchMethodException
        }

        return m;
    }

    /**
     * Reads the field without calling init, so before init runs, or if the lookup failed, it
     * returns defaultDirectionality unchanged. An invocation error is printed and the default is
     * kept.
     */
    public static int findDirectionality(Node node, int defaultDirectionality)
    {
        int directionality = defaultDirectionality;

        if(findDirectionalityMethod != null) {
            try {
                // The null receiver means the method must be static; defaultDirectionality is
                // autoboxed to fit the Object varargs.
                Object ret = findDirectionalityMethod.invoke(
                    null, node, defaultDirectionality);
                if(ret != null && ret instanceof Integer)
                    directionality = (Integer)ret;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return directionality;
    }

    //--------------------------------------------------------------------

    private static final boolean[] initialized = new boolean[1]; // false

    /**
     * Each field is null until init runs and stays null if its lookup fails.
     */
    public static Constructor<CharView> charViewConstructor;
    public static Constructor<WordView> wordViewConstructor;
    public static Constructor<Caret> caretConstructor;
    public static Method findDirectionalityMethod;
    public static Method drawCharsMethod;
    public static Method xToOffsetMethod;
    public static Method rangeToRectanglesMethod;
    public static boolean isAvailable;
}
