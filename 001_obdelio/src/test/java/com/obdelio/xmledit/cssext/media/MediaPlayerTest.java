/*
 * Tests the round trip between MediaInfo and an XHTML video element through
 * HTMLMediaPlayerDelegate. Sources parsed by MediaPlayer.parseSources against the element's
 * xml:base are written as source children, or as the src attribute for a single untyped source,
 * and read back into an equal MediaInfo. It also checks that MediaUtil treats blank src and type
 * attributes as absent.
 */
package com.obdelio.xmledit.cssext.media;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MediaPlayerTest {
    private static final Name VIDEO = Name.get(Namespace.XHTML, "video");
    private static final Name SRC = Name.get(Namespace.NONE, "src");

    private static Element video() {
        Element video = new Element(VIDEO);
        // The xml:base attribute gives the element the base URL that relative sources are resolved
        // against.
        video.putAttribute(Name.get(Namespace.XML, "base"), "file:/tmp/doc/");
        return video;
    }

    @Test
    void editedSourcesAreStoredByTheDelegateAndReadBack() {
        Element video = video();
        MediaInfo info = new MediaInfo();
        // Each line holds a location and an optional type; the blank line and the surrounding
        // spaces are dropped, leaving two sources.
        info.sources = MediaPlayer.parseSources(
            "clip.webm video/webm\n\n  http://example.com/clip.mp4  \n", video.getBaseURL());
        info.controls = true;
        info.width = 640;

        HTMLMediaPlayerDelegate delegate = new HTMLMediaPlayerDelegate();
        delegate.setMediaInfo(video, info);

        // Two sources: source children, in order; no src attribute.
        assertNull(video.getAttribute(SRC));
        Element first = (Element) video.getFirstChild();
        assertEquals("clip.webm", first.getAttribute(SRC));
        assertEquals("video/webm", first.getAttribute(Name.get(Namespace.NONE, "type")));
        assertEquals("controls", video.getAttribute(Name.get(Namespace.NONE, "controls")));

        MediaInfo read = new MediaInfo();
        delegate.getMediaInfo(video, read);
        assertEquals(info, read);
        // clip.webm is relative, so it resolves against file:/tmp/doc/, while the href as written
        // stays relative.
        assertEquals("file:/tmp/doc/clip.webm", read.sources[0].src.url.toExternalForm());
        assertFalse(read.sources[0].src.isAbsoluteHref);
        assertTrue(read.sources[1].src.isAbsoluteHref);
        // The second line gave no type, so none is read back.
        assertNull(read.sources[1].type);

        // A single untyped source becomes the src attribute.
        info.sources = MediaPlayer.parseSources("a.mp4", video.getBaseURL());
        delegate.setMediaInfo(video, info);
        assertEquals("a.mp4", video.getAttribute(SRC));
        // Writing a single source as src also removes the source children written before.
        assertNull(video.getFirstChild());
    }

    @Test
    void blankAttributesGiveNoLocationNorType() {
        Element video = video();
        video.putAttribute(SRC, "  ");
        video.putAttribute(Name.get(Namespace.NONE, "type"), " \t ");
        // A value made only of spaces and tabs counts as absent, so both helpers give null.
        assertNull(MediaUtil.getLocationAttribute(video, SRC));
        assertNull(MediaUtil.getNonEmptyTokenAttribute(
            video, Name.get(Namespace.NONE, "type")));
    }
}
