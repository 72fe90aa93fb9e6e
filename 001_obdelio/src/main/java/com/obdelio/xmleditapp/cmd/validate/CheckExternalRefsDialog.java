/*
 * Shows the results of the external reference check and lets the user jump from a reported problem
 * back to its element. createCheckDocThread starts CheckExternalRefsThread on the refs gathered by
 * CheckExternalRefs, and the thread reports through doShowMessage. visitLocation resolves the href
 * of a chosen error. Progress messages stay on screen only until the next error or warning
 * replaces them.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.Console;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.xpointer.XPointer;

import java.awt.Component;
import java.net.URL;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

public final class CheckExternalRefsDialog extends CheckDocDialog
{
    public CheckExternalRefsDialog(Component parent)
    {
        super(parent);

        // Counts the messages other than warnings and errors.
        otherMessageCount = 0;
    }

    protected CheckDocThread createCheckDocThread(URL docURL)
    {
        CheckExternalRefs.State state = (CheckExternalRefs.State) this.state;

        return (new CheckExternalRefsThread(docURL, state.refs, this));
    }

    /**
     * location is an href built by the thread, of the form "document URL#element(...)". Its
     * fragment is evaluated as an XPointer on the open document and the first node found is
     * selected. Nothing happens when there is no fragment, when parsing or evaluation fails, or
     * when nothing matches.
     */
    protected void visitLocation(String location)
    {
        String fragment = URIComponent.getFragment(location);

        if (fragment == null) {
            return;
        }

        Node[] results = null;

        try {
            XPointer xpointer = new XPointer(fragment);
            results = xpointer.findNodes(docView.getDocument());
        } catch (Exception ignored) {
        }

        if (results != null && results.length > 0) {
            docView.selectShowNode(results[0]);
        }
    }

    protected void doShowMessage(String message, Console.MessageType type)
    {
        int linkIndex, offset1, offset2;

        Document doc = messagePane.getDocument();
        int linkCount = errorList.size();

        switch (type) {
        case ERROR:
        case WARNING:
            linkIndex = linkCount;

            // Removes previously reported other messages
            if (otherMessageCount > 0) {
                otherMessageCount = 0;

                if (linkCount > 0) {
                    offset1 = errorList.get(linkCount - 1).endOffset;
                } else {
                    offset1 = 0;
                }

                offset2 = doc.getLength();
                if (offset1 < offset2) {
                    try {
                        doc.remove(offset1, (offset2 - offset1));
                    } catch (BadLocationException ignored) {
                    }
                }
            }

            break;

        default:
            ++otherMessageCount;

            linkIndex = otherMessageCount;
            break;
        }

        offset1 = doc.getLength();
        int kind = type.ordinal();

        String text = null;

        switch (type) {
        case WARNING:
        case ERROR: {
            int j = message.indexOf("\ueeee::");
            if (j < 0) {
                return;
            }

            String href = message.substring(0, j);
            // j + 3 skips the separator's three characters; the label keeps the space that
            // prependLocation puts after the separator.
            String label = message.substring(j + 3);

            StringBuilder buf = new StringBuilder();
            buf.append('[');
            buf.append(Integer.toString(1 + linkCount));
            buf.append("] ");

            SimpleAttributeSet attr = null;
            // For a link, linkIndex is its zero-based number, so links alternate between the even
            // and odd styles. For other messages it is their running count.
            if (linkIndex % 2 == 0) {
                attr = evenLinkStyles[kind];
            } else {
                attr = oddLinkStyles[kind];
            }

            offset2 = offset1;
            try {
                doc.insertString(offset1, buf.toString(), attr);
                offset1 += buf.length();
            } catch (BadLocationException ignored) {
            }

            StringBuilder buf2 = new StringBuilder();
            buf2.append(label);
            buf2.append('\n');
            text = buf2.toString();
            // Records the link's span and href. The last value is where the whole line will end
            // once the label below is inserted.
            errorList.add(new CheckDocDialog.Error(offset2, offset1, href, (offset1 + text.length())));
        }
            break;

        default: {
            text = message + '\n';
        }
            break;
        }

        SimpleAttributeSet attr = null;
        if (linkIndex % 2 == 0) {
            attr = evenStyles[kind];
        } else {
            attr = oddStyles[kind];
        }

        try {
            doc.insertString(offset1, text, attr);
            offset1 += text.length();
        } catch (BadLocationException ignored) {
        }

        messagePane.setCaretPosition(offset1);
    }

    /**
     * valid is not consulted. When no errors or warnings were listed, the dialog schedules its own
     * "close" action after a delay and the status bar names the document.
     */
    protected void doCheckComplete(boolean valid)
    {
        setComplete();

        if (errorList.size() == 0) {
            performActionLater(500 * 2, "close");
            docView.showStatus(Msg.msg("CDD.hasNoErrorsOrWarnings", URLUtil.toShortLabel(docURL, 60)));
        }
    }
}
