/*
 * Counts words, non-whitespace characters and all characters in a range of document text, and
 * reports them as the result string "words nonblank chars". doExecute first resolves the range
 * into a begin text node and offset and an end text node and offset. The range comes from a node
 * selection, from a text selection, or, when there is only a caret, from the whole document. The
 * nested WordCounter then walks the text nodes from the begin node on, clamps the offsets in the
 * end nodes and adds the three totals into a shared array. Words are split with a BreakIterator
 * chosen from the document's language attribute or its spell-check options.
 */
package com.obdelio.xmleditapp.cmd.help;

import com.obdelio.util.LocaleUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckOptions;

import java.text.BreakIterator;
import java.util.Locale;

public final class CountWords extends CommandBase {
    public CountWords() {
        super(false, true);
    }

    /**
     * Enables the command only when the view has a document; doExecute later dereferences
     * view.getDocument() when it counts the whole document.
     */
    public boolean prepare(DocumentView view, String name,
                           int x, int y) {
        // Require a non-null document.

        Document document = view.getDocument();
        return document != null;
    }

    public CommandResult doExecute(DocumentView view, String param,
                                   int x, int y) {
        // Without a mark manager there is no selection or caret to resolve, so the command fails
        // instead of reporting zeros.
        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return CommandResult.FAILED;
        }

        // Default result for ranges that turn out to hold no text: all three counts are zero.
        CommandResult result = CommandResult.done("0 0 0");

        // Count words, non-whitespace characters and characters, in this
        // order.

        // ---------------------------------------------------------------
        // Selection

        TextNode beginText = null;
        // Both offsets stay -1 until a branch below fixes the two ends; every path that reaches
        // the counting step sets them.
        int beginOffset = -1;
        TextNode endText = null;
        int endOffset = -1;

        // A node selection takes precedence over a text selection; selected2, when present, marks
        // the other end of a range of siblings.
        final NodeMark selected1 = markManager.getSelected();
        if (selected1 != null) {
            Node startSib = selected1.getNode();
            Node endSib = startSib;
            final NodeMark selected2 = markManager.getSelected2();
            if (selected2 != null) {
                endSib = selected2.getNode();
            }

            // Sanity checks, in case something goes terribly wrong.
            if (endSib != startSib) {
                // checkRange validates the two nodes under the first node's parent. REVERSED means
                // the second node comes first, so the ends are swapped; any other outcome fails
                // the command.
                switch (EditUtil.checkRange(startSib.getParent(), 
                                            startSib, endSib)) {
                case OK:
                    break;
                case REVERSED: {
                    Node tmp = startSib; // swap
                    startSib = endSib;
                    endSib = tmp;
                }
                break;
                default:
                    return CommandResult.FAILED;
                }
            }

            // The range starts at offset 0 of the first text node found forwards from the start
            // node; if there is none, the selection holds no text and the zero result is returned.
            beginText = (TextNode) Traversal.traverse(startSib,
                                                      Traversal.textNodeFinder);
            if (beginText == null) {
                return result;
            }
            beginOffset = 0;

            // Walks back from the end node through its previous siblings until one yields a text
            // node by backward traversal, and never goes past the start node; the whole of that
            // text node is included.
            for (Node sib = endSib; sib != null; sib = sib.getPreviousSibling()) {
                endText = (TextNode) Traversal.traverseBackwards(
                    sib, Traversal.textNodeFinder);
                if (endText != null || sib == startSib) {
                    break;
                }
            }

            // A text node was found forwards but none backwards, so the command fails rather than
            // reporting zeros.
            if (endText == null) {
                return CommandResult.FAILED;
            }
            endOffset = endText.getTextLength();

            // The same node with equal offsets means the only text is empty, as with a text node
            // of length 0.
            if (beginText == endText && beginOffset == endOffset) {
                return result;
            }
        } else {
            // ---------------------------------------------------------------
            // Text selection

            final TextLocation dot = markManager.getDot();
            // No caret means there is nothing to count, so zeros are returned.
            if (dot == null) {
                return result;
            }

            beginText = dot.getTextNode();
            beginOffset = dot.getOffset();

            TextLocation mark = markManager.getMark();
            // Without a mark the range collapses to the caret, which the next test turns into a
            // whole-document count.
            if (mark != null) {
                endText = mark.getTextNode();
                endOffset = mark.getOffset();
            } else {
                endText = beginText;
                endOffset = beginOffset;
            }

            if (beginText == endText) {
                // A collapsed caret selects the whole document, from offset 0 of the first text
                // node under the root to the end of the last one.
                if (beginOffset == endOffset) {
                    // Count words in document.

                    Element root = view.getDocument().getRootElement();

                    beginText = (TextNode) Traversal.traverse(
                        root, Traversal.textNodeFinder);
                    if (beginText == null) {
                        return result;
                    }
                    beginOffset = 0;

                    endText = (TextNode) Traversal.traverseBackwards(
                        root, Traversal.textNodeFinder);
                    if (endText == null) {
                        return result;
                    }
                    endOffset = endText.getTextLength();
                } else {
                    // Within one text node only the offsets need ordering; for example, dot 9 and
                    // mark 4 become the range 4 to 9.
                    if (beginOffset > endOffset) {
                        // swap
                        int tmp = beginOffset;
                        beginOffset = endOffset;
                        endOffset = tmp;
                    }
                }
            } else {
                // Across nodes, checkRange orders the two locations. On REVERSED, the node and the
                // offset of each end are swapped together so that they stay paired.
                switch (EditUtil.checkRange(
                            beginText, beginOffset, endText, endOffset, null)) {
                case OK:
                    break;
                case REVERSED: {
                    // Reversed range: swap both ends.
                    {
                        // swap
                        TextNode tmp = beginText;
                        beginText = endText;
                        endText = tmp;
                    }
                    {
                        // swap
                        int tmp = beginOffset;
                        beginOffset = endOffset;
                        endOffset = tmp;
                    }
                }
                break;
                default:
                    return CommandResult.FAILED;
                }
            }
        }

