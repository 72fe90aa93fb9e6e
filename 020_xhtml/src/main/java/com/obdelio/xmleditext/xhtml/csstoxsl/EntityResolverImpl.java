/*
 * SAX entity resolver that answers any entity whose public id starts with "-//W3C//DTD XHTML" with
 * the text of the fake-xhtml.dtd resource beside this class, keeping the declared system id. All
 * other entities get null, which leaves them to the parser's default resolution.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.FileUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver which replaces the XHTML DTDs by a fake DTD.
 */
final class EntityResolverImpl
    implements EntityResolver
{
    public static final EntityResolverImpl INSTANCE =
	new EntityResolverImpl();

    private final String fakeDTD;
    
    // ---------------------------------------------------------------------
    // Creation
    // ---------------------------------------------------------------------

    public
    EntityResolverImpl()
    {
	// The resource is read as UTF-8 once per instance; on an IOException the stack trace is
	// printed and fakeDTD stays null.
	String dtd = null;
	try {
	    dtd = FileUtil.loadString(
		EntityResolverImpl.class.getResourceAsStream("fake-xhtml.dtd"),
		"UTF-8"
	    );
	} catch (IOException e) {
	    e.printStackTrace();
	}
	fakeDTD = dtd;
    }

    // ---------------------------------------------------------------------
    // org.xml.sax.EntityResolver implementation
    // ---------------------------------------------------------------------

    public InputSource
    resolveEntity(String publicId, String systemId)
    {
	InputSource source = null;

	if (publicId != null && publicId.startsWith("-//W3C//DTD XHTML")) {
	    source = new InputSource(new StringReader(fakeDTD));
	    source.setSystemId(systemId);
	}

	return source;
    }
}
