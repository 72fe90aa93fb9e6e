/*
 * Wraps an array of validation diagnostics with their overall severity and writes both as one JSON
 * object. Each diagnostic is written as an object that refers to its element, and to any node in
 * its detail values, by the node's UID property instead of the node itself.
 */
package com.obdelio.xmleditsrv.server;

import com.grack.nanojson.JsonStringWriter;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmleditsrv.webview.DocumentNodes;
import com.obdelio.xmleditsrv.webview.JsonWriteable;

final class Diagnostics implements JsonWriteable
{
    public final Diagnostic.Severity severity;
    public final Diagnostic[] diagnostics;

    /**
     * A null array becomes the shared empty one, so diagnostics is never null and severity is
     * NONE.
     */
    public Diagnostics(Diagnostic[] diagnostics)
    {
        if (diagnostics == null) {
            diagnostics = DiagnosticImpl.NO_DIAGNOSTICS;
        }

        this.severity = diagnostics.length == 0?
            Diagnostic.Severity.NONE:
            DiagnosticUtil.getDiagnosticSeverity(diagnostics);

        this.diagnostics = diagnostics;
    }

    /**
     * A null key opens an unnamed object, such as an array element; otherwise the object is a
     * member named key. Severities are written as enum ordinals, so the reader must share the
     * enum's order.
     */
    public void writeTo(JsonStringWriter writer, String key)
    {
        if (key == null) {
            writer.object();
        } else {
            writer.object(key);
        }

        writer.value("severity", severity.ordinal());

        writer.array("diagnostics");
        for (Diagnostic diagnostic: diagnostics) {
            writeTo(diagnostic, writer);
        }
        writer.end();

        writer.end();
    }

    private static void writeTo(Diagnostic diagnostic, JsonStringWriter writer)
    {
        writer.object();

        // Assumes every diagnosed element is non-null and carries its UID as a String.
        writer.value("elementUID", (String)
            diagnostic.getDiagnosedElement().getProperty(
                DocumentNodes.NODE_UID_PROPERTY));
        writer.value("message", diagnostic.getDiagnosticMessage());
        writer.value("severity", diagnostic.getDiagnosticSeverity().ordinal());

        // "detail" is either null or an array whose first item is the detail id.
        String detailId = diagnostic.getDiagnosticDetailId();
        if (detailId == null) {
            writer.nul("detail");
        } else {
            Object[] detailValues = diagnostic.getDiagnosticDetailValues();
            if (detailValues == null) {
                detailValues = new Object[0];
            }

            // Nodes are replaced by their UIDs.
            for (int i = 0; i < detailValues.length; ++i) {
                Object detailValue = detailValues[i];

                if (detailValue instanceof Node) {
                    detailValues[i] =
                        ((Node) detailValue).getProperty(
                            DocumentNodes.NODE_UID_PROPERTY);
                }
            }

            // Example: detail id "x" with values [node, 3] is written as ["x", uid-of-node, 3].
            writer.value("detail", ArrayUtil.prepend(detailValues, detailId));
        }

        writer.end();
    }
}
