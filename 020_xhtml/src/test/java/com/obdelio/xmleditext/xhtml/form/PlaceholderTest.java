/*
 * Checks that a placeholder gadget created with show-attributes set to yes for an iframe makes the
 * view factory depend on the iframe's allowfullscreen attribute. The iframe is parsed from a
 * string, and its view is a dynamic proxy that answers getElement with that iframe and null for
 * any other method. The factory records dependencies, which hasDependency then queries by element
 * name and attribute name.
 */
package com.obdelio.xmleditext.xhtml.form;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class PlaceholderTest {
    @Test
    void placeholderShowingAttributesIsRebuiltWhenOneChanges() throws Exception {
        Element iframe = new DocumentLoader().load(new InputSource(new StringReader(
            "<iframe xmlns='http://www.w3.org/1999/xhtml' src='a.html'/>"))).getRootElement();
        // A proxy stands in for the view interface: only getElement gives a real value, every
        // other call yields null.
        StyledElementView view = (StyledElementView) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {StyledElementView.class},
            (proxy, method, args) -> "getElement".equals(method.getName()) ? iframe : null);
        // Built with a null argument; here it only has to record the dependencies the gadget
        // declares.
        StyledViewFactory factory = new StyledViewFactory(null);

        // The parameters come as a name value pair of identifiers, show-attributes then yes.
        new Placeholder().createGadget(view, StyledElementViewPart.Role.CUSTOM_VIEW, new Style(),
            new StyleValue[] {StyleValue.createIdentifier("show-attributes"),
                              StyleValue.createIdentifier("yes")}, factory);

        // Edit Iframe adds allowfullscreen: the view of the iframe must be rebuilt.
        assertTrue(factory.hasDependency(iframe.getName(),
                                         Name.get(Namespace.NONE, "allowfullscreen")));
    }
}
