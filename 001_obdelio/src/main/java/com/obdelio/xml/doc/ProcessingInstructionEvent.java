/*
 * Records the target a processing instruction had before a change. The new target is not stored
 * but read from the source on each call, so it always gives the instruction's present target.
 */
package com.obdelio.xml.doc;

/**
 * Reports that the target of a processing instruction (the source) has changed.
 */
public final class ProcessingInstructionEvent extends DocumentEvent {
    private String oldTarget;

    public ProcessingInstructionEvent() {
    }

    public ProcessingInstructionEvent(Object source, Type type, String oldTarget) {
        initialize(source, type, oldTarget);
    }

    public void initialize(Object source, Type type, String oldTarget) {
        super.initialize(source, type);
        this.oldTarget = oldTarget;
    }

    /**
     * The source must be a ProcessingInstruction, or this cast throws.
     */
    public ProcessingInstruction getProcessingInstructionSource() {
        return (ProcessingInstruction) source;
    }

    public String getOldTarget() {
        return oldTarget;
    }

    public String getNewTarget() {
        return getProcessingInstructionSource().getTarget();
    }
}
