/*
 * Searches for text in the document view and selects the match. prepare requires a dot and parses
 * the parameter into searchInfo. With a parameter it searches at once and reports whether a match
 * exists; without one it returns true, and doExecute asks the user through a SearchDialog.
 * doSearch returns a begin/end pair, NOT_FOUND, or null on error, and doExecute selects the pair,
 * optionally widened to the current selection. doExecute relies on prepare having set searchInfo
 * first.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.regex.Matcher;

import javax.swing.JTextField;

/**
 * This class implements a command searching text in the document view
 * and selecting the text found.
 * <p>
 * Precondition: the dot is set.
 *
 * <p>
 * Parameter:
 * <ul>
 * <li> See {@link #toParameter}. When there is no parameter,
 * a dialog box asks the user what to search.
 * </ul>
 */
public final class Search extends CommandBase {
    /**
     * Answer from the latest dialog, offered as the dialog's starting values next time; searches
     * given by parameter leave it unchanged.
     */
    private SearchForm.Info lastSearchInfo;
    
    // May differ from lastSearchInfo if the user uses a parameter.
    private SearchForm.Info searchInfo;
    
    private SearchForm searchForm;
    /**
     * Reused by every parse, so parseParameter returns the same instance each time and must reset
     * its previous flags before parsing.
     */
    private SearchForm.Info parsedSearchInfo = new SearchForm.Info();
    /**
     * Reused by doSearch to carry the options into SearchUtil; replacement is always null because
     * this command only searches.
     */
    private SearchReplaceForm.Info searchReplaceInfo = 
        new SearchReplaceForm.Info();
    
    /**
     * Constructs a command.
     */
    public Search() {
        super(true, true);

        lastSearchInfo = null;
    }

    public boolean prepare(DocumentView docView,
                           String parameter, int x, int y) {
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        // A null result means there is no usable parameter, so the command can still run by asking
        // the user. With a parameter, prepare succeeds only if the search finds a match, and
        // doExecute then searches again.
        searchInfo = parseParameter(parameter);
        if (searchInfo == null) {
            return true;
        }

        TextOffset[] result = doSearch(docView, searchInfo, null, null);
        return result != null && result != NOT_FOUND;
    }

    private SearchForm.Info parseParameter(String parameter) {
        if (parameter == null) {
            return null;
        }

        parameter = parameter.trim();
        if (parameter.length() == 0) {
            return null;
        }

        parsedSearchInfo.searched = null;
        parsedSearchInfo.ignoreCase = false;
        parsedSearchInfo.wholeWord = false;
        parsedSearchInfo.regularExpression = false;
        parsedSearchInfo.smartMode = false;
        parsedSearchInfo.backwards = false;
        parsedSearchInfo.extendSelection = false;
            
        // A leading bracketed group holds flag letters. Each known letter is tested only for
        // presence, so order, repeats and unknown letters have no effect. For "[ib] foo" the flags
        // are ignoreCase and backwards, and the searched text is "foo". Without a closing bracket,
        // the whole parameter, bracket included, is the searched text.
        if (parameter.startsWith("[")) {
            int end = parameter.indexOf(']', 1);
            if (end >= 1) {
                String flags = parameter.substring(1, end);
                parameter = parameter.substring(end+1).trim();

                parsedSearchInfo.ignoreCase = flags.indexOf('i') >= 0;
                parsedSearchInfo.wholeWord = flags.indexOf('w') >= 0;
                parsedSearchInfo.regularExpression = flags.indexOf('r') >= 0;
                parsedSearchInfo.smartMode = flags.indexOf('s') >= 0;
                parsedSearchInfo.backwards = flags.indexOf('b') >= 0;
                parsedSearchInfo.extendSelection = flags.indexOf('x') >= 0;
            }
        } 
        
        // Quoted text must split into exactly one argument. "'a' 'b'" yields two, so no search
        // info is returned and the dialog is used instead.
        if (parameter.startsWith("\"") || parameter.startsWith("'")) {
            String[] arguments = StringUtil.splitArguments(parameter);
            if (arguments.length == 1) {
                parameter = arguments[0];
            } else {
                parameter = null;
            }
        }
        
        if (parameter == null || parameter.length() == 0) {
            return null; 
        }

        parsedSearchInfo.searched = parameter;
        return parsedSearchInfo;
    }

    private TextOffset[] doSearch(DocumentView docView, SearchForm.Info info, 
                                  Component comp, String[] errMsg) {
        // Cleared first so a message from an earlier search is not reported for this one.
        if (errMsg != null) {
            errMsg[0] = null;
        }
        
        // Compile info.searched into a Matcher for comparisons performed 
        // during the search.
        Matcher matcher = null;
        // The pattern is compiled only for regular-expression searches. A null matcher means it
        // could not be compiled, and the search ends as an error.
        if (info.regularExpression) {
            matcher = SearchUtil.createMatcher(info.searched, 
                                               info.ignoreCase, comp, errMsg);
            if (matcher == null) {
                return null;
            }
        }

        searchReplaceInfo.searched = info.searched;
        searchReplaceInfo.replacement = null;
        searchReplaceInfo.ignoreCase = info.ignoreCase;
        searchReplaceInfo.wholeWord = info.wholeWord;
        searchReplaceInfo.regularExpression = info.regularExpression;
        searchReplaceInfo.smartMode = info.smartMode;
        searchReplaceInfo.backwards = info.backwards;

        SearchReplaceText srtext = 
            SearchUtil.createSearchReplaceText(docView, true, 
                                               searchReplaceInfo, matcher,
                                               comp, errMsg);
        if (srtext == null) {
            return null;
        }

        // A null search result becomes the NOT_FOUND sentinel, so callers can tell a miss from a
        // failed setup, which returns null.
        TextOffset[] result = srtext.search();
        if (result == null) {
            return NOT_FOUND;
        } else {
            return result;
        }
    }

