package com.obdelio.xmleditext.xsc_spellchecker;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.base.ScanFiles;
import com.obdelio.xmleditapp.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.spellchecker.SpellChecker;
import com.obdelio.xmleditapp.spellchecker.SpellCheckerFactory;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSCFactoryTest {
    /** Finds the plug-in in dist/addon and installs it, as the editor's start does. */
    private static SpellChecker startPlugin(File prefs) throws Exception {
        HashMap<String, Object> specs = new HashMap<String, Object>();
        new ScanFiles().scanFiles(new File("../../dist").getCanonicalFile(), prefs, false, specs);
        String[] classNames = (String[]) specs.get("spellCheckerPluginClassNames");
        assertArrayEquals(new String[] { XSCFactory.class.getName() }, classNames);

        SpellCheckerFactory factory = (SpellCheckerFactory)
            Class.forName(classNames[0]).getDeclaredConstructor().newInstance();
        factory.setPersonalDictionaryPath(prefs.getPath() + File.separatorChar + "dict_%L%.txt");
        factory.setPreferences(new Preferences());
        SpellCheckEnv.setSpellCheckerFactory(factory);

        SpellChecker checker = SpellCheckEnv.newSpellChecker();
        assertTrue(SpellCheckEnv.selectLanguage(checker, "en"));
        return checker;
    }

    @Test
    void flagsMisspelledWordsWithSuggestionsAndKeepsLearnedOnes(@TempDir File prefs)
        throws Exception {
        SpellChecker checker = startPlugin(prefs);
        checker.setInput("Thiss sentence isn't a blorfle.");
        assertEquals(2, checker.checkNext());
        assertEquals("Thiss", checker.getWord());
        assertEquals(0, checker.getPosition());
        assertEquals("This", checker.getSuggestions()[0]);
        assertEquals(2, checker.checkNext());
        assertEquals("blorfle", checker.getWord());
        assertEquals(23, checker.getPosition());
        assertEquals(0, checker.checkNext());

        // Ignored for the check only; learned for good.
        assertTrue(checker.learnWord("Thiss", false));
        assertTrue(checker.learnWord("blorfle", true));
        checker.setInput("Thiss blorfle");
        assertEquals(0, checker.checkNext());
        SpellCheckEnv.resetSpellChecker(checker);
        checker.setInput("Thiss blorfle");
        assertEquals(2, checker.checkNext());
        assertEquals("Thiss", checker.getWord());
        assertEquals(0, checker.checkNext());

        checker = startPlugin(prefs);
        checker.setInput("a blorfle");
        assertEquals(0, checker.checkNext());
    }
}
