/*
 * Stand-in for RenderX XEP's FormatterImpl (XEP is not on Maven Central): it hands the XSL-FO to
 * Apache FOP. FOP writes PDF, PostScript and AFP; the other XEP formats (XPS, SVG, HTML, PPML,
 * XEP) are refused. XEP's own configuration file (property CONFIG) and the per-format options
 * are not read by FOP. The page count is reported as one "page-number" event at the end.
 */
package com.renderx.xep;

import com.renderx.xep.lib.Logger;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.model.EventSeverity;

public class FormatterImpl
{
    /**
     * The properties (XEP's CONFIG and global options) mean nothing to FOP and are not kept.
     */
    public FormatterImpl(Properties properties)
    {
    }

    /**
     * Formats source into target. Relative references in the FO resolve against the source's
     * system id.
     */
    public void render(Source source, FOTarget target, final Logger logger)
        throws Exception
    {
        String mimeType = mimeType(target.format);
        if (mimeType == null) {
            throw new IllegalArgumentException("output format \"" + target.format
                + "\" is not supported by this stand-in for XEP, which uses Apache FOP");
        }

        String systemId = source.getSystemId();
        URI baseURI = (systemId != null) ? new URI(systemId) : new File(".").toURI();
        FopFactory fopFactory = FopFactory.newInstance(baseURI);
        FOUserAgent userAgent = fopFactory.newFOUserAgent();
        userAgent.getEventBroadcaster().addEventListener((Event event) -> {
            String message = EventFormatter.format(event);
            EventSeverity severity = event.getSeverity();
            if (severity == EventSeverity.FATAL || severity == EventSeverity.ERROR) {
                logger.error(message);
            } else if (severity == EventSeverity.WARN) {
                logger.warning(message);
            } else {
                logger.info(message);
            }
        });

        logger.openDocument();
        logger.openState("format");
        try {
            Fop fop = fopFactory.newFop(mimeType, userAgent, target.out);
            Transformer identity = TransformerFactory.newDefaultInstance().newTransformer();
            identity.transform(source, new SAXResult(fop.getDefaultHandler()));

            FormattingResults results = fop.getResults();
            if (results != null) {
                logger.event("page-number", Integer.toString(results.getPageCount()));
            }
        } finally {
            logger.closeState("format");
            logger.closeDocument();
        }
    }

    private static String mimeType(String format)
    {
        if ("PDF".equals(format)) {
            return MimeConstants.MIME_PDF;
        } else if ("PostScript".equals(format)) {
            return MimeConstants.MIME_POSTSCRIPT;
        } else if ("AFP".equals(format)) {
            return MimeConstants.MIME_AFP;
        }
        return null;
    }

    /**
     * Nothing is kept from one run to the next.
     */
    public void cleanup()
    {
    }
}
