/*
 * Runs an interactive search and search-and-replace session over a DocumentView. A form holds the
 * options, and five buttons and the F2–F6 key bindings all send their commands to actionPerformed.
 * start() checks the form through getSearchReplaceInfo, builds a SearchReplaceText cursor and
 * selects the first hit. skip, skipElement, replace and replaceAll then move that same cursor
 * until a search fails or the user stops. The done flag and setDone hold the shared state: the
 * per-session fields are set only between start() and the next setDone(true). search,
 * searchReplace and findAgain are editor-command entry points that first end any running session;
 * findAgain does a one-shot search without entering a session.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel is its own ActionListener, so the buttons, the key bindings and the form's "start"
 * action all arrive at the same dispatcher.
 */
public class SearchReplacePane extends JPanel implements ActionListener {
    ////////////////////////////////////////////////////////////////////////
    /// Constructor
    ////////////////////////////////////////////////////////////////////////

    public SearchReplacePane(boolean tall) {
        super(new GridBagLayout());
        // Both helpers must run before any button is built, because configureButton reads
        // functionKeyIcons[0].
        registerKeyBoardActions();
        createFunctionKeyIcons();

        String str;
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;

        searchReplaceForm = new SearchReplaceForm();
        searchReplaceForm.setActionCommand("start");
        searchReplaceForm.addActionListener(this);
        c.gridx=0; c.gridy=0;
        // When tall, the form spans five rows in column 0 and the buttons stack in column 1 beside
        // it. Otherwise the buttons stack in column 0 below the form, in rows 1 to 5.
        if (tall) c.gridheight = 5;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0; c.weighty = 1.0;
        add(searchReplaceForm, DialogUtil.px(c));

        str = Msg.msg("SRP.start");
        startButton = new JButton(str);
        startButton.setActionCommand("start");
        startButton.addActionListener(this);
        if (tall) {
            c.gridx=1; c.gridy=0; c.gridheight=1;
            c.insets.top=2; c.insets.left=7;
        } else {
            // Non-tall case: gridy becomes 1, so the start button sits directly under the form
            // with no top inset.
            ++c.gridy; c.insets.left=2;
        }
        c.insets.right=2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx=0.0; c.weighty=0.0;
        add(startButton, DialogUtil.px(c));
        configureButton(startButton);

        str = Msg.msg("SRP.skip");
        skipButton = new JButton(str);
        skipButton.setActionCommand("skip");
        skipButton.addActionListener(this);
        ++c.gridy; c.insets.top=1;
        add(skipButton, DialogUtil.px(c));
        configureButton(skipButton);
        
        str = Msg.msg("SRP.skipElement");
        skipElementButton = new JButton(str);
        skipElementButton.setActionCommand("skipElement");
        skipElementButton.addActionListener(this);
        ++c.gridy;
        add(skipElementButton, DialogUtil.px(c));
        configureButton(skipElementButton);

        str = Msg.msg("SRP.doReplace");
        replaceButton = new JButton(str);
        replaceButton.setActionCommand("replace");
        replaceButton.addActionListener(this);
        ++c.gridy;
        add(replaceButton, DialogUtil.px(c));
        configureButton(replaceButton);

        str = Msg.msg("SRP.replaceAll");
        replaceAllButton = new JButton(str);
        replaceAllButton.setActionCommand("replaceAll");
        replaceAllButton.addActionListener(this);
        ++c.gridy; c.insets.bottom=2;
        add(replaceAllButton, DialogUtil.px(c));
        configureButton(replaceAllButton);

        // The panel starts idle. setDone(true) labels the start button "start", gives every button
        // the index-0 icon and disables the skip and replace buttons. Its unhighlightAll does
        // nothing here because docView is still null.
        searchReplaceForm.setInfo(defaultInfo());
        setDone(true);
    }
    ////////////////////////////////////////////////////////////////////////
    /// Constructor helpers
    ////////////////////////////////////////////////////////////////////////
    
