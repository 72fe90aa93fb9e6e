package com.obdelio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers working on JAR files.
 */
public final class JarUtil {
    private JarUtil() {}

    private static final String SERVICES_DIR = "META-INF/services/";

    /**
     * Returns the service providers declared in the
     * <code>META-INF/services/</code> entries of a JAR file: a map whose
     * keys are the service (interface) names and whose values are the
     * arrays of provider class names, in declaration order. Comments (from
     * "#" to the end of the line) and blank lines are ignored.
     *
     * @exception IOException if the JAR cannot be read
     */
    public static Map<String, String[]> getServiceProviders(URL jarURL)
        throws IOException {
        HashMap<String, String[]> providers = new HashMap<String, String[]>();

        try (InputStream stream = URLUtil.openStreamNoCache(jarURL);
             ZipInputStream in = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(SERVICES_DIR) ||
                    name.length() == SERVICES_DIR.length() ||
                    name.indexOf('/', SERVICES_DIR.length()) >= 0) {
                    continue;
                }
                String service = name.substring(SERVICES_DIR.length());

                ArrayList<String> list = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    line = line.trim();
                    if (line.length() > 0 && !list.contains(line)) {
                        list.add(line);
                    }
                }
                providers.put(service, list.toArray(new String[list.size()]));
            }
        }

        return providers;
    }
}
