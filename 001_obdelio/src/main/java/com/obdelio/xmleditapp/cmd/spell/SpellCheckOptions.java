package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * Spell-checking options of a document, stored in document property
 * {@link #SPELL_CHECK_OPTIONS_PROPERTY}.
 */
public final class SpellCheckOptions
{
    /**
     * Name of the document property holding these options. SpellCheckHelper reads it and falls
     * back to USE_XML_LANG when it is unset.
     */
    static public final Name SPELL_CHECK_OPTIONS_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "spellCheckOptions");

   /**
    * Enables or disables the use of an automatic spell-checker.
    */
    public boolean useAutomaticSpellChecker;

   /**
    * Names of attributes indicating the language of the 
    * document nodes containing them and their children.
    *
    * @see #defaultLanguage
    * @see SpellCheckEnv#getLastSelectedLanguage
    */
    public Name[] languageAttributes;

   /**
    * Default language, used when no language attribute is found
    * in the hierarchy of ancestors.
    *
    * @see #languageAttributes
    * @see SpellCheckEnv#getLastSelectedLanguage
    */
    public String defaultLanguage;

   /**
    * Whether to spell-check comments.
    */
    public boolean checkComments;

   /**
    * Spell-checked processing instructions: key=PI target, value 
    * ignored, or null if no PI should be spell-checked.
    */
    public LinearHashtable<String,String> checkedProcessingInstructions;

   /**
    * Attributes to be spell-checked.
    * <p>
    * Null means no attributes are spell-checked.
    */
    public AttributeMatcher checkedAttributes;

   /**
    * Elements never to be spell-checked.
    * <p>
    * Null means no elements are excluded.
    */
    public ElementMatcher skippedElements;

   /**
    * Creates a default SpellCheckOptions where 
    * <ul>
    * <li>{@code useAutomaticSpellChecker} is false</li>
    * <li>{@code languageAttributes} is {@code null}</li>
    * <li>{@code defaultLanguage} is {@code null}</li>
    * <li>{@code checkComments} is false</li>
    * <li>{@code checkedProcessingInstructions} is {@code null} 
    * (no PI should be spell-checked)</li>
    * <li>{@code checkedAttributes} is {@code null} 
    * (no attributes are checked)</li>
    * <li>{@code skippedElements} is {@code null} 
    * (no elements are skipped).</li>
    * </ul>
    */   
    public SpellCheckOptions()
    {
        // All references are null and all flags false.
        this(false, null, null, false, null, null, null);
    }

   /**
    * Creates a SpellCheckOptions.
    */       
    public SpellCheckOptions(boolean useAutomaticSpellChecker,
          Name[] languageAttributes, String defaultLanguage,
          boolean checkComments,
          LinearHashtable<String,String> checkedProcessingInstructions,
          AttributeMatcher checkedAttributes, ElementMatcher skippedElements)
    {
        this.useAutomaticSpellChecker = useAutomaticSpellChecker;
        // Arrays and matchers are stored as given, not copied, so a caller's later changes show
        // through. SpellCheckHelper treats an empty languageAttributes like null, and uses
        // defaultLanguage only when no attribute gives a language.
        this.languageAttributes = languageAttributes;
        this.defaultLanguage = defaultLanguage;
        this.checkComments = checkComments;
        this.checkedProcessingInstructions = checkedProcessingInstructions;
        this.checkedAttributes = checkedAttributes;
        this.skippedElements = skippedElements;
    }
   /**
    * Options where {@code languageAttributes} contains only
    * {@link Name#XML_LANG} and all other options have their default
    * values.
    */
    static public final SpellCheckOptions USE_XML_LANG =
        new SpellCheckOptions(false, new Name[]{Name.XML_LANG}, null, 
                              false, null, null, null);
}
