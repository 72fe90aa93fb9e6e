/*
 * Records document changes and replays them backwards or forwards. Each document event reaches a
 * handler that wraps it in a Change subclass holding both the old and new content, and record adds
 * it to the current Action. editNesting and mergeNesting decide when commit moves that action onto
 * undoStack; while either is open, changes keep piling into the same action. undo and redo move an
 * action between the two stacks and replay it inside one document edit sequence, with the undoing
 * flag set so the events caused by the replay are not recorded again. Every committed action gets
 * a state number, which getDocumentState uses to tell whether the document matches a saved state.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Records the edits made to a document and undoes or redoes them.
 * <p>
 * The changes made during a document edit sequence
 * ({@link Document#beginEdit}/{@link Document#endEdit}), or between
 * {@link #beginMerge} and {@link #endMerge}, form a single {@link Action};
 * a change made outside both forms an action by itself. At most maxUndo
 * actions are kept.
 */
public class UndoManager implements DocumentListener
{
    private final Document document;
    private final int maxUndo;

    /**
     * Both stacks keep the newest entry first; the top of undoStack is the last committed or
     * redone action, the top of redoStack the last undone one.
     */
    private final LinkedList<Action> undoStack = new LinkedList<Action>();
    private final LinkedList<Action> redoStack = new LinkedList<Action>();

    // The action being recorded, null outside an edit sequence or a merge.
    private Action current;
    /**
     * Counts the open document edit sequences, from editStarted and editCompleted; mergeNesting
     * counts the open beginMerge calls.
     */
    private int editNesting;
    private int mergeNesting;
    /**
     * True only while perform replays an action, so that record ignores the events the replay
     * itself fires.
     */
    private boolean undoing;

    /**
     * stateCounter is the last state number handed out; initialState is the state reported when
     * undoStack is empty.
     */
    private int stateCounter;
    private int initialState;

    private UndoListener[] undoListeners = new UndoListener[0];
    private UndoManagerListener[] managerListeners = new UndoManagerListener[0];

    public UndoManager(Document document, int maxUndo)
    {
        this.document = document;
        // A maxUndo of 0 or less becomes 1, so the last action can always be undone.
        this.maxUndo = Math.max(1, maxUndo);
        // Put ahead of the MarkManager: an edit is recorded before the marks move and the context
        // change listeners (the Undo and Redo actions) ask whether it can be undone.
        document.addDocumentListener(this, false, true);
    }

    // Actions ----------------------------------------------------------

    /**
     * A group of changes undone or redone as a whole.
     */
    public static final class Action
    {
        private final ArrayList<Change> changes = new ArrayList<Change>();
        private String description;
        /**
         * The stateCounter value given at commit; getDocumentState returns it while this action is
         * on top of undoStack.
         */
        private int state;

        /**
         * The description given by {@link #setDescription}, null if none.
         */
        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        /**
         * A description made from the kind of the changes of this action.
         */
        public String getDefaultDescription()
        {
            // The key is the kind shared by all changes: two text changes give "UM.text", a text
            // change plus an attribute change gives "UM.edit", and an action with no changes also
            // gives "UM.edit".
            String key = null;
            for (Change change : changes) {
                if (key == null) {
                    key = change.kind;
                } else if (!key.equals(change.kind)) {
                    key = "UM.edit";
                    break;
                }
            }
            return Msg.msg((key == null) ? "UM.edit" : key);
        }

        void undo()
        {
            // Changes are undone last first, because a later change may rely on an earlier one,
            // such as text typed into a node that was inserted just before; the text must be
            // reverted before the node is removed.
            for (int i = changes.size() - 1; i >= 0; --i) {
                changes.get(i).undo();
            }
        }

        void redo()
        {
            // Redo replays the changes in the order they were recorded.
            for (Change change : changes) {
                change.redo();
            }
        }
    }

    private abstract static class Change
    {
        final String kind;

        Change(String kind)
        {
            this.kind = kind;
        }

        abstract void undo();

