package com.obdelio.util;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * The text matched by a regular expression, or by one of its groups, and where it lies.
 */
public final class RegexMatch
{
    public final int startIndex;
    public final int endIndex;
    public final String text;

    public RegexMatch(int startIndex, int endIndex, String text)
    {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.text = text;
    }

    /**
     * Returns the whole match of matcher, which has just matched, followed by the groups
     * which took part in the match, in order. Groups which matched nothing are left out.
     */
    public static RegexMatch[] getAll(Matcher matcher)
    {
        ArrayList<RegexMatch> list = new ArrayList<RegexMatch>();
        for (int i = 0, n = matcher.groupCount(); i <= n; ++i) {
            int start = matcher.start(i);
            if (start >= 0) {
                list.add(new RegexMatch(start, matcher.end(i), matcher.group(i)));
            }
        }
        return list.toArray(new RegexMatch[list.size()]);
    }
}
