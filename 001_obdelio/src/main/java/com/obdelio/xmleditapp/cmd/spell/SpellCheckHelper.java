package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmleditapp.spellchecker.SpellChecker;

/**
 * Helper to go through, spell-check and correct a document.
 */
final class SpellCheckHelper
{
    /**
     * The SpellChecker used by this helper.
     */
    public final SpellChecker spellChecker;

    /**
     * Null when the options give none or an empty array. lookupLang then goes straight to
     * defaultLanguage.
     */
    private Name[] languageAttributes; 
    private String defaultLanguage;
    private boolean checkComments;
    private LinearHashtable<String,String> checkedProcessingInstructions;
    private AttributeMatcher checkedAttributes; 
    private ElementMatcher skippedElements;

    /**
     * Set only when checking starts from a text node. Cleared once the first input has been
     * chosen.
     */
    private TextNode initialTextNode;
    private int initialOffset;

    private XNodeIterator xNodeIter;

    private Element curElement;
    private String curLang;
    private XNode curXNode; // TextNode or Attribute
    /**
     * Index in curXNode's text where the checker's current input begins. The checker's positions
     * are relative to it.
     */
    private int curOffset;

    /**
     * 0 means the current input is exhausted and the next node must be fetched. Any other value
     * means the current input is still being checked.
     */
    private int lastResult;

    /**
     * One sequence is reused to wrap each text node's characters.
     */
    private SimpleCharSequence charSeq;

    /**
     * Creates a SpellCheckHelper.
     *
     * <p>
     * {@link #initCheck} explains how to use the new
     * SpellCheckHelper.
     *
     * @param spellChecker the SpellChecker
     */
    public SpellCheckHelper(SpellChecker spellChecker)
    {
        charSeq = new SimpleCharSequence();

        this.spellChecker = spellChecker;
    }

    /**
     * Initializes spell-checking (from element's first character to
     * element's last character).
     *
     * <p>
     * At this stage, method {@link #checkNext} must be called.
     *
     * @param element the element to spell-check
     */
    public void initCheck(Element element)
    {
        doInitCheck(element, null, -1);
    }

    /**
     * Initializes spell-checking (from textNode between offset and 
     * textNode's last character).
     *
     * <p>
     * At this stage, method {@link #checkNext} must be called.
     *
     * @param textNode the text node to spell-check
     * @param offset index of textNode's first character to 
     * spell-check
     */
    public void initCheck(TextNode textNode, int offset)
    {
        // The offset is moved back to the start of its word, so checking never begins mid-word.
        doInitCheck(null, textNode, adjustOffset(textNode.getTextChars(),
                    offset));
    }

    // Moves offset back to the start of the word containing it.
    private int adjustOffset(char[] text, int offset)
    {
        // An offset on a space, or at or past the end, is left unchanged. In "a big cat", offset 4
        // becomes 2.
        if (offset < text.length && !XMLText.isXMLSpace(text[offset])) {
            while (offset > 0 && !XMLText.isXMLSpace(text[offset - 1])) {
                --offset;
            }
        }

        return offset; 
    }

    private void doInitCheck(Element element, TextNode textNode, int offset)
    {
        Document dom = null;

        if (element != null) {
            xNodeIter = new XNodeIterator(element);
            dom = element.getDocument();
        } else {
            initialTextNode = textNode;
            initialOffset = offset;
            xNodeIter = new XNodeIterator(textNode);
            dom = textNode.getDocument();
        }

        // Options come from a document property. When it is absent, USE_XML_LANG is used.
        SpellCheckOptions scOptions = (SpellCheckOptions)
            dom.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
        if (scOptions == null) { 
            // Use the default user option =
            // SpellCheckOptions.USE_XML_LANG.
            scOptions = SpellCheckOptions.USE_XML_LANG;
        }

        languageAttributes = scOptions.languageAttributes;
        // An empty array is treated like null.
        if (languageAttributes != null && languageAttributes.length == 0) {
            languageAttributes = null;
        }
        defaultLanguage = scOptions.defaultLanguage;
        checkComments = scOptions.checkComments;
        checkedProcessingInstructions =
            scOptions.checkedProcessingInstructions;
        checkedAttributes = scOptions.checkedAttributes;
        skippedElements = scOptions.skippedElements;

        // Cleared so that the next node's language is looked up again.
        curElement = null;
        curLang = null;

        curXNode = null;
        curOffset = 0;

        lastResult = 0;
    }

