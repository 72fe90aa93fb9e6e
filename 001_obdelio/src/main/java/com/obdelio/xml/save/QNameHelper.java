package com.obdelio.xml.save;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns names into qualified names while saving, declaring the prefixes they need. Each element
 * pushes a frame before its names are converted; the declarations added to a frame are listed by
 * {@link #listFrame} and end with {@link #popFrame}.
 */
public final class QNameHelper
{
    private PrefixEntry[] prefixPreferences = PrefixEntry.EMPTY_LIST;
    private boolean predeclarePrefixPreferences = true;

    /**
     * The bindings in scope, innermost last, and the start of each frame in it.
     */
    private final ArrayList<PrefixEntry> bindings = new ArrayList<PrefixEntry>();
    private final ArrayList<Integer> frames = new ArrayList<Integer>();

    public QNameHelper()
    {
    }

    /**
     * Sets the preferred prefixes. An entry with prefix "" gives the preferred default namespace.
     */
    public void setPrefixPreferences(PrefixEntry[] prefixPreferences)
    {
        this.prefixPreferences =
            (prefixPreferences == null) ? PrefixEntry.EMPTY_LIST : prefixPreferences;
    }

    public PrefixEntry[] getPrefixPreferences()
    {
        return prefixPreferences;
    }

    /**
     * When true, the first frame declares all the prefix preferences.
     */
    public void setPredeclarePrefixPreferences(boolean predeclare)
    {
        this.predeclarePrefixPreferences = predeclare;
    }

    public boolean getPredeclarePrefixPreferences()
    {
        return predeclarePrefixPreferences;
    }

    public void pushFrame()
    {
        frames.add(bindings.size());

        if (frames.size() == 1 && predeclarePrefixPreferences) {
            for (PrefixEntry entry : prefixPreferences) {
                if (entry.namespace != Namespace.XML &&
                    lookupNamespace(entry.prefix) == null &&
                    (entry.prefix.length() > 0 || entry.namespace != Namespace.NONE)) {
                    declare(entry.prefix, entry.namespace);
                }
            }
        }
    }

    public void popFrame()
    {
        int start = frames.remove(frames.size() - 1);
        while (bindings.size() > start) {
            bindings.remove(bindings.size() - 1);
        }
    }

    /**
     * Binds prefix to namespace in the current frame, unless the same binding is already in scope.
     * Returns false if the prefix is already bound in the current frame to another namespace.
     */
    public boolean declare(String prefix, Namespace namespace)
    {
        if (lookupNamespace(prefix) == namespace) {
            return true;
        }

        int start = frames.get(frames.size() - 1);
        for (int i = start; i < bindings.size(); ++i) {
            if (bindings.get(i).prefix.equals(prefix)) {
                return false;
            }
        }

        bindings.add(new PrefixEntry(prefix, namespace));
        return true;
    }

    /**
     * Returns the namespace bound to prefix in scope; null if none. "" unbound is the no namespace.
     */
    public Namespace lookupNamespace(String prefix)
    {
        for (int i = bindings.size() - 1; i >= 0; --i) {
            PrefixEntry entry = bindings.get(i);
            if (entry.prefix.equals(prefix)) {
                return entry.namespace;
            }
        }

        if (prefix.length() == 0) {
            return Namespace.NONE;
        } else if ("xml".equals(prefix)) {
            return Namespace.XML;
        }
        return null;
    }

    /**
     * Returns the qualified name of name, declaring a prefix in the current frame when needed.
     */
    public String toQName(Name name, boolean attribute)
    {
        Namespace namespace = name.namespace;

        if (namespace == Namespace.NONE) {
            if (!attribute && lookupNamespace("") != Namespace.NONE) {
                declare("", Namespace.NONE);
            }
            return name.localPart;
        }

        if (namespace == Namespace.XML) {
            return "xml:" + name.localPart;
        }

        // A prefix already in scope, innermost first.
        for (int i = bindings.size() - 1; i >= 0; --i) {
            PrefixEntry entry = bindings.get(i);
            if (entry.namespace == namespace &&
                lookupNamespace(entry.prefix) == namespace &&
                (!attribute || entry.prefix.length() > 0)) {
                return qName(entry.prefix, name.localPart);
            }
        }

        String prefix = choosePrefix(namespace, attribute);
        declare(prefix, namespace);
        return qName(prefix, name.localPart);
    }

    private String choosePrefix(Namespace namespace, boolean attribute)
    {
        for (PrefixEntry entry : prefixPreferences) {
            if (entry.namespace == namespace &&
                (entry.prefix.length() > 0 || !attribute) &&
                isFree(entry.prefix)) {
                return entry.prefix;
            }
        }

        for (int i = 1; ; ++i) {
            String prefix = "ns" + i;
            if (lookupNamespace(prefix) == null) {
                return prefix;
            }
        }
    }

    /**
     * A prefix is free if unbound, or bound only in outer frames (it is then redeclared).
     */
    private boolean isFree(String prefix)
    {
        int start = frames.get(frames.size() - 1);
        for (int i = start; i < bindings.size(); ++i) {
            if (bindings.get(i).prefix.equals(prefix)) {
                return false;
            }
        }
        return prefix.length() > 0 ? lookupNamespace(prefix) == null : true;
    }

    private static String qName(String prefix, String localPart)
    {
        return prefix.length() == 0 ? localPart : prefix + ":" + localPart;
    }

    /**
     * Returns the declarations of the current frame as name, value pairs: "xmlns:p", "uri".
     */
    public List<String> listFrame()
    {
        ArrayList<String> list = new ArrayList<String>();

        int start = frames.get(frames.size() - 1);
        for (int i = start; i < bindings.size(); ++i) {
            PrefixEntry entry = bindings.get(i);
            list.add(entry.prefix.length() == 0 ? "xmlns" : "xmlns:" + entry.prefix);
            list.add(entry.namespace.uri);
        }

        return list;
    }
}
