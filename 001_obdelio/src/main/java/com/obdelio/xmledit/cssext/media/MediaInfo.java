/*
 * Holds the settings of an HTML media element: ordered sources, four playback flags, and a
 * video-only poster and size where 0 means no size. equals compares sources pairwise in order with
 * sameSourceAs, and the poster with sameLocationAs. That makes it stricter than Source.equals and
 * Location.equals, which look only at the resolved URL.
 */
package com.obdelio.xmledit.cssext.media;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;

public final class MediaInfo
{
	public static final class Source
	{
		public Location src;
		public String type;

		public Source(Location src, String type)
		{
			assert (src != null);
			this.src = src;
			this.type = type;
		}

		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof Source)) {
				return false;
			}

			Source source = (Source) obj;
			// Ignores type and the href text; only the resolved URL counts.
			return src.equals(source.src);
		}

		public boolean sameSourceAs(Source source)
		{
			return (source != null && src.sameLocationAs(source.src) &&
				ObjectUtil.equals(type, source.type));
		}
	}

	public static final Source[] NO_SOURCES = new Source[0];

	public Source[] sources = NO_SOURCES;
	public boolean autoPlay;
	public boolean loop;
	public boolean muted;
	public boolean controls;

	// video-specific
	public Location poster;
	public int width;
	public int height;

	public MediaInfo()
	{
	}

	public void addSource(Location src, String type)
	{
		// Sources keep call order, and duplicates are not filtered.
		this.sources = ArrayUtil.append(this.sources, new Source(src, type));
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof MediaInfo)) {
			return false;
		}

		MediaInfo info = (MediaInfo) obj;

		int n = sources.length;
		if (n != info.sources.length) {
			return false;
		}

		for (int i = 0; i < n; ++i) {
			if (!sources[i].sameSourceAs(info.sources[i])) {
				return false;
			}
		}

		// For the poster, either both are null, or this one is non-null and sameLocationAs
		// matches. sameLocationAs returns false for a null argument.
		return (this.autoPlay == info.autoPlay &&
			this.loop == info.loop &&
			this.muted == info.muted &&
			this.controls == info.controls &&
			((this.poster == null && info.poster == null) ||
				(this.poster != null && this.poster.sameLocationAs(info.poster))) &&
			this.width == info.width &&
			this.height == info.height);
	}
}
