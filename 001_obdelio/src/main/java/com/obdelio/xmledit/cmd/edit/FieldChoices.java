/*
 * Holds the choices offered for one field together with the label and base parameter of the
 * command that applies them. It turns them into (label, parameter) string pairs for display, each
 * parameter being the base followed by the choice's formatted form.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;

import java.util.ArrayList;

/**
 * A list of possible choices for a field of a content structure.
 */
public final class FieldChoices {
// public instance areas
//////////

    public final String commandLabel;

    /**
     * Base parameter that each choice's formatted form is appended to; may be null or blank.
     */
    public final String commandParameter;

    public final FieldChoice[] choices;

    public final Element context;

    public String toString() {
        // Lists labels and parameters on alternating lines, wildcard choices included.
        return StringUtil.join('\n', toCommandParameters(true));
    }

    // Returns a String array made of consecutive pairs (choice_label,
    // full_command_parameter).
    public String[] toCommandParameters(boolean wildcards) {
        ArrayList<String> labelsAndParameters = new ArrayList<String>();

        for (FieldChoice choice : choices) {
            // Wildcard choices are skipped unless requested; two strings are added per kept
            // choice, so the result always has an even length.
            if (choice.wildcard && !wildcards) {
                continue;
            }

            String choiceLabel = choice.label;

            // Keep each label on a single line.

            if (choiceLabel.indexOf('\n') >= 0) {
                choiceLabel = choiceLabel.replace('\n', ' ');
            }

            labelsAndParameters.add(choiceLabel);

            String p = joinCommandParameter(commandParameter, choice);
            labelsAndParameters.add(p);
        }

        return labelsAndParameters.toArray(StringUtil.EMPTY_LIST);
    }

    public static String joinCommandParameter(
        String commandParameter, FieldChoice fc
    ) {
        String out = null;

        String tmp = null;
        // A null or blank base yields the choice's form alone; otherwise the trimmed base and the
        // form are joined by one space, so "  p " and the text choice give "p #text".
        if (commandParameter == null || 
            (tmp = commandParameter.trim()).length() == 0) {
            out = fc.format();
        } else {
            out = tmp + " " + fc.format();
        }

        return out;
    }

//////////

    public FieldChoices(
        String commandLabel,
        String commandParameter,
        FieldChoice[] choices,
        Element context
    ) {
        this.commandLabel = commandLabel;
        this.commandParameter = commandParameter;
        this.choices = choices;
        this.context = context;
    }
}
