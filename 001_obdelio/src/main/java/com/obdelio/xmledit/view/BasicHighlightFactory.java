/*
 * Turns editor marks into highlight objects for a document view, choosing the kind from the mark
 * id. Fixed ids give the caret, the text selection and the node selection; dotted prefixes give
 * bookmarks, locations, tagged nodes and paired highlights. Settings come from a Settings object,
 * where a mark's "class" property can pick a named entry in place of the default for its kind. Ids
 * with any other prefix go to delegate factories, which are registered globally by class name,
 * created on first use, cached per prefix and given the document whenever setDocument runs.
 */
package com.obdelio.xmledit.view;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

// Basic usage.
//
// new BasicHighlightFactory(docView);
//
// Optionally:
//     registerDelegate();
//
// setDocument();
// -----------------------------------------------------------------------------

public class BasicHighlightFactory extends HighlightFactory {
    /**
     * Pairs a class name with its settings; the name is kept so entries returned by getAll can be
     * matched to their key.
     */
    public static final class HighlightSettingsEntry {
        public String classValue;
        public HighlightSettings settings;

        public HighlightSettingsEntry(String className,
                                      HighlightSettings settings) {
            this.classValue = className;
            this.settings = settings;
        }
    }

    /**
     * Holds default settings for each highlight kind, plus a map of named settings looked up
     * through a mark's "class" property.
     */
    public static class Settings {
        public Caret.Settings dotSettings;
        public TextHighlight.Settings textSelectionSettings;
        public NodeHighlight.Settings nodeSelectionSettings;
        public TextLocationHighlight.Settings locationSettings;
        public TextLocationHighlight.Settings bookmarkSettings;
        public TextHighlight.Settings textHighlightSettings;
        public NodeHighlight.Settings nodeHighlightSettings;
        public TaggedNodeHighlight.Settings taggedNodeHighlightSettings;

        public Settings() {
            dotSettings = new Caret.Settings();
            textSelectionSettings = new TextHighlight.Settings();
            nodeSelectionSettings = new NodeHighlight.Settings();
            locationSettings = new TextLocationHighlight.Settings();
            locationSettings.color = Color.blue;
            bookmarkSettings = new TextLocationHighlight.Settings();
            bookmarkSettings.color = Color.blue;
            textHighlightSettings = new TextHighlight.Settings();
            textHighlightSettings.color = new Color(0xff, 0xff, 0x66);
            nodeHighlightSettings = new NodeHighlight.Settings();
            nodeHighlightSettings.color = Color.blue;
            taggedNodeHighlightSettings = new TaggedNodeHighlight.Settings();

            highlightSettingsMap =
                new HashMap<String, HighlightSettingsEntry>();

            // Preregisters the TEXT_SELECTION class, so a text highlight whose mark has that class
            // gets this light blue instead of the yellow default set above.
            TextHighlight.Settings selectionSettings =
                new TextHighlight.Settings();
            selectionSettings.color = new Color(0xb8, 0xcf, 0xe5);
            highlightSettingsMap.put(TEXT_SELECTION_CLASS,
                                     new HighlightSettingsEntry(TEXT_SELECTION_CLASS,
                                                                selectionSettings));
        }

        /**
         * A second put with the same name replaces the earlier entry.
         */
        public void put(String className, HighlightSettings settings) {
            HighlightSettingsEntry entry =
                new HighlightSettingsEntry(className, settings);
            highlightSettingsMap.put(className, entry);
        }

        public HighlightSettings remove(String className) {
            HighlightSettingsEntry entry = highlightSettingsMap.remove(className);
            return (entry == null) ? null : entry.settings;
        }

        public HighlightSettings get(String className) {
            HighlightSettingsEntry entry = highlightSettingsMap.get(className);
            return (entry == null) ? null : entry.settings;
        }

        /**
         * Iterates the map's values in HashMap order, which is unspecified.
         */
        public Iterator<HighlightSettingsEntry> getAll() {
            return highlightSettingsMap.values().iterator();
        }

        public static String TEXT_SELECTION_CLASS = "TEXT_SELECTION";

        /**
         * The keys match each entry's classValue for entries added by put or by the constructor.
         */
        protected HashMap<String, HighlightSettingsEntry> highlightSettingsMap;
    }

    public BasicHighlightFactory(DocumentView docView) {
        super(docView);
        settings = new Settings();
    }

