/*
 * Connects XHTML audio and video elements to the editor's media player. initDelegate registers
 * which attribute and child changes should restyle such an element. getMediaInfo reads sources,
 * playback flags and video size into a MediaInfo, and setMediaInfo writes one back by first
 * clearing the old media attributes and source children. isAudio decides the element kind, and
 * each public method returns without acting when the element is neither audio nor video.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssext.media.Location;
import com.obdelio.xmledit.cssext.media.MediaInfo;
import com.obdelio.xmledit.cssext.media.MediaPlayerDelegate;
import com.obdelio.xmledit.cssext.media.MediaUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public final class MediaPlayerDelegateImpl implements MediaPlayerDelegate {
    public MediaPlayerDelegateImpl() {
    }

    //--------------------------------------------------------------------------
    // MediaPlayerDelegate implementation
    //--------------------------------------------------------------------------

    public void initDelegate(Element elem, Style style, StyleValue[] sv,
                             StyledViewFactory factory) {
        Name name = elem.getName();
        Name[] attrNames;
        
        if (name == AUDIO_ELEM) {
            attrNames = AUDIO_ATTR_NAMES;
        } else if (name == VIDEO_ELEM) {
            attrNames = VIDEO_ATTR_NAMES;
        } else {
            return;
        }

        // Link attribute changes to element change.

        if (!factory.hasDependency(name, attrNames[0])) {
            Namespace ns = elem.getNamespace();
            String localName = elem.getLocalName();

            // Changes to children matter because source child elements can also supply the media.
            factory.addDependencyOnChildren(ns, localName);
            
            for (Name attrName : attrNames) {
                factory.addDependency(ns, localName,
                                      attrName.namespace,
                                      attrName.localPart);
            }
        }
    }
    
    public void getMediaInfo(Element elem, MediaInfo mi) {
        Boolean audio = isAudio(elem);
        if (audio == null) {
            return;
        }

        // A src attribute on the element itself takes precedence; source children are only read
        // when it is missing, each adding its src with an optional type in document order, and a
        // source without src is skipped.
        Location src = MediaUtil.getLocationAttribute(elem, SRC_ATTR);
        if (src != null) {
            mi.addSource(src, null);
        } else {
            for (Node node = elem.getFirstChild(); node != null;
                 node = node.getNextSibling()) {

                if (node.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) node;
                    if (e.getName() == SOURCE_ELEM) {
                        src = MediaUtil.getLocationAttribute(e, SRC_ATTR);
                        if (src != null) {
                            String type = 
                                MediaUtil.getNonEmptyTokenAttribute(e, TYPE_ATTR);
                            mi.addSource(src, type);
                        }
                    }
                }
            }
        }

        // These boolean attributes count by presence alone, whatever their value.
        mi.autoPlay = elem.hasAttribute(AUTOPLAY_ATTR);
        mi.loop = elem.hasAttribute(LOOP_ATTR);
        mi.muted = elem.hasAttribute(MUTED_ATTR);
        mi.controls = elem.hasAttribute(CONTROLS_ATTR);

        if (audio == Boolean.FALSE) {
            mi.poster = MediaUtil.getLocationAttribute(elem, POSTER_ATTR);
            // Width and height fall back to 0, which setMediaInfo treats as not set.
            mi.width = elem.getIntAttribute(WIDTH_ATTR, 1, Integer.MAX_VALUE, 0);
            mi.height = elem.getIntAttribute(HEIGHT_ATTR, 1, Integer.MAX_VALUE, 0);
        }
    }

    private static Boolean isAudio(Element elem) {
        Name name = elem.getName();

        if (name == AUDIO_ELEM) {
            return Boolean.TRUE;
        }

        if (name == VIDEO_ELEM) {
            return Boolean.FALSE;
        }

        return null;
    }

    public void setMediaInfo(Element elem, MediaInfo mi) {
        Boolean audio = isAudio(elem);
        if (audio == null) {
            return;
        }

        // Reset.
        
        final Name[] RESET_ATTR_NAMES = {
            SRC_ATTR, POSTER_ATTR,
            AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR, CONTROLS_ATTR,
            WIDTH_ATTR, HEIGHT_ATTR
        };
        // All media attributes and source children are removed first, so afterwards the element
        // reflects only mi.
        for (Name attrName : RESET_ATTR_NAMES) {
            elem.removeAttribute(attrName);
        }

        Node next;
        for (Node child = elem.getFirstChild(); child != null; child = next) {
            // next is saved before child may be removed, since a removed node no longer leads to
            // its former sibling.
            next = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT &&
                ((Element) child).getName() == SOURCE_ELEM) {
                elem.removeChild(child);
            }
        }

        // Set new attributes

        if (mi.sources.length == 1 && mi.sources[0].type == null) {
            // A single untyped source is stored directly as the element's src attribute.
            elem.putAttribute(SRC_ATTR, mi.sources[0].src.href);
        } else {
            // Several sources, a typed source or none at all take this branch; with zero sources
            // nothing is added. Each source element is inserted before the same original first
            // child, so they keep mi.sources order ahead of the remaining content.
            Node firstChild = elem.getFirstChild();

            for (MediaInfo.Source s : mi.sources) {
                Element e = new Element(SOURCE_ELEM);

                e.putAttribute(SRC_ATTR, s.src.href);
                if (s.type != null) {
                    e.putAttribute(TYPE_ATTR, s.type);
                }

                elem.insertChild(firstChild, e);
            }
        }

        if (mi.autoPlay) {
            // Boolean attributes are written with their own name as value, the XML form of a
            // present HTML boolean attribute.
            elem.putAttribute(AUTOPLAY_ATTR, "autoplay");
        }
        if (mi.loop) {
            elem.putAttribute(LOOP_ATTR, "loop");
        }
        if (mi.muted) {
            elem.putAttribute(MUTED_ATTR, "muted");
        }
        if (mi.controls) {
            elem.putAttribute(CONTROLS_ATTR, "controls");
        }

        // Poster and size apply to video only, and width and height are written only when
        // positive.
        if (audio == Boolean.FALSE) {
            if (mi.poster != null) {
                elem.putAttribute(POSTER_ATTR, mi.poster.href);
            }
            if (mi.width > 0) {
                elem.putAttribute(WIDTH_ATTR, Integer.toString(mi.width));
            }
            if (mi.height > 0) {
                elem.putAttribute(HEIGHT_ATTR, Integer.toString(mi.height));
            }
        }
    }

    //--------------------------------------------------------------------------
    // Names
    //--------------------------------------------------------------------------

    private final static Name AUDIO_ELEM = Name.get(Namespace.XHTML, "audio");
    private final static Name VIDEO_ELEM = Name.get(Namespace.XHTML, "video");
    private final static Name SOURCE_ELEM = Name.get(Namespace.XHTML, "source");

    private final static Name SRC_ATTR = Name.get(Namespace.NONE, "src");
    private final static Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
    private final static Name AUTOPLAY_ATTR = Name.get(Namespace.NONE, "autoplay");
    private final static Name LOOP_ATTR = Name.get(Namespace.NONE, "loop");
    private final static Name MUTED_ATTR = Name.get(Namespace.NONE, "muted");
    private final static Name CONTROLS_ATTR = Name.get(Namespace.NONE, "controls");
    private final static Name POSTER_ATTR = Name.get(Namespace.NONE, "poster");
    private final static Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");
    private final static Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");

    /**
     * initDelegate uses the first entry of these arrays as the marker that the dependencies are
     * already registered.
     */
    private final static Name[] AUDIO_ATTR_NAMES = {
        SRC_ATTR, TYPE_ATTR, AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR,
        CONTROLS_ATTR
    };
    private final static Name[] VIDEO_ATTR_NAMES = {
        SRC_ATTR, TYPE_ATTR, AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR,
        CONTROLS_ATTR, POSTER_ATTR, WIDTH_ATTR, HEIGHT_ATTR
    };
}
