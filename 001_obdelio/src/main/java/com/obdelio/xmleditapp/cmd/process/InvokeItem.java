/*
 * Calls a public static Java method written as "package.Class.method", which the constructor looks
 * up by reflection. The constructor tries signatures with two to five parameters, and the arity it
 * finds fixes the length of methodArgs. execute fills methodArgs with the substituted arguments,
 * working directory, console, document and the item itself, as far as that arity allows.
 * Exceptions thrown by the method are unwrapped and reported as ProcessCommandItemException. The
 * static addOptions helper lets invoked methods expand "-options" arguments from system
 * properties.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

// Process command item which invokes a static Java method.
public final class InvokeItem extends ProcessCommandItem {
    public InvokeItem(String methodName, String[] arguments)
        throws NoSuchMethodException
    {
        this.methodName = methodName;
        this.arguments = arguments;

        Method m = null;
        String exceptionMessage = null;

        // The name is split at its last dot. Without a dot no lookup is attempted, and the
        // constructor throws "invalid method".
        int dot = methodName.lastIndexOf('.');

        if (dot >= 0) {
            String className = methodName.substring(0, dot);
            String mName = methodName.substring(dot + 1);

            Class clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (Throwable e) {
                exceptionMessage = ThrowableUtil.reason(e);
            }

            if (clazz != null) {
                // Signatures are tried from fewest to most parameters, and the first match wins.
                // getMethod finds only public methods, and the message kept is from the last
                // failing lookup.
                try {
                    m = clazz.getMethod(mName,
                        new Class[] {
                            String[].class, File.class
                        });
                    methodArgs = new Object[2];
                } catch (Throwable e) {
                }

                if (m == null) {
                    try {
                        m = clazz.getMethod(mName,
                            new Class[] {
                                String[].class, File.class, Console.class
                            });
                        methodArgs = new Object[3];
                    } catch (Throwable e) {
                    }
                }

                if (m == null) {
                    try {
                        m = clazz.getMethod(mName,
                            new Class[] {
                                String[].class, File.class, Console.class,
                                Document.class
                            });
                        methodArgs = new Object[4];
                    } catch (Throwable e) {
                        exceptionMessage = ThrowableUtil.reason(e);
                    }
                }

                if (m == null) {
                    try {
                        m = clazz.getMethod(mName,
                            new Class[] {
                                String[].class, File.class, Console.class,
                                Document.class, InvokeItem.class
                            });
                        methodArgs = new Object[5];
                    } catch (Throwable e) {
                        exceptionMessage = ThrowableUtil.reason(e);
                    }
                }
            }
        }

        if (m != null) {
            // Instance methods are rejected because execute invokes with a null receiver.
            if ((m.getModifiers() & Modifier.STATIC) == 0) {
                m = null;
                exceptionMessage = "not a static method";
            }
        }

        if (m == null) {
            String message = "invalid method '" + methodName + "'";
            if (exceptionMessage != null) {
                message = message + ": " + exceptionMessage;
            }

            throw new NoSuchMethodException(message);
        }

        method = m;
    }

    /**
     * The constructor already succeeded once for these values, so the exception is not expected;
     * if it did occur, copy would return null.
     */
    public InvokeItem copy() {
        InvokeItem item = null;

        try {
            item = new InvokeItem(methodName, arguments);
        } catch (NoSuchMethodException e) {
            // Unexpected
        }

        return item;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getArguments() {
        return arguments;
    }

    /**
     * Copies arguments into result, replacing each "-options NAME" pair with the split value of
     * system property NAME. It then adds the value of "<configuration>.NAME" when the document has
     * a configuration name. For example, {"-options","fop","in.xml"} with fop="-q -r" gives
     * "-q","-r", then any configuration-specific options, then "in.xml". A trailing "-options"
     * with no name after it is dropped.
     */
    public static void addOptions(String[] arguments, Document doc,
        List<String> result)
    {
        for (int i = 0, n = arguments.length; i < n; ++i) {
            String s = arguments[i];

            if (!"-options".equals(s)) {
                result.add(s);
            } else {
                if (i + 1 < n) {
                    ++i;
                    String options = arguments[i];

                    CommandEnv commandEnv =
                        DocumentView.getCommandEnv(doc, true);

                    String moreOptions = 
                        commandEnv.getSystemProperty(options);
                    if (moreOptions != null) {
                        addOptions(moreOptions, result);
                    }

                    String configurationName = (String)
                        doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

                    if (configurationName != null) {
                        options = configurationName + "." + options;

                        moreOptions = commandEnv.getSystemProperty(options);
                        if (moreOptions != null) {
                            addOptions(moreOptions, result);
                        }
                    }

                }
            }
        }
    }

    private static void addOptions(String moreOptions, List<String> result) {
        String[] arguments = StringUtil.splitArguments(moreOptions);
        for (int i = 0; i < arguments.length; ++i) {
            result.add(arguments[i]);
        }
    }

    public String execute(Document document, File workingDir,
        String[] args, String allArgs, String[] variables,
        Console console) throws ProcessCommandItemException
    {
        // The configured array is cloned before substitution, so each execution starts from the
        // unsubstituted arguments.
        String[] substitutedArgs = arguments;
        int size = arguments.length;

        if (size > 0) {
            substitutedArgs = arguments.clone();

            for (int i = 0; i < size; ++i) {
                substitutedArgs[i] = substitute(
                    arguments[i], args, allArgs, variables);
            }
        }

        console.showMessage(
            Msg.msg("invokingMethod",
                methodName, StringUtil.joinArguments(substitutedArgs)),
            Console.MessageType.INFO);

        String result = null;

        // methodArgs belongs to the instance and is refilled on every call. Slots follow the
        // parameter order of the signature the constructor matched.
        methodArgs[0] = substitutedArgs;
        methodArgs[1] = workingDir;
        if (methodArgs.length >= 3) {
            methodArgs[2] = console;
        }
        if (methodArgs.length >= 4) {
            methodArgs[3] = document;
        }
        if (methodArgs.length >= 5) {
            methodArgs[4] = this;
        }

        try {
            // A non-null return value becomes the item's result through toString, and a null
            // return yields no result.
            Object ret = method.invoke(null, methodArgs);

            if (ret != null) {
                result = ret.toString();
            }
        } catch (Throwable e) {
            // Unwrapping reports the invoked method's own exception rather than the reflection
            // wrapper.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }

            // A ProcessCommandItemException passes through unchanged. Any other exception is
            // wrapped with the method name, the arguments, its class name and a detailed reason.
            if (e instanceof ProcessCommandItemException) {
                throw (ProcessCommandItemException) e;
            } else {
                throw new ProcessCommandItemException(
                    Msg.msg("methodInvocationFailed",
                        methodName,
                        StringUtil.joinArguments(substitutedArgs),
                        e.getClass().getName() + ":\n" +
                        ThrowableUtil.detailedReason(e)));
            }
        }

        return result;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private final String methodName;
    private final String[] arguments;

    /**
     * Both are set by the constructor, and methodArgs has 2 to 5 slots, matching the method's
     * parameter count.
     */
    private Method method;
    private Object[] methodArgs;
}