        abstract void redo();
    }

    private static final class TextChange extends Change
    {
        final TextNode text;
        final int offset;
        final String oldString;
        final String newString;

        TextChange(TextNode text, int offset, String oldString, String newString)
        {
            super("UM.text");
            this.text = text;
            this.offset = offset;
            // Null strings become "" so that replace can choose the operation from the lengths
            // alone.
            this.oldString = (oldString == null) ? "" : oldString;
            this.newString = (newString == null) ? "" : newString;
        }

        void undo()
        {
            replace(newString, oldString);
        }

        void redo()
        {
            replace(oldString, newString);
        }

        /**
         * An empty from means an insertion and an empty to means a deletion. For example, undoing
         * the insertion of "ab" at offset 3 calls replace("ab", "") and so deleteText(3, 2).
         */
        private void replace(String from, String to)
        {
            if (from.length() == 0) {
                text.insertText(offset, to);
            } else if (to.length() == 0) {
                text.deleteText(offset, from.length());
            } else {
                text.replaceText(offset, from.length(), to);
            }
        }
    }

    private static final class TreeChange extends Change
    {
        final Tree parent;
        final Node oldChild;
        final Node newChild;
        final Node before;

        TreeChange(Tree parent, Node oldChild, Node newChild, Node before)
        {
            super("UM.tree");
            this.parent = parent;
            this.oldChild = oldChild;
            this.newChild = newChild;
            this.before = before;
        }

        void undo()
        {
            change(newChild, oldChild);
        }

        void redo()
        {
            change(oldChild, newChild);
        }

        /**
         * A null from means the child was absent, so to is inserted before the recorded sibling; a
         * null to means the child must go away.
         */
        private void change(Node from, Node to)
        {
            if (from == null) {
                parent.insertChild(before, to);
            } else if (to == null) {
                parent.removeChild(from);
            } else {
                parent.replaceChild(from, to);
            }
        }
    }

    private static final class InclusionChange extends Change
    {
        final Tree parent;
        final Node[] oldChildren;
        final Node[] newChildren;
        final Node before;

        InclusionChange(Tree parent, Node[] oldChildren, Node[] newChildren, Node before)
        {
            super("UM.tree");
            this.parent = parent;
            // Null arrays become empty ones, so change can test the length without null checks.
            this.oldChildren = (oldChildren == null) ? new Node[0] : oldChildren;
            this.newChildren = (newChildren == null) ? new Node[0] : newChildren;
            this.before = before;
        }

        void undo()
        {
            change(newChildren, oldChildren);
        }

        void redo()
        {
            change(oldChildren, newChildren);
        }

        /**
         * When there are old children, the span from the first to the last of them is replaced by
         * to through updateInclusion. Otherwise each new node is inserted before the same sibling,
         * one after the other, which keeps their order.
         */
        private void change(Node[] from, Node[] to)
        {
            if (from.length > 0) {
                parent.updateInclusion(from[0], from[from.length - 1], to);
            } else {
                for (Node node : to) {
                    parent.insertChild(before, node);
                }
            }
        }
    }

    private static final class AttributeChange extends Change
    {
        final Element element;
        final Name name;
        final String oldValue;
        final String newValue;

        AttributeChange(Element element, Name name, String oldValue, String newValue)
        {
            super("UM.attribute");
            this.element = element;
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        void undo()
        {
            set(oldValue);
        }

        void redo()
        {
            set(newValue);
        }

        private void set(String value)
        {
            // A null value stands for an absent attribute, so undoing the creation of an attribute
            // removes it.
            if (value == null) {
                element.removeAttribute(name);
            } else {
                element.putAttribute(name, value);
            }
        }
    }

    private static final class TargetChange extends Change
    {
        final ProcessingInstruction pi;
        final String oldTarget;
        final String newTarget;

        TargetChange(ProcessingInstruction pi, String oldTarget, String newTarget)
        {
            super("UM.target");
            this.pi = pi;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }

