/*
 * Adapts the ebook processor to the editor. The constructor takes the console from the CommandEnv,
 * installs the XML catalog resolver, plugs in an AppXLoader as document loader, and forwards page
 * loader options read from a system property. loadEbook first initializes the profile, then loads
 * the book, then applies the profile to the loaded document. A failure in either of the first two
 * steps yields null.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.ebookc.process.Processor;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

final class AppProcessor extends Processor
{
    public AppProcessor(CommandEnv env)
    {
        super(env.getConsole());

        setResolver(XMLCatalogs.getXMLResolver());
        setDocumentLoader(new AppXLoader(env));
        initPageLoaderOptions(env);
    }

    private void initPageLoaderOptions(CommandEnv env)
    {
        String property = "ebookc.load.options";
        String arg = env.getSystemProperty(property);

        // Only arguments named "load.*" are kept, taken as name/value pairs. For example, with
        // "load.a", "1", "x", "2", "load.b", nArgs is 4 and the odd trailing "load.b" is dropped.
        // The pair ("x", "2") is skipped, so options is trimmed to ["load.a", "1"].
        if (arg != null && (arg = arg.trim()).length() != 0) {
            String[] args = StringUtil.splitArguments(arg);
            int nArgs = (args.length / 2) * 2;
            String[] options = new String[nArgs]; // Overallocation.
            int j = 0;

            for (int i = 0; i < nArgs; i += 2) {
                String name = args[i];
                if (name.startsWith("load.")) {
                    options[j++] = name;
                    options[j++] = args[i + 1];
                }
            }

            if (j != nArgs)
                options = ArrayUtil.trimToSize(options, j);

            setPageLoaderOptions(options);
        }
    }

    public Document loadEbook(URL url)
        throws IOException
    {
        // When the profile cannot be initialized, nothing is loaded.
        if (!initProfile())
            return null;

        Document ebook = doLoadBook(url);
        if (ebook == null)
            return null;

        if (profile != null)
            profile.process(ebook);

        return ebook;
    }
}
