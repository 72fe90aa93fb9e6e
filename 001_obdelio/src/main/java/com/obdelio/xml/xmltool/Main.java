/*
 * Entry point of xmltool. The first argument picks one of four processors, catalogs found in the
 * add-on directories are installed, and the remaining arguments go to the chosen processor.
 */
package com.obdelio.xml.xmltool;

import java.net.URL;

public final class Main
{
    private Main() {}

    public static void main(String[] args)
    {
        Processor processor = null;

        if (args.length > 0) {
            String command = args[0];

            if ("validate".equals(command)) {
                processor = new Validate();
            } else if ("indent".equals(command)) {
                processor = new Indent();
            } else if ("schemadoc".equals(command)) {
                processor = new SchemaDoc();
            } else if ("schematron".equals(command)) {
                processor = new Schematron();
            }
        }

        // No argument, or an unknown command, prints the command list and exits with status 1.
        if (processor == null) {
            System.err.println("usage: xmltool validate|indent|schemadoc|schematron ?options? arguments");
            System.exit(1);
        }

        // Catalogs are installed before run so the processor resolves through them.
        URL[] urls = AllXMLCatalogs.find();
        if (urls.length > 0) {
            AllXMLCatalogs.install(urls);
        }

        // Drops the command name: "indent -flat a.xml" passes ["-flat", "a.xml"].
        String[] args0 = new String[args.length-1];
        System.arraycopy(args, 1, args0, 0, args0.length);
        processor.run(args0);
    }
}