        void undo()
        {
            pi.setTarget(oldTarget);
        }

        void redo()
        {
            pi.setTarget(newTarget);
        }
    }

    // Listeners --------------------------------------------------------

    public void addUndoListener(UndoListener listener)
    {
        undoListeners = ArrayUtil.append(undoListeners, listener);
    }

    public void removeUndoListener(UndoListener listener)
    {
        undoListeners = ArrayUtil.remove(undoListeners, listener);
    }

    public void addUndoManagerListener(UndoManagerListener listener)
    {
        managerListeners = ArrayUtil.append(managerListeners, listener);
    }

    private void fireUndoManagerChange()
    {
        // A single event object is shared by all the listeners.
        UndoManagerEvent event = new UndoManagerEvent(this);
        for (UndoManagerListener listener : managerListeners) {
            listener.undoManagerChange(event);
        }
    }

    // Merging ----------------------------------------------------------

    /**
     * Starts merging all the changes, until the matching endMerge, into a
     * single action. Merges may be nested.
     */
    public void beginMerge()
    {
        ++mergeNesting;
    }

    /**
     * Ends a merge. The outermost endMerge records the merged action,
     * described by description when it is not null.
     */
    public void endMerge(String description)
    {
        // An endMerge with no open merge is ignored, so the nesting count never goes negative.
        if (mergeNesting == 0) {
            return;
        }
        --mergeNesting;
        // The action is committed and described here only when no edit sequence is open; otherwise
        // editCompleted commits it later.
        if (mergeNesting == 0 && editNesting == 0) {
            // Kept before commit, because commit clears current; commit pushes this same object,
            // so setting the description afterwards changes the action on the stack.
            Action action = current;
            commit();
            // An empty action is not pushed by commit, so it gets no description.
            if (action != null && description != null && !action.changes.isEmpty()) {
                action.setDescription(description);
            }
        }
    }

    // Recording --------------------------------------------------------

    private void record(Change change)
    {
        if (undoing) {
            return;
        }
        // The action is created lazily, so an edit sequence without any change leaves current null
        // and commits nothing.
        if (current == null) {
            current = new Action();
        }
        current.changes.add(change);
        // Outside any edit sequence or merge, each change becomes an action of its own at once.
        if (editNesting == 0 && mergeNesting == 0) {
            commit();
        }
    }

    private void commit()
    {
        Action action = current;
        current = null;
        if (action == null || action.changes.isEmpty()) {
            return;
        }

        // When the stack grows beyond maxUndo, the oldest actions are dropped and initialState
        // takes the state of the last one removed. Example with maxUndo 2: committing states 1, 2
        // and 3 drops 1 and sets initialState to 1; undoing twice then reports state 1, which is
        // the document after action 1.
        action.state = ++stateCounter;
        undoStack.addFirst(action);
        while (undoStack.size() > maxUndo) {
            initialState = undoStack.removeLast().state;
        }
        // A new action makes the undone actions impossible to redo, so they are dropped.
        redoStack.clear();
        fireUndoManagerChange();
    }

    public void editStarted(EditEvent event, int index)
    {
        ++editNesting;
    }

    public void editCompleted(EditEvent event, int index)
    {
        // A completion without a matching start does not make the count negative.
        if (editNesting > 0) {
            --editNesting;
        }
        // The outermost completed edit sequence commits what it recorded, unless a merge is still
        // open.
        if (editNesting == 0 && mergeNesting == 0) {
            commit();
        }
    }

    public void textChanged(TextEvent event, int index)
    {
        record(new TextChange(event.getTextSource(), event.getOffset(),
                              event.getOldString(), event.getNewString()));
    }

    public void treeChanged(TreeEvent event, int index)
    {
        record(new TreeChange(event.getTreeSource(), event.getOldChild(),
                              event.getNewChild(), event.getBeforeChild()));
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int index)
    {
        record(new InclusionChange(event.getTreeSource(), event.getOldChildren(),
                                   event.getNewChildren(), event.getBeforeChild()));
    }

