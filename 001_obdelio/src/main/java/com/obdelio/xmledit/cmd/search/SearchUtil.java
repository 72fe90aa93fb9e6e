/*
 * Builds a regular-expression matcher and a configured SearchReplaceText from a document view's
 * caret, selection and search form settings. createMatcher compiles the pattern and reports syntax
 * errors through an optional out-array and an optional error dialog. createSearchReplaceText picks
 * a starting offset from dot and mark, or from the first or last text node of the document. It
 * then turns the form flags into option bits and passes only that one endpoint, leaving the other
 * null.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class SearchUtil
{
    private SearchUtil()
    {
    }

    public static Matcher createMatcher(
        String regex, boolean ignoreCase, Component relativeTo, String[] error)
    {
        // MULTILINE lets ^ and $ match at each line feed, including those that paragraph marks
        // insert into the searched text.
        int flags = Pattern.MULTILINE;

        if (ignoreCase) {
            flags |= Pattern.CASE_INSENSITIVE;
        }

        String message;
        Matcher matcher;

        try
        {
            Pattern p = Pattern.compile(regex, flags);
            // The matcher is bound to placeholder input only; SearchReplaceText resets it onto the
            // real text before every find, so the input given here never matters.
            matcher = p.matcher("dummy");
        }
        catch (PatternSyntaxException e)
        {
            message = Msg.msg("SU.invalidRegexp", e.getMessage());
 
            // error, when not null, is a one-element out-parameter receiving the message; a null
            // relativeTo suppresses the dialog, and either way the method returns null.
            if (error != null) {
                error[0] = message;
            }

            if (relativeTo != null) {
                Alert.showError(relativeTo, message);
            }

            matcher = null;
        }

        return matcher;
    }

    public static SearchReplaceText createSearchReplaceText(
        DocumentView view, boolean fromCaret,
        SearchReplaceForm.Info info, Matcher matcher)
    {
        return createSearchReplaceText(
            view, fromCaret, info, matcher, view.getDialogParent(), null);
    }

    public static SearchReplaceText createSearchReplaceText(
        DocumentView view, boolean fromCaret,
        SearchReplaceForm.Info info, Matcher matcher,
        Component relativeTo, String[] error)
    {
        MarkManager markManager = view.getMarkManager();
        // Without a mark manager the method returns null without reporting anything, unlike the
        // no-caret case below.
        if (markManager == null) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        
        if (dot == null) {
            String message = Msg.msg("SU.documentContainsNoText");
            if (error != null) {
                error[0] = message;
            }

            if (relativeTo != null) {
                Alert.showError(relativeTo, message);
            }

            return null;
        }

        TextLocation begin;
        TextOffset searchBegin;

        if (fromCaret) {
            begin = dot;
            TextLocation mark = markManager.getMark();
            if (mark != null) {
                // Take the later of dot and mark (the earlier one when
                // searching backwards).
                TextNode markTn = mark.getTextNode();
                int markOffset = mark.getOffset();
                TextNode dotTn = dot.getTextNode();
                int dotOffset = dot.getOffset();
                if (markTn == dotTn) {
                    if (markOffset > dotOffset) {
                        begin = mark;
                    }
                } else {
                    // Walks forward from the mark's text node looking for the dot's node; not
                    // finding it means the mark lies later in the document, so the mark becomes
                    // the start.
                    Traversal.TextNodeMatcher nodeMatcher =
                        new Traversal.TextNodeMatcher();
                    nodeMatcher.searchedNode = dotTn;

                    if (Traversal.traverseAfter(markTn, nodeMatcher) == null) {
                        begin = mark;
                    }
                }

                // Swapping makes a backward search start at the earlier end, so in either
                // direction the selected text itself is skipped.
                if (info.backwards) {
                    if (begin == dot) {
                        begin = mark;
                    } else {
                        begin = dot;
                    }
                }
            }

            searchBegin = new TextOffset(begin.getTextNode(), begin.getOffset());
        } else {
            // Search within document's root element.
            Element rootElem = view.getDocument().getRootElement();

            if (info.backwards) {
                TextNode tn = (TextNode)
                    Traversal.traverseBackwards(rootElem, Traversal.textNodeFinder);
                // A document without any text node yields null with no message.
                if (tn == null) {
                    return null;
                }
                searchBegin = new TextOffset(tn, tn.getTextLength());
            } else {
                TextNode tn = (TextNode)
                    Traversal.traverse(rootElem, Traversal.textNodeFinder);
                if (tn == null) {
                    return null;
                }
                searchBegin = new TextOffset(tn, 0);
            }
        }

        // Only MARK_LAST or MARK_ALL is chosen here; MARK_NONE and REPLACE_CHARS are never set by
        // this method.
        int options = (info.smartMode)?
            SearchReplaceText.MARK_LAST : SearchReplaceText.MARK_ALL;
        if (info.ignoreCase) {
            options |= SearchReplaceText.IGNORE_CASE;
        }
        if (info.wholeWord) {
            options |= SearchReplaceText.WHOLE_WORD;
        }
        if (info.backwards) {
            options |= SearchReplaceText.BACKWARDS;
        }

        SearchReplaceText srText;

        // When searching backwards, the caret offset is passed as the range end and the start is
        // null; otherwise it is the range start and the end is null. SearchReplaceText then takes
        // the document's root element from the non-null offset.
        if (info.backwards) {
            if (info.regularExpression) {
                srText = new SearchReplaceText(
                    null, searchBegin, matcher, info.replacement, options);
            } else {
                srText = new SearchReplaceText(
                    null, searchBegin, info.searched, info.replacement, options);
            }
        } else {
            if (info.regularExpression) {
                srText = new SearchReplaceText(
                    searchBegin, null, matcher, info.replacement, options);
            } else {
                srText = new SearchReplaceText(
                    searchBegin, null, info.searched, info.replacement, options);
            }
        }
        return srText;
    }
}
