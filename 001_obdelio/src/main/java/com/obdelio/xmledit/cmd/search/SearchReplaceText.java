package com.obdelio.xmledit.cmd.search;

import com.obdelio.util.CharSequenceUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Search and replace text within the specified range.
 */
public class SearchReplaceText
{
    /**
     * Do not mark paragraphs ({@link ElementCharSequence.Mark#NONE}).
     */
    public static final int MARK_NONE = 1;

    /**
     * Mark paragraphs using {@link ElementCharSequence.Mark#ALL}.
     */
    public static final int MARK_ALL = 2;

    /**
     * Mark paragraphs using {@link ElementCharSequence.Mark#LAST}.
     */
    public static final int MARK_LAST = 4;

    /**
     * Perform a case-insensitive search.
     */
    public static final int IGNORE_CASE = 8;

    /**
     * Perform a search for a whole word.
     */
    public static final int WHOLE_WORD = 16;

    /**
     * Perform a backward search.
     */
    public static final int BACKWARDS = 32;

    /**
     * Replace characters within text nodes.
     */
    public static final int REPLACE_CHARS = 64;

    /**
     * Default emptyTextContent: <code>" "</code>.
     */
    public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";

    /**
     * Default paragraphMark: two line-feeds (<code>"\n\n"</code>).
     */
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    public final Element searchedElement;
    public final TextOffset searchBegin;
    public final TextOffset searchEnd;
    private TextEditor textEditor;

    public final String searched;
    public final Matcher matcher;
    public final String replacement;
    public final boolean ignoreCase;
    public final boolean wholeWord;
    public final boolean backwards;
    public final boolean replaceChars;
    public final boolean replaceWithSameCase;
    public final ElementCharSequence.Mark markParagraphs;
    public final String emptyTextContent;
    public final String paragraphMark;

    private ElementCharSequence chars;
    private int searchFrom;
    private String replacementText;
    private TextOffset foundBegin;
    private TextOffset foundEnd;

    private int replacementCount;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     * Constructs an object arranged to search the specified
     * <code>searched</code> string within <code>searchedElement</code>.
     * <p>Each occurrence of <code>searched</code> is replaced by
     * <code>replacement</code>.
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchedElement searched Element
     * @param searched string to be searched
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(Element searchedElement,
                             String searched, String replacement, int options)
    {
        this(searchedElement,
             null, null, searched, null, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(Element, String,
     * String, int) SearchReplaceText(searchedElement, searched, replacement,
     * options)} except that <code>emptyTextContent</code> and
     * <code>paragraphMark</code> arguments are explicitly specified.
     */
    public SearchReplaceText(Element searchedElement,
                             String searched, String replacement, int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(searchedElement,
             null, null, searched, null, replacement, options,
             emptyTextContent, paragraphMark);
    }

    /**
     * Constructs an object arranged to search specified
     * <code>searched</code> string within the text of the document
     * (document's root element) between <code>searchBegin</code> and
     * <code>searchEnd</code>.
     * <p>Each occurrence of <code>searched</code> is replaced by
     * <code>replacement</code>.
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchBegin where to start the search
     * @param searchEnd where to end the search
     * @param searched string to be searched
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
                             String searched, String replacement, int options)
    {
        this(null,
             searchBegin, searchEnd, searched, null, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(TextOffset, TextOffset,
     * String, String, int) SearchReplaceText(searchBegin, searchEnd, searched,
     * replacement, options)} except that <code>emptyTextContent</code> and
     * <code>paragraphMark</code> arguments are explicitly specified.
     */
    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
                             String searched, String replacement, int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(null,
             searchBegin, searchEnd, searched, null, replacement, options,
             emptyTextContent, paragraphMark);
    }

    // ---

    /**
     * Constructs an object arranged to search specified
     * <code>searched</code> string within <code>searchedElement</code>
     * between <code>searchBegin</code> and <code>searchEnd</code>.
     * <p>Each occurrence of <code>searched</code> is replaced by
     * <code>replacement</code>.
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchedElement searched Element
     * @param searchBegin where to start the search
     * @param searchEnd where to end the search
     * @param searched string to be searched
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(Element searchedElement,
                             TextOffset searchBegin, TextOffset searchEnd,
                             String searched, String replacement, int options)
    {
        this(searchedElement,
             searchBegin, searchEnd, searched, null, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(Element, TextOffset, TextOffset,
     * String, String, int) SearchReplaceText(searchedElement, searchBegin,
     * searchEnd, searched, replacement, options)} except that
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments
     * are explicitly specified.
     */
    public SearchReplaceText(Element searchedElement,
                             TextOffset searchBegin, TextOffset searchEnd,
                             String searched, String replacement,
                             int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(searchedElement,
             searchBegin, searchEnd, searched, null, replacement, options,
             emptyTextContent, paragraphMark);
    }

