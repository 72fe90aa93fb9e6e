/*
 * Tests edge cases of SearchReplaceText driven by a regular expression matcher: a backwards search
 * with a pattern that can match the empty string, a whole-word match ending at the end of the
 * text, and a search confined to an empty range. Each searcher works over the root element of a
 * small document loaded from a string.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.edit.TextOffset;

import java.io.StringReader;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Regular expression searches in the text of an element.
 */
class SearchReplaceTextTest {
    private static Element load(String xml) throws Exception {
        Document doc = new DocumentLoader().load(new InputSource(new StringReader(xml)));
        return doc.getRootElement();
    }

    /**
     * The matcher is created on an empty input, so the searcher has to reset it onto each text it
     * searches; MARK_NONE is OR'ed into whatever options the test passes.
     */
    private static SearchReplaceText regex(Element element, TextOffset begin, TextOffset end,
                                           String regex, int options) {
        return new SearchReplaceText(element, begin, end,
                                     Pattern.compile(regex).matcher(""), null,
                                     options | SearchReplaceText.MARK_NONE);
    }

    @Test
    void aBackwardsSearchForAPatternThatCanMatchNothingEnds() throws Exception {
        Element root = load("<doc><p>a1 b22</p></doc>");
        SearchReplaceText srt = regex(root, null, null, "[0-9]*", SearchReplaceText.BACKWARDS);

        // "[0-9]*" matches the empty string at every offset of "a1 b22", so a backwards scan that
        // did not step past an empty match would never end; the preemptive five-second timeout
        // turns such a loop into a test failure.
        TextOffset[] found = assertTimeoutPreemptively(Duration.ofSeconds(5), srt::search);
        assertNotNull(found);
    }

    @Test
    void aWholeWordMatchAtTheEndOfTheTextIsSkippedWithoutError() throws Exception {
        Element root = load("<doc><p>ab</p></doc>");
        SearchReplaceText srt = regex(root, null, null, "b", SearchReplaceText.WHOLE_WORD);

        // The only "b" follows "a", so it is not a whole word, and it ends at offset 2, the end of
        // the text, where no following character exists; the search must give null rather than
        // fail.
        assertNull(srt.search());
    }

    @Test
    void aPatternSearchedInAnEmptyRangeFindsNothing() throws Exception {
        Element root = load("<doc><p>ab</p></doc>");
        TextNode text = (TextNode) root.getChildElement(0).getFirstChild();
        // Offset 2 is the end of "ab"; with the same offset as begin and end the range holds zero
        // characters, and even the empty match of "[0-9]*" is not reported.
        TextOffset end = new TextOffset(text, 2);
        SearchReplaceText srt = regex(root, end, end, "[0-9]*", 0);

        assertNull(srt.search());
    }
}