    /**
     * Moves to next spelling error OR returns 0 if no
     * more spelling errors.
     * 
     * <p>
     * {@link SpellChecker#getWord}, {@link SpellChecker#getSuggestions}
     * give information on the current spelling error.
     * The user can then replace incorrectly spelled words by using
     * {@link #replaceBadWord}.
     *
     * @return the non-zero result of the SpellChecker if a spelling
     * error was found, 0 if end of spell-checking
     */
    public int checkNext()
    {
        // Loops until the checker reports a non-zero result or no input is left.
        do {
            // Only a 0 result fetches the next node. A non-zero result lets the checker continue
            // on the current input.
            if (lastResult == 0 && !setNextInput(false)) {
                return 0;
            }

            lastResult = spellChecker.checkNext();

        } while (lastResult == 0);

        return lastResult;
    }

    /**
     * Skips the current element and moves to next spelling 
     * error OR returns 0 if no more spelling errors.
     *
     * <p>
     * See {@link #checkNext} for more info.
     *
     * @return the non-zero result of the SpellChecker if a spelling
     * error was found, 0 if end of spell-checking
     */
    public int checkAfterElement()
    {
        if (!setNextInput(true)) {
            return 0;
        }

        // Non-zero so that checkNext checks the input just set instead of fetching another node.
        lastResult = 2;
        return checkNext();
    }

    /**
     * Advances to the next text node or attribute to check, selects its language and feeds it to
     * the checker. Returns false once the iterator is exhausted.
     */
    private boolean setNextInput(boolean skipElement)
    {
        XNode n = null;

        for (;;) {
            if (skipElement) {
                skipElement = false;
                n = xNodeIter.skipElement();
            } else {
                n = xNodeIter.next();
            }

            if (n == null) {
                return false;
            }

            Element parent = null;

            if (n instanceof Attribute) {
                Attribute attr = (Attribute) n;
                // Only attributes matched by checkedAttributes are checked. When it is null, none
                // are.
                if (checkedAttributes == null ||
                    !checkedAttributes.match(attr.element, attr.name)) {
                    continue;
                }

                if (XMLText.isXMLSpace(attr.value)) {
                    continue; 
                }

                parent = attr.element;

            } else {
                // Comments require checkComments. Processing instructions require their target to
                // be a key of checkedProcessingInstructions.
                if ((n.type() == XNode.Type.COMMENT && !checkComments) || 
                    (n.type() == XNode.Type.PROCESSING_INSTRUCTION &&
                     (checkedProcessingInstructions == null ||
                      !checkedProcessingInstructions.containsKey(
                          ((ProcessingInstruction) n).getTarget())))) {
                    continue;
                }

                // Every remaining node, comments and processing instructions included, is handled
                // as a TextNode.
                TextNode textNode = (TextNode) n;

                if (textNode.isXMLSpace()) {
                    continue;
                }

                parent = textNode.getParentElement();
            }

            // Same parent as the previous input: its language is already selected and its
            // ancestors were already checked.
            if (parent == curElement) {
                break;
            }

            // With a skipped ancestor, the iterator skips past the element on the next turn.
            if (hasSkippedAncestor(parent)) {
                skipElement = true;
                continue;
            }

           /*
            * We have found a textNode or attr left to spell-check.
            */

            String lang = lookupLang(parent);
            // Falls back to the language the user last selected.
            if (lang == null) {
                lang = SpellCheckEnv.getLastSelectedLanguage();
            }

            // With no language at all, the element is skipped.
            if (lang == null) {
                skipElement = true;
                continue;
            }

            // The checker is re-selected only when the language changes.
            if (ObjectUtil.equals(lang, curLang) ||
                SpellCheckEnv.selectLanguage(spellChecker, lang)) {
                curElement = parent;
                curLang = lang;
                break;
            } else {
               // Giving up on this element.
               skipElement = true;
               continue;
            }
        }

       /*
        * Note that at this stage, n is either a textNode or an attribute
        * and curLang is the language of curElement.
        */

        // Attributes are spell-checked as copies.
        if (n instanceof Attribute) {
            // Replacements then update the value on this copy, while putAttribute writes the
            // element itself.
            n = ((Attribute) n).copy();
        }

        curXNode = n;

        // The start offset applies only if the first node reached is the initial text node.
        // Otherwise it is dropped.
        if (initialTextNode != null) {
            if (curXNode == initialTextNode) {
                curOffset = initialOffset;

                char[] text = initialTextNode.getTextChars();
                // Input begins at initialOffset, so the checker's positions are shifted by
                // curOffset.
                charSeq.initialize(text, initialOffset,
                      text.length - initialOffset);
                spellChecker.setInput(charSeq);

                initialTextNode = null;
                initialOffset = 0;
                return true;
            } else {
                initialTextNode = null;
                initialOffset = 0;
            }
        }

        curOffset = 0;

        if (curXNode instanceof Attribute) {
            String text = ((Attribute) curXNode).value;
            spellChecker.setInput(text);
        } else {
            char[] text = ((TextNode) curXNode).getTextChars();
            charSeq.initialize(text, 0, text.length);
            spellChecker.setInput(charSeq);
        }

        return true;
    }