        // ---------------------------------------------------------------
        // Count

        int[] counters = new int[3];
        // A fresh counter is made for each execution because it keeps the range and the break
        // iterator in fields.
        WordCounter wordCounter = new WordCounter();
        wordCounter.countWords(beginText, beginOffset, endText, endOffset, 
                               counters);

        // counters[0] holds words, [1] non-whitespace characters and [2] all characters, in that
        // order; for the text "Hi, you" the result is "2 6 7".
        String extraInfo = 
            Integer.toString(counters[0]) + " " +
            Integer.toString(counters[1]) + " " +
            Integer.toString(counters[2]);
         return CommandResult.done(extraInfo);
    }

    // ---------------------------------------------------------------------
    // #begin WordCounter

    private static final class WordCounter extends Traversal.HandlerBase {
        public WordCounter() {
        }

        /**
         * Stores the range and the caller's array in fields, picks a break iterator for the begin
         * node's language, and lets Traversal.traverseFrom hand each text node from beginText
         * onwards to processText.
         */
        public void countWords(TextNode beginText, int beginOffset, 
                               TextNode endText, int endOffset,
                               int[] counters) {
            this.beginText  = beginText;
            this.beginOffset = beginOffset;
            this.endText = endText;
            this.endOffset = endOffset;
            this.counters = counters;

            wordBreakIter = getWordBreakIterator(beginText);

            // ---------------------------------------------------------------

            counters[2] = 0;
            // The counters are reset here because the per-node countWords only adds to them.
            counters[1] = 0;
            counters[0] = 0;
            Traversal.traverseFrom(beginText, this);
        }

        // basically takes into account the document language.
        private static final BreakIterator getWordBreakIterator(Node node) {
            // Resolves a language from the node's parent element: first the spell-check options'
            // language attributes, then the options' default language. When there is no parent
            // element or document, the default word iterator is used.
            BreakIterator wordBreakIter = null;

            // try looking up document language.

            Document doc = null;
            final Element parent = node.getParentElement();
            if (parent != null) {
                doc = parent.getDocument();
            }

            if (doc == null) {
                // Use default settings.
                return BreakIterator.getWordInstance();
            }

            SpellCheckOptions options = (SpellCheckOptions)
                doc.getProperty(
                    SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
            if (options == null) {
                // Use default settings.
                options = SpellCheckOptions.USE_XML_LANG;
            }

            String lang = null;
            if (options.languageAttributes != null &&
                options.languageAttributes.length > 0) {
                // Attributes are looked up on the parent element only when the options name at
                // least one attribute; the null default leaves lang null on a miss, so the default
                // language applies.
                lang = AttributeUtil.lookupAttribute(
                    parent, options.languageAttributes, 
                    null // defaultValue
                    );
            }
            if (lang == null) {
                lang = options.defaultLanguage;
            }

            if (lang != null && lang.length() > 0) {
                // Only the language part is compared, so a value whose locale has language fr
                // picks whichever available locale with language fr comes first in
                // BreakIterator.getAvailableLocales().
                final Locale locale = LocaleUtil.getLocale(lang);

                // Use the first available locale having the same language.
                Locale[] availables = BreakIterator.getAvailableLocales();
                for (int i = 0; i < availables.length; ++i) {
                    final Locale locale2 = availables[i];
                    if (locale2.getLanguage().equals(locale.getLanguage())) {
                        wordBreakIter = BreakIterator.getWordInstance(
                            locale2);
                        break;
                    }
                }
            }

            // With no language, or no available locale of that language, the default locale's
            // iterator is used.
            if (wordBreakIter == null) {
                wordBreakIter = BreakIterator.getWordInstance();
            }
            return wordBreakIter;
        }

        /**
         * Called for each text node in traversal order. Offsets are clamped into 0..len before
         * use. The end node counts up to endOffset, or between both offsets when it is also the
         * begin node. The begin node counts from beginOffset to its end, and any node in between
         * counts in full.
         */
        public Object processText(Text text) {
            int len = text.getTextLength();

            if (text == endText) {
                if (endOffset < 0) {
                    this.endOffset = 0;
                } else if (endOffset > len) {
                    this.endOffset = len;
                }

                if (text == beginText) {
                    if (beginOffset < 0) {
                        this.beginOffset = 0;
                    } else if (beginOffset > len) {
                        this.beginOffset = len;
                    }

                    // When both ends lie in one node, the clamped offsets may be reversed, so they
                    // are ordered before counting.
                    if (beginOffset > endOffset) {
                        // swap
                        int tmp = beginOffset;
                        this.beginOffset = endOffset;
                        this.endOffset = tmp;
                    }

                    countWords(text, beginOffset, endOffset-beginOffset);

                } else {
                    countWords(text, 0, endOffset);
                }

                // End of range reached.
                return text;
            } else if (text == beginText) {
                if (beginOffset < 0) {
                    this.beginOffset = 0;
                } else if (beginOffset > len) {
                    this.beginOffset = len;
                }

                countWords(text, beginOffset, len-beginOffset);
            } else {
                countWords(text, 0, len);
            }

            // Null means the end node has not been reached yet.
            return null;
        }

        /**
         * Counts one slice of a node's characters, from sOffset up to sOffset+sLen, and adds to
         * the three counters; an empty or negative slice adds nothing.
         */
        private void countWords(Text text, int sOffset, int sLen) {
            if (sLen <= 0) {
                return;
            }

            int chars = sLen; // may exclude white chars later
            int wordLen = 0;

            // TODO Should also exclude ignorable white characters?

            final char[] buffer = text.getTextChars();
            // Non-whitespace count: a char is skipped if either isWhitespace or isSpaceChar
            // accepts it, so no-break spaces are excluded too.
            for (int i = sOffset, len = sOffset + sLen; i < len; ++i) {
                char ch = buffer[i];
                // BMP char i.e. it may be a surrogate pair.
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                    ++wordLen;
                }
            }
            chars = wordLen;

            // ---------------------------------------------------------------

            wordLen = 0;

            // Break positions from the iterator are relative to this segment, hence the sOffset+i
            // index into the node buffer below.
            String segment = new String(buffer, sOffset, sLen);
            wordBreakIter.setText(segment);

            int start = wordBreakIter.first();
            if (start != BreakIterator.DONE) {
                int end = wordBreakIter.next();
                while (end != BreakIterator.DONE) {
                    // A segment between two consecutive boundaries counts as one word only if it
                    // holds a letter or digit, so runs of spaces or punctuation add nothing; "Hi,
                    // you" splits into "Hi", ",", " " and "you", which gives 2.
                    for (int i = start; i < end; ++i) {
                        // May be a surrogate pair but it does not matter
                        // here. The only thing which matters here is the
                        // first character/surrogate of a character sequence.
                        char ch = buffer[sOffset+i];
                        // BMP char i.e. it may be a surrogate pair.
                        if (Character.isLetterOrDigit(ch)) {
                            ++wordLen;
                            break;
                        }
                    }

                    start = end;
                    end = wordBreakIter.next();
                }
            }

            // Each node is segmented on its own, so a word split across two text nodes is counted
            // once for each node.
            counters[0] += wordLen;
            counters[1] += chars;
            counters[2] += sLen;
        }

        /**
         * Range ends, whose offsets processText clamps in place.
         */
        private TextNode beginText;
        private int beginOffset;

        private TextNode endText;
        private int endOffset;

        /**
         * Array owned by the caller, into which the totals are added.
         */
        private int[] counters;
        /**
         * Chosen once per countWords call from the begin node's language, then reused for every
         * node in the range.
         */
        private BreakIterator wordBreakIter;
    }

    // #end WordCounter

    // ---------------------------------------------------------------------
}
