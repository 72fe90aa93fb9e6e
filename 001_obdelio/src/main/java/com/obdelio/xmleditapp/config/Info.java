package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

//-----------------------------------------------------------------------

public abstract class Info implements Constants {
    /**
     * Orders by getType, not by getKey, so an alias sorts by its own class.
     */
    public static final class CompareInfoByKey implements Comparator<Info> {
        public int compare(Info i1, Info i2) {
            return (i1.getType()).compareTo(i2.getType());
        }
    }

    public static final CompareInfoByKey compareInfoByKey =
        new CompareInfoByKey();

    private String infoType;

    //--------------------------------------------------------------------

    public abstract Info copy();

    //--------------------------------------------------------------------

    public String getType() {
        // Computed once and cached. For example "com.obdelio.xmleditapp.config.ImageToolkitInfo"
        // gives "imageToolkit". Classes outside this package keep their full name, and a class
        // named exactly "Info" keeps "Info".
        if (infoType == null) {
            infoType = getClass().getName();

            // Trim frequent prefix and "Info" suffix.

            final String prefix = "com.obdelio.xmleditapp.config.";

            if (infoType.startsWith(prefix)) {
                String s = infoType.substring(prefix.length());
                int n = s.length();
                if (n > 4 && s.endsWith("Info")) {
                    infoType = StringUtil.uncapitalize(s.substring(0, n - 4));
                }
            }
        }

        return infoType;
    }

    /**
     * By default the key is the type. Info objects with the same key stand for the same
     * configuration item.
     */
    public String getKey() {
        return getType();
    }

    //--------------------------------------------------------------------

    public abstract boolean load(Element element, LoadContext loadContext,
                                 List<LoadError> errors);

    public void translate(Map<String,String> translator) {
        // Override and call translator.get(oldValue) to translate any
        // old value having a substitute.
    }

    public abstract boolean save(NamespaceToPrefixes n2p, Element parent);
}