    /**
     * Takes effect through applySettings, which repaints the document view.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;

        applySettings();
    }

    public void applySettings() {
        docView.repaint(false);
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Delegates get the document only after this factory's own setDocument; a delegate created
     * later gets it in findDelegate instead.
     */
    public void setDocument(Document doc) {
        super.setDocument(doc);

        if (prefixToDelegate != null) {
            // A delegate registered for several prefixes is notified once.
            HighlightFactory[] delegates =
                new HighlightFactory[prefixToDelegate.size()];
            prefixToDelegate.values().toArray(delegates);

            // One delegate can sit under several prefixes and so appear several times in the
            // array; nulling the later copies of a delegate just handled makes the loop skip them.
            for (int i = 0; i < delegates.length; ++i) {
                HighlightFactory delegate = delegates[i];

                if (delegate != null) {
                    delegate.setDocument(doc);

                    for (int j = i+1; j < delegates.length; ++j) {
                        if (delegates[j] == delegate) {
                            delegates[j] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no highlight applies: a missing partner mark, a mark of the wrong type, a
     * non-String or unknown id, or a delegate that returns null.
     */
    public Highlight createHighlight(Mark mark) {
        Object markId = mark.getId();
        Highlight higlight = null;

        if (markId == "DOT") {
            higlight = createCaret(docView, (TextLocation) mark, settings.dotSettings);
        } else if (markId == "MARK") {
            // The text selection runs from this mark to the current dot; without a dot there is
            // nothing to span.
            TextLocation dot = mark.getManager().getDot();
            if (dot == null) {
                return null;
            }

            higlight = new TextHighlight(docView, (TextLocation) mark, dot,
                                         settings.textSelectionSettings);
        } else if (markId == "SELECTED") {
            // A single selected node has no second mark.
            higlight = new NodeHighlight(docView, (NodeMark) mark, null,
                                         settings.nodeSelectionSettings);
        } else if (markId == "SELECTED2") {
            // This second node mark pairs with the primary selection; without a primary selection
            // nothing is drawn.
            NodeMark mark1 = mark.getManager().getSelected();
            if (mark1 == null) {
                return null;
            }

            higlight = new NodeHighlight(docView, mark1, (NodeMark) mark,
                                         settings.nodeSelectionSettings);
        } else if (markId instanceof String) {
            String markIdStr = (String) markId;

            // Each prefixed kind checks the mark type before casting, so a mismatched mark gives
            // null rather than a ClassCastException.
            if (markIdStr.startsWith("bookmark.")) {
                if (mark.getType() != Mark.Type.TEXT_LOCATION) {
                    return null;
                }

                higlight = new Bookmark(docView, (TextLocation) mark,
                                        findBookmarkSettings(mark));
            } else if (markIdStr.startsWith("location.")) {
                if (mark.getType() != Mark.Type.TEXT_LOCATION) {
                    return null;
                }

                higlight = new TextLocationHighlight(docView, (TextLocation) mark,
                                                     findLocationSettings(mark));
            } else if (markIdStr.startsWith("tagged.")) {
                if (mark.getType() != Mark.Type.NODE_MARK) {
                    return null;
                }

                higlight = new TaggedNodeHighlight(docView, (NodeMark) mark,
                                                   findTaggedNodeHighlightSettings(mark));
            } else if (markIdStr.startsWith("highlight.")) {
                // The suffix after the 10-character "highlight." prefix names the partner:
                // "highlight.a" pairs with "highlight2.a", and a bare "highlight." pairs with
                // "highlight2.".
                String suffix = null;

                if (markIdStr.length() > 10) {
                    suffix = markIdStr.substring(10);
                } else {
                    suffix = "";
                }

                Mark mark2 = mark.getManager().get("highlight2." + suffix);
                Mark.Type markType = mark.getType();

                // A partner of a different type rules out any pairing.
                if (mark2 != null && mark2.getType() != markType) {
                    return null;
                }

                switch (markType) {
                case TEXT_LOCATION:
                    // A text highlight needs both ends, while a node highlight can use this mark
                    // alone with a null second mark.
                    if (mark2 == null) {
                        return null;
                    }

                    higlight = new TextHighlight(docView, (TextLocation) mark,
                                                 (TextLocation) mark2,
                                                 findTextHighlightSettings(mark));
                    break;

                case NODE_MARK:
                    higlight = new NodeHighlight(docView, (NodeMark) mark,
                                                 (NodeMark) mark2,
                                                 findNodeHighlightSettings(mark));
                    break;

                default:
                    return null;
                }
            } else if (markIdStr.startsWith("highlight2.")) {
                // Mirrors the branch above with the 11-character "highlight2." prefix, but here
                // the partner is required. The highlight. mark is always the first end, whichever
                // mark is handled, while settings still come from the mark being handled, so the
                // two marks' classes can give different settings.
                String suffix = null;

                if (markIdStr.length() > 11) {
                    suffix = markIdStr.substring(11);
                } else {
                    suffix = "";
                }

                Mark mark2 = mark.getManager().get("highlight." + suffix);
                if (mark2 == null) {
                    return null;
                }

                Mark.Type markType = mark.getType();
                if (mark2.getType() != markType) {
                    return null;
                }

                switch (markType) {
                case TEXT_LOCATION:
                    higlight = new TextHighlight(docView, (TextLocation) mark2,
                                                 (TextLocation) mark,
                                                 findTextHighlightSettings(mark));
                    break;

                case NODE_MARK:
                    higlight = new NodeHighlight(docView, (NodeMark) mark2,
                                                 (NodeMark) mark,
                                                 findNodeHighlightSettings(mark));
                    break;

                default:
                    return null;
                }
            } else { // delegate ?
                // The text before the first dot is the delegate prefix; an id with no dot or a
                // leading dot, such as "abc" or ".x", is not delegated and gives null.
                String prefix = null;

                int k = markIdStr.indexOf('.');
                if (k > 0) {
                    prefix = markIdStr.substring(0, k);
                }

                if (prefix != null) {
                    HighlightFactory delegate = findDelegate(prefix);

                    if (delegate != null) {
                        higlight = delegate.createHighlight(mark);
                    }
                }
            }
        }

        return higlight;
    }

    /**
     * Prefers the caret constructor held by BidiExtension when it is set; if that constructor is
     * absent or throws, a plain Caret is built.
     */
    protected final static Caret createCaret(DocumentView docView,
                                             TextLocation dot,
                                             Caret.Settings settings) {
        Caret caret = null;

        if (BidiExtension.caretConstructor != null) {
            try {
                caret = BidiExtension.caretConstructor.
                    newInstance(docView, dot, settings);
            } catch (Exception e) {
            }
        }

        if (caret == null) {
            caret = new Caret(docView, dot, settings);
        }

        return caret;
    }

    /**
     * A mark's "class" picks a named entry. With no class, no entry, or an entry of another
     * settings type, the location default is used.
     */
    protected TextLocationHighlight.Settings findLocationSettings(Mark mark) {
        String className = getClassValue(mark);

        if (className != null) {
            HighlightSettings hSettings = settings.get(className);
            if (hSettings != null) {
                try {
                    return (TextLocationHighlight.Settings) hSettings;
                } catch (ClassCastException e) {
                }
            }
        } else {
            return settings.locationSettings;
        }

        // settings associated with given class value are not compatible
        // with given mark.
        return settings.locationSettings;
    }

    /**
     * Same lookup as findLocationSettings, falling back to the bookmark default.
     */
    protected TextLocationHighlight.Settings findBookmarkSettings(Mark mark) {
        String className = getClassValue(mark);

        if (className != null) {
            HighlightSettings hSettings = settings.get(className);
            if (hSettings != null) {
                try {
                    return (TextLocationHighlight.Settings) hSettings;
                } catch (ClassCastException e) {
                }
            }
        } else {
            return settings.bookmarkSettings;
        }

        // settings associated with given class value are not compatible
        // with given mark.
        return settings.bookmarkSettings;
    }

    /**
     * Same lookup with the text default: a mark whose class is "TEXT_SELECTION" gets the light
     * blue entry added by the Settings constructor, and an unregistered class gets yellow.
     */
    protected TextHighlight.Settings findTextHighlightSettings(Mark mark) {
        String className = getClassValue(mark);

        if (className != null) {
            HighlightSettings hSettings = settings.get(className);
            if (hSettings != null) {
                try {
                    return (TextHighlight.Settings) hSettings;
                } catch (ClassCastException e) {
                }
            }
        } else {
            return settings.textHighlightSettings;
        }

        // settings associated with given class value are not compatible
        // with given mark.
        return settings.textHighlightSettings;
    }

    /**
     * Same lookup, falling back to the node highlight default.
     */
    protected NodeHighlight.Settings findNodeHighlightSettings(Mark mark) {
        String className = getClassValue(mark);

        if (className != null) {
            HighlightSettings hSettings = settings.get(className);
            if (hSettings != null) {
                try {
                    return (NodeHighlight.Settings) hSettings;
                } catch (ClassCastException e) {
                }
            }
        } else {
            return settings.nodeHighlightSettings;
        }

        // settings associated with given class value are not compatible
        // with given mark.
        return settings.nodeHighlightSettings;
    }

    /**
     * Same lookup, falling back to the tagged-node default.
     */
    protected TaggedNodeHighlight.Settings findTaggedNodeHighlightSettings(Mark mark) {
        String className = getClassValue(mark);

        if (className != null) {
            HighlightSettings hSettings = settings.get(className);
            if (hSettings != null) {
                try {
                    return (TaggedNodeHighlight.Settings) hSettings;
                } catch (ClassCastException e) {
                }
            }
        } else {
            return settings.taggedNodeHighlightSettings;
        }

        // settings associated with given class value are not compatible
        // with given mark.
        return settings.taggedNodeHighlightSettings;
    }

    /**
     * A null or non-String class property counts as no class.
     */
    protected final static String getClassValue(Mark mark) {
        Object cls = mark.getProperty("class");
        return (cls == null || !(cls instanceof String))
            ? null : (String) cls;
    }

    /**
     * Checks this factory's cache first, then the global registry. A registered factory class is
     * loaded by name, built through its public constructor that takes a DocumentView, and given
     * the current document. Any failure is printed and gives null, so the next lookup for that
     * prefix tries again.
     */
    protected HighlightFactory findDelegate(String markIdPrefix) {
        HighlightFactory delegate = null;

        if (prefixToDelegate != null) {
            delegate = prefixToDelegate.get(markIdPrefix);
        }

        if (delegate == null) {
            Delegate entry = findRegisteredDelegate(markIdPrefix);
            if (entry != null) {
                try {
                    Class factoryClass = Class.forName(entry.factoryClassName);

                    Class[] paramTypes = { DocumentView.class };
                    Constructor factoryConstructor =
                        factoryClass.getConstructor(paramTypes);

                    delegate = (HighlightFactory) factoryConstructor.
                        newInstance(new Object[] { docView });
                    delegate.setDocument(doc);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (delegate != null) {
                    // New delegate created.
                    if (prefixToDelegate == null) {
                        prefixToDelegate = new HashMap<String, HighlightFactory>();
                    }

                    // The new delegate is cached under every prefix of its entry, except a prefix
                    // that already maps to another delegate, which keeps it.
                    for (int i = 0; i < entry.prefixes.length; ++i) {
                        String key = entry.prefixes[i];

                        if (!prefixToDelegate.containsKey(key)) {
                            prefixToDelegate.put(key, delegate);
                        }
                    }
                }
            }
        }

        return delegate;
    }

    protected Settings settings;
    /**
     * Null until the first delegate is created.
     */
    protected HashMap<String, HighlightFactory> prefixToDelegate = null;

    //--------------------------------------------------------------------------

    public static void registerDelegate(String[] prefixes,
                                        String highlightFactoryClass) {
        // Appends atomically by copying the array, so registrations made at the same time are not
        // lost; when prefixes overlap, the earlier entry wins in findRegisteredDelegate.
        delegateRegistry.updateAndGet(mapTemp -> {
            Delegate delegateNew = new Delegate(prefixes, highlightFactoryClass);

            if (mapTemp == null) {
                return new Delegate[]{delegateNew};
            } else {
                Delegate[] delegatesNew = new Delegate[mapTemp.length + 1];
                System.arraycopy(mapTemp, 0, delegatesNew, 0, mapTemp.length);
                delegatesNew[mapTemp.length] = delegateNew;
                return delegatesNew;
            }
        });
    }

    /**
     * Scans in registration order and returns the first entry whose prefixes include the given
     * one, or null if nothing is registered.
     */
    protected static Delegate findRegisteredDelegate(String markIdPrefix) {
        Delegate[] delegates = delegateRegistry.get();
        if (delegates == null) return null;

        for (Delegate delegate : delegates) {
            if (StringList.contains(delegate.prefixes, markIdPrefix)) {
                return delegate;
            }
        }

        return null;
    }

    protected static final class Delegate {
        public String[] prefixes;
        public String factoryClassName;

        public Delegate(String[] prefixes, String className) {
            this.prefixes = prefixes;
            this.factoryClassName = className;
        }
    }

    /**
     * Shared by every factory; null until the first registerDelegate call.
     */
    protected static final AtomicReference<Delegate[]> delegateRegistry =
        new AtomicReference<>();
}
