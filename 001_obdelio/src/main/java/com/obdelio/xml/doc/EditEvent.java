package com.obdelio.xml.doc;

/**
 * Marks the start (EDIT_STARTED) or the end (EDIT_COMPLETED) of a sequence of edits grouped by
 * {@link Document#beginEdit(Object)} and {@link Document#endEdit()}.
 */
public final class EditEvent extends DocumentEvent {
    private Object argument;

    public EditEvent() {
    }

    public EditEvent(Object source, Type type, Object argument) {
        initialize(source, type, argument);
    }

    public void initialize(Object source, Type type, Object argument) {
        super.initialize(source, type);
        this.argument = argument;
    }

    public Document getDocumentSource() {
        return (Document) source;
    }

    /**
     * Returns the argument passed to the outermost beginEdit, possibly null.
     */
    public Object getArgument() {
        return argument;
    }
}
