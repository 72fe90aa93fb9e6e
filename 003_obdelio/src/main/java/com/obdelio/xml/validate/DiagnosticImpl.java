/*
 * Holds one diagnostic: a message and severity tied to an element, with an optional detail id and
 * values. Static helpers render diagnostics as text, compare two of them field by field and sort
 * them. The format methods and comparator work only through the Diagnostic interface, so they
 * accept any implementation.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

public final class DiagnosticImpl implements Diagnostic
{
    /**
     * Shared empty array for callers with nothing to report.
     */
    public static final DiagnosticImpl[] NO_DIAGNOSTICS = {};

    public final Element element;
    public final String message;
    public final Severity severity;
    public final String detailId;
    public final Object[] detailValues;
    
    public DiagnosticImpl(
        Element element, String message,
        Severity severity)
    {
        // Without detail, both detail id and detail values stay null.
        this(element, message, severity, null, (Object[]) null);
    }

    public DiagnosticImpl(
        Element element, String message,
        Severity severity,
        String detailId, Object detailValue)
    {
        // The single value is wrapped in a one-element array, even when it is null.
        this(element, message, severity, detailId, new Object[] { detailValue });
    }
        

    public DiagnosticImpl(
        Element element, String message,
        Severity severity,
        String detailId, Object[] detailValues)
    {
        this.element = element;
        this.message = message;
        this.severity = severity;

        this.detailId = detailId;
        // The array is stored as given, so later changes by the caller show through
        // getDiagnosticDetailValues.
        this.detailValues = detailValues;
    }
        
    // Diagnostic implementation ------------------------------------

    public Element getDiagnosedElement() 
    { 
        return element;
    }
    
    public String getDiagnosticMessage()
    {
        return message;
    }

    public Severity getDiagnosticSeverity()
    {
        return severity;
    }

    /**
    INTERNAL FEATURE

    @return detail ID for diagnostics like BROKEN_IDREF.
    */
    public String getDiagnosticDetailId()
    {
        return detailId;
    }

    public Object[] getDiagnosticDetailValues()
    {
        return detailValues;
    }

    // DiagnosticImpl proper ----------------------------------------

    public static String format(Diagnostic diagnostic)
    {
        StringBuilder buffer = new StringBuilder();

        Element diagnosedElement = diagnostic.getDiagnosedElement();
        String diagnosticMessage = diagnostic.getDiagnosticMessage();
        Diagnostic.Severity diagnosticSeverity = diagnostic.getDiagnosticSeverity();

        // The location prefix comes from the source URL when known, otherwise from the element's
        // XPath, otherwise it is left out.
        URL source = (diagnosedElement == null)? 
            null : diagnosedElement.getSourceURL();

        if(source != null) {
            buffer.append(source);

            // -1 means unknown, and only positive numbers are printed, so a missing position
            // leaves empty slots such as "u:::" before the severity.
            int line = -1;
            int column = -1;
                
            // The property is read as a two-int array holding line then column.
            int[] sourceLineColumn = (int[]) 
                diagnosedElement.getProperty(Constants.LINE_COLUMN_PROPERTY);

            if(sourceLineColumn != null) {
                line = sourceLineColumn[0];
                column = sourceLineColumn[1];
            }

            buffer.append(':');

            if(line > 0) {
                buffer.append(line);
            }

            buffer.append(':');

            if(column > 0) {
                buffer.append(column);
            } 
        } else if(diagnosedElement != null) {
            buffer.append(diagnosedElement.getXPath());
        }
            
        buffer.append(':');
        buffer.append(diagnosticSeverity);
        buffer.append(": ");
        buffer.append(diagnosticMessage);
            
        return buffer.toString();
    }

    /**
     * Formats each diagnostic as {@link #format(Diagnostic)} does, one per line.
     */
    public static String format(Diagnostic[] diagnostics)
    {
        StringBuilder buffer = new StringBuilder();
        // Every entry ends with a newline, the last one included; an empty array gives an empty
        // string.
        for (Diagnostic diagnostic : diagnostics) {
            buffer.append(format(diagnostic)).append('\n');
        }
        return buffer.toString();
    }

    public static final boolean equals(Diagnostic diagnostic1, Diagnostic diagnostic2)
    {
        // Element and severity are compared by reference, message and detail id by value, and
        // detail values element by element; the concrete class is not compared.
        return 
            diagnostic1.getDiagnosticSeverity() == diagnostic2.getDiagnosticSeverity() &&
            diagnostic1.getDiagnosedElement() == diagnostic2.getDiagnosedElement() &&
            ObjectUtil.equals(
                diagnostic1.getDiagnosticMessage(),
                diagnostic2.getDiagnosticMessage()) &&
            ObjectUtil.equals(
                diagnostic1.getDiagnosticDetailId(),
                diagnostic2.getDiagnosticDetailId()) &&
            Arrays.equals(
                diagnostic1.getDiagnosticDetailValues(),
                diagnostic2.getDiagnosticDetailValues());
    }

    /**
    Sort by:
    <ol>
    <li> diagnosed element,
    <li> severity, highest first,
    <li> detail ID,
    <li> message.
    </ol>
    */
    public static final class DiagnosticComparator
        implements Comparator<Diagnostic>
    {
        // Comparator implementation --------------------------------

        public int compare(Diagnostic diagnostic1, Diagnostic diagnostic2)
        {
            int result = 
                diagnostic1.getDiagnosedElement().compareTo(
                    diagnostic2.getDiagnosedElement());

            if(result == 0) {
                // Operands are reversed so the larger ordinal sorts first.
                result = 
                    diagnostic2.getDiagnosticSeverity().ordinal() -
                    diagnostic1.getDiagnosticSeverity().ordinal();

                if(result == 0) {
                    // Known detail ids sort in a fixed order ahead of all other ids.
                    result = diagnosticDetailWeight(diagnostic1) -
                        diagnosticDetailWeight(diagnostic2);

                    if(result == 0) {
                        result = 
                            diagnostic1.getDiagnosticMessage().compareTo(
                                diagnostic2.getDiagnosticMessage());
                    }
                }
            }

            return result;
        }

        private static int diagnosticDetailWeight(Diagnostic diagnostic)
        {
            String detailId = diagnostic.getDiagnosticDetailId();

            // DUPLICATE_ID through BROKEN_LINK rank 1 to 6; any other id, null included, gets 100
            // and sorts after them.
            if(detailId == "DUPLICATE_ID") {
                return 1;
            } else if(detailId == "ORIGINAL_ID") {
                return 2;
            } else if(detailId == "BROKEN_IDREF") {
                return 3;
            } else if(detailId == "DUPLICATE_ANCHOR") {
                return 4;
            } else if(detailId == "ORIGINAL_ANCHOR") {
                return 5;
            } else if(detailId == "BROKEN_LINK") {
                return 6;
            } else {
                return 100;
            }
        }
    }

    /**
     * Shared instance; the comparator holds no state.
     */
    public static final DiagnosticComparator compareDiagnostics =
        new DiagnosticComparator();
}