    public CommandResult doExecute(DocumentView docView, 
                                   String parameter, 
                                   int x, int y) {
        Component dialogParent =  docView.getDialogParent();

        // No parameter: ask the user using a dialog box.
        if (searchInfo == null) {
            if (dialogParent == null) {
                return CommandResult.STOPPED;
            }

            // The form is built once and kept, so its search history persists across runs.
            if (searchForm == null) {
                searchForm = new SearchForm(true, true);
                searchForm.getSearchedField().setActionCommand("ok");
            }

            SearchDialog searchDialog = 
                new SearchDialog(dialogParent, Msg.msg("S.title"), 
                                  false, searchForm);

            // The dialog listens to the field only while it is open. Every run creates a new
            // dialog, so removing the listener afterwards keeps listeners from piling up on the
            // kept form.
            JTextField searchedField = searchForm.getSearchedField();
            searchedField.addActionListener(searchDialog);
            
            SearchForm.Info info = searchDialog.getInfo(lastSearchInfo);
            searchedField.removeActionListener(searchDialog);
            
            if (info == null) {
                return CommandResult.CANCELED;
            }
            
            searchForm.addToSearchHistory(info.searched);

            lastSearchInfo = info;
            searchInfo = info;            
        }

        //-----------------------------------------------------------------------

        String[] errMsg = new String[1];        
        TextOffset[] result = doSearch(docView, searchInfo, dialogParent, errMsg);

        if (result != null && result != NOT_FOUND) {
            docView.showStatus("");
            
            // Records the options in the form parseParameter accepts.
            CommandResult cmdResult = 
                CommandResult.success(null, toParameter(searchInfo), Msg.msg("S.title"));

            TextOffset beginOffset = result[0];
            TextOffset endOffset = result[1];

            // The range becomes the union of the match and the selection. mark and dot are ordered
            // so that mark is the earlier one, or both are the dot when there is no mark. begin
            // moves back to mark unless mark is after it, and end moves forward to dot when dot is
            // after it. For example, a selection from 5 to 8 and a match from 12 to 15 in one node
            // give 5 to 15.
            if (searchInfo.extendSelection) {
                // Extend the found range so that it includes 
                // the current selection.
                MarkManager markManager = docView.getMarkManager();

                TextLocation dot = markManager.getDot();
                TextLocation mark = markManager.getMark();
                
                if (mark == null) {
                    mark = dot;
                } else if (mark.isAfter(dot)) {
                    TextLocation tmp = mark;
                    mark = dot;
                    dot = tmp;                    
                }

                if (!mark.isAfter(beginOffset)) {
                    beginOffset.text = mark.getTextNode();
                    beginOffset.offset = mark.getOffset();
                }
                if (dot.isAfter(endOffset)) {
                    endOffset.text = dot.getTextNode();
                    endOffset.offset = dot.getOffset();
                }
            }

            // For backward searches the offsets are swapped, so selectShowText receives the later
            // location first.
            if (searchInfo.backwards) {
                TextOffset tmp = endOffset;
                endOffset = beginOffset;
                beginOffset = tmp;                    
            } else {
                // beginOffset and endOffset are already in the correct order.
            }

            docView.selectShowText(beginOffset.text, beginOffset.offset, 
                                   endOffset.text, endOffset.offset);

            return cmdResult;
        } else {
            // Only a real miss is reported in the status bar, with the searched text shortened to
            // a limit of 20. errMsg[0] carries any message left by SearchUtil into the failed
            // result.
            if (result == NOT_FOUND) {
                docView.showStatus(Msg.msg("SRP.searchedTextNotFound", 
                                       ShowStatus.shorten(searchInfo.searched, 20)));
            }
            
            return CommandResult.failed(errMsg[0]);
        }
    }

    /**
     * Returns a parameter describing how the text was searched.
     *      
     * @param info search options and searched text.
     */
    private static final String toParameter(SearchForm.Info info) {
        // Writes flags with the same letters parseParameter tests for, then the quoted searched
        // text; ignoreCase and wholeWord give "[iw] " before it.
        StringBuilder buffer = new StringBuilder();

        buffer.append('[');
        
        if (info.ignoreCase) {
            buffer.append('i');
        }
        
        if (info.wholeWord) {
            buffer.append('w');
        }
        
        if (info.regularExpression) {
            buffer.append('r');
        }
        
        if (info.smartMode) {
            buffer.append('s');
        }

        if (info.backwards) {
            buffer.append('b');
        }
                
        if (info.extendSelection) {
            buffer.append('x');
        }
        
        buffer.append("] "); // We need this space.
        buffer.append(StringUtil.quoteArgument(info.searched));
        
        return buffer.toString();
    }

    /**
     * Empty-array sentinel compared by identity, kept distinct from null, which signals an error.
     */
    private static final TextOffset[] NOT_FOUND = new TextOffset[0];
}
