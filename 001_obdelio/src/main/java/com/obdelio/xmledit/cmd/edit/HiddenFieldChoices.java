package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;

import java.util.ArrayList;

/**
 * A pseudo-field grouping the field choices of the elements hidden in the current context (see
 * {@link ElementVisibility}). It has no name, so it is listed like a wildcard, and its name class
 * holds the names of the hidden choices: typing one of these names picks the hidden choice.
 */
public final class HiddenFieldChoices implements Field, NameClass {
    private final FieldChoice[] choices;

    public HiddenFieldChoices(ArrayList<FieldChoice> hiddens) {
        choices = hiddens.toArray(new FieldChoice[hiddens.size()]);
    }

    /**
     * Returns the hidden choice having name, or null.
     */
    public FieldChoice getChoice(Name name) {
        for (FieldChoice choice : choices) {
            if (choice.field != null && choice.field.getFieldName() == name) {
                return choice;
            }
        }
        return null;
    }

    // Field

    public Name getFieldName() {
        return null;
    }

    public NameClass getFieldNameClass() {
        return this;
    }

    public String getFieldLabel(boolean qualified,
                                NamespaceToPrefixes namespaceToPrefixes) {
        StringBuilder names = new StringBuilder();
        for (FieldChoice choice : choices) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(choice.label);
        }
        return "(" + Msg.msg("HFC.label", names.toString()) + ")";
    }

    // NameClass

    public boolean containsName(Name name) {
        return getChoice(name) != null;
    }

    public boolean containsAnyName() {
        return false;
    }
}
