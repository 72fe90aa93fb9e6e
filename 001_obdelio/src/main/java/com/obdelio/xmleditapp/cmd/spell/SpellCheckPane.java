/*
 * A Swing pane that steps through the misspelled words of the document shown by a DocumentView,
 * one at a time. spellCheck creates a SpellCheckHelper, starts it at the caret or at the root
 * element, and shows the first result. Each button press or language change then asks the helper
 * for the next result, and show either clears the pane or fills in the word, replacement and
 * suggestions and marks the word in the view. The helper and the current word are the shared
 * state: cancel resets the helper's spell checker and drops the helper, and actionPerformed does
 * nothing while no helper exists.
 */
package com.obdelio.xmleditapp.cmd.spell;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The pane of the spell checker: shows the current misspelled word and its
 * suggested replacements; lets the user replace it, ignore it, learn it or
 * skip the rest of its element. Spell-checking starts at the caret or at
 * the beginning of the document (see {@link SpellCheckEnv#getStartFromCaret}).
 */
public class SpellCheckPane extends JPanel implements ActionListener
{
    private DocumentView view;
    /**
     * Non-null only while a check is in progress; cancel resets its spell checker and sets it back
     * to null.
     */
    private SpellCheckHelper helper;
    /**
     * The misspelled word now shown, passed back to the helper by replace and learn.
     */
    private String word;

    private final JTextField wordField = new JTextField(20);
    private final JTextField replacementField = new JTextField(20);
    private final JList<String> suggestionList = new JList<String>();
    private final JComboBox<String> languageChooser;
    private final JButton[] buttons;

    /**
     * @param withLanguages if true, the pane lets the user choose the 
     * language of the checked text
     */
    public SpellCheckPane(boolean withLanguages)
    {
        super(DialogUtil.pxBorderLayout(5, 5));

        JPanel fields = new JPanel(DialogUtil.pxGridLayout(0, 1, 2, 2));
        fields.add(new JLabel(Msg.msg("SCP.notInDictionary")));
        wordField.setEditable(false);
        fields.add(wordField);
        fields.add(new JLabel(Msg.msg("SCP.replaceWith")));
        fields.add(replacementField);
        add(fields, BorderLayout.NORTH);

        // Picking a suggestion copies it into the replacement field, which the replace action then
        // reads.
        suggestionList.addListSelectionListener(e -> {
            String selected = suggestionList.getSelectedValue();
            if (selected != null) {
                replacementField.setText(selected);
            }
        });
        add(new JScrollPane(suggestionList), BorderLayout.CENTER);

        // Each string is both the suffix of its message key and the action command tested in
        // actionPerformed.
        String[] commands = { "replace", "ignore", "learn", "skipElement" };
        JPanel buttonPane = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons = new JButton[commands.length];
        for (int i = 0; i < commands.length; ++i) {
            buttons[i] = new JButton(Msg.msg("SCP." + commands[i]));
            buttons[i].setActionCommand(commands[i]);
            buttons[i].addActionListener(this);
            buttonPane.add(buttons[i]);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttonPane, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);

        // The chooser exists only when requested and some language is available. Otherwise the
        // field stays null and the "language" command is never fired.
        if (withLanguages && SpellCheckEnv.hasAvailableLanguages()) {
            languageChooser = 
                new JComboBox<String>(SpellCheckEnv.getAvailableLanguages(false));
            String lang = SpellCheckEnv.getLastSelectedLanguage();
            if (lang != null) {
                languageChooser.setSelectedItem(lang);
            }
            languageChooser.setActionCommand("language");
            languageChooser.addActionListener(this);
            add(languageChooser, BorderLayout.SOUTH);
        } else {
            languageChooser = null;
        }
    }

    public void setDocumentView(DocumentView view)
    {
        // A different view means a different document, so the check in progress is stopped before
        // switching.
        if (view != this.view) {
            cancel();
        }
        this.view = view;
    }

    public DocumentView getDocumentView()
    {
        return view;
    }

    public JTextField getReplacementField()
    {
        return replacementField;
    }

    /**
     * Starts spell-checking the document of the view and stops at the first
     * spelling error, which is shown in this pane.
     *
     * @return true if there is no spelling error
     */
    public boolean spellCheck()
    {
        // Cancels first so that a helper left from an earlier check has its spell checker reset
        // before a new one is created.
        cancel();
        // Nothing to check counts as no spelling error.
        if (view == null || view.getDocument() == null) {
            return true;
        }

        helper = new SpellCheckHelper(SpellCheckEnv.newSpellChecker());
        TextLocation dot = view.getMarkManager().getDot();
        Document document = view.getDocument();
        // Starts at the caret only if there is one and the setting asks for it; otherwise checking
        // covers the whole document from its root element.
        if (dot != null && SpellCheckEnv.getStartFromCaret()) {
            helper.initCheck(dot.getTextNode(), dot.getOffset());
        } else {
            helper.initCheck(document.getRootElement());
        }
        return show(helper.checkNext());
    }

    /**
     * Stops spell-checking.
     */
    public void cancel()
    {
        if (helper != null) {
            SpellCheckEnv.resetSpellChecker(helper.spellChecker);
            helper = null;
        }
        word = null;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (helper == null) {
            return;
        }
        String command = event.getActionCommand();
        int result;

        if ("replace".equals(command)) {
            String replacement = replacementField.getText();
            // Uses the field's current text, so a replacement the user typed takes effect, not
            // just the proposed one.
            helper.replaceBadWord(word, replacement);
            result = helper.checkNext();
        } else if ("learn".equals(command)) {
            helper.learnWord(word, true);
            result = helper.checkNext();
        } else if ("skipElement".equals(command)) {
            result = helper.checkAfterElement();
        } else if ("language".equals(command)) {
            String lang = (String) languageChooser.getSelectedItem();
            // The language is remembered for next time only if the helper accepts it; checking
            // continues either way.
            if (lang != null && helper.selectLanguage(lang)) {
                SpellCheckEnv.setLastSelectedLanguage(lang);
            }
            result = helper.checkNext();
        } else { // ignore
            result = helper.checkNext();
        }
        show(result);
    }

    /**
     * Shows the spelling error found by the helper.
     * Returns true if there is none (result 0).
     */
    private boolean show(int result)
    {
        // 0 means the helper found no further error; the pane is cleared and its buttons disabled.
        if (result == 0) {
            word = null;
            wordField.setText("");
            replacementField.setText("");
            suggestionList.setListData(new String[0]);
            setButtonsEnabled(false);
            if (view != null) {
                view.showStatus(Msg.msg("SC.noSpellingErrors"));
            }
            return true;
        }

        word = helper.getWord();
        String[] suggestions = helper.getSuggestions();
        // A stored replacement is asked for only when result is 1. Failing that, the first
        // suggestion is proposed, else the word itself: "teh" with suggestions "the", "ten"
        // proposes "the".
        String replacement = (result == 1) ? helper.getReplacement(word) : null;
        if (replacement == null) {
            replacement = (suggestions != null && suggestions.length > 0) ? 
                suggestions[0] : word;
        }

        wordField.setText(word);
        replacementField.setText(replacement);
        replacementField.selectAll();
        suggestionList.setListData((suggestions != null) ? suggestions : new String[0]);
        setButtonsEnabled(true);

        XNode xnode = helper.getCurrentXNode();
        if (xnode instanceof TextNode && view != null) {
            TextNode text = (TextNode) xnode;
            int offset = helper.getCurrentOffset();
            MarkManager marks = view.getMarkManager();
            // The begin/end pair groups the mark changes. The old selection marks are removed,
            // then MARK and DOT are set around the word so the view selects it.
            marks.beginMark();
            marks.remove("SELECTED");
            marks.remove("SELECTED2");
            marks.set("MARK", text, offset);
            // Clamped to the text length; e.g. offset 8, a word of length 5 and text length 10 put
            // DOT at 10, not 13.
            marks.set("DOT", text, Math.min(offset + word.length(), 
                                             text.getTextLength()), true);
            marks.endMark();
        }
        return false;
    }

    private void setButtonsEnabled(boolean enabled)
    {
        // Disabling all four buttons when no error is shown leaves only the language chooser able
        // to fire events.
        for (JButton button : buttons) {
            button.setEnabled(enabled);
        }
    }
}