    // ---

    /**
     * Constructs an object arranged to search <code>searchedElement</code>.
     * <p>Each String matched by <code>matcher</code> is replaced by
     * <code>replacement</code>. Replacement can include metadata by using
     * "$0" (for full match), "$1", "$2", etc. as variables for the
     * corresponding capturing groups (ranging from left to right). A '$' sign
     * can be escaped as "$$".
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchedElement searched Element
     * @param matcher to search for a regular expression
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(Element searchedElement,
                             Matcher matcher, String replacement, int options)
    {
        this(searchedElement,
             null, null, null, matcher, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(Element, Matcher, String, int)
     * SearchReplaceText(searchedElement, matcher, replacement, options)}
     * except that <code>emptyTextContent</code> and
     * <code>paragraphMark</code> arguments are explicitly specified.
     */
    public SearchReplaceText(Element searchedElement,
                             Matcher matcher, String replacement, int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(searchedElement,
             null, null, null, matcher, replacement, options,
             emptyTextContent, paragraphMark);
    }

    /**
     * Constructs an object arranged to search specified
     * <code>matcher</code> within the text of the document (document's root
     * element) between <code>searchBegin</code> and <code>searchEnd</code>.
     * <p>Each String matched by <code>matcher</code> is replaced by
     * <code>replacement</code>. Replacement can include metadata by using
     * "$0" (for full match), "$1", "$2", etc. as variables for the
     * corresponding capturing groups (ranging from left to right). A '$' sign
     * can be escaped as "$$".
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchBegin where to start the search
     * @param searchEnd where to end the search
     * @param matcher to search for a regular expression
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
                             Matcher matcher, String replacement, int options)
    {
        this(null,
             searchBegin, searchEnd, null, matcher, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(TextOffset, TextOffset,
     * Matcher, String, int) SearchReplaceText(searchBegin, searchEnd,
     * matcher, replacement, options)} except that
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments
     * are explicitly specified.
     */
    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
                             Matcher matcher, String replacement, int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(null,
             searchBegin, searchEnd, null, matcher, replacement, options,
             emptyTextContent, paragraphMark);
    }

    /**
     * Constructs an object arranged to search specified
     * <code>matcher</code> within <code>searchedElement</code> between
     * <code>searchBegin</code> and <code>searchEnd</code>.
     * <p>Each String matched by <code>matcher</code> is replaced by
     * <code>replacement</code>. Replacement can include metadata by using
     * "$0" (for full match), "$1", "$2", etc. as variables for the
     * corresponding capturing groups (ranging from left to right). A '$' sign
     * can be escaped as "$$".
     * <p>If <code>replacement</code> is <code>null</code>, no actual replace
     * operation is performed and only search is performed.
     * <p>Furthermore:
     * <ul>
     * <li><code>options</code> is a bitwise-OR'ed combination of the
     *     following flags:
     *   <ul>
     *   <li>{@link #MARK_NONE}, {@link #MARK_ALL} or {@link #MARK_LAST}.
     *   <li>{@link #IGNORE_CASE}
     *   <li>{@link #WHOLE_WORD}
     *   <li>{@link #BACKWARDS}
     *   <li>{@link #REPLACE_CHARS}
     *   </ul>
     * </ul>
     * <p>See {@link ElementCharSequence} for a description of
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments.
     *
     * @param searchedElement searched Element
     * @param searchBegin where to start the search
     * @param searchEnd where to end the search
     * @param matcher to search for a regular expression
     * @param replacement string used to replace 'searched'
     * @param options a combination of the {@link #MARK_NONE}, {@link
     * #MARK_ALL} or {@link #MARK_LAST}, {@link #IGNORE_CASE} and {@link
     * #WHOLE_WORD} flags
     */
    public SearchReplaceText(Element searchedElement,
                             TextOffset searchBegin, TextOffset searchEnd,
                             Matcher matcher, String replacement, int options)
    {
        this(searchedElement,
             searchBegin, searchEnd, null, matcher, replacement, options,
             DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Equivalent to {@link #SearchReplaceText(Element, TextOffset, TextOffset,
     * Matcher, String, int) SearchReplaceText(searchedElement, searchBegin,
     * searchEnd, matcher, replacement, options)} except that
     * <code>emptyTextContent</code> and <code>paragraphMark</code> arguments
     * are explicitly specified.
     */
    public SearchReplaceText(Element searchedElement,
                             TextOffset searchBegin, TextOffset searchEnd,
                             Matcher matcher, String replacement, int options,
                             String emptyTextContent, String paragraphMark)
    {
        this(searchedElement,
             searchBegin, searchEnd, null, matcher, replacement, options,
             emptyTextContent, paragraphMark);
    }

    // ---

    private SearchReplaceText(Element searchedElement,
                              TextOffset searchBegin,
                              TextOffset searchEnd,
                              String searched,
                              Matcher matcher,
                              String replacement,
                              int options,
                              String emptyTextContent,
                              String paragraphMark)
    {
        // Without an element, the root of the document holding searchBegin, or else searchEnd, is
        // searched. With all three null the constructor throws.
        if (searchedElement == null) {
            if (searchBegin == null) {
                if (searchEnd != null) {
                    // Last resort.
                    searchedElement = searchEnd.text.getDocument().getRootElement();
                }
            } else {
                // Last resort.
                searchedElement = searchBegin.text.getDocument().getRootElement();
            }
        }

        if (searchedElement == null) {
            throw new IllegalArgumentException("unspecified text range");
        }

        this.searchedElement = searchedElement;

        DocumentType dtype = (DocumentType) searchedElement.getDocument()
                                                .getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        textEditor = new TextEditor(xmlClipboard(searchedElement), dtype);

        // Only one of searched and matcher is kept. A non-null matcher makes searched ignored, and
        // a plain search needs a non-empty string.
        if (matcher == null) {
            if (searched == null || searched.length() == 0) {
                throw new IllegalArgumentException("nothing to search");
            }

            this.searched = searched;
            this.matcher = null;
        } else {            
            this.matcher = matcher;
            this.searched = null;
        }

        this.replacement = replacement;

        ignoreCase = (options & IGNORE_CASE) != 0;
        wholeWord  = (options & WHOLE_WORD) != 0;
        backwards  = (options & BACKWARDS) != 0;
        replaceChars = (options & REPLACE_CHARS) != 0;
        // The matcher test must stay before getWordCase(searched), because searched is non-null
        // only when matcher is null. Same-case replacement applies only when both strings are all
        // lower case, so toSameCase always receives a LOWER_CASE replacement from here. Searching
        // "color" to replace with "colour", ignoring case, gives "COLOUR" for a found "COLOR" and
        // a capitalized replacement for "Color". An empty replacement is MIXED_CASE and never
        // qualifies.
        replaceWithSameCase =
            replacement != null && // If replacement is not null.
            ignoreCase &&          // Can ignore case.
            matcher == null &&     // Not for regexps.
            getWordCase(searched) == LOWER_CASE &&
            getWordCase(replacement) == LOWER_CASE;

        // Null or empty emptyTextContent and paragraphMark fall back to the defaults, so both
        // always hold at least one character.
        if (emptyTextContent == null || emptyTextContent.length() == 0) {
            emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
        }
        this.emptyTextContent = emptyTextContent;

        // Flags are tested in order, so MARK_NONE wins over MARK_ALL, which wins over MARK_LAST;
        // with none of the three set, LAST applies.
        if ((options & MARK_NONE) != 0) {
            markParagraphs = ElementCharSequence.Mark.NONE;
        } else if ((options & MARK_ALL) != 0) {
            markParagraphs = ElementCharSequence.Mark.ALL;
        } else {
            markParagraphs = ElementCharSequence.Mark.LAST;
        }

        if (paragraphMark == null || paragraphMark.length() == 0) {
            paragraphMark = DEFAULT_PARAGRAPH_MARK;
        }
        this.paragraphMark = paragraphMark;

        chars = new ElementCharSequence(searchedElement,
                                        searchBegin, searchEnd,
                                        emptyTextContent,
                                        markParagraphs, paragraphMark);

        final int len = chars.length();

        // An empty sequence leaves the bounds as given, possibly null.
        if (len > 0) {
            if (searchBegin == null) {
                searchBegin = chars.getTextOffset(0);
            }
            if (searchEnd == null) {
                searchEnd   = chars.getTextOffset(len);
            }
        }

        this.searchBegin = searchBegin;
        this.searchEnd = searchEnd;

        if (backwards) {
            searchFrom = len;
        } else {
            searchFrom = 0;
        }

        // A new object has no match yet, so canReplace(), replace() and replaceAll() do nothing
        // until search() succeeds.
        foundEnd = null;
        foundBegin = null;
        replacementText = null;

        replacementCount = 0;
    }

    private static final XMLClipboard xmlClipboard(Element elem)
    {
        return DocumentView.getCommandEnv(elem, true).getXMLClipboard();
    }

    // ------------------------------------------------------------------------
    // search
    // ------------------------------------------------------------------------

    /**
     * Find next occurrence of the string (or regular expression) searched.
     *
     * @return TextOffsets corresponding to the found string, or
     * <code>null</code> if the searched string isn't found
     */
    public TextOffset[] search()
    {
        // Once negative, searchFrom stays negative. skipElement() returns early too, and replace()
        // needs a found match, which a failed search clears.
        if (searchFrom < 0) {
            return null;
        }

        int i, pos, len;

        len = emptyTextContent.length();

        String found;
        RegexMatch[] match;

        while (true)
        {
            if (matcher != null) {
                if (backwards) {
                    match = getMatchBackwards(matcher, chars, searchFrom);
                } else {
                    match = getMatch(matcher, chars, searchFrom);
                }

                // An empty match in an empty range has no text location, so it is no match.
                if (match == null || chars.length() == 0) {
                    pos = -1;
                    found = null;
                    replacementText = null;
                }  else {
                    pos = match[0].startIndex;
                    found = match[0].text;

                    TextOffset offset = chars.getTextOffset(pos);
                    // Characters in an empty text node come from emptyTextContent, so a match
                    // lying wholly within that filler is rejected. The next search starts past the
                    // filler. For a filler of length 1 at offset 0 and pos 10, searchFrom becomes
                    // 11 forward and 9 backwards.
                    if (offset.text.getTextLength() == 0
                        && // Empty element.
                        offset.offset + found.length() <= len
                        // Within emptyTextContent.
                    ) {
                        // An empty element isn't a good result.
                        // Keep searching.
                        if (backwards) {
                            searchFrom = pos - offset.offset - 1;
                        } else {
                            searchFrom = pos + (len - offset.offset);
                        }
                        continue;
                    }

                    // A null replacement means search only, so canReplace() stays false for this
                    // match.
                    if (replacement == null) {
                        replacementText = null;
                    } else {
                        replacementText = substituteMatchVars(replacement, match);
                    }
                }
            } else {
                if (backwards) {
                    pos = CharSequenceUtil.lastIndexOf(chars, searched, searchFrom, ignoreCase);
                } else {
                    pos = CharSequenceUtil.indexOf(chars, searched, searchFrom, ignoreCase);
                }
        
                if (pos < 0) {
                    found = null;
                    replacementText = null;
                }  else {
                    found = searched;

                    TextOffset offset = chars.getTextOffset(pos);
                    // Same empty-element rule as for regular expressions.
                    if (offset.text.getTextLength() == 0
                        && // Empty element.
                        offset.offset + found.length() <= len
                        // Within emptyTextContent.
                    ) {
                        // An empty element isn't a good result.
                        // Keep searching.
                        if (backwards) {
                            searchFrom = pos - offset.offset - 1;
                        } else {
                            searchFrom = pos + (len - offset.offset);
                        }
                        continue;
                    }

                    if (replaceWithSameCase) {
                        // A word for which replacement can be made match the
                        // case of the found word.
                        CharSequence subSeq = chars.subSequence(pos, pos + found.length());
                        replacementText = toSameCase(replacement, subSeq.toString());
                    } else {
                        replacementText = replacement;
                    }
                }
            }

            if (found == null) {
                searchFrom = -1;
                break;
            }

            i = pos + found.length();

            // Backwards, the next search starts one character before this match. Forward, it
            // resumes at the end of this match, so forward matches never overlap.
            if (backwards) {
                searchFrom = pos - 1;
            } else {
                searchFrom = i;
            }

            // A whole word needs whitespace or a sequence boundary on both sides, so a word next
            // to punctuation, as in "word," or "(word", is rejected. A rejected match moves
            // searchFrom one character further than an accepted one would.
            if (wholeWord
                && 
                !(( 
                   pos == 0 || Character.isWhitespace(chars.charAt(pos-1))
                  ) && (
                    i == chars.length() || Character.isWhitespace(chars.charAt(i))
                  )
                 )
            ) {
                if (backwards) {
                    // Skip 1 character and search again.
                    --searchFrom;
                } else {
                    ++searchFrom;
                }
            } else {
                break;
            }
        }

        if (found == null) {
            foundEnd = null;
            foundBegin = null;
            return null;
        }

        foundBegin = chars.getTextOffset(pos);
        foundEnd = chars.getTextOffset(pos + found.length());

        // A match ending at the start of another text node is made to end
        // at the end of the preceding text node instead.
        if (foundEnd.offset == 0 && foundBegin.text != foundEnd.text) {
            TextNode finderNode =
                (TextNode) Traversal.traverseBefore(foundEnd.text,
                                                    Traversal.textNodeFinder);
            if (finderNode != null) {
                foundEnd.text = finderNode;
                foundEnd.offset = finderNode.getTextLength();
            }
        }

        return new TextOffset[] { foundBegin, foundEnd };
    }

    private static final RegexMatch[] getMatch(Matcher matcher,
                                               CharSequence chars,
                                               int from)
    {
        // reset rebinds the shared matcher to the current chars, which replace() swaps after every
        // edit; find(from) then starts at from.
        matcher.reset(chars); // Reuse the same matcher.

        if (from > chars.length() || !matcher.find(from)) {
            return null;
        } else {
            return RegexMatch.getAll(matcher);
        }
    }

    private static final RegexMatch[] getMatchBackwards(Matcher matcher,
                                                        CharSequence chars,
                                                        int from)
    {
        // Matches may end at from + 1, so a match containing the character at from is kept. For
        // "abab" and the pattern "ab": from 4 gives the limit 5 and the match 2..4. The next
        // searchFrom of 1 gives the limit 2 and the match 0..2. The next, -1, gives the limit 0
        // and no match.
        from += 1; // Includes full match.

        RegexMatch[] last = null;
        int current = 0;

        // Scanning always starts at 0 and keeps the last match ending within the limit, so each
        // backwards step rescans the text before it. Each find resumes at the end of the previous
        // match, or one past an empty one, so the matches considered never overlap.
        while (current < from)
        {
            RegexMatch[] match = getMatch(matcher, chars, current);
            if (match == null || match[0].endIndex > from) {
                break;
            }

            current = Math.max(match[0].endIndex, current + 1);
            last = match;
        }

        return last;
    }

    private static final String substituteMatchVars(String replacement,
                                                    RegexMatch[] match)
    {
        // Without a '$' there is nothing to substitute.
        if (replacement.indexOf('$') < 0) {
            return replacement;
        }

        // An escaped "$$" is parked as a NUL character so it is not read as the start of a group
        // variable, and it is turned back into one '$' at the end. Groups are substituted from the
        // highest number down so "$1" does not consume the start of "$10". With 11 groups, "$10"
        // becomes group 10's text, not group 1's text followed by "0".
        String temp = StringUtil.replaceAll(replacement, "$$", "\0");
        for (int i = match.length-1; i >= 0; --i)
        {
            temp = StringUtil.replaceAll(temp, "$"+i, match[i].text);
        }

        return temp.replace('\0', '$');
    }

    // -----------------------------------------------------------------------
    // Replacement as same case
    // -----------------------------------------------------------------------

    private final static int MIXED_CASE   = 0;
    private final static int LOWER_CASE   = 1;
    private final static int CAPITAL_CASE = 2;
    private final static int UPPER_CASE   = 3;

    /**
     * Gives replacement the case pattern of the found text, unless either is MIXED_CASE or both
     * already share a case. For example "colour" for a found "COLOR" becomes "COLOUR".
     */
    private static final String toSameCase(String replacement,
                                           String searched)
    {
        int replacementCase = getWordCase(replacement);
        int searchedCase = getWordCase(searched);

        if (replacementCase == searchedCase ||
            replacementCase == MIXED_CASE ||
            searchedCase == MIXED_CASE) {
            return replacement;
        }

        // Only the found word's case is applied. Since search() always passes a LOWER_CASE
        // replacement, a lower-case found word has already returned it unchanged above.
        switch (searchedCase)
        {
        case LOWER_CASE:
            return replacement.toLowerCase();
        case CAPITAL_CASE:
            return StringUtil.capitalize(replacement);
        case UPPER_CASE:
            return replacement.toUpperCase();
        default:
            return replacement;
        }
    }

    /**
     * An empty word, a first character that is not a letter, a later character that is neither a
     * letter nor a hyphen, or a letter without case gives MIXED_CASE. A single letter takes its
     * own case, so "A" is UPPER_CASE, not CAPITAL_CASE. Hyphens after the first character are
     * skipped: "e-mail" is LOWER_CASE, "E-mail" CAPITAL_CASE and "E-MAIL" UPPER_CASE.
     */
    private static final int getWordCase(String word)
    {
        final int len = word.length();

        if (len == 0) {
            return MIXED_CASE;
        }

        char ch = word.charAt(0);

        if (!Character.isLetter(ch)) {
            return MIXED_CASE;
        }

        int firstCase;
        if (Character.isUpperCase(ch)) {
            firstCase = UPPER_CASE;
        } else if (Character.isLowerCase(ch)) {
            firstCase = LOWER_CASE;
        } else {
            return MIXED_CASE;
        }

        int otherCase = firstCase;
        boolean somethingSignificant = false;

        for (int i = 1; i < len; ++i) {
            ch = word.charAt(i);
            if (ch == '-') { // Hyphens are ignored.
                continue;
            }

            if (!Character.isLetter(ch)) {
                return MIXED_CASE;
            }

            int chCase;
            if (Character.isUpperCase(ch)) {
                chCase = UPPER_CASE;
            } else if (Character.isLowerCase(ch)) {
                chCase = LOWER_CASE;
            } else {
                return MIXED_CASE;
            }

            // The second letter fixes the case that every later letter must share.
            if (!somethingSignificant) {
                somethingSignificant = true;
                otherCase = chCase;
            } else if (chCase != otherCase) {
                return MIXED_CASE;
            }
        }

        // fooBar => MIXED_CASE
        // foobar => LOWER_CASE
        // Foobar => CAPITAL_CASE
        // FOOBAR => UPPER_CASE
        if (firstCase == UPPER_CASE) {
            if (otherCase == UPPER_CASE) {
                // FOOBAR
                return UPPER_CASE;
            } else {
                // Foobar
                return CAPITAL_CASE;
            }
        } else {
            // A lower-case first letter followed by upper-case letters, as in "fOO".
            if (otherCase == UPPER_CASE) {
                return MIXED_CASE;
            } else {
                // foobar
                return LOWER_CASE;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------------

    /**
     * Returns TextOffsets corresponding to the last string found by a
     * successful {@link #search()} operation.
     *
     * @return TextOffsets corresponding to the last string found by a
     * successful {@link #search()} operation, or <code>null</code> if there's
     * currently no successfully found string
     */
    public TextOffset[] getFound()
    {
        if (foundBegin == null || foundEnd == null) {
            return null;
        }

        return new TextOffset[] { foundBegin, foundEnd };
    }

    /**
     * Skips, in search direction, the text nodes contained in the parent of
     * the last found text node, then continues until next character string
     * to search is found.
     *
     * @return the next TextOffsets corresponding to the next string found to
     * continue search, or <code>null</code> if the end of the searched range
     * has been reached
     */
    public TextOffset[] skipElement()
    {
        if (searchFrom < 0) {
            return null;
        }

        final TextOffset off = new TextOffset();
        final int len = chars.length();

        TextNode lastFoundTn;
        Tree lastFoundParent;
        int pos;

        // The start falls inside the last match. Forward, searchFrom was left at the match end, so
        // one back is its last character. Backwards, it was left one before the match start, so
        // one forward is its first character. Both are clamped into the sequence.
        if (backwards) {
            pos = searchFrom + 1;
            if (pos >= len) {
                pos = len-1;
            }
            chars.getTextOffset(pos, off);
            lastFoundTn = off.text;
            lastFoundParent = lastFoundTn.getParent();

            // Search backwards.
            for (--pos; pos >= 0; --pos)
            {
                chars.getTextOffset(pos, off);
                TextNode tn = off.text;
                if (tn != lastFoundTn) {
                    // lastFoundParent is never updated, so each later node is tested against the
                    // parent of the starting node, not of the previous node.
                    if (tn.getParent().isDescendantOf(lastFoundParent)) {
                        lastFoundTn = tn;
                    } else {
                        break; // Different element.
                    }
                }
            }
        } else {
            pos = searchFrom - 1;
            if (pos < 0) {
                pos = 0;
            }
            chars.getTextOffset(pos, off);
            lastFoundTn = off.text;
            lastFoundParent = lastFoundTn.getParent();

            // Search forward.
            for (++pos; pos < len; ++pos)
            {
                chars.getTextOffset(pos, off);
                TextNode tn = off.text;
                if (tn != lastFoundTn) {
                    if (tn.getParent().isDescendantOf(lastFoundParent)) {
                        lastFoundTn = tn;
                    } else {
                        break; // Different element.
                    }
                }
            }
        }

        // Search for next string to process.
        if (pos < 0 || pos >= len) {
            searchFrom = -1;
            foundEnd = null;
            foundBegin = null;
            replacementText = null;
            return null;
        } else {
            searchFrom = pos;
            return search();
        }
    }


    // ------------------------------------------------------------------------
    // replace
    // ------------------------------------------------------------------------

    /**
     * Indicates whether a successful {@link #search()} operation has
     * previously been performed, the last TextOffsets corresponding to the
     * last string found correspond to a valid range onto which replacement can
     * be performed, and <code>replacement</code> has been specified.
     */
    public boolean canReplace()
    {
        // This needs a found match and a non-null replacement. An empty replacement is checked as
        // a deletion and any other as a plain-character paste, even when replace() will paste it
        // as XML.
        if (replacementText != null &&
            foundBegin != null && foundEnd != null)
        {
            if (replacementText.length() == 0) { // delete
                if (replaceChars) {
                    return textEditor.canDeleteChars(
                        foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset);
                } else {
                    return textEditor.canDelete(
                        foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset);
                }
            } else {
                // Insertion.
                return textEditor.canPasteChars(
                        foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset, "any");
            }
        } else {
            return false;
        }
    }

    /**
     * Replaces the last found string by <code>replacement</code> when
     * possible.
     * <p>After a replacement, {@link #search()} and {@link #replace()}
     * operations can be repeated until the last searched string has been
     * replaced.
     * @return the TextRange corresponding to the <code>replacement</code>
     * string if there was a string to replace and it has been successfully
     * replaced, otherwise <code>null</code>
     */
    public TextRange replace()
    {
        if (!canReplace()) {
            return null;
        }

        // Positions are recorded before the edit because the edit can replace or remove the text
        // nodes these TextOffsets point to. The far bound is measured from the side the edit
        // cannot shift. Forward, the range end lies after the replaced text, so its distance from
        // the document end survives any change of length. Backwards, the range begin lies before
        // it, so its distance from the document begin survives.
        long searchBeginPos = -1, searchEndPos = -1;
        if (backwards) {
            searchBeginPos = textOffsetToPosition().getFromBegin(searchBegin);
        } else {
            searchEndPos = textOffsetToPosition().getFromEnd(searchEnd);
        }
        // The edit starts at foundBegin, so its distance from the document begin is unchanged and
        // locates the start of the inserted text afterwards.
        long foundBeginPos = textOffsetToPosition().getFromBegin(foundBegin);

        // Replacement is possible in current range.
        if (replacementText.length() == 0) { // Use deletion.
            if (replaceChars) {
                textEditor.deleteChars(
                    foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset);
            } else {
                textEditor.delete(
                    foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset);
            }
        } else { // insertion
            boolean pasteChars;

            if (replaceChars) {
                pasteChars = true;
            } else if (replacementText.startsWith("<?xml ") ||
                       !textEditor.canPaste(foundBegin.text,
                                            foundBegin.offset,
                                            foundEnd.text,
                                            foundEnd.offset,
                                            replacementText)
            ) {
                // A whole document or text which cannot be pasted as XML.
                pasteChars = true;
            } else {
                // Paste as XML.
                textEditor.paste(foundBegin.text, foundBegin.offset,
                                 foundEnd.text, foundEnd.offset,
                                 replacementText);
                pasteChars = false;
            }

            if (pasteChars) {
                // Plain-text replacement.
                textEditor.pasteChars(foundBegin.text, foundBegin.offset, foundEnd.text, foundEnd.offset, replacementText);
            }
        }

        // Counts every edit made, including those made through replaceAll().
        ++replacementCount;

        TextRange textRange;

        // Find next text (if any) and define range to search for.
        Document doc = searchedElement.getDocument();

        foundBegin =
            positionToTextOffset().getFromBegin(doc, foundBeginPos);
        if (foundBegin != null) {
            textRange = new TextRange(foundBegin.text, foundBegin.offset,
                                      replacementText.length());

            TextOffset newSearchBegin, newSearchEnd;
            if (backwards) {
                newSearchBegin =
                    positionToTextOffset().getFromBegin(doc, searchBeginPos);
                // Backwards, the rebuilt range stops where the replacement begins, so the inserted
                // text is not searched again.
                newSearchEnd = foundBegin;
            } else {
                // The next forward search starts after the inserted text. A replacement that
                // contains the searched string, such as "a" replaced by "aa", is therefore not
                // found again, and replaceAll cannot loop on it. textRange was built from the int
                // value of foundBegin.offset, so this change does not move it.
                foundBegin.offset += textRange.count;
                newSearchBegin = foundBegin;
                newSearchEnd =
                    positionToTextOffset().getFromEnd(doc, searchEndPos);
            }

            // The sequence is rebuilt because the edit changed the text it was built from, and the
            // old positions no longer match the document.
            chars = new ElementCharSequence(searchedElement,
                                            newSearchBegin, newSearchEnd,
                                            emptyTextContent,
                                            markParagraphs, paragraphMark);

            if (backwards) {
                searchFrom = chars.length() -1;
            } else {
                searchFrom = 0;
            }
        } else {
            // No more text.
            textRange = null;
            // With no text at the recorded position, a searchFrom of -1 makes later search() and
            // skipElement() calls return null at once, so the null chars is never read.
            chars = null;
            searchFrom = -1;
        }

        foundEnd = null;
        foundBegin = null;
        replacementText = null;

        return textRange;
    }

    /**
     * Created on first use by replace() and reused afterwards.
     */
    private TextOffsetToPosition textOffsetToPos = null;

    private TextOffsetToPosition textOffsetToPosition()
    {
        if (textOffsetToPos == null) {
            textOffsetToPos = new TextOffsetToPosition();
        }
        return textOffsetToPos;
    }

    /**
     * Created on first use by replace() and reused afterwards.
     */
    private PositionToTextOffset posToTextOffset = null;

    private PositionToTextOffset positionToTextOffset()
    {
        if (posToTextOffset == null) {
            posToTextOffset = new PositionToTextOffset();
        }
        return posToTextOffset;
    }

    // ------------------------------------------------------------------------
    // replaceAll
    // ------------------------------------------------------------------------

    private final static TextRange[] NO_TEXT_RANGES = new TextRange[0];

    /**
     * Replaces the current match and every later one in the search direction. It needs a prior
     * successful search() with a non-null replacement; otherwise it returns null without editing.
     * All edits happen between doc.beginEdit() and doc.endEdit(). Matches that replace() cannot
     * edit are left in place and not listed.
     */
    public TextRange[] replaceAll()
    {
        if (replacementText != null && foundBegin != null && foundEnd != null) {
            ArrayList<TextRange> list = new ArrayList<TextRange>();

            Document doc = searchedElement.getDocument();

            doc.beginEdit();

            // replace() runs first because the current match was found by the caller's search().
            do {
                TextRange r = replace();
                if (r != null) {
                    list.add(r);
                }
            }
            while (search() != null);

            doc.endEdit();

            return list.toArray(NO_TEXT_RANGES);
        } else {
            return null;
        }
    }

    /**
     * Returns the number of replacements performed so far.
     */
    public int getReplacementCount()
    {
        return replacementCount;
    }
}
