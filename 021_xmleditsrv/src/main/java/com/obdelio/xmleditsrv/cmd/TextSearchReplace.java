package com.obdelio.xmleditsrv.cmd;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.search.SearchReplaceForm;
import com.obdelio.xmledit.cmd.search.SearchReplaceText;
import com.obdelio.xmledit.cmd.search.SearchUtil;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.view.DocumentView;

import java.util.Arrays;
import java.util.regex.Matcher;

/**
   Text search and replace.

   This command requires a parameter.

   A parameter begins with a command character. The meaning of command
   characters follow:

   <ul>
   <li><code>p</code>: Find previous. Searches for the searched text
       backwards relative to the selected document's current location
       which is defined by DocumentView's MARK and DOT (see
       MarkManager). If found, selects and shows the matching text.</li>

   <li><code>n</code>: Find next. Searches for the searched text
       forwards relative to the selected document's current location
       which is defined by DocumentView's MARK and DOT (see
       MarkManager). If found, selects and shows the matching text.</li>

   <li><code>r</code>: Replace. Replaces the currently selected
       searched text with the replacement text. Additionally, searches
       for the next searched text which follows.</li>

   <li><code>a</code>: Replace all. Replaces all text contained in the
       selected document which matches the searched text with the
       replacement text.</li>
   </ul>

   Parameter: <code>command[options]searched</code>, followed for
   <code>r</code> and <code>a</code> by <code>\n</code> and the
   replacement text.

   Options: <code>i</code> (ignore case), <code>r</code> (regular
   expression), <code>w</code> (whole word).
*/
public final class TextSearchReplace extends CommandBase
{
    /**
     * Rebuilt by parseParameter on every prepare. wrapSearch, highlightAll and smartMode stay
     * false.
     */
    private final SearchReplaceForm.Info info;

    /**
     * Compiled once in parseParameter and shared by the copy used in doExecute.
     */
    private Matcher matcher; // non-null when regular-expression

    private char op;

    private static final char NO_OP = '\0';
    private static final char FIND_PREVIOUS = 'p';
    private static final char FIND_NEXT = 'n';
    private static final char REPLACE = 'r';
    private static final char REPLACE_ALL = 'a';

    public TextSearchReplace()
    {
        super(true, true);

        info = new SearchReplaceForm.Info();
        info.wrapSearch = false;
        info.highlightAll = false;
        info.smartMode = false;
    }

    // ----------------------------------------------------------------------
    // Command implementation
    // ----------------------------------------------------------------------

    @Override
    public boolean prepare(DocumentView docView,
                           String parameter,
                           int x, int y)
    {
        // DOT must exist.

        MarkManager mm = docView.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return false;
        }

