/*
 * Plugs XEP into the FO processor framework. Whether the install is finished depends on finding
 * the /xep.xml resource on the class path. Without it, the description asks the user to finish the
 * install, no preferences page is offered, and processFO schedules FinishInstall and then fails.
 * With it, the description is built once from license.xml. The first processFO call loads
 * XEPDriver by reflection, initializes it with the user or default configuration, and keeps its
 * process method for every later conversion.
 */
package com.obdelio.xmleditext.xep_foprocessor;

import com.obdelio.foprocessor.FOProcessorBase;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.XPathUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Timer;

/**
 * An FO processor plug-in which uses <i>RenderX XEP</i>.
 */
public class XEP extends FOProcessorBase {
    /**
     * Creates this plug-in.
     */
    public XEP() {
        // defaultConfigURL comes from a field initializer, so it is already resolved when this
        // body runs. configInfo stays null for an unfinished install, and each use of it is
        // guarded by the same null check on defaultConfigURL.
        if (defaultConfigURL == null) {
            configInfo = null;
        } else {
            configInfo = new ConfigInfo(
                "XXE_XEP_CONFIG", "xep" + File.separatorChar + "xep.conf");
        }
    }

    /**
     * Returns the short name of this plug-in: "XEP".
     */
    public String getName() {
        return "XEP";
    }

    /**
     * Returns a short description of this plug-in.
     */
    public synchronized String getDescription() {
        // Built on the first request and cached; the method is synchronized so concurrent callers
        // do not both read license.xml.
        if (description == null) {
            description = Msg.msg("description", getProduct());
        }

        return description;
    }

    private String getProduct() {
        String product = null;
        
        if (defaultConfigURL == null) {
            StringBuilder buf = new StringBuilder();
            buf.append("[[[");
            buf.append(Msg.msg("finishPluginInstall"));
            buf.append("]]]");
            product = buf.toString();
        } else {
            URL licenseURL = null;

            // A user configuration that exists takes priority: license.xml is resolved against its
            // URL, so it must sit in the same directory.
            URL configURL = configInfo.getConfigURL();
            if (configURL != null && URLUtil.exists(configURL)) {
                try {
                    licenseURL = new URL(configURL, "license.xml");
                } catch (MalformedURLException e) {
                }
            } else {
                // Look for license.xml at the root of the JAR archive
                // containing the default configuration.

                String str = defaultConfigURL.toExternalForm();
                // For a class-path URL such as jar:file:/p/xep.jar!/xep.xml, cutting after the
                // last !/ gives jar:file:/p/xep.jar!/ and license.xml is appended. A resource
                // found outside a JAR has no !/, so licenseURL stays null.
                int n = str.lastIndexOf("!/");
                if (n >= 0) {
                    try {
                        licenseURL = new URL(str.substring(0, n+2) + "license.xml");
                    } catch (MalformedURLException e) {
                    }
                }                 
            }

            // A malformed URL in either branch also arrives here as null.
            if (licenseURL == null) {
                product = Msg.msg("licenseNotFound");
            } else {
                product = loadProductDescription(licenseURL);
            }
        }
        
        return product;
    }

    /**
     * Builds a one-line summary: the fixed prefix, then the space-joined limit names and feature
     * names of the first matching product element. Next come the licensee, the issue date from the
     * root and the expiry date from the product, ending with a period. A load failure, a missing
     * product element or an empty licensee returns a message instead. A failed XPath evaluation
     * counts as empty.
     */
    private static String loadProductDescription(URL licenseURL) {
        Document doc;

        try {
            DocumentLoader loader = new DocumentLoader();
            doc = loader.load(licenseURL);
        } catch (Exception e) {
            return Msg.msg("cannotLoadLicense", licenseURL, reason(e));
        }
        
        StringBuilder buf = new StringBuilder();
        buf.append("RenderX XEP");

        // XPathUtil.eval*() may throw; failures are ignored.

        Element product = null;
        try {
            XNode[] nodes = XPathUtil.evalAsNodeSet(
                "/license/product[@name='XEP']", doc);
            if (nodes.length > 0) {
                product = (Element) nodes[0];
            }
        } catch (Exception e) {
        }
        if (product == null) {
            return Msg.msg("productNotFound", licenseURL);
        }
        
        String limit = "";
        try {
            limit = XPathUtil.evalAsString(
                "join(limit/@name, ' ')", product);
        } catch (Exception e) {
        }
        if (limit.length() > 0) {
            buf.append(' ');
            buf.append(limit);
        }
        
        String feature = "";
        try {
            feature = XPathUtil.evalAsString(
                "join(feature/@name, ' ')", product);
        } catch (Exception e) {
        }
        if (feature.length() > 0) {
            buf.append(' ');
            buf.append(feature);
        }
        
        String licensee = "";
        try {
            licensee = XPathUtil.evalAsString(
                "join(/license/licensee/*, ' ')", doc);
        } catch (Exception e) {
        }
        if (licensee.length() > 0) {
            buf.append(", licensed to ");
            buf.append(licensee);

            String issued = 
                doc.getRootElement().getAttribute(Name.get("issued"));
            // issued and expires are optional; each is appended, trimmed, only when present.
            if (issued != null) {
                buf.append(", issued on ");
                buf.append(issued.trim());
            }
            
            String expires = 
                product.getAttribute(Name.get("expires"));
            if (expires != null) {
                buf.append(", expires on ");
                buf.append(expires.trim());
            }
            
            buf.append('.');
        } else {
            return Msg.msg("licenseeNotFound", licenseURL);
        }

        return buf.toString();
    }

