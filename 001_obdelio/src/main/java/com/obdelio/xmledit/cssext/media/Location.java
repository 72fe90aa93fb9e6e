/*
 * Holds a resolved URL together with the href text it came from, plus a flag telling whether that
 * href was absolute. equals compares the URL alone; sameLocationAs also requires the same href and
 * flag.
 */
package com.obdelio.xmledit.cssext.media;

import java.net.URL;

public final class Location
{
	public final URL url;
	public final String href;
	public final boolean isAbsoluteHref;

	public Location(URL url, String href, boolean isAbsoluteHref)
	{
		assert (url != null);
		assert (href != null);

		this.url = url;
		this.href = href;
		this.isAbsoluteHref = isAbsoluteHref;
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof Location)) {
			return false;
		}

		Location loc = (Location) obj;
		return url.equals(loc.url);
	}

	public boolean sameLocationAs(Location loc)
	{
		return (loc != null && url.equals(loc.url) && href.equals(loc.href) &&
			isAbsoluteHref == loc.isAbsoluteHref);
	}
}