    protected void registerKeyBoardActions() {
        // F2 sends "stop", not "start", so while idle it reaches cancel(), which does nothing when
        // done is true. Key bindings call actionPerformed even when the matching button is
        // disabled, which is why skip, skipElement, replace and replaceAll each return early when
        // done is set.
        registerKeyboardAction(this, "stop", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "skip", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "skipElement", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replace", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "replaceAll", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
    
    protected void createFunctionKeyIcons() {
        Font base = getFont();
        // The key labels use a bold monospaced font whose size AWTUtil.pxFontSize derives from the
        // panel font with an adjustment of -2.
        Font font = new Font("Monospaced", Font.BOLD, AWTUtil.pxFontSize(base, -2));
        
        Color background1 = getBackground();
        
        Color blue = TextIcon.STOCK_BLUE_FOREGROUND;
        Color background2 = null;
        
        int count = 0;
        // Index 0 is the idle placeholder that configureButton and setDone(true) put on every
        // button. Unlike the others, it is labelled "F9" and is given null where the others are
        // given blue.
        TextIcon icon = new TextIcon("F9", font, background2, null, this);
        functionKeyIcons[count++] = icon;
        
        // Indices 1 to 5 are labelled "F" + (1 + count), giving F2 to F6 in the same order as the
        // key bindings and as setDone assigns them to start, skip, skipElement, replace and
        // replaceAll. A disabled icon is drawn in the panel background colour, so its label blends
        // into the panel.
        for (; count<functionKeyIcons.length; ++count) {
            icon = new TextIcon("F" + (1+count), font, blue, null, this);
            icon.setDisabledForeground(background1);
            functionKeyIcons[count] = icon;
        }
    }
    
    /**
     * Baseline options: a plain, forward, case-insensitive search with no replacement. start()
     * reads a null replacement as "search only" and leaves the replace buttons disabled.
     */
    protected SearchReplaceForm.Info defaultInfo() {
        SearchReplaceForm.Info info = new SearchReplaceForm.Info();
        
        info.backwards = false;
        info.searched = ""; // never null
        info.replacement = null;
        info.ignoreCase = true;
        info.wholeWord = false;
        info.regularExpression = false;
        info.smartMode = false;
        info.highlightAll = false;
        info.wrapSearch = false;
        
        return info;
    }
    
    protected void configureButton(JButton button) {
        // Every button starts with the idle placeholder; setDone(false) later swaps in the F-key
        // icons.
        button.setIcon(functionKeyIcons[0]);
        DialogUtil.setIconic(button);
        button.setHorizontalAlignment(SwingConstants.LEFT);
    }

    ////////////////////////////////////////////////////////////////////////
    /// Instance vars
    ////////////////////////////////////////////////////////////////////////
    
    protected int textSelectionMaxLength;
    
    /**
     * Six icons: index 0 is the idle placeholder, and indices 1 to 5 are the F2 to F6 labels for
     * the five buttons in layout order.
     */
    protected TextIcon[] functionKeyIcons = new TextIcon[6];
    
    protected SearchReplaceForm searchReplaceForm;
    
    protected JButton startButton;
    protected JButton skipButton;
    protected JButton skipElementButton;
    protected JButton replaceButton;
    protected JButton replaceAllButton;
    
    /**
     * True while no session is running; the per-session fields below are null whenever this is
     * true.
     */
    protected boolean done = true;
    
    /**
     * Per-session state, set by start() and cleared together by setDone. matcher stays null for
     * searches that are not regular expressions.
     */
    protected SearchReplaceForm.Info searchReplaceInfo;
    protected Matcher matcher;
    protected SearchReplaceText searchReplaceText;

    /**
     * The bounds of the current hit, written by searchSuccessful and reset by replace, replaceAll
     * and setDone.
     */
    protected TextOffset selectionMark;
    protected TextOffset selectionDot;
    
    /**
     * Null when no view is available; setDocumentView then disables the form and the start button.
     */
    protected DocumentView docView;
    
    ////////////////////////////////////////////////////////////////////////
    /// State transitions
    ////////////////////////////////////////////////////////////////////////
    
    protected void setDone(boolean done) {
        // All session state is cleared whichever way setDone is called, so the setDone(false) at
        // the top of start() also discards any previous cursor and matcher. Highlights are removed
        // only when ending.
        this.done = done;
        searchReplaceInfo = null;
        matcher = null;
        searchReplaceText = null;
        selectionMark = null;
        selectionDot = null;

        if (done) unhighlightAll();

        String str;
        String actionCommand;
        // While a session runs, the start button doubles as the stop button by switching both its
        // label and its action command.
        if (done) {
            str = Msg.msg("SRP.start");
            actionCommand = "start";
        } else {
            str = Msg.msg("SRP.stop");
            actionCommand = "stop";
        }

        startButton.setText(str);
        startButton.setActionCommand(actionCommand);

        if (done) {
            startButton.setIcon(functionKeyIcons[0]);
            skipButton.setIcon(functionKeyIcons[0]);
            skipElementButton.setIcon(functionKeyIcons[0]);
            replaceButton.setIcon(functionKeyIcons[0]);
            replaceAllButton.setIcon(functionKeyIcons[0]);
        } else {
            startButton.setIcon(functionKeyIcons[1]);
            skipButton.setIcon(functionKeyIcons[2]);
            skipElementButton.setIcon(functionKeyIcons[3]);
            replaceButton.setIcon(functionKeyIcons[4]);
            replaceAllButton.setIcon(functionKeyIcons[5]);
        }

        // The form is disabled during a session, so its options cannot drift from the copy held in
        // searchReplaceInfo.
        searchReplaceForm.setEnabled(done);

        skipButton.setEnabled(!done);
        skipElementButton.setEnabled(!done);
        
        replaceButton.setEnabled(false); // Except if replacing
        replaceAllButton.setEnabled(false); // idem
    }
    
    ////////////////////////////////////////////////////////////////////////
    /// Search or search-replace
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Set the maximum length of the selected text that can be 
     * used as searched text.
     * @param textSelectionMaxLength &lt;= 0 text selection never used.
     * &gt; 0 maximum length of the text selection that is taken into
     * account. If the selected text is longer than this value, the
     * previously searched text is kept.
     */
    public void setUseTextSelection(int textSelectionMaxLength) {
        this.textSelectionMaxLength = textSelectionMaxLength;
    }
    
    /**
     * Is the text selection used as searched text.
     * @return &lt;= 0 text selection never used. &gt; 0 maximum length of
     * the text selection that can be used as searched text.
     */
    public int getUseTextSelection() {
        return textSelectionMaxLength;
    }
    
    /**
     * Get text field into which the searched text is typed.
     */
    public JTextField getSearchedField() {
        return searchReplaceForm.getSearchedField();
    }
    
    /**
     * Copies the view's selection into the searched field when this feature is on and the
     * selection is between 1 and textSelectionMaxLength characters long, lowercasing it when
     * ignore-case is set. Returns whether it did so. Example: with a maximum of 40 and ignore-case
     * on, "Title" becomes "title"; a 41-character selection is ignored and the previous searched
     * text stays.
     */
    protected boolean useTextSelection() {
        boolean done = false;
        
        if (textSelectionMaxLength > 0 && docView != null) {
            String selection = docView.getSelectedChars();
            if (selection != null) {
                int len = selection.length();
                if (len > 0 && len <= textSelectionMaxLength) {
                    if (searchReplaceForm.isIgnoreCase()) {
                        selection = selection.toLowerCase();
                    }                    
                    searchReplaceForm.setSearchedText(selection);
                    done = true;
                }
            }
        }
        
        return done;
    }
    
    /**
     * Set view into which search-replace operations are done. 
     * @param docView view into which search-replace operations are done;
     * null if there is currently no view into which search-replace 
     * operations can be done.
     */
    public void setDocumentView(DocumentView docView) {
        // The running session is ended before docView is replaced, so unhighlightAll removes the
        // hit marks from the old view rather than the new one.
        if (done == false) {
            setDone(true);
        }
        
        this.docView = docView;
        
        // Enabled only for a view holding a document. Comparing against the start button's current
        // state skips redundant calls.
        boolean enabled = docView != null && docView.getDocument() != null;
        if (startButton.isEnabled() != enabled) {
            searchReplaceForm.setEnabled(enabled);
            startButton.setEnabled(enabled);
        }
    }
    
    /**
     * Get view into which search-replace operations is currently done.
     */
    public DocumentView getDocumentView() {
        return docView;
    }
    
    /**
     * Make "Search" operated in current view.
     * @param backwards true searches backwards (from end of
     * the view to its beginning). false searches forwards (from
     * beginning of view to its end).
     */
    public void search(boolean backwards) {
        // Only prepares the form and focuses the searched field. The search itself begins when the
        // form or the start button sends "start".
        if (docView == null || docView.getDocument() == null) {
            return;
        }
        
        if (done == false) {
            setDone(true);
        }
        
        // Clearing the replacing flag puts the form into plain-search mode; searchReplace sets it
        // instead.
        searchReplaceForm.setReplacing(false);
        searchReplaceForm.setBackwards(backwards);
        
        useTextSelection();
        
        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }
    
    /**
     * Make "Search & Replace" operated in current view.
     * @param backwards true searches backwards (from end of
     * the view to its beginning). false searches forwards (from
     * beginning of view to its end).
     */
    public void searchReplace(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return;
        }

        if (done == false) {
            setDone(true);
        }

        searchReplaceForm.setReplacing(true);
        searchReplaceForm.setBackwards(backwards);
        
        JTextField replacementField = searchReplaceForm.getReplacementField();
        replacementField.selectAll();
        
        // Only when the selection actually became the searched text is it collapsed to a caret.
        // invokeLater runs the collapse after the events already queued, including the focus
        // request below.
        if (useTextSelection()) {
            // Collapse the text selection used as searched text, later.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        clearTextSelection(backwards);
                    }
                });
        }
        
        JTextField searchedField = searchReplaceForm.getSearchedField();
        searchedField.selectAll();
        searchedField.requestFocus();
    }
    
    /**
     * Collapses the dot–mark selection to a caret: at its earlier end for a forward search, at its
     * later end for a backward one. Example: a selection from offset 3 to 8 within one text node
     * leaves the caret at 3 forwards and at 8 backwards.
     */
    private void clearTextSelection(boolean backwards) {
        if (docView == null) return;
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) return;
        
        TextLocation dot = markManager.getDot();
        if (dot == null) return;
        TextLocation mark = markManager.getMark();
        if (mark == null) return;

        TextNode dotText = dot.getTextNode();
        int dotOffset = dot.getOffset();

        TextNode markText = mark.getTextNode();
        int markOffset = mark.getOffset();

        // Which of mark and dot comes last?

        TextLocation firstXmlLoc = dot;

        // firstXmlLoc ends up holding whichever of the two lies later in document order, answering
        // the question above. Within the same node, the larger offset wins.
        if (markText == dotText) {
            if (markOffset > dotOffset) {
                firstXmlLoc = mark;
            }
        } else {
            // For different nodes, dot lies before mark when dotText is not reached by traversing
            // forward from markText, so mark is then the later one.
            Traversal.TextNodeMatcher matcher =
                new Traversal.TextNodeMatcher();
            matcher.searchedNode = dotText;
            if (Traversal.traverseAfter(markText, matcher) == null) {
                // dot comes before mark
                firstXmlLoc = mark;
            }
        }

        TextLocation lastXmlLoc;
        // Backwards keeps the later end; forwards takes the other location, which is the earlier
        // end.
        if (backwards) {
            lastXmlLoc = firstXmlLoc;
        } else {
            lastXmlLoc = (firstXmlLoc == dot) ? mark : dot;
        }

        TextNode lastText = lastXmlLoc.getTextNode();
        int lastOffset = lastXmlLoc.getOffset();

        // Removing MARK and setting DOT inside one beginMark/endMark pair applies the collapse as
        // a single change to the marks.
        markManager.beginMark();
        markManager.remove("MARK");
        markManager.set("DOT", lastText, lastOffset, true);
        markManager.endMark();        
    }
    
    /**
     * Make "Find Again" operated in current view.
     * @param backwards true searches backwards (from end of
     * the view to its beginning). false searches forwards (from
     * beginning of view to its end).
     * @return true text found. false something was wrong (e.g.,
     * no searched text).
     */
    public boolean findAgain(boolean backwards) {
        if (docView == null || docView.getDocument() == null) {
            return false;
        }

        if (done == false) {
            setDone(true);
        }

        // The selection refreshes the searched text before the form is read, so Find Again follows
        // what the user has just selected.
        useTextSelection();

        Object[] result = getSearchReplaceInfo();
        if (result == null) {
            return false;
        }
        
        SearchReplaceForm.Info info = (SearchReplaceForm.Info) result[0];
        Matcher matcher = (Matcher) result[1];

        // The direction comes from the argument rather than the form, and the replacement is
        // cleared so this call never replaces anything.
        info.backwards = backwards;
        info.replacement = null;

        // true is passed here and in start(). The wrap path in findNext and highlightAll pass
        // false, which the wrap comment describes as searching from the other end.
        SearchReplaceText srt = SearchUtil.createSearchReplaceText(
            docView, true, info, matcher);
        if (srt == null) {
            return false;
        }

        TextOffset[] matchOffsets = findNext(srt, info, matcher);
        if (matchOffsets == null) {
            docView.showStatus(Msg.msg("SRP.searchedTextNotFound",
                ShowStatus.shorten(info.searched, 20)));
            return false;
        }

        docView.showStatus("");

        // matchOffsets holds the (begin, end) pair of the hit. Forwards, the mark goes on begin
        // and the dot on end; backwards they swap. Example: a hit spanning offsets 5 to 9 leaves
        // the caret at 9 forwards and at 5 backwards, ready for the next search in the same
        // direction.
        int m, d;
        if (info.backwards) {
            m = 1;
            d = 0;
        } else {
            m = 0;
            d = 1;
        }

        TextOffset mark = matchOffsets[m];
        TextOffset dot = matchOffsets[d];

        // The location is captured before the selection moves and added only after it does, so the
        // history records where the user jumped from.
        NavigationHistory.Location beforeLocation = null;
        NavigationHistory history =
            docView.getCommandEnv().getNavigationHistory();
        if (history != null) {
            beforeLocation = NavigationHistory.locationFromMarks(
                docView.getMarkManager());
        }

        // From mark to dot.

        docView.selectShowText(mark.text, mark.offset, dot.text, dot.offset);

        if (history != null) {
            history.add(beforeLocation);
        }
        
        return true;
    }
    
    // Finds the next hit, offering to wrap the search when nothing is found.
    
    protected TextOffset[] findNext(
        SearchReplaceText searchReplaceText, SearchReplaceForm.Info info,
        Matcher matcher)
    {
        // Wrapping is offered only when this first search fails and the wrapSearch option is on.
        // If the user declines, or the new cursor cannot be built, the result stays null.
        TextOffset[] matchOffsets = searchReplaceText.search();
        
        if (matchOffsets == null && info.wrapSearch) {
            String msg = Msg.msg("SRP.searchedTextNotFound",
                ShowStatus.shorten(info.searched, 20));
            
            String confirm;
            if (info.backwards) {
                confirm = msg + "\n" + 
                    Msg.msg("SRP.confirmWrapSearchFromEnd");
            } else {
                confirm = msg + "\n" +
                    Msg.msg("SRP.confirmWrapSearchFromBegin");
            }
            
            if (Alert.confirm(docView.getDialogParent(), confirm)) {
                // Build it again, searching from the other end.
                SearchReplaceText wrapped = SearchUtil.createSearchReplaceText(
                        docView, false, info, matcher);
                if (wrapped != null) {
                    // Only the session's own cursor is replaced by the wrapped one, so later skip
                    // and replace calls continue from it. A temporary cursor such as findAgain's
                    // is not stored.
                    if (searchReplaceText == this.searchReplaceText) {
                        this.searchReplaceText = wrapped;
                    }
                    
                    matchOffsets = wrapped.search();
                }
            }
        }
        
        return matchOffsets;
    }
    
    ////////////////////////////////////////////////////////////////////////
    /// Actions
    ////////////////////////////////////////////////////////////////////////
    
    protected Object[] getSearchReplaceInfo() {
        // Returns {info, matcher}, or null after marking the searched field as bad. An empty
        // searched text also shows an error, while a pattern that fails to compile only marks the
        // field.
        SearchReplaceForm.Info info = searchReplaceForm.getInfo();
        if (info.searched.length() == 0) {
            JTextField searchedField = searchReplaceForm.getSearchedField();
            DialogUtil.badField(searchedField);
            Alert.showError(docView.getDialogParent(),
                    Msg.msg("SRP.noSearchedText"));
            return null;
        }

        Matcher matcher = null;
        if (info.regularExpression) {
            // Compile now.
            matcher = SearchUtil.createMatcher(info.searched, 
                    info.ignoreCase, docView.getDialogParent(), null);
            if (matcher == null) {
                JTextField searchedField = searchReplaceForm.getSearchedField();
                DialogUtil.badField(searchedField);
                return null;
            }
        }

        // The histories are updated only after validation passes, so rejected input is not
        // recorded. The replacement is null here for a plain search.
        searchReplaceForm.addToSearchHistory(info.searched);
        searchReplaceForm.addToReplaceHistory(info.replacement);

        return new Object[] { info, matcher };
    }
    
    /**
     * Handles the commands of the buttons, of the function keys and of
     * the search-replace form.
     */
    public void actionPerformed(ActionEvent event) {
        // Commands arrive from the buttons, the F-key bindings and the form. Unknown commands are
        // ignored.
        String command = event.getActionCommand();

        if ("start".equals(command)) {
            start();
        } else if ("stop".equals(command)) {
            stop();
        } else if ("skip".equals(command)) {
            skip();
        } else if ("skipElement".equals(command)) {
            skipElement();
        } else if ("replace".equals(command)) {
            replace();
        } else if ("replaceAll".equals(command)) {
            replaceAll();
        } else if ("cancel".equals(command)) { // just in case
            cancel();
        }
    }
    
    protected boolean start() {
        // The session is marked as running before validation, so each failure path below must call
        // setDone(true) to restore the idle buttons. searchFailed does this as well.
        setDone(false);

        Object[] result = getSearchReplaceInfo();
        if (result == null) {
            setDone(true);
            return false;
        }

        this.searchReplaceInfo = (SearchReplaceForm.Info) result[0];
        this.matcher = (Matcher) result[1];

        // setDone left both replace buttons disabled; they are enabled again only when a
        // replacement was given.
        if (searchReplaceInfo.replacement != null) {
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
        }

        searchReplaceText = SearchUtil.createSearchReplaceText(docView,
                true, searchReplaceInfo, matcher);
        if (searchReplaceText == null) {
            setDone(true);
            return false;
        }

        TextOffset[] matchOffsets =
                findNext(searchReplaceText, searchReplaceInfo, matcher);

        if (matchOffsets == null) {
            searchFailed();
            return false;
        } else {
            // highlightAll rereads the form rather than searchReplaceInfo, and does nothing unless
            // the highlight-all option is on.
            highlightAll();

            // The same before/after history pattern as in findAgain, wrapped around the first
            // selection of the session.
            NavigationHistory.Location beforeLocation = null;
            NavigationHistory history =
                    docView.getCommandEnv().getNavigationHistory();
            if (history != null) {
                beforeLocation = NavigationHistory.locationFromMarks(
                        docView.getMarkManager());
            }

            searchSuccessful(matchOffsets);

            if (history != null) {
                history.add(beforeLocation);
            }
        }

        return true;
    }
    
    protected void searchFailed() {
        // The message reads searchReplaceInfo, so it must be built before setDone(true) clears
        // that field.
        docView.showStatus(Msg.msg("SRP.searchedTextNotFound",
                ShowStatus.shorten(searchReplaceInfo.searched, 20)));

        setDone(true);
    }
    
    protected void searchSuccessful(TextOffset[] matchOffsets) {
        docView.showStatus("");

        int m, d;
        // The same begin/end swap as in findAgain: backwards, the caret ends at the beginning of
        // the hit.
        if (searchReplaceInfo.backwards) {
            m = 1;
            d = 0;
        } else {
            m = 0;
            d = 1;
        }

        // The hit's bounds are kept as copies, made with copy(), in the session fields.
        selectionMark = matchOffsets[m].copy();
        selectionDot = matchOffsets[d].copy();

        // From mark to dot.

        docView.selectShowText(
                selectionMark.text, selectionMark.offset,
                selectionDot.text, selectionDot.offset);
    }

    /**
     * Hit i gets two marks, prefix 0 plus i at its begin and prefix 1 plus i at its end. For
     * example, the third hit yields "highlight.hit2" and "highlight2.hit2". unhighlightAll removes
     * them by these prefixes.
     */
    protected static final String[] HIT_HIGHLIGHT_PREFIXES = {
        "highlight.hit", "highlight2.hit"
    }; // ( begin, end ) offset pairs
    
    protected void highlightAll() {
        if (docView == null) return;
        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) return;
        
        // Uses the current form options rather than the session copy, and stops early when the
        // searched text is empty or highlight-all is off.
        SearchReplaceForm.Info info = searchReplaceForm.getInfo();
        if (info.searched.length() == 0) {
            return;
        }
        
        if (!info.highlightAll) return;
        
        Matcher m = null;
        if (info.regularExpression) {
            // No dialog parent is passed to createMatcher, and a null matcher just skips
            // highlighting without marking any field.
            m = SearchUtil.createMatcher(info.searched, info.ignoreCase,
                    null, null);
            if (m == null) {
                return;
            }
        }
        
        // A cursor separate from searchReplaceText, used up by the loop below, so the session's
        // position is not advanced by highlighting.
        SearchReplaceText srt = SearchUtil.createSearchReplaceText(
            docView, false, info, m, null, null);
        if (srt == null) {
            return;
        }
        
        // Removing the old marks and setting the new ones happen inside the same beginMark/endMark
        // pair.
        markManager.beginMark();
        
        unhighlightAll();
        
        int count = 0;
        TextOffset[] matchOffsets;
        while ((matchOffsets = srt.search()) != null) {
            // Hits are numbered from 0 in the order search() returns them, until it returns null.
            String id = Integer.toString(count++);
            markManager.set(HIT_HIGHLIGHT_PREFIXES[0] + id, 
                matchOffsets[0].text, matchOffsets[0].offset);
            markManager.set(HIT_HIGHLIGHT_PREFIXES[1] + id, 
                matchOffsets[1].text, matchOffsets[1].offset);
        }
        
        markManager.endMark();
    }
    
    protected void unhighlightAll() {
        if (docView != null) {
            MarkManager markManager = docView.getMarkManager();
            if (markManager != null) {
                markManager.beginMark();
                markManager.removeAll(HIT_HIGHLIGHT_PREFIXES);
                markManager.endMark();
            }
        }
    }

    /**
     * stop is the command the start button and F2 send during a session; it simply cancels.
     */
    protected void stop() {
        cancel();
    }

    protected void skip() {
        // Guarded because the F3 binding can fire while the panel is idle and searchReplaceText is
        // null.
        if (done) return;

        TextOffset[] matchOffsets =
                findNext(searchReplaceText, searchReplaceInfo, matcher);
        if (matchOffsets == null) {
            searchFailed();
        } else {
            searchSuccessful(matchOffsets);
        }
    }

    protected void skipElement() {
        if (done) return;

        // Unlike skip, this does not go through findNext, so it never offers to wrap.
        TextOffset[] matchOffsets = searchReplaceText.skipElement();

        if (matchOffsets == null) {
            searchFailed();
        } else {
            searchSuccessful(matchOffsets);
        }
    }
    
    protected void replace() {
        if (done) return;

        // The current hit is about to be replaced, so its stored bounds no longer apply.
        selectionMark = null;
        selectionDot = null;

        TextRange replacementRange = searchReplaceText.replace();
        // The undo step is labelled only when a replacement actually happened.
        if (replacementRange != null) {
            docView.describeUndo(Msg.msg("SRP.searchReplaceText"));
        }

        // After each replacement, the same cursor moves on to the next hit, possibly wrapping.
        TextOffset[] matchOffsets =
                findNext(searchReplaceText, searchReplaceInfo, matcher);

        if (matchOffsets != null) {
            searchSuccessful(matchOffsets);
        } else {
            // The message reads searchReplaceText and searchReplaceInfo, so it is built before
            // setDone(true) clears them. The count covers every replacement made during the
            // session.
            String msg = Msg.msg("SRP.replacedText",
                    Integer.valueOf(
                            searchReplaceText.getReplacementCount()),
                    ShowStatus.shorten(searchReplaceInfo.searched, 20));

            setDone(true);
            
            // The replacement range lies in one text node, from offset to offset + count. For
            // example, offset 10 and count 4 select offsets 10 to 14.
            if (replacementRange != null) {
                // Show inserted text.
                docView.selectShowText(
                    replacementRange.text,
                    replacementRange.offset,
                    replacementRange.text,
                    replacementRange.offset + replacementRange.count);
            }

            docView.showStatus(msg);
        }
    }

    protected void replaceAll() {
        if (done) return;

        selectionMark = null;
        selectionDot = null;

        // Replaces every remaining hit in one call. An empty array leaves the undo step unlabelled
        // and the selection unchanged.
        TextRange[] replacementRanges = searchReplaceText.replaceAll();
        if (replacementRanges.length > 0) {
            docView.describeUndo(Msg.msg("SRP.searchReplaceAllText"));
        }

        // Built before setDone(true), which clears searchReplaceText and searchReplaceInfo; the
        // count includes any single replacements made earlier in the session.
        String msg = Msg.msg("SRP.replacedText",
                Integer.valueOf(searchReplaceText.getReplacementCount()),
                ShowStatus.shorten(searchReplaceInfo.searched, 20));

        setDone(true);
        
        if (replacementRanges.length > 0) {
            // Show inserted text.
            TextRange lastReplacement =
                replacementRanges[replacementRanges.length-1];
            docView.selectShowText(
                lastReplacement.text,
                lastReplacement.offset,
                lastReplacement.text,
                lastReplacement.offset + lastReplacement.count);
        }

        docView.showStatus(msg);
    }

    public void cancel() {
        // Public so the host can end a session, for example when the pane is hidden. It does
        // nothing while idle.
        if (done == false) {
            setDone(true);
        }
    }
}
