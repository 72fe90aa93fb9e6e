/*
 * Supplies a SAX entity resolver that answers any entity whose public identifier starts with the
 * W3C XHTML DTD prefix with the text of a bundled resource, which is read once as UTF-8 when an
 * instance is built. All other entities get null, which under the SAX contract leaves the parser
 * to resolve them itself.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.FileUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
  <code>EntityResolver</code> which replaces any W3C XHTML DTD by a fake
  DTD loaded from resource <code>fake-xhtml.dtd</code>.
*/
final class EntityResolverImpl implements EntityResolver
{
    public static final EntityResolverImpl INSTANCE = new EntityResolverImpl();

    private final String fakeDTD;

    public EntityResolverImpl()
    {
        String s = null;
        try {
            s = FileUtil.loadString(
                EntityResolverImpl.class.getResourceAsStream("fake-xhtml.dtd"),
                "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        fakeDTD = s;
    }

    public InputSource resolveEntity(String publicId, String systemId)
    {
        final String prefix = "-//W3C//DTD XHTML";
        if (publicId != null && publicId.startsWith(prefix)) {
            InputSource source = new InputSource(new StringReader(fakeDTD));
            // Keeps the requested system identifier so that relative references inside the
            // replacement text still resolve against it.
            source.setSystemId(systemId);
            return source;
        }

        return null;
    }
}