    public void attributeChanged(AttributeEvent event, int index)
    {
        record(new AttributeChange(event.getElementSource(), event.getName(),
                                   event.getOldValue(), event.getNewValue()));
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event, int index)
    {
        record(new TargetChange(event.getProcessingInstructionSource(),
                                event.getOldTarget(), event.getNewTarget()));
    }

    public void eventHappened(DocumentEvent event, int index)
    {
    }

    // Undo/redo --------------------------------------------------------

    public boolean canUndo()
    {
        return !undoStack.isEmpty();
    }

    public boolean canRedo()
    {
        return !redoStack.isEmpty();
    }

    /**
     * The next action to be undone, null if none.
     */
    public Action getTopUndoAction()
    {
        return undoStack.peekFirst();
    }

    /**
     * The next action to be redone, null if none.
     */
    public Action getTopRedoAction()
    {
        return redoStack.peekFirst();
    }

    /**
     * Undoes the last recorded action, if any.
     */
    public void undo()
    {
        Action action = undoStack.pollFirst();
        if (action != null) {
            // Moved first: the context changes made by perform see the stacks as they end.
            redoStack.addFirst(action);
            perform(action, true);
            fireUndoManagerChange();
        }
    }

    /**
     * Redoes the last undone action, if any.
     */
    public void redo()
    {
        Action action = redoStack.pollFirst();
        if (action != null) {
            undoStack.addFirst(action);
            perform(action, false);
            fireUndoManagerChange();
        }
    }

    /**
     * The listeners hear of the action before and after it is replayed. beginEdit and endEdit make
     * the replay a single edit sequence; the resulting editStarted and editCompleted calls find
     * current null, because record returns early while undoing is set, so commit adds nothing. The
     * finally block clears undoing even when a change fails, so later edits are recorded again.
     */
    private void perform(Action action, boolean undo)
    {
        UndoEvent event = new UndoEvent(this);
        for (UndoListener listener : undoListeners) {
            listener.performingUndoAction(event);
        }

        undoing = true;
        document.beginEdit();
        try {
            if (undo) {
                action.undo();
            } else {
                action.redo();
            }
        } finally {
            document.endEdit();
            undoing = false;
        }

        for (UndoListener listener : undoListeners) {
            listener.undoActionPerformed(event);
        }
    }

    /**
     * Identifies the state of the document: an undo back to a saved state
     * gives the number that this state had.
     */
    public int getDocumentState()
    {
        // Example: after committing states 4 and 5, the state is 5; after one undo it is 4 again,
        // so a document saved at state 4 matches once more.
        Action top = undoStack.peekFirst();
        return (top == null) ? initialState : top.state;
    }

    /**
     * Forgets all the recorded actions; the document state is unchanged.
     */
    public void reset()
    {
        reset(false);
    }

    /**
     * Forgets all the recorded actions.
     *
     * @param changeState when true, the document gets a new state, as
     * after an edit which cannot be undone.
     */
    public void reset(boolean changeState)
    {
        // With changeState, the new number belongs to no action, so it differs from any state
        // saved earlier; without it, the current state number is kept as initialState.
        int state = changeState ? ++stateCounter : getDocumentState();
        undoStack.clear();
        redoStack.clear();
        // Also drops an action still being recorded in an open edit sequence or merge.
        current = null;
        initialState = state;
        fireUndoManagerChange();
    }

    /**
     * Describes the last action recorded for doc, unless it already has a
     * description.
     */
    public static void describeUndo(Document doc, String description)
    {
        // The manager is found through a document property; nothing happens if the document has
        // none or if it has no action to undo.
        UndoManager undoManager = (UndoManager) doc.getProperty(
            Constants.UNDO_MANAGER_PROPERTY);
        if (undoManager != null) {
            Action action = undoManager.getTopUndoAction();
            // A description already given, for example by endMerge, is kept.
            if (action != null && action.getDescription() == null) {
                action.setDescription(description);
            }
        }
    }
}
