package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

/**
 * Intrinsic styles of an XHTML document: those of the user style sheets it specifies (link,
 * style and meta elements of its head). A failure of these style sheets is reported to the
 * console and gives no style.
 */
final class UserStyleSpecs extends StyleSpecsBase
{
    private final UserStyleSheets userStyleSheets;
    private final Namespace namespace;
    private final Console console;

    /**
     * @param namespace only the elements in this namespace are styled; null means all
     */
    public UserStyleSpecs(UserStyleSheets userStyleSheets, Namespace namespace,
                          Console console)
    {
        this.userStyleSheets = userStyleSheets;
        this.namespace = namespace;
        this.console = console;
    }

    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        if (namespace != null && element.getNamespace() != namespace) {
            return 0;
        }

        try {
            return userStyleSheets.findStyleSpec(element, specs);
        } catch (RuntimeException e) {
            console.showMessage(ThrowableUtil.reason(e), Console.MessageType.ERROR);
            return 0;
        }
    }
}