    /**
     * True if element or any of its ancestors matches skippedElements. Returns false for a null
     * element.
     */
    private boolean hasSkippedAncestor(Element element)
    {
        if (skippedElements != null) {
            while (element != null) {
                if (skippedElements.match(element)) {
                    return true;
                }

                element = element.getParentElement();
            }
        }

        return false;
    }

    /**
     * Returns defaultLanguage when no language attribute is found. This may be null.
     */
    private String lookupLang(Element element)
    {
        String lang = null;

        if (languageAttributes != null) {
            lang = AttributeUtil.lookupAttribute(element, languageAttributes,
                  null);
        }

        if (lang == null) {
            lang = defaultLanguage;
        }

        return lang;
    }

    /**
     * Returns the currently spell-checked element.
     */
    public Element getCurrentElement()
    {
        return curElement;
    }

    /**
     * Returns the language of the currently spell-checked element.
     */
    public String getCurrentLanguage()
    {
        return curLang;
    }

    /**
     * Returns the currently spell-checked TextNode or
     * Attribute.
     */
    public XNode getCurrentXNode()
    {
        return curXNode;
    }

    /**
     * Returns the offset, in the current text or attribute 
     * value, of the current misspelled word (similar to
     * {@link SpellChecker#getPosition()} except that it is an absolute
     * index into the current text/attribute value).
     */
    public int getCurrentOffset()
    {
        // Example: input began at 12 and the checker reports 5, so the word begins at 17.
        return curOffset + spellChecker.getPosition();
    }