        return parseParameter(parameter);
    }

    // parameter ::= command options searched [ '\n' replacement ]
    // command ::= 'p' | 'n' | 'r' | 'a'
    // options ::= '[' { option }* ']'
    // option ::= 'i' | 'r' | 'w'
    private boolean parseParameter(String parameter)
    {
        info.searched = null;
        info.replacement = null;
        info.backwards = false;
        info.ignoreCase = false;
        info.wholeWord = false;
        info.regularExpression = false;
        matcher = null;
        op = NO_OP;

        // At least a command character, '[' and one more character are needed. "n[]x" is the
        // shortest valid find.
        if (parameter == null || parameter.length() < 3 ||
            parameter.charAt(1) != '[') {
            return false;
        }

        op = parameter.charAt(0);

        switch (op) {
        case REPLACE_ALL:
        case FIND_NEXT:
        case REPLACE:
            break;
        case FIND_PREVIOUS:
            info.backwards = true;
            break;
        default:
            return false;
        }

        // Only the first ']' closes the options, so the searched text may itself contain ']'.
        int k = parameter.indexOf(']', /*fromIndex=*/2);
        if (k < 0) {
            return false;
        }

        for (int i = 2; i < k; ++i) {
            char opt = parameter.charAt(i);
            switch (opt) {
            case 'i':
                info.ignoreCase = true;
                break;
            case 'r':
                info.regularExpression = true;
                break;
            case 'w':
                info.wholeWord = true;
                break;
            default:
                return false;
            }
        }

        String s = parameter.substring(k+1);
        if (s.length() == 0) {
            return false;
        }

        switch (op) {
        case FIND_PREVIOUS:
        case FIND_NEXT:
            info.searched = s;
            break;
        default:
            k = s.indexOf('\n');
            // k < 0 means no separator and k == 0 means empty searched text. The replacement may
            // be empty ("a[]x\n" deletes every x) or contain more newlines.
            if (k <= 0) { // Searched text and separator are required.
                return false;
            }

            info.searched = s.substring(0, k);
            info.replacement = s.substring(k+1);
            break;
        }

        if (info.regularExpression) {
            matcher =
                SearchUtil.createMatcher(info.searched, info.ignoreCase,
                                         null, null);
            // An invalid regular expression makes prepare fail.
            if (matcher == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public CommandResult doExecute(DocumentView docView,
                                   String parameter,
                                   int x, int y)
    {
        // Work on a copy of the parsed info.

        SearchReplaceForm.Info info = this.info.copy();
        Matcher matcher = this.matcher;

        CommandResult cr = CommandResult.FAILED;

        switch (op) {
        case FIND_PREVIOUS:
        case FIND_NEXT:
            cr = find(docView, info, matcher);
            break;
        case REPLACE:
            cr = replace(docView, info, matcher);
            break;
        case REPLACE_ALL:
            cr = replaceAll(docView, info, matcher);
            break;
        }

        // A successful result carries the original parameter and the localized command label.
        if (CommandResult.isDone(cr)) {
            String arg1 = parameter;
            String arg2 = Msg.msg("TSR.searchReplaceText");
            cr = CommandResult.success(null, new String[] { arg1, arg2 });
        }

        return cr;
    }

    private CommandResult
    find(DocumentView docView, SearchReplaceForm.Info info, Matcher matcher)
    {
        SearchReplaceText replacer =
            SearchUtil.createSearchReplaceText(docView, true /*quietly*/,
                                               info, matcher,
                                               null, null);
        if (replacer == null) {
            return CommandResult.FAILED;
        }
        
        TextOffset offsets[] =
            doFind(docView, replacer, docView.getCommandEnv().getNavigationHistory());
        if (offsets == null) {
            return CommandResult.FAILED;
        }

        return CommandResult.DONE;
    }

    private TextOffset[] doFind(DocumentView docView,
                                SearchReplaceText replacer,
                                NavigationHistory navHistory)
    {
        TextOffset offsets[] = replacer.search();
        if (offsets == null) {
            String arg0 = ShowStatus.shorten(info.searched, 20);
            docView.showStatus(Msg.msg("TSR.searchedTextNotFound", arg0));
            return null;
        }

        // The old position is taken before the selection moves and recorded only once a match was
        // shown. Only find passes a history.
        NavigationHistory.Location oldPos = null;
        if (navHistory != null) {
            oldPos = NavigationHistory.locationFromMarks(docView.getMarkManager());
        }

        docView.showStatus("");
            
        int i0, i1;
        // For a backwards search the match ends are passed in reverse order.
        if (replacer.backwards) {
            i0 = 1; i1 = 0;
        } else {
            i0 = 0; i1 = 1;
        }

        docView.selectShowText(offsets[i0].text,   offsets[i0].offset,
                               offsets[i1].text, offsets[i1].offset);

        if (navHistory != null) {
            navHistory.add(oldPos);
        }

        return offsets;
    }

    private CommandResult
    replace(DocumentView docView, SearchReplaceForm.Info info, Matcher matcher)
    {
        // The previous selection as [start, end], or null if it was empty. The selection collapses
        // to its start.
        TextOffset[] hiliteOffsets = clearTextSelection(docView);

        SearchReplaceText replacer =
            SearchUtil.createSearchReplaceText(docView, true /*quietly*/,
                                               info, matcher, null, null);
        if (replacer == null) {
            return CommandResult.FAILED;
        }
        
        TextOffset offsets[] = doFind(docView, replacer, null);
        if (offsets == null) {
            replaceStopped(docView, 0, null);
            return CommandResult.FAILED;
        }

        // Only a match identical to the text that was already selected is replaced. Otherwise this
        // call just selects the next match.
        if (hiliteOffsets != null && Arrays.equals(hiliteOffsets, offsets)) {
            TextRange range = replacer.replace();

            if (range != null) {
                docView.describeUndo(Msg.msg("TSR.searchReplaceText"));
            }

            // After replacing, the following match is selected. If there is none, the count and
            // the last replaced range are shown.
            if (doFind(docView, replacer, null) == null) {
                replaceStopped(docView, replacer.getReplacementCount(), range);
            }
        }

        return CommandResult.DONE;
    }

    private TextOffset[] clearTextSelection(DocumentView docView)
    {
        MarkManager mm = docView.getMarkManager();
        if (mm == null) {
            return null;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return null;
        }

        TextLocation mark = mm.getMark();
        if (mark == null) {
            return null;
        }

        TextNode markTextNode = mark.getTextNode();
        int markOffset = mark.getOffset();

        TextNode dotTextNode = dot.getTextNode();
        int dotOffset = dot.getOffset();

        // later holds the later of DOT and MARK. Different nodes are ordered by looking for DOT
        // after MARK's node.
        TextLocation later = dot;
        if (markTextNode == dotTextNode) {
            if (markOffset > dotOffset) {
                later = mark;
            }
        } else {
            Traversal.TextNodeMatcher matcher = new Traversal.TextNodeMatcher();
            matcher.searchedNode = dotTextNode;
            if (Traversal.traverseAfter(markTextNode, matcher) == null) {
                later = mark;
            }
        }

        TextLocation earlier = (later == dot) ? mark : dot;
        // The text0* variables take the earlier position and the text1* variables the later one.
        TextNode text0TextNode = earlier.getTextNode();
        int text0Offset = earlier.getOffset();

        TextNode text1TextNode = later.getTextNode();
        int text1Offset = later.getOffset();

        // MARK is removed and DOT moved to the start of the former selection.
        mm.beginMark();
        mm.remove("MARK");
        mm.set("DOT", text0TextNode, text0Offset, /*reveal=*/true);
        mm.endMark();

        // An empty selection yields null, so replace will not treat it as a match.
        if (text0TextNode == text1TextNode &&
            text0Offset == text1Offset) {
            return null;
        }

        TextOffset[] result = {
            new TextOffset(text0TextNode, text0Offset),
            new TextOffset(text1TextNode, text1Offset)
        };
        return result;
    }

    private void
    replaceStopped(DocumentView docView, int nreplaced, TextRange lastReplaced)
    {
        if (lastReplaced != null) {
            // Selects exactly the last replaced text, from offset to offset+count.
            docView.selectShowText(lastReplaced.text, lastReplaced.offset,
                                   lastReplaced.text, lastReplaced.offset+lastReplaced.count);
        }

        Integer arg0 = Integer.valueOf(nreplaced);
        String arg1 = ShowStatus.shorten(info.searched, 20);
        docView.showStatus(Msg.msg("TSR.replacedText", arg0, arg1));
    }

    private CommandResult
    replaceAll(DocumentView docView, SearchReplaceForm.Info info, Matcher matcher)
    {
        // Collapses the selection to its start. The returned range is not needed here.
        clearTextSelection(docView);

        SearchReplaceText replacer =
            SearchUtil.createSearchReplaceText(docView, true /*quietly*/,
                                               info, matcher, null, null);
        if (replacer == null) {
            return CommandResult.FAILED;
        }
        
        TextOffset offsets[] = doFind(docView, replacer, null);
        if (offsets == null) {
            // Nothing matches: zero replacements are reported and the command fails.
            replaceStopped(docView, 0, null);
            return CommandResult.FAILED;
        }

        TextRange ranges[] = replacer.replaceAll();

        TextRange range = null;

        // The undo description and final selection are set only when something was replaced.
        if (ranges.length > 0) {
            docView.describeUndo(Msg.msg("TSR.searchReplaceAllText"));
            range = ranges[ranges.length-1];
        }

        replaceStopped(docView, replacer.getReplacementCount(), range);
        
        return CommandResult.DONE;
    }
}
