package com.obdelio.xml.doc;

/**
 * Tells that a processing instruction (the source) is now part of the document, so that
 * listeners interested in some targets can detect it. Reaches listeners through
 * {@link DocumentListener#eventHappened}.
 */
public final class PITargetEvent extends DocumentEvent {
    public PITargetEvent() {
    }

    public void initialize(ProcessingInstruction pi) {
        super.initialize(pi, Type.TARGET_DETECTED);
    }

    public ProcessingInstruction getProcessingInstructionSource() {
        return (ProcessingInstruction) source;
    }
}
