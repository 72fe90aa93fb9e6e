package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;

import java.util.Stack;

/**
 * Support for &lt;?if?&gt;, &lt;?else?&gt;, &lt;?endif?&gt; processing
 * instructions.
 */
public final class IfDef
{
    private IfDef()
    {
    }

    /**
     * Preprocesses specified Element: removes the if/else/endif processing
     * instructions and the elements contained in excluded sections.
     *
     * Supported conditions:
     * <ul>
     * <li>none (this means always true).
     * <li>Any Java system property, for example foo.
     *     The condition will evaluate true if a Java system
     *     property named foo is present. Otherwise, it will
     *     evaluate false.
     * <li>Any Java system property followed by one of:
     * <ul>
     * <li>= i.e., the whole property value must be equal to the
     *     specified value.
     * <li>^= i.e., the property value must start with the
     *     specified value.
     * <li>$= i.e., the property value must end with the
     *     specified value.
     * <li>*= i.e., the property value must contain the
     *     specified value.
     * </ul>
     * Examples: foo=xxxx, foo^=xxxx, foo$=xxxx, foo*=xxxx.
     * The condition will evaluate true if the property is
     * present and its value verifies the specified test
     * (otherwise it will evaluate false).
     * <li>The above-mentioned forms of conditions preceded
     *     by "!". The logical negation of the condition
     *     will be taken.
     * </ul>
     *
     * @param elem element to be preprocessed.
     * @exception RuntimeException if a processing instruction is missing
     * or unexpected.
     */
    public static void preprocess(Element elem)
        throws RuntimeException
    {
        // The stack has one entry per open if. Boolean.FALSE means its section is kept,
        // Boolean.TRUE means it is excluded, and EXCLUDING means the if itself lies in an excluded
        // section. opt[0] is true while the current section is excluded; it is an array so
        // recursive calls can update it.
        Stack<Object> stack = new Stack<Object>();
        boolean[] opt = new boolean[1];

        doPreprocess(elem, stack, opt);

        // Entries left over mean an if without a matching endif.
        if (!stack.empty()) {
            // error
            throw new RuntimeException(Msg.msg("missingPI", "<?endif?>"));
        }
    }

    private static void doPreprocess(
        Element elem, Stack<Object> stack, boolean[] opt)
        throws RuntimeException
    {
        Node child = elem.getFirstChild();
        while(child != null) {
            // Get next sibling now since the current child may be removed.
            Node nextChild = child.getNextSibling();

            switch(child.getType()) {
            case ELEMENT:
                // Excluded elements are removed whole without recursing into them, so PIs inside
                // them are never evaluated. Text and other non-element children stay.
                if (opt[0]) {
                    // Excluded section.
                    elem.removeChild(child);
                } else {
                    doPreprocess((Element)child, stack, opt);
                }
                break;

            case PROCESSING_INSTRUCTION:
            {
                ProcessingInstruction pi = (ProcessingInstruction)child;
                // Every PI is removed, whatever its target. Unknown targets only cause opt[0] to
                // be recomputed below.
                elem.removeChild(pi); // remove pi

                String target = pi.getTarget();
                if ("if".equals(target)) {
                    // Inside an excluded section the test is not evaluated. EXCLUDING keeps else
                    // from enabling the nested section and gives endif an entry to pop.
                    if (opt[0]) {
                        // Shortcut.
                        stack.push(EXCLUDING);
                    } else {
                        boolean includeSection = false;
                        String test = pi.getText().trim();

                        if (test.length() > 0) {
                            includeSection = test(test);
                        }

                        // Inverted: the pushed value means excluded.
                        stack.push((includeSection) ? Boolean.FALSE : Boolean.TRUE);
                    }
                } else if ("else".equals(target)) {
                    if (stack.empty()) {
                        throw new RuntimeException(Msg.msg("unexpectedPI", "<?else?>"));
                    }

                    Object top = stack.peek();
                    // else flips a kept section to excluded and back; EXCLUDING is left as is.
                    if (top != EXCLUDING) {
                        stack.set(stack.size()-1,
                            (top == Boolean.TRUE) ? Boolean.FALSE : Boolean.TRUE);
                    }
                } else if ("endif".equals(target)) {
                    if (stack.empty()) {
                        throw new RuntimeException(Msg.msg("unexpectedPI", "<?endif?>"));
                    }

                    stack.pop();
                }

                // Recomputed after each PI. The section is excluded when the top entry is TRUE or
                // EXCLUDING, and included outside any if.
                if (stack.empty()) {
                    opt[0] = false;
                } else {
                    opt[0] = (stack.peek() != Boolean.FALSE);
                }

                break;
            }

            default:
                break;
            }

            child = nextChild;
        }
    }

    /**
     * Compared by reference with == and !=, and never equal to a Boolean.
     */
    private static final String EXCLUDING = "EXCLUDING";

    /**
     * Test a condition such as:
     *
     * <ul>
     * <li>none (this means always true),
     * <li>property-name,
     * <li>property-name=property-value,
     * <li>property-name^=property-value,
     * <li>property-name$=property-value,
     * <li>property-name*=property-value,
     * <li>!{property-name,property-name=property-value,property-name^=property-value,
     * property-name$=property-value,property-name*=property-value).
     * </ul>
     *
     * @param test condition to test.
     */
    public static boolean test(String test)
    {
        boolean not = false;
        
        test = test.trim();
        // Only one leading "!" is stripped; a second one becomes part of the property name.
        if (test.startsWith("!")) {
            not = true;
            test = test.substring(1).trim();
        }
        
        boolean pass = false;

        // An empty condition passes, so a lone "!" fails.
        if (test.length() == 0) {
            pass = true;
        } else {
            pass = testProp(test);
        }

        return ((not) ? !pass : pass);
    }

    /**
     * Test a system property.
     *
     * @param test system property to test.
     */
    private static boolean testProp(String test)
    {
        String value = null;
        char op = '\0';

        int i;
        // The operator is the character before the first '='. Example: "os.name^=Win" gives i=8,
        // op '^', property "os.name" and value "Win". Name and value are not trimmed, so "foo = x"
        // looks up "foo ".
        if ((i=test.indexOf('=')) > 0) {
            int j = i+1; // after '='

            op = test.charAt(i-1);
            if (op == '^' || op == '$' || op == '*') {
                --i;
                // An operator with no property name before it, such as "^=x", always fails.
                if (i <= 0) {
                    return false;
                }
            } else {
                op = '\0';
            }

            value = test.substring(j);
            test = test.substring(0, i);
        }

        String prop = System.getProperty(test);
        // A missing property fails every form, including a bare name.
        if (prop == null) {
            return false;
        }

        if (value == null) {
            return true;
        }

        switch (op) {
        case '^':
            return prop.startsWith(value);
        case '$':
            return prop.endsWith(value);
        case '*':
            return (prop.indexOf(value) >= 0);
        default: // '='
            return prop.equals(value);
        }
    }
}
