package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Command that lets the user change the target of a processing 
 * instruction.
 *
 * <p> Scope: selection. Parameter: [implicitNode] newTarget. If
 * newTarget is present, it must be a valid processing-instruction
 * target. If newTarget is present and is the same as the
 * processing-instruction's actual target, the document is not modified.
 */
public final class EditPITarget extends CommandBase {
    /**
     * pi and newTarget hold state from prepare() for the doExecute() that follows, which always
     * clears them again; lastSpecifiedTarget is kept across invocations and becomes the default
     * the next time the user is prompted.
     */
    private ProcessingInstruction pi;
    private String newTarget;
    private String lastSpecifiedTarget;

    public EditPITarget() {
        super(true, true);
    }

    public boolean prepare(
        DocumentView view, String parameter, int x, int y
    ) {
        pi = null;
        newTarget = null;

        // 1. Precondition: a processing instruction must be selected.

        Node nd = view.getSelectedNode(isImplicitNode(parameter));

        if (nd != null && nd.getType() == Node.Type.PROCESSING_INSTRUCTION) {
            pi = (ProcessingInstruction) nd;
        } else {
            return false;
        }

        // 2. Precondition: if "newTarget" is present, it must be a valid
        // processing-instruction target.

        if (parameter != null) {
            // For example, "[implicitNode] foo" gives "foo", while "[implicitNode]" alone gives
            // null. A null newTarget makes doExecute() prompt for a target.
            newTarget = getTarget(parameter); // May be null.
            if (newTarget != null && !XMLText.isPITarget(newTarget)) {
                newTarget = null;
                pi = null;
                return false;
            }
        }

        // 3. Post-condition: if processing-instruction's target
        // actually changes, the processing instruction must be
        // editable.

        if (pi.getTarget().equals(newTarget)) {
            return true;
        }

        Element parent;

        // Retargeting replaces the node inside its parent, so the parent element must exist and be
        // editable. A processing instruction with no parent element is refused here.
        return pi.isEditable() &&
               (parent = pi.getParentElement()) != null &&
               parent.isEditable();
    }

    private static final boolean isImplicitNode(String parameter) {
        return parameter != null && parameter.startsWith("[implicitNode]");
    }

    // Returns the text following the last ']', or null if there is none.
    private static final String getTarget(String parameter) {
        // With no ']', pos is -1 and the whole trimmed parameter is the target: "foo" gives "foo".
        int pos = parameter.lastIndexOf(']');
        if (pos == parameter.length()-1) {
            return null;
        }
        String target = parameter.substring(pos+1).trim();
        return (target.length() == 0 ? null : target);
    }

    public CommandResult doExecute(
        DocumentView view, String parameter, int x, int y
    ) {
        Component parentComp = view.getDialogParent();
        boolean prompted = false;

        String label = Msg.msg("EPT.title");

        // 1. Determine new target.

        if (newTarget == null) {
            // Try to use "lastSpecifiedTarget".

            newTarget = lastSpecifiedTarget; // May be null.
            if (newTarget == null) {
                newTarget = pi.getTarget();
            }

            // Without a dialog parent no prompt can be shown. The proposed target goes back in the
            // stopped result, and lastSpecifiedTarget is left unchanged.
            if (parentComp == null) {
                pi = null;
                return CommandResult.stopped(newTarget);
            }

            PromptDialog dialog = new PromptDialog(parentComp, false, false);
            newTarget = dialog.getValue(
                label, Msg.msg("EPT.message"), newTarget, null, false);

            if (newTarget == null) {
                pi = null;
                return CommandResult.CANCELED;
            }
            prompted = true; // Use "lastSpecifiedTarget".

            // If newTarget is invalid, we *do not* prompt the user
            // again later.

            if (!XMLText.isPITarget(newTarget)) {
                view.getToolkit().beep();
                Alert.showError(
                    parentComp, Msg.msg("EPT.badTarget", newTarget)
                );

                newTarget = null;
                pi = null;
                return CommandResult.FAILED;
            }
        }

        // A target taken from the parameter is remembered only when there is no dialog parent. In
        // the GUI, only a prompted value is remembered.
        if (prompted || parentComp == null) {
            lastSpecifiedTarget = newTarget;
        }

        // 2. Actual modification

        CommandResult result =
        CommandResult.success(null, makeParameter(parameter, newTarget), label);

        // An unchanged target still succeeds but leaves the document untouched.
        if (!newTarget.equals(pi.getTarget())) {
            MarkManager mkmgr = view.getMarkManager();

            // The replacement and the mark updates are bracketed together. The old node is swapped
            // for a new one carrying the same text, so marks that point to it are dropped and the
            // selection is moved to the new node.
            mkmgr.beginMark();

            ProcessingInstruction newPI =
                new ProcessingInstruction(newTarget, pi.getText());
            pi.getParent().replaceChild(pi, newPI);

            view.describeUndo(label);

            mkmgr.remove("SELECTED2");
            mkmgr.remove("MARK");
            mkmgr.set("SELECTED", newPI);

            view.moveDotInto(newPI);

            mkmgr.endMark();
        }

        // Reset so the next prepare() starts from a clean state.
        pi = null;
        newTarget = null;

        return result;
    }

    private static final String makeParameter(String parameter, String target) {
        StringBuilder buf = new StringBuilder();
        if (isImplicitNode(parameter)) {
            buf.append("[implicitNode] ");
        }
        buf.append(target);

        return buf.toString();
    }

//////////

    String getLastSpecifiedTarget() {
        return lastSpecifiedTarget;
    }
}
