/*
 * Wires user style sheet support into a view factory. It registers attribute dependencies and
 * creates one console and one UserStyleSheets object. The same pair goes both to the intrinsic
 * style specs and to a UserStylesObserver registered for link, style, meta and head. That sharing
 * is what lets the observer's reset clear the state the specs use.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

/**
 * Adds support for the user style sheets of an XHTML document to the
 * specified view factory.
 *
 * @hidden
 */
public final class UserStylesSupport
{
    public UserStylesSupport(
        String[] stylesheetTypes, ViewFactoryBase parentFactory)
    {
        // Registers the no-namespace attributes style, class and id as dependencies for the XHTML
        // namespace, one addDependency call per name.
        String[] names = {"style", "class", "id"};
        for (int i = 0; i < names.length; ++i) {
            parentFactory.addDependency(Namespace.XHTML, null, Namespace.NONE,
                                        names[i]);
        }

        UserStylesConsole console = new UserStylesConsole(Msg.msg("userStyles"));
        // The console is reset once at creation, the same reset the observer repeats before each
        // rebuild.
        console.reset();

        UserStyleSheets userStyleSheets = new UserStyleSheets(console);

        parentFactory.addIntrinsicStyleSpecs(
            new UserStyleSpecs(userStyleSheets, null, console), true);

        CustomViewManager cvm = parentFactory.getCustomViewManager();
        cvm.add(new UserStylesObserver(userStyleSheets, console, parentFactory),
                new CustomViewManager.NamePattern[] {
                    new CustomViewManager.NamePattern(
                        Namespace.XHTML, "link"),
                    new CustomViewManager.NamePattern(
                        Namespace.XHTML, "style"),
                    new CustomViewManager.NamePattern(
                        Namespace.XHTML, "meta"),
                    new CustomViewManager.NamePattern(
                        Namespace.XHTML, "head") });
    }
}
