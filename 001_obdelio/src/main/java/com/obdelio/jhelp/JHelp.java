package com.obdelio.jhelp;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Context-sensitive help. Help topics are read from help ID maps: XML
 * documents containing <code>&lt;helpTopic target="ID" href="page.html"
 * title="Title"/&gt;</code> elements, where <code>href</code> is relative to
 * the map. A topic is displayed by the viewer specified to
 * {@link #initialize}; unknown topics display the home page of the help.
 */
public final class JHelp {
    /** A help ID map: the topics it defines, by ID. */
    public static final class IdMap {
        public final URL location;
        /** Topic ID to {URI, title}. */
        private final Map<String, Object[]> topics =
            new LinkedHashMap<String, Object[]>();
        private boolean mainIdMap;

        private IdMap(URL location) {
            this.location = location;
        }

        /**
         * The main map is searched first and its topics are listed first by
         * {@link JHelp#pickHelpTopic}.
         */
        public IdMap setMainIdMap(boolean main) {
            mainIdMap = main;
            synchronized (JHelp.class) {
                idMaps.remove(this);
                if (main) {
                    idMaps.add(0, this);
                } else {
                    idMaps.add(this);
                }
            }
            return this;
        }

        public boolean isMainIdMap() {
            return mainIdMap;
        }

        public URI getTopic(String id) {
            Object[] topic = topics.get(id);
            return (topic == null)? null : (URI) topic[0];
        }
    }

    private static final String HELP_ID_PROPERTY = "JHelp.helpTopicId";

    private static DefaultViewer viewer;
    private static URI homeURI;
    private static final ArrayList<IdMap> idMaps = new ArrayList<IdMap>();

    private JHelp() {}

    /**
     * Initializes the help system.
     *
     * @param preferredViewer viewer used to display help pages; if null,
     * <code>defaultViewer</code> is used
     * @param home the home page of the help (its table of contents)
     * @param defaultViewer viewer used when there is no preferred viewer
     */
    public static synchronized void initialize(DefaultViewer preferredViewer,
                                               URI home,
                                               DefaultViewer defaultViewer) {
        viewer = (preferredViewer != null)? preferredViewer : defaultViewer;
        homeURI = home;
    }

    /**
     * Returns true if help can be displayed (the help system has been
     * initialized).
     */
    public static synchronized boolean hasHelpTopics() {
        return viewer != null && homeURI != null;
    }

    /**
     * Loads the help ID map found at the specified location. Topics which
     * cannot be read are ignored (the returned map is then empty).
     */
    public static IdMap addIdMap(URL location) {
        IdMap map = new IdMap(location);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc =
                builder.parse(location.toExternalForm());

            NodeList list = doc.getElementsByTagNameNS("*", "helpTopic");
            for (int i = 0; i < list.getLength(); ++i) {
                Element e = (Element) list.item(i);
                String target = e.getAttribute("target").trim();
                String href = e.getAttribute("href").trim();
                if (target.length() == 0 || href.length() == 0) {
                    continue;
                }
                String title = e.getAttribute("title").trim();
                if (title.length() == 0) {
                    title = target;
                }
                map.topics.put(target,
                               new Object[] { new URL(location, href).toURI(), title });
            }
        } catch (Exception ignored) {
            // Unreadable map: no topics.
        }

        synchronized (JHelp.class) {
            idMaps.add(map);
        }
        return map;
    }

    /**
     * Returns the URI of the specified help topic, or null if no map
     * defines it.
     */
    public static synchronized URI getHelpTopic(String id) {
        for (IdMap map : idMaps) {
            URI uri = map.getTopic(id);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Associates a help topic with a component: pressing F1 while the
     * component (or one of its descendants) has the focus displays the
     * topic.
     */
    public static void setHelpTopicId(Component component, final String id) {
        if (!(component instanceof JComponent)) {
            return;
        }
        JComponent c = (JComponent) component;
        c.putClientProperty(HELP_ID_PROPERTY, id);

        KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        if (id == null) {
            c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
                remove(f1);
            return;
        }
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
            put(f1, HELP_ID_PROPERTY);
        c.getActionMap().put(HELP_ID_PROPERTY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                showHelpTopic(id, c);
            }
        });
    }

    /** Returns the help topic associated with a component, if any. */
    public static String getHelpTopicId(Component component) {
        if (component instanceof JComponent) {
            return (String)
                ((JComponent) component).getClientProperty(HELP_ID_PROPERTY);
        }
        return null;
    }

    /**
     * Displays the specified help topic, or the home page of the help if
     * this topic is unknown.
     */
    public static void showHelpTopic(String id, Component parent) {
        URI uri = (id == null)? null : getHelpTopic(id);
        show(uri, parent);
    }

    private static void show(URI uri, Component parent) {
        DefaultViewer v;
        URI home;
        synchronized (JHelp.class) {
            v = viewer;
            home = homeURI;
        }
        if (uri == null) {
            uri = home;
        }
        if (v != null && uri != null) {
            v.open(uri, parent);
        }
    }

    /**
     * Lets the user pick a help topic among all the known topics and
     * displays it. Without topics, displays the home page of the help.
     */
    public static void pickHelpTopic(Component parent) {
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<URI> uris = new ArrayList<URI>();
        synchronized (JHelp.class) {
            for (IdMap map : idMaps) {
                for (Object[] topic : map.topics.values()) {
                    if (!uris.contains(topic[0])) {
                        uris.add((URI) topic[0]);
                        titles.add((String) topic[1]);
                    }
                }
            }
        }

        if (uris.isEmpty()) {
            show(null, parent);
            return;
        }

        Object[] choices = new Object[titles.size()];
        for (int i = 0; i < choices.length; ++i) {
            final String title = titles.get(i);
            choices[i] = new Object() {
                public String toString() {
                    return title;
                }
            };
        }
        Object choice = JOptionPane.showInputDialog(
            parent, Msg.msg("pickHelpTopic"), Msg.msg("help"),
            JOptionPane.QUESTION_MESSAGE, null, choices,
            choices[0]);
        if (choice != null) {
            show(uris.get(Arrays.asList(choices).indexOf(choice)), parent);
        }
    }
}
