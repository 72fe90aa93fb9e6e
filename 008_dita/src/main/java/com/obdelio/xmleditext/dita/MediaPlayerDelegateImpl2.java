/*
 * Reads and writes the playback settings of audio and video elements, which are held in child
 * elements and, for video, in width and height attributes. The view layer calls initDelegate
 * first: it stores the style and view factory that getMediaInfo later needs to resolve video
 * sizes, and registers each element name's dependencies once. getMediaInfo scans the direct
 * children into a MediaInfo. setMediaInfo does the reverse: it removes the managed attributes and
 * children, then rebuilds them in a fixed order ahead of any media-track children.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssext.media.Location;
import com.obdelio.xmledit.cssext.media.MediaInfo;
import com.obdelio.xmledit.cssext.media.MediaPlayerDelegate;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * MediaPlayerDelegate implementation for <audio> and <video> elements.
 */
public final class MediaPlayerDelegateImpl2
    implements MediaPlayerDelegate, Constants
{
    public MediaPlayerDelegateImpl2()
    {
    }

    /**
     * Keeps style and viewFactory for getMediaInfo, so this must run before sizes are read. The
     * check on the first attribute name works as a marker: once width is registered for an element
     * name, later elements with that name skip registration, so the dependencies are added at most
     * once per name.
     */
    public void initDelegate(
        Element media, Style style, StyleValue[] styleValues, 
        StyledViewFactory viewFactory)
    {
        this.style = style;
        this.viewFactory = viewFactory;

        Name mediaName = media.getName();

        if (! viewFactory.hasDependency(mediaName, ATTR_NAMES[0])) {
            Namespace ns = media.getNamespace();
            String mediaLocal = media.getLocalName();

            // Changes to the children must trigger a restyle because all settings except size live
            // in child elements.
            viewFactory.addDependencyOnChildren(ns, mediaLocal);

            Name[] attrNames = ATTR_NAMES;

            for (int i = 0; i < attrNames.length; ++i) {
                Namespace attrNs = attrNames[i].namespace;
                String attrLocal = attrNames[i].localPart;

                viewFactory.addDependency(ns, mediaLocal, attrNs, attrLocal);
            }
        }
    }

    /**
     * Fills in only what is present. A boolean field is set only when its child element exists,
     * where a child with no value counts as true; otherwise the field keeps what mediaInfo already
     * held. Each media-source child whose location resolves adds one source, in document order. A
     * later poster child replaces an earlier one.
     */
    public void getMediaInfo(Element media, MediaInfo mediaInfo)
    {
        // Names are compared by reference here and below, which relies on Name.get returning the
        // same instance for equal names.
        boolean isVideo = (media.getName() == VIDEO_NAME);

        Node child = media.getFirstChild();

        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element element = (Element) child;
                Name childName = element.getName();

                if (childName == MEDIA_SOURCE_NAME) {
                    Location loc =
                        MediaPlayerDelegateImpl.getLocationAttribute(
                            element, null, VALUE_NAME, null, null);
                    if (loc != null) {
                        mediaInfo.addSource(loc, null);
                    }
                } else if (childName == VIDEO_POSTER_NAME && isVideo) {
                    Location loc =
                        MediaPlayerDelegateImpl.getLocationAttribute(
                            element, null, VALUE_NAME, null, null);
                    if (loc != null) {
                        mediaInfo.poster = loc;
                    }
                } else if (childName == MEDIA_CONTROLS_NAME) {
                    mediaInfo.controls = element.getBooleanAttribute(VALUE_NAME, true);
                } else if (childName == MEDIA_AUTOPLAY_NAME) {
                    mediaInfo.autoPlay = element.getBooleanAttribute(VALUE_NAME, true);
                } else if (childName == MEDIA_LOOP_NAME) {
                    mediaInfo.loop = element.getBooleanAttribute(VALUE_NAME, true);
                } else if (childName == MEDIA_MUTED_NAME) {
                    mediaInfo.muted = element.getBooleanAttribute(VALUE_NAME, true);
                }
            }

            child = child.getNextSibling();
        }

        // Size attributes are read for video only, using the style and factory saved by
        // initDelegate.
        if (isVideo) {
            mediaInfo.width = 
                MediaPlayerDelegateImpl.getSizeAttribute(
                    media, WIDTH_NAME, viewFactory, style);

            mediaInfo.height = 
                MediaPlayerDelegateImpl.getSizeAttribute(
                    media, HEIGHT_NAME, viewFactory, style);
        }
    }

    /**
     * Writes mediaInfo back in place of the current settings, so anything not set in mediaInfo
     * disappears from the document. media-track children and other unmanaged children are left
     * where they are.
     */
    public void setMediaInfo(Element media, MediaInfo mediaInfo)
    {
        boolean isVideo = (media.getName() == VIDEO_NAME);

        // Remove the size attributes and all media-* and video-poster
        // child elements (media-track elements are kept).

        for (Name attrName : ATTR_NAMES) {
            media.removeAttribute(attrName);
        }

        Node child = media.getFirstChild();

        while (child != null) {
            // The next sibling is captured before the current child can be removed, so the walk
            // does not rely on links of a node that has left the tree.
            Node nextChild = child.getNextSibling();

            if (child.getType() == Node.Type.ELEMENT) {
                Element element = (Element) child;
                Name childName = element.getName();

                if (childName == MEDIA_SOURCE_NAME ||
                    childName == VIDEO_POSTER_NAME ||
                    childName == MEDIA_CONTROLS_NAME ||
                    childName == MEDIA_AUTOPLAY_NAME ||
                    childName == MEDIA_LOOP_NAME || 
                    childName == MEDIA_MUTED_NAME) {

                    media.removeChild(element);
                }
            }

            child = nextChild;
        }

        // Find first media-track child; new elements are inserted before it.
        Element firstChild = null;
        // firstChild stays null when there is no media-track child, and that null is the reference
        // passed to every insertion below.
        child = media.getFirstChild();

        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element element = (Element) child;
                Name childName = element.getName();

                if (childName == MEDIA_TRACK_NAME) {
                    firstChild = element;
                    break;
                }
            }

            child = child.getNextSibling();
        }

        // Add back properties including child elements in proper order.

        Element element;

        // Each insertion goes just before the same reference node, so the resulting order is
        // poster, controls, autoplay, loop, muted, then the sources in list order.
        if (isVideo && mediaInfo.poster != null) {
            element = new Element(VIDEO_POSTER_NAME);
            element.putAttribute(VALUE_NAME, mediaInfo.poster.href);
            media.insertChild(firstChild, element);
        }

        // False booleans produce no element at all, which getMediaInfo reads as false only because
        // a fresh MediaInfo starts out that way.
        if (mediaInfo.controls) {
            element = new Element(MEDIA_CONTROLS_NAME);
            element.putAttribute(VALUE_NAME, "true");
            media.insertChild(firstChild, element);
        }

        if (mediaInfo.autoPlay) {
            element = new Element(MEDIA_AUTOPLAY_NAME);
            element.putAttribute(VALUE_NAME, "true");
            media.insertChild(firstChild, element);
        }

        if (mediaInfo.loop) {
            element = new Element(MEDIA_LOOP_NAME);
            element.putAttribute(VALUE_NAME, "true");
            media.insertChild(firstChild, element);
        }

        if (mediaInfo.muted) {
            element = new Element(MEDIA_MUTED_NAME);
            element.putAttribute(VALUE_NAME, "true");
            media.insertChild(firstChild, element);
        }

        for (MediaInfo.Source source : mediaInfo.sources) {
            element = new Element(MEDIA_SOURCE_NAME);
            element.putAttribute(VALUE_NAME, source.src.href);
            media.insertChild(firstChild, element);
        }

        // A size of zero or less leaves the attribute absent, since both attributes were removed
        // above.
        if (isVideo) {
            if (mediaInfo.width > 0) {
                media.putAttribute(
                    WIDTH_NAME, Integer.toString(mediaInfo.width));
            }
            if (mediaInfo.height > 0) {
                media.putAttribute(
                    HEIGHT_NAME, Integer.toString(mediaInfo.height));
            }
        }
    }

    private StyledViewFactory viewFactory;
    private Style style;

    // ----------------------------------------------------------------------

    private static final Name AUDIO_NAME = 
        Name.get(Namespace.NONE, "audio");

    private static final Name VIDEO_NAME = 
        Name.get(Namespace.NONE, "video");

    private static final Name VIDEO_POSTER_NAME = 
        Name.get(Namespace.NONE, "video-poster");

    private static final Name MEDIA_CONTROLS_NAME = 
        Name.get(Namespace.NONE, "media-controls");

    private static final Name MEDIA_AUTOPLAY_NAME = 
        Name.get(Namespace.NONE, "media-autoplay");

    private static final Name MEDIA_LOOP_NAME = 
        Name.get(Namespace.NONE, "media-loop");

    private static final Name MEDIA_MUTED_NAME = 
        Name.get(Namespace.NONE, "media-muted");

    private static final Name MEDIA_SOURCE_NAME = 
        Name.get(Namespace.NONE, "media-source");

    private static final Name MEDIA_TRACK_NAME = 
        Name.get(Namespace.NONE, "media-track");

    /**
     * Width first, height second. initDelegate uses the first entry as its once-per-name marker.
     */
    private static final Name[] ATTR_NAMES = {WIDTH_NAME, HEIGHT_NAME};
}