    /**
     * Returns the <b>Preferences</b> dialog's Page for XEP; null while the install is not
     * finished, as there is then no configuration to edit.
     */
    public PreferencesSheet getPreferencesSheet() {
        // Each call builds a new page that shares this plug-in's configInfo.
        return (defaultConfigURL == null)? null : new XEPOptions(configInfo);
    }

    /**
     * Converts the FO document found at <code>foURL</code> to the
     * <code>output</code> file using XEP.
     */
    public synchronized void processFO(URL foURL, File output, String[] params, 
                                       Console console) throws Exception {
        // Initialize the XEP driver, through reflection, the first time
        // processFO() is called.
        
        if (defaultConfigURL != null && driverClass == null) {
            // driverClass is set before the method lookups. If getMethod or initialize then fails,
            // driverClass stays non-null while processMethod stays null, so later calls skip this
            // block and fail with failedToInitializeXEP. Only a failing Class.forName leaves
            // driverClass null and allows a retry.
            try {
                driverClass = Class.forName(
                    "com.obdelio.xmleditext.xep_foprocessor.XEPDriver");

                Method initialize =
                    driverClass.getMethod(
                        "initialize", new Class[] { String.class, String[].class });
                
                URL configURL = configInfo.getConfigURL();
                // Falls back to the bundled default when no user configuration is set or its URL
                // does not exist.
                if (configURL == null || !URLUtil.exists(configURL)) {
                    configURL = defaultConfigURL;
                }
                
                // The driver methods are static, hence the null target; params reach initialize
                // only on this first call.
                initialize.invoke(
                    null, new Object[] { configURL.toExternalForm(), params });

                processMethod = driverClass.getMethod(
                    "process",
                    new Class[] { URL.class, File.class, String[].class, 
                                  Console.class });
            } catch (Throwable t) {
                throw new RuntimeException(
                    Msg.msg("cannotInitializeXEP", reason(t)));
            }
        }

        if (defaultConfigURL == null) {
            // The javax.swing.Timer fires once, 2000 ms later, on the event dispatch thread, apart
            // from this call, which fails right away.
            Timer timer = new Timer(2000, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        FinishInstall.run();
                    }
                });
            timer.setRepeats(false);
            timer.start();
            
            throw new IllegalStateException(Msg.msg("pluginInstallNotFinished"));
        }

        if (processMethod == null) {
            throw new IllegalStateException(Msg.msg("failedToInitializeXEP"));
        }
        
        try {
            // Failures are wrapped using reason(), so the message shows the driver's own error
            // rather than the reflection wrapper.
            processMethod.invoke(
                null, new Object[] { foURL, output, params, console });
        } catch (Exception e) {
            throw new RuntimeException(
                Msg.msg("cannotProcessFO", foURL, output, reason(e)));
        }
    }

    /**
     * InvocationTargetException carries the invoked method's exception as its cause, and that
     * cause is described instead. Any other throwable, or one without a cause, is described as it
     * is.
     */
    private static final String reason(Throwable t) {
        Throwable cause = null;

        if (t instanceof InvocationTargetException) {
            cause = ((InvocationTargetException) t).getCause();
        }
        
        if (cause == null) {
            cause = t;
        }
        
        return ThrowableUtil.reason(cause);
    }

    /**
     * Resolved from the class-path root; null means the plug-in install is not finished.
     */
    private final URL defaultConfigURL = XEP.class.getResource("/xep.xml");
    private final ConfigInfo configInfo;

    private String description;

    /**
     * Set on the first processFO call; see the retry rule there.
     */
    private Class<?> driverClass;
    private Method processMethod;
}