    /**
     * Replaces the current misspelled word by a corrected word
     * and continues spell-checking after the corrected word.
     *
     * @param badWord the word to be replaced
     * @param newWord the replacement word
     */    
    public void replaceBadWord(String badWord, String newWord)
    {
        // Absolute offset, such as curOffset 10 plus position 3, giving 13.
        int offset = getCurrentOffset();

        if (curXNode instanceof Attribute) {
            Attribute attr = (Attribute) curXNode;

            StringBuilder buf = new StringBuilder(attr.value);
            // badWord's length decides how many characters are removed, so it must be the word
            // found at this offset.
            buf.delete(offset, offset + badWord.length());
            buf.insert(offset, newWord);
            String value = buf.toString();

            // The element is written first. The copy is then updated so later offsets refer to the
            // new value.
            attr.element.putAttribute(attr.name, value);
            attr.value = value;
            // Checking resumes just after the new word. Replacing "teh" at 13 with "the" resumes
            // at 16.
            offset += newWord.length();

            String text = value.substring(offset);
            spellChecker.setInput(text);

        } else {
            TextNode textNode = (TextNode) curXNode;

            // The text is read again after the edit, so the new input reflects the replaced word.
            textNode.replaceText(offset, badWord.length(), newWord);

            char[] text = textNode.getTextChars();
            offset += newWord.length();

            charSeq.initialize(text, offset, text.length - offset);
            spellChecker.setInput(charSeq);
        }

        curOffset = offset;
        // Non-zero so that checkNext continues on this input instead of fetching the next node.
        lastResult = 2;
    }

    /**
     * Selects a new (spell-checking) language.
     *
     * <p>
     * Thus calling new SpellChecker's {@link
     * SpellChecker#setSelectedLanguage setSelectedLanguage(lang)}.
     *
     * @param lang a new language such as "en", "en-US", "en-UK"
     *
     * @return false if new (spell-checking) language could not be selected
     */
    public boolean selectLanguage(String lang)
    {
        // The language is saved as last selected only if the checker accepts it.
        if (!SpellCheckEnv.selectLanguage(spellChecker, lang)) {
            return false;
        }

        SpellCheckEnv.setLastSelectedLanguage(lang);

        // With no current element nothing is being checked, so only the language is stored.
        if (curElement != null) {
           /*
            * Relocate (reposition) at the current word & 
            * continue from there.
            */
            curLang = lang;
            // The input restarts at the current word so that word is checked again in the new
            // language.
            curOffset = getCurrentOffset();

            if (curXNode instanceof Attribute) {
                String text = ((Attribute) curXNode).value;
                text = text.substring(curOffset);
                spellChecker.setInput(text);
            } else {
                char[] text = ((TextNode) curXNode).getTextChars();
                charSeq.initialize(text, curOffset, text.length - curOffset);
                spellChecker.setInput(charSeq);
            }

            // Non-zero so that checkNext continues on the relocated input.
            lastResult = 2;
        }

        return true;
    }

    /**
     * Returns current misspelled word.
     *
     * @see SpellChecker#getWord
     */
    public String getWord()
    {
        return spellChecker.getWord();
    }

    /**
     * Returns auto-replacement for specified word.
     *
     * @param word the word to replace
     *
     * @see SpellChecker#getReplacement
     */
    public String getReplacement(String word)
    {
        return spellChecker.getReplacement(word);
    }

    /**
     * Returns suggestions for current misspelled word.
     *
     * @see SpellChecker#getSuggestions
     */
    public String[] getSuggestions()
    {
        return spellChecker.getSuggestions();
    }

    /**
     * Learns a new word.
     *
     * <p>
     * Thus calling new SpellChecker's {@link
     * SpellChecker#learnWord learnWord(word, persist)}.
     */
    public boolean learnWord(String word, boolean persist)
    {
        return spellChecker.learnWord(word, persist);
    }

    /**
     * Learns a new auto-replacement.
     *
     * <p>
     * Thus calling new SpellChecker's {@link
     * SpellChecker#learnAutoReplacement learnAutoReplacement(original,
     * replacement)}.
     */
    public boolean learnAutoReplacement(String original, String replacement)
    {
        return spellChecker.learnAutoReplacement(original, replacement);
    }

    /**
     * Learns a new suggestion.
     *
     * <p>
     * Thus calling new SpellChecker's {@link
     * SpellChecker#learnSuggestion learnSuggestion(original, suggestion)}.
     */
    public boolean learnSuggestion(String original, String suggestion)
    {
        return spellChecker.learnSuggestion(original, suggestion);
    }
}
