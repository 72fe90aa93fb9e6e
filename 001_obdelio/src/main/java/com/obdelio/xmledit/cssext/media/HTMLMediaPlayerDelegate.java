/*
 * Maps XHTML audio and video elements to and from a MediaInfo record, and tells the styled view
 * factory which attributes and children those elements depend on. initDelegate registers a
 * dependency on the element's children and on each listed attribute. getMediaInfo reads either a
 * src attribute or the source children, then the playback flags and, for video, the poster and
 * size. setMediaInfo clears everything it may write and then writes the record back. Each method
 * returns without acting on any element other than audio or video.
 */
package com.obdelio.xmledit.cssext.media;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public final class HTMLMediaPlayerDelegate implements MediaPlayerDelegate
{
	private static final Name AUDIO_ELEM = Name.get(Namespace.XHTML, "audio");
	private static final Name VIDEO_ELEM = Name.get(Namespace.XHTML, "video");
	private static final Name SOURCE_ELEM = Name.get(Namespace.XHTML, "source");

	private static final Name SRC_ATTR = Name.get(Namespace.NONE, "src");
	private static final Name TYPE_ATTR = Name.get(Namespace.NONE, "type");

	private static final Name AUTOPLAY_ATTR = Name.get(Namespace.NONE, "autoplay");
	private static final Name LOOP_ATTR = Name.get(Namespace.NONE, "loop");
	private static final Name MUTED_ATTR = Name.get(Namespace.NONE, "muted");
	private static final Name CONTROLS_ATTR = Name.get(Namespace.NONE, "controls");

	private static final Name POSTER_ATTR = Name.get(Namespace.NONE, "poster");
	private static final Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");
	private static final Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");

	public HTMLMediaPlayerDelegate()
	{
	}

	private static final Name[] AUDIO_ATTR_NAMES = {
		SRC_ATTR, TYPE_ATTR,
		AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR, CONTROLS_ATTR
	};

	private static final Name[] VIDEO_ATTR_NAMES = {
		SRC_ATTR, TYPE_ATTR,
		AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR, CONTROLS_ATTR,
		POSTER_ATTR, WIDTH_ATTR, HEIGHT_ATTR
	};

	public void initDelegate(Element element, Style style, StyleValue[] spec,
		StyledViewFactory styledViewFactory)
	{
		Name elemName = element.getName();
		Name[] nameList;
		if (elemName == AUDIO_ELEM) {
			nameList = AUDIO_ATTR_NAMES;
		} else if (elemName == VIDEO_ELEM) {
			nameList = VIDEO_ATTR_NAMES;
		} else {
			return;
		}

		// The loop below registers nameList[0] (src) for this element, so finding that dependency
		// means an earlier call already registered the whole set, and the call returns early.
		if (styledViewFactory.hasDependency(elemName, nameList[0])) {
			return;
		}

		Namespace namespace = element.getNamespace();
		String localName = element.getLocalName();

		// getMediaInfo() uses children.
		styledViewFactory.addDependencyOnChildren(namespace, localName);

		// Audio registers 6 attributes; video adds poster, width and height, for 9.
		for (int i = 0; i < nameList.length; ++i) {
			Name name = nameList[i];
			styledViewFactory.addDependency(namespace, localName,
				name.namespace, name.localPart);
		}
	}

	public void getMediaInfo(Element element, MediaInfo info)
	{
		Boolean audio = isAudio(element);
		if (audio == null) {
			return;
		}

		// A src attribute on the element wins: when it is present, source children are not read at
		// all and the single source gets no type.
		Location src = MediaUtil.getLocationAttribute(element, SRC_ATTR);
		if (src != null) {
			info.addSource(src, null);
		} else {
			for (Node child = element.getFirstChild(); child != null;
					child = child.getNextSibling()) {
				if (child.getType() != Node.Type.ELEMENT) {
					continue;
				}

				Element child2 = (Element) child;
				if (child2.getName() != SOURCE_ELEM) {
					continue;
				}

				// Only source children whose src yields a Location are collected, in document
				// order, each with its type token if getNonEmptyTokenAttribute returns one.
				src = MediaUtil.getLocationAttribute(child2, SRC_ATTR);
				if (src != null) {
					info.addSource(src,
						MediaUtil.getNonEmptyTokenAttribute(child2, TYPE_ATTR));
				}
			}
		}

		// These flags are true by presence alone, whatever value the attribute holds.
		info.autoPlay = element.hasAttribute(AUTOPLAY_ATTR);
		info.loop = element.hasAttribute(LOOP_ATTR);
		info.muted = element.hasAttribute(MUTED_ATTR);
		info.controls = element.hasAttribute(CONTROLS_ATTR);

		if (audio == Boolean.FALSE) {
			info.poster = MediaUtil.getLocationAttribute(element, POSTER_ATTR);
			// 0 is passed as the fallback. setMediaInfo writes width and height only when they are
			// above 0, so 0 round-trips as absent.
			info.width = element.getIntAttribute(WIDTH_ATTR, 1, Integer.MAX_VALUE, 0);
			info.height = element.getIntAttribute(HEIGHT_ATTR, 1, Integer.MAX_VALUE, 0);
		}
	}

	/**
	 * Three-valued result: TRUE for audio, FALSE for video, and null for any other element, which
	 * makes getMediaInfo and setMediaInfo return without reading or writing.
	 */
	private static Boolean isAudio(Element element)
	{
		Name elemName = element.getName();

		if (elemName == AUDIO_ELEM) {
			return Boolean.TRUE;
		} else if (elemName == VIDEO_ELEM) {
			return Boolean.FALSE;
		} else {
			return null;
		}
	}

	public void setMediaInfo(Element element, MediaInfo info)
	{
		Boolean audio = isAudio(element);
		if (audio == null) {
			return;
		}

		// Every attribute this method may write is cleared first, so a flag that is now false in
		// info disappears from the element. Poster, width and height are cleared on audio too.
		Name[] attrNames = {
			SRC_ATTR, POSTER_ATTR,
			AUTOPLAY_ATTR, LOOP_ATTR, MUTED_ATTR, CONTROLS_ATTR,
			WIDTH_ATTR, HEIGHT_ATTR
		};

		for (Name attrName : attrNames) {
			element.removeAttribute(attrName);
		}

		for (Node child = element.getFirstChild(); child != null;) {
			// The next sibling is taken before removeChild detaches the current node, so the walk
			// continues past removed children.
			Node next = child.getNextSibling();

			if (child.getType() == Node.Type.ELEMENT) {
				Element child2 = (Element) child;

				if (child2.getName() == SOURCE_ELEM) {
					element.removeChild(child);
				}
			}

			child = next;
		}

		// A single untyped source is written as the element's src attribute. Anything else
		// (several sources, or one typed source) becomes source children. With zero sources the
		// loop adds nothing, and no src is written either.
		if (info.sources.length == 1 && info.sources[0].type == null) {
			element.putAttribute(SRC_ATTR, info.sources[0].src.href);
		} else {
			// Captured once, before any insertion, so every new source element is inserted
			// relative to the same node: the first child left after the old source children were
			// removed.
			Node firstChildHint = element.getFirstChild();

			for (MediaInfo.Source source : info.sources) {
				Element sourceElement = new Element(SOURCE_ELEM);
				sourceElement.putAttribute(SRC_ATTR, source.src.href);
				if (source.type != null) {
					sourceElement.putAttribute(TYPE_ATTR, source.type);
				}

				element.insertChild(firstChildHint, sourceElement);
			}
		}

		// Boolean attributes are written with their own name as the value, and only when true.
		if (info.autoPlay) {
			element.putAttribute(AUTOPLAY_ATTR, "autoplay");
		}

		if (info.loop) {
			element.putAttribute(LOOP_ATTR, "loop");
		}

		if (info.muted) {
			element.putAttribute(MUTED_ATTR, "muted");
		}

		if (info.controls) {
			element.putAttribute(CONTROLS_ATTR, "controls");
		}

		// Video only; poster, width and height stay absent on audio.
		if (audio == Boolean.FALSE){
			if (info.poster != null) {
				element.putAttribute(POSTER_ATTR, info.poster.href);
			}

			if (info.width > 0) {
				element.putAttribute(WIDTH_ATTR, Integer.toString(info.width));
			}

			if (info.height > 0) {
				element.putAttribute(HEIGHT_ATTR, Integer.toString(info.height));
			}
		}
	}
}
