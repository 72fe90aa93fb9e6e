/*
 * Keeps spelling marks on an XML document up to date while it is edited. setDocument attaches this
 * object as a document, context-change and undo listener, walks the tree to queue each checkable
 * text, comment or processing-instruction node with its language, and schedules a check. The
 * listener methods requeue nodes touched by edits. checkTextNodes later runs on the Swing event
 * thread, drains the queue, applies auto-replacements and records each misspelled word as a
 * start/end mark pair kept per node. popupMenu finds the marked word under the mouse, and
 * PopupMenuCommand applies replace, ignore, learn or auto-correct to every matching word in the
 * same language.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.util.Console;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandItem;
import com.obdelio.xmledit.control.CommandMenu;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.ClosingDocumentEvent;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.UndoEvent;
import com.obdelio.xmledit.edit.UndoListener;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmleditapp.cmd.spell.SimpleCharSequence;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;
import com.obdelio.xmleditapp.cmd.spell.WordLearnedEvent;
import com.obdelio.xmleditapp.spellchecker.SpellChecker;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Listener state is valid only between a successful setDocument(document) and setDocument(null).
 * The listener methods use the maps and the mark manager set up there.
 */
final class AutoSpellChecker
    implements DocumentListener, ContextChangeListener, UndoListener
{
    /**
     * Queue entry pairing a text node with the language found for it when it was collected. A null
     * language makes checkTextNodes fall back to the last selected language.
     */
    private static final class Unchecked implements Comparable<Unchecked>
    {
        public final TextNode textNode;
        // null if we don't know and we don't yet care
        public final String language;

        public Unchecked(TextNode textNode, String language)
        {
            this.textNode = textNode;
            this.language = language;
        }

        /**
         * Orders entries by language so that sorting groups nodes of the same language. A null
         * language compares as "???", so all such entries land together; '?' precedes letters in
         * String order, so "???" sorts before "en".
         */
        public int compareTo(Unchecked that)
        {
            String thisLang = (this.language == null) ? "???" : this.language;
            String thatLang = (that.language == null) ? "???" : that.language;
            return thisLang.compareTo(thatLang);
        }
    }

    // Public -----------------------------------------------------------------

    public void setDocument(Document document)
    {
        // Detaching comes first: the pending check is cancelled, marks are removed, listeners are
        // unregistered, per-document state is cleared and the spell checker is handed back, so a
        // later attach starts from scratch.
        if (this.document != null) {
            cancelCheck();
            
            markManager.removeContextChangeListener(this);
            // removeAllMarks runs while markManager and textNodeToLocations are still set; both
            // are cleared just below.
            removeAllMarks();
            
            UndoManager undoManager = (UndoManager)
                this.document.getProperty(
                    com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);
            if (undoManager != null)
                undoManager.removeUndoListener(this);
            this.document.removeDocumentListener(this);

            fixingErrors = false;
            editSequence = false;
            undoingAction = false;
            textNodeToLocations = null;
            textNodeToUnchecked = null;
            markCounter = 0;
            // initOptions(null) resets every option field to its off value.
            initOptions(null);
            
            this.document = null;
            this.markManager = null;

            if (spellCheck != null) {
                SpellCheckEnv.resetSpellChecker(spellCheck);
                spellCheck = null;
            }
        }

        if (document != null) {
            MarkManager markManager = (MarkManager)
                document.getProperty(
                    com.obdelio.xmledit.edit.Constants.MARK_MANAGER_PROPERTY);
            // A MarkManager property that is not itself a registered listener of the document is
            // treated as absent. Activation then stops with an error message and leaves this
            // object detached.
            if (markManager != null) {
                if (document.indexOfDocumentListener(markManager, false) < 0)
                    markManager = null;
            }

            if (markManager == null) {
                DocumentView.getCommandEnv(document, true).getConsole().
                    showMessage(
                        "AutoSpellChecker cannot be activated for " +
                        "'" + document.getSourceURL() +"': " +
                        "no MarkManager yet or MarkManager not yet " +
                        "registered as a DocumentListener",
                        Console.MessageType.ERROR);
                return;
            }
            
            // The assignment sits inside the condition, so newSpellChecker runs only when
            // languages exist. A null spell checker also aborts activation.
            if (!SpellCheckEnv.hasAvailableLanguages() ||
                (spellCheck = SpellCheckEnv.newSpellChecker()) == null) {
                // We don't have any available language.
                markManager = null;

                DocumentView.getCommandEnv(document, true).getConsole().
                    showMessage(
                        "AutoSpellChecker cannot be activated for " +
                        "'" + document.getSourceURL() +"': " +
                        "cannot find any dictionary.",
                        Console.MessageType.ERROR);
                return;
            }

            // Options are read before collecting, because the collect methods depend on
            // languageAttributes, checkComments, checkedProcessingInstructions and
            // skippedElements.
            initOptions(document);

            // Identity maps key text nodes by reference, so two nodes with equal content stay
            // distinct entries.
            textNodeToUnchecked = new IdentityHashMap<TextNode, Unchecked>();
            textNodeToLocations = new IdentityHashMap<TextNode, TextLocation[]>();
            markCounter = 0;

            // document and markManager are set before the listeners are registered, because the
            // listener methods use them.
            this.document = document;
            this.markManager = markManager;

            document.addDocumentListener(this, false);
            markManager.addContextChangeListener(this);

            UndoManager undoManager = (UndoManager)
                document.getProperty(
                    com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);
            if (undoManager != null)
                undoManager.addUndoListener(this);

            // Queues every checkable node of the whole tree, starting with the root's language,
            // then schedules one deferred check for all of them.
            Element rootElement = document.getRootElement();
            collectTextNodes(rootElement, lookupLang(rootElement));

            if (textNodeToUnchecked.size() > 0)
                scheduleCheck();
        }        
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * The shared point field is filled because getMisspelledText may move its y coordinate. Here
     * it only matters whether a misspelled highlight lies under (x, y).
     */
    public boolean canPopupMenu(DocumentView documentView, int x, int y)
    {
        point.x = x;
        point.y = y;
        
        TextRange textRange = getMisspelledText(documentView, point);
        return (textRange != null);
    }

    /**
     * Builds and shows the context menu for the misspelled word under (x, y). Nothing appears if
     * there is no marked word there or no usable language.
     */
    public void popupMenu(DocumentView documentView, int x, int y)
    {
        point.x = x;
        point.y = y;
        
        TextRange textRange = getMisspelledText(documentView, point);
        if (textRange == null)
            return;

        // Suggestions use the element's language, or else the last language the user selected.
        // With neither, or if the spell checker cannot switch to it, no menu appears.
        String misspelledTextLang =
            lookupLang(textRange.text.getParentElement());
        if (misspelledTextLang == null)
            misspelledTextLang = SpellCheckEnv.getLastSelectedLanguage();
        if (misspelledTextLang == null)
            return;
        
        if (!SpellCheckEnv.selectLanguage(spellCheck, misspelledTextLang))
            return;

        String[] suggestions = null;

        // Suggestions come from rescanning the whole node text and stopping at the misspelled word
        // whose start equals the marked offset. Result codes 2 and 3 are the misspelled cases, and
        // 0 ends the scan.
        char[] chars = textRange.text.getTextChars();
        charSeq.initialize(chars, 0, chars.length);
        spellCheck.setInput(charSeq);
        gotWord:
        for (;;) {
            switch (spellCheck.checkNext()) {
            case 0:
                // No more words.
                break gotWord;
            case 2:
            case 3:
                // Misspelled word: is it the one under the mouse?
                if (spellCheck.getPosition() == textRange.offset) {
                    suggestions = spellCheck.getSuggestions();
                    break gotWord;
                }
                break;
            default:
                break;
            }
        }
        // Detach chars from charSeq
        charSeq.initialize(null, 0, 0);
        
        // One command object serves every menu item. The item's command string ("replace",
        // "replace <word>", "ignore", "learn", "autoCorrect <word>") selects the action.
        Command command = new PopupMenuCommand(textRange, misspelledTextLang);
        CommandItem[] items;

        int replacementItemCount = 0;
        int autoCorrectItemCount = 0;
        // With no suggestions there are four items: the no-suggestions entry, separator, ignore
        // and learn. Otherwise there are up to ten suggestions plus separator, ignore, learn and
        // the auto-correct submenu; for example, 3 suggestions give 7 items.
        if (suggestions == null || suggestions.length == 0) {
            items = new CommandItem[4];
            replacementItemCount = 0;
        } else {
            replacementItemCount = Math.min(10, suggestions.length);
            autoCorrectItemCount = replacementItemCount;
            
            items = new CommandItem[replacementItemCount + 4];
        }

        int nitem = 0;

        if (replacementItemCount == 0) {
            // The bare "replace" command has nothing after its prefix, so prepareCommand leaves
            // replacement null and returns false for this item.
            items[nitem++] = new CommandItem(Msg.msg("noSuggestions"),
                                             null, null, null,
                                             command, "replace");
        } else {
            for (int i = 0; i < replacementItemCount; ++i) {
                String suggestion = suggestions[i];
                items[nitem++] = new CommandItem(suggestion,
                                                 null, null, null,
                                                 command,
                                                 "replace " + suggestion);
            }
        }
        
        // separator
        items[nitem++] = new CommandItem();
        
        items[nitem++] = new CommandItem(Msg.msg("ignore"),
                                         null, null, null,
                                         command, "ignore");

        items[nitem++] = new CommandItem(Msg.msg("learn"),
                                         null, null, null,
                                         command, "learn");
        
        // The auto-correct submenu repeats the same suggestions. Choosing one stores an
        // auto-replacement and also replaces every matching marked word.
        if (autoCorrectItemCount > 0) {
            CommandItem[] autoCorrectItems =
                new CommandItem[autoCorrectItemCount];
            for (int i = 0; i < autoCorrectItemCount; ++i) {
                String suggestion = suggestions[i];

                autoCorrectItems[i] = new CommandItem(suggestion,
                                                      null, null, null,
                                                      command,
                                                      "autoCorrect " +
                                                      suggestion);
            }

            items[nitem++] =
                new CommandMenu(Msg.msg("autoCorrect"), autoCorrectItems);
        }
        
        CommandMenu cmdMenu = new CommandMenu(null, items);
        // point.y was moved by getMisspelledText to the bottom edge of the word's highlight.
        CommandMenu.showMenu(cmdMenu, documentView, point.x, point.y);
    }    

    /**
     * Menu action for one misspelled word in one language. The replacement chosen by
     * prepareCommand is kept in a field and read by the executeCommand call that follows.
     */
    private final class PopupMenuCommand implements Command
    {
        /**
         * The bad word is copied out of the node's text using the marked range. Replacing is
         * allowed only if that node is editable.
         */
        public PopupMenuCommand(TextRange textRange,
                                String misspelledTextLang)
        {
            badWord = new String(textRange.text.getTextChars(),
                                 textRange.offset, textRange.count);
            canReplace = textRange.text.isEditable();
            this.misspelledTextLang = misspelledTextLang;
        }

        /**
         * Used when a word is learned elsewhere. canReplace is false, so replace and auto-correct
         * commands are refused and only ignore and learn go ahead.
         */
        public PopupMenuCommand(String badWord, String misspelledTextLang)
        {
            this.badWord = badWord;
            this.misspelledTextLang = misspelledTextLang;
            this.canReplace = false;
        }

        /**
         * Returns true for commands without a replacement, such as ignore and learn. For "replace
         * their" the prefix length is 7, so replacement is substring(8) = "their". Replace and
         * auto-correct are enabled only if a replacement exists and the text can be edited.
         */
        public boolean prepareCommand(Gadget gadget, String cmd, int x, int y)
        {
            replacement = null;
            
            String cmdPrefix = "replace";
            if (cmd.startsWith(cmdPrefix)) {
                // ok
            } else {
                cmdPrefix = "autoCorrect";
                if (cmd.startsWith(cmdPrefix)) {
                    // ok
                } else
                    return true;
            }
            
            if (cmd.length() > cmdPrefix.length() + 1)
                replacement = cmd.substring(cmdPrefix.length() + 1);
            
            return replacement != null && canReplace;
        }

        public CommandResult executeCommand(Gadget gadget,
                                            String cmd, int x, int y)
        {
            // The gadget is cast to DocumentView, so this command must run from a document view.
            DocumentView documentView = (DocumentView) gadget;

            // Ignore learns the word without persisting it, learn persists it, and auto-correct
            // stores the mapping badWord -> replacement. A plain replace changes no dictionary
            // state.
            if ("ignore".equals(cmd)) {
                spellCheck.learnWord(badWord, false);
            } else if ("learn".equals(cmd)) {
                spellCheck.learnWord(badWord, true);
            } else if (cmd.startsWith("autoCorrect")) {
                spellCheck.learnAutoReplacement(badWord, replacement);
            }

            // Right now, we have not yet removed from textNodeToLocations
            // the TextLocations of the bad word.

            fixingErrors = true;
            // Mark and edit batches are opened lazily on the first match and closed once after the
            // loop, so one command forms at most one undoable edit.
            boolean markBegun = false;
            boolean editBegun = false;

            // Replacing a word by itself becomes no edit, but the word's marks are still removed.
            if (replacement != null && replacement.equals(badWord))
                replacement = null;

            for (Iterator<Map.Entry<TextNode, TextLocation[]>>
                     i = textNodeToLocations.entrySet().iterator();
                 i.hasNext(); ) {

                Map.Entry<TextNode, TextLocation[]> entry = i.next();
                TextNode textNode = entry.getKey();
                Element parentEl = textNode.getParentElement();

                // Only nodes whose current language equals the menu's language are touched; the
                // last selected language stands in when none is set. The same spelling in another
                // language keeps its mark.
                String textLang = lookupLang(parentEl);
                if (textLang == null)
                    textLang = SpellCheckEnv.getLastSelectedLanguage();
                if (!textLang.equals(misspelledTextLang))
                    continue;

                // locations holds start/end mark pairs at even/odd indices, so j steps by two.
                // Each pair whose covered text equals badWord is edited and dropped.
                TextLocation[] locations = entry.getValue();
                int nusedLoc = locations.length;
                int j = 0;
                while (j < locations.length) {
                    TextLocation startLoc = locations[j];
                    TextLocation endLoc = locations[j + 1];

                    int offset = startLoc.getOffset();
                    int count = endLoc.getOffset() - offset;

                    String text = new String(textNode.getTextChars(),
                                             offset, count);
                    if (text.equals(badWord)) {
                        if (!markBegun) {
                            markBegun = true;
                            markManager.beginMark();
                        }

                        if (replacement != null) {
                            if (!editBegun) {
                                editBegun = true;
                                document.beginEdit();
                            }
                            textNode.replaceText(offset, count, replacement);
                        }

                        // Removed pairs are nulled and counted out of nusedLoc so that the array
                        // can be compacted below.
                        startLoc.remove();
                        endLoc.remove();

                        locations[j + 1] = null;
                        locations[j] = null;

                        nusedLoc -= 2;
                    }

                    j += 2;
                }

                // Compaction example: six entries (three words) with one word matched give
                // nusedLoc 4 and a new four-entry array. When nothing is left, the map entry is
                // removed through the iterator, which is allowed during iteration.
                if (nusedLoc != locations.length) {
                    if (nusedLoc == 0)
                        i.remove();
                    else {
                        // Do not keep too many unused Mark's around.
                        TextLocation[] newLocations =
                            new TextLocation[nusedLoc];
                        int l = 0;
                        for (j = 0; j < locations.length; j += 2) {
                            TextLocation startLoc = locations[j];
                            if (startLoc != null) {
                                TextLocation endLoc = locations[j + 1];
                                
                                newLocations[l++] = startLoc;
                                newLocations[l++] = endLoc;
                            }
                        }

                        entry.setValue(newLocations);
                    }
                }
            } // For each TextNode

            // endEdit closes the batch, and the undo entry is then named after the spelling fix.
            if (editBegun) {
                document.endEdit();
                documentView.describeUndo(Msg.msg("fixSpelling"));
            }

            if (markBegun)
                markManager.endMark();

            // Clearing fixingErrors re-enables the listeners; any nodes still queued are then
            // checked.
            fixingErrors = false;

            if (textNodeToUnchecked.size() > 0)
                scheduleCheck();

            return CommandResult.DONE;
        }

        // private ---------------------------------------------------------------

        private String badWord;
        private boolean canReplace;
        private String misspelledTextLang;

        private String replacement;
    } // class PopupMenuCommand

    // DocumentListener -------------------------------------------------------

    public void editStarted(EditEvent event, int index)
    {
        // Edits made by this class itself are ignored here and in the other listener methods
        // guarded by fixingErrors.
        if (fixingErrors)
            return;

        // While an edit sequence is open, the listeners only queue nodes; editCompleted schedules
        // the check once at the end.
        editSequence = true;
    }
    
    public void editCompleted(EditEvent event, int index)
    {
        if (fixingErrors)
            return;

        editSequence = false;

        if (textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    // ElementListener --------------------------------------------------------

    public void inclusionUpdated(InclusionUpdatedEvent event,
                                 int index)
    {
        // Old children and their descendants leave the queue and lose their marks. New children
        // are queued unless the element that decides for them, or one of its ancestors, matches
        // skippedElements.
        if (fixingErrors)
            return;
        
        Node[] oldChildren = event.getOldChildren();
        for (int i = 0; i < oldChildren.length; ++i)
            uncollectNode(oldChildren[i]);

        Node[] newChildren = event.getNewChildren();
        for (int i = 0; i < newChildren.length; ++i) {
            Node newChild = newChildren[i];

            // For a non-element child, its parent element decides both skipping and language.
            Element el = (newChild.getType() == Node.Type.ELEMENT) ?
                (Element) newChild : newChild.getParentElement();
            if (!hasSkippedAncestor(el))
                collectNode(newChild, lookupLang(el));
        }
        
        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    public void treeChanged(TreeEvent event, int index)
    {
        if (fixingErrors)
            return;

        // Events without an element source are ignored.
        if (event.getElementSource() == null)
            return;
        
        Node oldChild = event.getOldChild();
        if (oldChild != null)
            uncollectNode(oldChild);

        Node newChild = event.getNewChild();
        if (newChild != null) {
            Element el = (newChild.getType() == Node.Type.ELEMENT) ?
                (Element) newChild : newChild.getParentElement();
            if (!hasSkippedAncestor(el))
                collectNode(newChild, lookupLang(el));
        }
        
        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    public void elementNameChanged(ElementNameEvent event, int index)
    {
        if (fixingErrors)
            return;
        
        Element el = event.getElementSource();
        if (el == null)
            return;

        // A renamed element may start or stop matching skippedElements, so its content is dropped
        // and collected again.
        uncollectNode(el);

        if (!hasSkippedAncestor(el))
            collectNode(el, lookupLang(el));
        
        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    public void attributeChanged(AttributeEvent event, int index)
    {
        if (fixingErrors)
            return;
        
        // Only attribute names listed in the options matter; a change to any other attribute
        // leaves the queue untouched.
        if (languageAttributes == null ||
            !containsName(languageAttributes, event.getName()))
            return;
        
        Element el = event.getElementSource();
        // All text below the element is requeued with the language now in effect, so it is checked
        // again.
        if (!hasSkippedAncestor(el))
            collectTextNodes(el, lookupLang(el));

        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    /**
     * Compares by reference, so a Name matches only if it is the very same object as one in the
     * options.
     */
    private static boolean containsName(Name[] names, Name name)
    {
        for (Name n: names) {
            if (n == name)
                return true;
        }
        return false;
    }

    // TextListener -----------------------------------------------------------
    
    public void textChanged(TextEvent event, int index)
    {
        if (fixingErrors)
            return;
        
        TextNode textNode = event.getTextSource();

        // Comments are checked only if enabled, and processing instructions only if their target
        // is a key of checkedProcessingInstructions. This is the same filter as in
        // collectTextNode.
        if ((textNode.getType() == Node.Type.COMMENT && !checkComments) ||
            (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION &&
             (checkedProcessingInstructions == null ||
              !checkedProcessingInstructions.
                containsKey(((ProcessingInstruction) textNode).
                                getTarget())))) {
            return;
        }

        // Typing or deleting a single letter or digit does not schedule a
        // check right away; only the marks around the edit are dropped.
        boolean check = true;
        boolean insertion = false;

        // For example, typing the letters of "teh" sets check to false each time, while typing the
        // following space leaves check true and schedules the check.
        switch (event.getType()) {
        case TEXT_INSERTED: {
            insertion = true;
            String newString = event.getNewString();
            if (newString.length() == 1 &&
                Character.isLetterOrDigit(newString.charAt(0))) {
                check = false;
            }
        } break;
        case TEXT_DELETED: {
            String oldString = event.getOldString();
            if (oldString.length() == 1 &&
                Character.isLetterOrDigit(oldString.charAt(0))) {
                check = false;
            }
        } break;
        case TEXT_REPLACED: {
            String oldString = event.getOldString();
            String newString = event.getNewString();
            if (oldString.length() == 1 &&
                Character.isLetterOrDigit(oldString.charAt(0)) &&
                newString.length() == 1 &&
                Character.isLetterOrDigit(newString.charAt(0))) {
                check = false;
            }
        } break;
        default:
            break;
        }

        // Without a check, marks whose range touches the edit offset are dropped at once, before
        // the word is checked again.
        if (!check) {
            TextLocation[] locations = textNodeToLocations.get(textNode);
            if (locations != null) {
                int offset = event.getOffset();
                int n = locations.length;
                int nusedLoc = n;
                
                int i = 0;
                while (i < n) {
                    TextLocation startLoc = locations[i];
                    TextLocation endLoc = locations[i + 1];

                    // A pair with either mark already removed by the mark manager is discarded
                    // whole.
                    if (startLoc.isRemoved() || endLoc.isRemoved()) {
                        startLoc.remove();
                        endLoc.remove();

                        locations[i + 1] = null;
                        locations[i] = null;

                        nusedLoc -= 2;
                    } else {
                        int start = startLoc.getOffset();
                        int end = endLoc.getOffset();

                        boolean dispose;
                        // For a mark over offsets 4..7, an insertion at 3 through 7 disposes it,
                        // but a deletion only at 4 through 7. The position just before the word
                        // counts for insertions only.
                        if (insertion)
                            dispose = (offset >= start - 1 && offset <= end);
                        else
                            dispose = (offset >= start && offset <= end);
                        
                        if (dispose) {
                            startLoc.remove();
                            endLoc.remove();

                            locations[i + 1] = null;
                            locations[i] = null;

                            nusedLoc -= 2;
                        }
                    }

                    i += 2;
                }

                // Same compaction as in executeCommand: a smaller array holding only the surviving
                // pairs, or no entry at all.
                if (nusedLoc != n) {
                    if (nusedLoc == 0)
                        textNodeToLocations.remove(textNode);
                    else {
                        // Do not keep too many unused Mark's around.
                        TextLocation[] newLocations =
                            new TextLocation[nusedLoc];
                        int l = 0;
                        for (i = 0; i < n; i += 2) {
                            TextLocation startLoc = locations[i];
                            if (startLoc != null) {
                                TextLocation endLoc = locations[i + 1];
                                
                                newLocations[l++] = startLoc;
                                newLocations[l++] = endLoc;
                            }
                        }

                        textNodeToLocations.put(textNode, newLocations);
                    }
                }
            }
        }

        // Queues the node only once; an existing entry keeps its earlier language.
        if (!textNodeToUnchecked.containsKey(textNode)) {
            Element el = textNode.getParentElement();
            if (!hasSkippedAncestor(el)) {
                String textLang = lookupLang(el);
                textNodeToUnchecked.put(textNode,
                                        new Unchecked(textNode, textLang));
            }
        }
        
        if (!editSequence && check)
            scheduleCheck();
    }

    // ProcessingInstructionListener ------------------------------------------
    
    public void processingInstructionChanged(ProcessingInstructionEvent event,
                                             int index)
    {
        if (fixingErrors)
            return;
        
        // Nothing happens unless some processing-instruction targets are checked.
        if (checkedProcessingInstructions == null)
            return;

        ProcessingInstruction pi = event.getProcessingInstructionSource();
        Element el = pi.getParentElement();
        if (!hasSkippedAncestor(el)) {
            // The instruction is dropped and added again, so it loses its marks and is requeued
            // only if its target is still among those checked.
            uncollectTextNode(pi);
            
            String textLang = lookupLang(el);
            collectTextNode(pi, textLang);
        }

        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }

    // DocumentListener -------------------------------------------------------

    public void eventHappened(DocumentEvent event, int index)
    {
        // Closing the document detaches this object; a learned-word event is applied to each view
        // of the document.
        if (event instanceof ClosingDocumentEvent)
            setDocument(null);
        else if (event instanceof WordLearnedEvent) {
            WordLearnedEvent learnEvent = (WordLearnedEvent) event;
            onWordLearned(learnEvent.word, learnEvent.wordLang,
                          learnEvent.persist);
        }
    }

    /**
     * Replays the learn or ignore action through PopupMenuCommand for each DocumentView among the
     * document's listeners. prepareCommand returns true for these commands, so each view runs
     * executeCommand, which learns the word and removes the matching marks.
     */
    private void onWordLearned(String word, String wordLang, boolean persist)
    {
        DocumentListener[] listeners =
            document.getDocumentListeners(true);
        if (listeners == null)
            return;

        Command command = new PopupMenuCommand(word, wordLang);

        String cmd = persist ? "learn" : "ignore";
        
        for (DocumentListener dl: listeners) {
            if (!(dl instanceof DocumentView))
                continue;
            
            DocumentView documentView = (DocumentView) dl;
            if (!command.prepareCommand(documentView, cmd, -1, -1))
                continue;
            
            command.executeCommand(documentView, cmd, -1, -1);
        }
    }

    // Collecting text nodes --------------------------------------------------

    private void uncollectTextNodes(Element el)
    {
        for (Node child = el.getFirstChild(); child != null;
             child = child.getNextSibling())
            uncollectNode(child);
    }

    /**
     * Text, comment and processing-instruction nodes are dropped directly and elements
     * recursively; other node types hold nothing to check.
     */
    private void uncollectNode(Node node)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION:
            uncollectTextNode((TextNode) node);
            break;
        case ELEMENT:
            uncollectTextNodes((Element) node);
            break;
        default:
            break;
        }
    }

    /**
     * Removes the node from the queue and deletes each of its marks from the mark manager by id.
     */
    private void uncollectTextNode(TextNode textNode)
    {
        textNodeToUnchecked.remove(textNode);
        TextLocation[] locations = textNodeToLocations.remove(textNode);
        if (locations != null) {
            for (int j = 0; j < locations.length; ++j)
                markManager.remove(locations[j].getId());
        }
    }

    /**
     * Tests el and each of its ancestors against skippedElements. A null el or no matcher gives
     * false.
     */
    private boolean hasSkippedAncestor(Element el)
    {
        if (skippedElements != null) {
            for (; el != null; el = el.getParentElement()) {
                if (skippedElements.match(el))
                    return true;
            }
        }
        return false;
    }

    /**
     * A language attribute found through AttributeUtil wins; otherwise the configured default is
     * used, which may be null.
     */
    private String lookupLang(Element el)
    {
        String lang = null;
        if (languageAttributes != null)
            lang = AttributeUtil.lookupAttribute(el, languageAttributes, null);
        if (lang == null)
            lang = defaultLanguage;
        return lang;
    }

    /**
     * Recursive walk in which a skipped element cuts off its whole subtree. The language passes
     * down to the children, replaced by the first language attribute set on each element.
     */
    private void collectTextNodes(Element el, String lang)
    {
        if (skippedElements != null && skippedElements.match(el))
            return;

        // A language attribute found on el overrides the inherited language.
        if (languageAttributes != null) {
            for (Name attrName : languageAttributes) {
                String value = el.getAttribute(attrName);
                if (value != null) {
                    lang = value;
                    break;
                }
            }
        }

        for (Node child = el.getFirstChild(); child != null;
             child = child.getNextSibling())
            collectNode(child, lang);
    }

    private void collectNode(Node node, String lang)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION:
            collectTextNode((TextNode) node, lang);
            break;
        case ELEMENT:
            collectTextNodes((Element) node, lang);
            break;
        default:
            break;
        }
    }

    /**
     * put replaces any earlier entry for the node, so the newest language wins.
     */
    private void collectTextNode(TextNode textNode, String lang)
    {
        if ((textNode.getType() == Node.Type.COMMENT && !checkComments) ||
            (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION &&
             (checkedProcessingInstructions == null ||
              !checkedProcessingInstructions.
                containsKey(((ProcessingInstruction) textNode).
                                getTarget())))) {
            return;
        }

        textNodeToUnchecked.put(textNode, new Unchecked(textNode, lang));
    }

    // ContextChangeListener --------------------------------------------------

    public void contextChanged(ContextChangeEvent event)
    {
        if (fixingErrors)
            return;
        
        // A context change also triggers any pending check, but not inside an edit sequence.
        if (!editSequence && textNodeToUnchecked.size() > 0)
            scheduleCheck();
    }    

    // UndoListener -----------------------------------------------------------

    public void performingUndoAction(UndoEvent event)
    {
        // While an undo action runs, checks scheduled during it are made with auto-correct off.
        undoingAction = true;
    }
    
    public void undoActionPerformed(UndoEvent event)
    {
        undoingAction = false;
    }    
    
    // private ----------------------------------------------------------------

    private Document document;
    private MarkManager markManager;
    private SpellChecker spellCheck;
    
    private Name[] languageAttributes;
    private String defaultLanguage;
    private boolean checkComments;
    private LinearHashtable<String, String> checkedProcessingInstructions;
    private ElementMatcher skippedElements;
        
    /**
     * Nodes awaiting a check. It is filled by the collect methods and the listeners and emptied by
     * checkTextNodes.
     */
    private IdentityHashMap<TextNode, Unchecked> textNodeToUnchecked;
    /**
     * Mark pairs per node: each even index is a word start and the following odd index is that
     * word's end.
     */
    private IdentityHashMap<TextNode, TextLocation[]> textNodeToLocations;
    
    /**
     * Counter for unique mark ids, reset on each setDocument.
     */
    private int markCounter;
    /**
     * True while this class edits the document or its marks, so that its own events do not requeue
     * nodes.
     */
    private boolean fixingErrors;
    /**
     * True between editStarted and editCompleted.
     */
    private boolean editSequence;
    private boolean undoingAction;
    /**
     * True while a deferred check is queued; cleared by the runnable and by cancelCheck.
     */
    private boolean checkScheduled;

    /**
     * Resets every option, then, for a document, copies the options from its SpellCheckOptions
     * property, using USE_XML_LANG when none is set. An empty languageAttributes array becomes
     * null, so later code only tests for null.
     */
    private void initOptions(Document document)
    {
        languageAttributes = null;
        defaultLanguage = null;
        checkComments = false;
        checkedProcessingInstructions = null;
        skippedElements = null;

        if (document != null) {
            SpellCheckOptions options = (SpellCheckOptions)
                document.getProperty(SpellCheckOptions.
                                     SPELL_CHECK_OPTIONS_PROPERTY);
            if (options == null)
                options = SpellCheckOptions.USE_XML_LANG;

            languageAttributes = options.languageAttributes;
            if (languageAttributes != null &&
                languageAttributes.length == 0) {
                languageAttributes = null;
            }
            defaultLanguage = options.defaultLanguage;

            checkComments = options.checkComments;
            checkedProcessingInstructions =
                options.checkedProcessingInstructions;
            skippedElements = options.skippedElements;
        }
    }

    /**
     * Deletes every recorded mark inside one mark batch; the map itself is left for the caller to
     * drop.
     */
    private void removeAllMarks()
    {
        if (textNodeToLocations.size() == 0) // optimization
            return;
        
        markManager.beginMark();
        
        for (Iterator<TextLocation[]> i =
                 textNodeToLocations.values().iterator();
             i.hasNext(); ) {
            TextLocation[] locations = i.next();
            for (int j = 0; j < locations.length; ++j) {
                TextLocation l = locations[j];
                markManager.remove(l.getId());
            }
        }
        
        markManager.endMark();
    }    

    /**
     * Reused scratch objects. getMisspelledText returns this same TextRange, so its values last
     * only until the next call.
     */
    private TextRange textRange = new TextRange();
    private Point point = new Point();
    /**
     * Initial array for toArray: it is reused when ten or fewer nodes are queued; otherwise
     * toArray allocates a larger one.
     */
    private Unchecked[] unchecked10 = new Unchecked[10];
    private SimpleCharSequence charSeq = new SimpleCharSequence();

    /**
     * Scans the view's highlights for a MisspelledTextHighlight containing the point, testing its
     * bounds first as a cheap filter before contains. The highlight's two marks give the node, the
     * offset and the length.
     */
    private TextRange getMisspelledText(DocumentView documentView,
                                        Point point)
    {
        int x = point.x;
        int y = point.y;

        Highlight[] highlights = documentView.getAllHighlights();
        for (int i = 0; i < highlights.length; ++i) {
            Highlight h = highlights[i];
            if (h instanceof MisspelledTextHighlight == false)
                continue;
            
            Rectangle bounds = h.getBounds();
            if (!(x >= bounds.x && x < bounds.x + bounds.width &&
                  y >= bounds.y && y < bounds.y + bounds.height))
                continue;
            if (h.contains(x, y)) {
                MisspelledTextHighlight misspelledH =
                    (MisspelledTextHighlight) h;
                
                TextLocation startLoc = misspelledH.getTextLocation();
                TextLocation endLoc = misspelledH.getTextLocation2();

                textRange.text = startLoc.getTextNode();
                textRange.offset = startLoc.getOffset();
                textRange.count = endLoc.getOffset() - textRange.offset;

                // Pop up the menu below the misspelled word.
                point.y = bounds.y + bounds.height - 1;
                
                return textRange;
            }
        }

        return null;
    }
    
    /**
     * Coalesces requests, so only one runnable is queued at a time, and it runs later on the Swing
     * event thread. The autoCorrect value is fixed at the moment the check is scheduled.
     */
    private void scheduleCheck()
    {
        if (!checkScheduled) {
            checkScheduled = true;

            final boolean autoCorrect = !undoingAction;
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // cancelCheck may have cleared the flag since scheduling; the runnable
                        // then does nothing.
                        if (checkScheduled) {
                            checkScheduled = false;
                            boolean checked = checkTextNodes(autoCorrect);
                            
                            // A false result means the mark limit was reached; the info message
                            // names the limit and the document.
                            if (!checked) {
                                DocumentView.
                                    getCommandEnv(document, true).
                                    showInfo(Msg.msg(
                                                 "tooManyErrors",
                                                 Integer.toString(
                                                     MARK_COUNT_LIMIT),
                                                 URLUtil.toLabel(
                                                     document.
                                                         getSourceURL())),
                                             null);
                            }
                        }
                    }
                });
        }
    }

    private void cancelCheck()
    {
        checkScheduled = false;
    }
    
    /**
     * Drains the queue and rechecks each node: old marks are removed, auto-replacements are
     * applied when allowed, and a new mark pair is added for each misspelled word. Returns false
     * only when the mark limit stopped marking.
     */
    private boolean checkTextNodes(boolean autoCorrect)
    {
        int size = textNodeToUnchecked.size();
        if (size == 0)
            return true;

        // The queue is copied and cleared before any edit, and fixingErrors keeps this pass's own
        // edits from requeueing nodes.
        Unchecked[] uncheckedNodes = textNodeToUnchecked.values().
            toArray(unchecked10);
        textNodeToUnchecked.clear();

        // Sort by lang to save many calls to spellCheck.selectLanguage.
        if (size > 1)
            Arrays.sort(uncheckedNodes, 0, size);

        boolean completed = true;
        
        fixingErrors = true;

        int initialMarkCounter = markCounter;
        boolean markBegun = false;
        boolean editBegun = false;

        // Nodes without a language use the spell checker's last selected language.
        String defaultLang = SpellCheckEnv.getLastSelectedLanguage();
        String currentLang = null;
        boolean skip = true; // current lang unknown
        
        for (int i = 0; i < size; ++i) {
            Unchecked unchecked = uncheckedNodes[i];
            TextNode textNode = unchecked.textNode;
            
            // Remove marks.
            TextLocation[] locations =
                textNodeToLocations.remove(textNode);
            if (locations != null) {
                if (!markBegun) {
                    markBegun = true;
                    markManager.beginMark();
                }

                for (int j = 0; j < locations.length; ++j) {
                    TextLocation l = locations[j];
                    markManager.remove(l.getId());
                }
            }
            
            String lang = unchecked.language;
            if (lang == null)
                lang = defaultLang;
            // selectLanguage runs only when the language changes between consecutive sorted
            // entries. A null or unselectable language skips every node that shares it.
            if (currentLang == null || !currentLang.equals(lang)) {
                currentLang = lang;
                skip = true;
                if (currentLang != null) {
                    if (SpellCheckEnv.selectLanguage(spellCheck, currentLang))
                        skip = false;
                }
            }
            if (skip)
                continue;
            
            boolean docEditable = textNode.isEditable();

            char[] chars = textNode.getTextChars();

            // Where to start scanning from. Must move forward.
            int startAt = 0;

            // Scan textNode for all past-its-limit words (i.e. words
            // which are either misspelled or auto-corrected).
            charSeq.initialize(chars, 0, chars.length);
            spellCheck.setInput(charSeq);
            gotWord:

            for (;;) {
                switch (spellCheck.checkNext()) {
                case 0:
                    // No more words.
                    break gotWord;
                    
                case 1:
                    // Word having an auto-replacement.
                    if (autoCorrect) {
                        // An auto-replacement is applied only when this check was not scheduled
                        // during an undo, the replacement differs from the word and the node is
                        // editable.
                        String word = spellCheck.getWord();
                        // getPosition is relative to the start of the current input, so adding
                        // startAt turns it into a node offset.
                        int position = startAt + spellCheck.getPosition();
                        String replacement = spellCheck.getReplacement(word);
                        if (replacement != null && !replacement.equals(word) &&
                            docEditable) {
                            if (!markBegun) {
                                markBegun = true;
                                markManager.beginMark();
                            }

                            if (!editBegun) {
                                editBegun = true;
                                document.beginEdit();
                            }

                            textNode.replaceText(position, word.length(),
                                                 replacement);

                            // Resume scanning after the replacement.
                            int endAt = position + replacement.length();
                            // Example: "teh" at offset 4 replaced by "the" gives endAt 7, so
                            // scanning restarts at 7 over the updated chars, and a word at
                            // relative position 2 lies at node offset 9.
                            chars = textNode.getTextChars();
                            charSeq.initialize(chars, endAt,
                                               chars.length - endAt);
                            spellCheck.setInput(charSeq);
                            startAt = endAt;
                        }
                    }
                    break;

                case 2:
                case 3: {
                    // Misspelled word.
                    if (initialMarkCounter == 0 &&
                        ((markCounter - initialMarkCounter) >=
                         MARK_COUNT_LIMIT)) {
                        completed = false;
                        break;
                    }

                    String word = spellCheck.getWord();
                    int position = startAt + spellCheck.getPosition();

                    if (!markBegun) {
                        markBegun = true;
                        markManager.beginMark();
                    }
                    
                    // Ids use base 36: counter 35 gives "misspelled.z" and "misspelled2.z", and 36
                    // gives suffix "10". The start mark sits at the word and the end mark just
                    // after it.
                    String count = Integer.toString(markCounter++, 36);
                    addTextLocations(
                        textNode,
                        markManager.set("misspelled." + count,
                                        textNode, position),
                        markManager.set("misspelled2." + count,
                                        textNode, position + word.length()));
                    break;
                }

                default:
                    break;
                }
            } // for (;;)
        } // For each Unchecked

        // Detach chars from charSeq.
        charSeq.initialize(null, 0, 0);
        
        // The batches close in reverse order of opening, and the undo description is set after
        // endEdit.
        if (editBegun) {
            document.endEdit();
            UndoManager.describeUndo(document, Msg.msg("fixSpelling"));
        }
        
        if (markBegun)
            markManager.endMark();
        
        fixingErrors = false;

        return completed;
    }

    /**
     * Appends a start/end pair by copying into an array two entries longer; for example, 4 entries
     * become 6. The arrays stay exactly full, which the pair loops rely on.
     */
    private void addTextLocations(TextNode textNode,
                                  TextLocation startLoc, TextLocation endLoc)
    {
        TextLocation[] locations = textNodeToLocations.get(textNode);
        if (locations == null)
            locations = new TextLocation[] { startLoc, endLoc };
        else {
            int len = locations.length;
            TextLocation[] newLocations = new TextLocation[len + 2];
            System.arraycopy(locations, 0, newLocations, 0, len);
            newLocations[len] = startLoc;
            newLocations[len + 1] = endLoc;
            locations = newLocations;
        }

        textNodeToLocations.put(textNode, locations);
    }

    // too many bad words we will say
    private static final int MARK_COUNT_LIMIT = 20000;
}
