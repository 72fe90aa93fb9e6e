package com.obdelio.xmledit.cssext.media;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Maps the elements of a document type to and from the {@link MediaInfo} played by a
 * {@link MediaPlayer}. A style sheet names its delegate class in the parameters of the media
 * player component; HTMLMediaPlayerDelegate is the default.
 */
public interface MediaPlayerDelegate
{
	/**
	 * Invoked once per MediaPlayer created for element, before getMediaInfo, with the arguments
	 * of the component factory. Typically declares the attributes and children on which the view
	 * of element depends.
	 */
	void initDelegate(Element element, Style style, StyleValue[] parameters,
		StyledViewFactory styledViewFactory);

	/**
	 * Fills info from element. Leaves info untouched for an element this delegate does not handle.
	 */
	void getMediaInfo(Element element, MediaInfo info);

	/**
	 * Modifies element so that it holds info. The caller groups the changes into one edit.
	 */
	void setMediaInfo(Element element, MediaInfo info);
}
