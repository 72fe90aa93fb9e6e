/*
 * Drives RenderX XEP formatting through one static formatter shared by every call. initialize must
 * run first: it builds the formatter from a config path and the global options. process then picks
 * an output format, collects that format's prefixed options and parses the XSL-FO with a
 * catalog-aware SAX reader. It writes the rendered result to a file, and Feedback relays the
 * formatter's progress and messages to a console.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import com.renderx.xep.FOTarget;
import com.renderx.xep.FormatterImpl;
import com.renderx.xep.lib.Logger;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class XEPDriver
{
    static
    {
	// The resolver property is set only when none is present, so a value given at launch wins;
	// this block runs before initialize or process.
	if (System.getProperty("com.renderx.sax.entityresolver") == null) {
	    System.setProperty("com.renderx.sax.entityresolver",
			       "com.obdelio.xmleditext.xep_foprocessor.EntityResolver");
	}
    }

    /**
     * Null until initialize runs, and process uses it without a check.
     */
    private static FormatterImpl formatter;

    private XEPDriver() { }

    public static void initialize(String config, String[] globalOptions)
	throws Exception
    {
	Properties properties = new Properties();

	properties.setProperty("CONFIG", config);
	// globalOptions is read as alternating key and value, so it needs an even length.
	for (int i = 0; i < globalOptions.length; i += 2) {
	    String key = globalOptions[i];

	    // Keys containing a dot are treated as format-specific and output_format is chosen per
	    // call, so process handles both.
	    if (key.indexOf('.') < 0 && 
		!"output_format".equalsIgnoreCase(key)) {
		// Globally specified option.
		properties.setProperty(key, globalOptions[i + 1]);
            }
        }

	formatter = new FormatterImpl(properties);
    }
    
    public static void process(URL xslFO, File pdf,
			       String[] options, Console console) 
	throws Exception
    {
	String format = null;
	String formatOption = null; // output_format.option
	String pdfFile = pdf.getPath();

	// The first output_format pair decides; an unrecognized value leaves format null, so the file
	// extension is used instead.
	for (int i = 0; i < options.length; i += 2) {
	    if ("output_format".equalsIgnoreCase(options[i])) {
		String val = options[i + 1];
		if ("pdf".equalsIgnoreCase(val)) {
		    format = "PDF";
		    formatOption = "pdf.";
		} else if ("ps".equalsIgnoreCase(val)) {
		    format = "PostScript";
		    formatOption = "ps.";
		} else if ("xps".equalsIgnoreCase(val)) {
		    format = "XPS";
		    formatOption = "xps.";
		} else if ("afp".equalsIgnoreCase(val)) {
		    format = "AFP";
		    formatOption = "afp.";
		} else if ("svg".equalsIgnoreCase(val)) {
		    format = "SVG";
		    formatOption = "svg.";
		} else if ("html".equalsIgnoreCase(val)) {
		    format = "HTML";
		    formatOption = "html.";
		} else if ("ppml".equalsIgnoreCase(val)) {
		    format = "PPML";
		    formatOption = "ppml.";
		} else if ("xep".equalsIgnoreCase(val)) {
		    format = "XEP";
		    formatOption = "xep.";
		}
		break;
	    }
	}

	// Example: "out.ps" with no output_format gives PostScript with prefix "ps."; any other
	// extension, or none, gives PDF with prefix "pdf.".
	if (format == null) {
	    String ext = FileUtil.getExtension(pdfFile);
	    if ("ps".equalsIgnoreCase(ext)) {
		format = "PostScript";
		formatOption = "ps.";
	    } else if ("xps".equalsIgnoreCase(ext)) {
		format = "XPS";
		formatOption = "xps.";
	    } else if ("afp".equalsIgnoreCase(ext)) {
		format = "AFP";
		formatOption = "afp.";
	    } else if ("svg".equalsIgnoreCase(ext)) {
		format = "SVG";
		formatOption = "svg.";
	    } else if ("html".equalsIgnoreCase(ext)) {
		format = "HTML";
		formatOption = "html.";
	    } else if ("ppml".equalsIgnoreCase(ext)) {
		format = "PPML";
		formatOption = "ppml.";
	    } else if ("xep".equalsIgnoreCase(ext)) {
		format = "XEP";
		formatOption = "xep.";
	    } else {
		format = "PDF";
		formatOption = "pdf.";
	    }
	}

	Properties foTargetProperties = new Properties();
	for (int i = 0; i < options.length; i += 2) {
	    String key = options[i];
	    // The match ignores case but the rest of the key keeps its case: with prefix "pdf.", key
	    // "PDF.x" becomes property "x".
	    if (key.toLowerCase().startsWith(formatOption)) {
		key = key.substring(formatOption.length());
		foTargetProperties.setProperty(key, options[i + 1]);
	    }
        }

	XMLReader reader = XMLUtil.newSAXParser().getXMLReader();
	// Entities in the FO input are resolved through the XML catalogs.
	reader.setEntityResolver(XMLCatalogs.getEntityResolver());

	InputStream in = null;
	OutputStream out = null;
	try {
	    in = xslFO.openStream();
	    
	    InputSource is = new InputSource(in);
	    // The system id lets relative references in the FO resolve against xslFO's URL.
	    is.setSystemId(xslFO.toExternalForm());

	    out = new BufferedOutputStream(new FileOutputStream(pdf));
	    FOTarget foTarget = new FOTarget(out, format, 
					     foTargetProperties);
	    formatter.render(new SAXSource(reader, is), foTarget,
			     new Feedback(console));
	} finally {
	    // Cleanup runs even when opening or rendering throws, before the streams are closed.
	    formatter.cleanup();

	    if (in != null) {
		in.close();
	    }

	    if (out != null) {
		out.close();
	    }
	}
    }

    /**
     * Adapts XEP logger callbacks to console messages; only the four known state names and the
     * page-number event produce output.
     */
    private static class Feedback
	implements Logger
    {
	private com.obdelio.util.Console console;

	public Feedback(com.obdelio.util.Console console)
	{ 
	    this.console = console;
	}

	public void openDocument() {}
	public void closeDocument() {}

	public void openState(String name)
	{
	    String msg = null;
	    if ("validate".equals(name)) {
		msg = Msg.msg("xep.state.validate");
	    } else if ("compile".equals(name)) {
		msg = Msg.msg("xep.state.compile");
	    } else if ("format".equals(name)) {
		msg = Msg.msg("xep.state.format");
	    } else if ("generate".equals(name)) {
		msg = Msg.msg("xep.state.generate");
	    }

	    if (msg != null) {
		console.showMessage(msg, Console.MessageType.INFO);
	    }
	}

	public void closeState(String name) {}

	public void event(String name, String value)
	{
	    if ("page-number".equals(name)) {
		console.showMessage(Msg.msg("xep.event.pageNumber", value), 
				    Console.MessageType.INFO);
	    }
	}

	public void info(String msg)
	{
	    console.showMessage(Msg.msg("xep.info", msg), Console.MessageType.INFO);
	}

	public void warning(String msg)
	{
	    console.showMessage(Msg.msg("xep.warning", msg), Console.MessageType.WARNING);
	}

	public void error(String msg)
	{
	    console.showMessage(Msg.msg("xep.error", msg), Console.MessageType.ERROR);
	}

	public void exception(String reason, Exception ex)
	{
	    // Builds "reason (ClassName: message)", or "reason (ClassName)" when the exception has no
	    // message.
	    String message = ex.getMessage();
	    if (message != null) {
		message = ex.getClass().getName() + ": " + message;
	    } else {
		message = ex.getClass().getName();
	    }
	    message = reason + " (" + message + ")";

	    console.showMessage(Msg.msg("xep.error", message), Console.MessageType.ERROR);
	}
    }
}

// end of XEPDriver.java
