/*
 * Selects the element under a point and returns it as serialized text for a drag, tagged with a
 * processing instruction that carries the source document's URL. The selection step reuses the
 * parent command in element mode. The selection is then copied with a shared Copy command. The
 * instruction is either spliced in after an existing XML declaration, or the plain text is wrapped
 * in a clipboard envelope element.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

public final class Drag extends EnsureSelectionAt {
    public static final String PI_TARGET = "xxe-dragged-selection-in";

    private final Copy copyCmd = new Copy();

    public CommandResult doExecute(DocumentView view,
                                   String name, int x, int y) {
        // Passes "selectElement" instead of name, so that a hit on text or another non-element
        // node selects the enclosing element.
        CommandResult result =
            super.doExecute(view, "selectElement", x, y);
        if (!CommandResult.isDone(result)) {
            // A stopped or failed selection is passed on with its status and value, and nothing is
            // copied.
            return new CommandResult(result.status, result.value, null);
        }

        String clipboard = copyCmd.copySelection(view, null);
        URL sourceURL = view.getDocument().getSourceURL();
        
        // Without a source URL or copied text, the clipboard string is returned as is, which may
        // be null.
        if (sourceURL != null && clipboard != null) {
            StringBuilder b = new StringBuilder();
            if (clipboard.startsWith("<?xml ")) {
                b.append(clipboard);
                int insert = b.indexOf("?>");
                if (insert >= 0) {
                    // Insert the PI right after the XML declaration.
                    insert += 2;
                    b.insert(insert, "?>");
                    b.insert(insert, sourceURL.toExternalForm());
                    b.insert(insert, ' ');
                    b.insert(insert, PI_TARGET);
                    b.insert(insert, "<?");
                }
            } else {
                // Text without a declaration gets a new one, then the PI, then an envelope element
                // in the clipboard namespace. The text is escaped, so any markup in it becomes
                // character data.
                b.append("<?xml version=\"1.0\"?>");
                b.append("<?");
                b.append(PI_TARGET);
                b.append(' ');
                b.append(sourceURL.toExternalForm());
                b.append("?>");
                b.append("<__clp__:");
                b.append(ClipboardFormat.ENVELOPE_NAME.localPart);
                b.append(" xmlns:__clp__=\"");
                b.append(ClipboardFormat.CLIPBOARD_NAMESPACE.uri);
                b.append("\">");
                XMLText.escapeXML(clipboard, b);
                b.append("</__clp__:");
                b.append(ClipboardFormat.ENVELOPE_NAME.localPart);
                b.append(">");
            }
            clipboard = b.toString();
        }

        return CommandResult.done(clipboard);
    }
}

// local variables:
// mode: JDE
// end:
