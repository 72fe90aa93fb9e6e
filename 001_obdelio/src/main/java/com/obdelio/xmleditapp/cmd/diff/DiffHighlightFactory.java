/*
 * Turns diff marks into highlights by reading the prefix of each mark's id. Node marks with a
 * "diff_c" or "diff_a" prefix become DiffNodeHighlight shapes, and text marks with a "diff_c"
 * prefix become DiffTextHighlight spans between two text locations. A "diff_R." mark becomes a
 * corner marker on a node or a DiffTextLocationHighlight on a text location. registerAsDelegate
 * hooks the class into BasicHighlightFactory under DIFF_CLASSES. A text span needs two marks: the
 * end mark's id ends in "-2", and its start mark has the same id without that suffix and is
 * fetched through the mark's manager.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.HighlightFactory;

public final class DiffHighlightFactory
    extends HighlightFactory implements MarkConstants
{
    /**
     * The synchronized check-and-set on the shared flag registers the delegate at most once, even
     * under repeated or concurrent calls; without it, each call would hand DIFF_CLASSES and this
     * class name to BasicHighlightFactory again.
     */
    public static void registerAsDelegate()
    {
        synchronized (registeredAsDelegate)
        {
            if (!registeredAsDelegate[0])
            {
                registeredAsDelegate[0] = true;

                BasicHighlightFactory.registerDelegate(
                    DIFF_CLASSES,
                    DiffHighlightFactory.class.getName());
            }
        }
    }
    
    /**
     * A one-element array rather than a plain boolean, so that the same object can serve as the
     * lock in registerAsDelegate while its single slot changes.
     */
    private static boolean[] registeredAsDelegate = new boolean[1];

    public DiffHighlightFactory(DocumentView docView)
    {
        super(docView);
    }

    /**
     * Mark ids are expected to be Strings of the form "diff_<kind>.<rest>". Only the "-2" end half
     * of a "c" text pair yields a highlight; its start half falls through to null, so each pair is
     * drawn once, by a single DiffTextHighlight spanning both locations.
     */
    public Highlight createHighlight(Mark mark)
    {
        String id = (String) mark.getId();

        if (id.startsWith("diff_cA."))
        {
            if (mark instanceof NodeMark)
            {
                return new DiffNodeHighlight(docView, (NodeMark) mark,
                    DiffNodeHighlight.getSettings("cA"));
            }
            else
            {
                // For example, "diff_cA.12-2" is an end mark, and its start mark "diff_cA.12" is
                // looked up. If no start mark is found, nothing is returned here and the method
                // ends with null.
                if (id.endsWith("-2"))
                {
                    TextLocation mark1 = getTextLocation1(mark, id);

                    if (mark1 != null)
                    {
                        return new DiffTextHighlight(docView,
                            mark1, (TextLocation) mark,
                            DiffTextHighlight.SETTINGS_cA);
                    }
                }
            }
        }
        else if (id.startsWith("diff_cD."))
        {
            if (mark instanceof NodeMark)
            {
                return new DiffNodeHighlight(docView, (NodeMark) mark,
                    DiffNodeHighlight.getSettings("cD"));
            }
            else
            {
                if (id.endsWith("-2"))
                {
                    TextLocation mark1 = getTextLocation1(mark, id);

                    if (mark1 != null)
                    {
                        return new DiffTextHighlight(docView,
                            mark1, (TextLocation) mark,
                            DiffTextHighlight.SETTINGS_cD);
                    }
                }
            }
        }
        else if (id.startsWith("diff_ca."))
        {
            if (mark instanceof NodeMark)
            {
                return new DiffNodeHighlight(docView, (NodeMark) mark,
                    DiffNodeHighlight.getSettings("ca"));
            }
            else
            {
                if (id.endsWith("-2"))
                {
                    TextLocation mark1 = getTextLocation1(mark, id);

                    if (mark1 != null)
                    {
                        return new DiffTextHighlight(docView,
                            mark1, (TextLocation) mark,
                            DiffTextHighlight.SETTINGS_ca);
                    }
                }
            }
        }
        else if (id.startsWith("diff_cd."))
        {
            if (mark instanceof NodeMark)
            {
                return new DiffNodeHighlight(docView, (NodeMark) mark,
                    DiffNodeHighlight.getSettings("cd"));
            }
            else
            {
                if (id.endsWith("-2"))
                {
                    TextLocation mark1 = getTextLocation1(mark, id);

                    if (mark1 != null)
                    {
                        return new DiffTextHighlight(docView,
                            mark1, (TextLocation) mark,
                            DiffTextHighlight.SETTINGS_cd);
                    }
                }
            }
        }
        else if (id.startsWith("diff_aA."))
        {
            // The "a" kinds are handled only as node marks; the cast takes the mark to be a
            // NodeMark, and these kinds use outline settings without a texture.
            return new DiffNodeHighlight(docView, (NodeMark) mark,
                DiffNodeHighlight.getSettings("aA"));
        }
        else if (id.startsWith("diff_aD."))
        {
            return new DiffNodeHighlight(docView, (NodeMark) mark,
                DiffNodeHighlight.getSettings("aD"));
        }
        else if (id.startsWith("diff_aa."))
        {
            return new DiffNodeHighlight(docView, (NodeMark) mark,
                DiffNodeHighlight.getSettings("aa"));
        }
        else if (id.startsWith("diff_ad."))
        {
            return new DiffNodeHighlight(docView, (NodeMark) mark,
                DiffNodeHighlight.getSettings("ad"));
        }
        else if (id.startsWith("diff_R."))
        {
            // "R" is the only kind here with both a node form and a single-location text form, and
            // unlike the "c" kinds it needs no partner mark.
            if (mark instanceof NodeMark)
            {
                return new DiffNodeHighlight(docView, 
                    (NodeMark) mark, DiffNodeHighlight.getSettings("R"));
            }
            else
            {
                return new DiffTextLocationHighlight(docView, 
                    (TextLocation) mark, DiffTextLocationHighlight.SETTINGS_R);
            }
        }

        // Reached for ids with none of the diff prefixes, for "c" text marks whose id does not end
        // in "-2", and for end marks whose start mark was not found.
        return null;
    }

    private static TextLocation getTextLocation1(Mark mark, String id)
    {
        // The start mark has the id of the end mark minus its "-2" suffix.
        Object id1 = id.substring(0, id.length()-2);
        // For example, "diff_cD.7-2" gives the start id "diff_cD.7"; whatever the manager returns
        // for it is cast to TextLocation and passed back to createHighlight.
        return (TextLocation) mark.getManager().get(id1);
    }
}
