package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppAction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Displays a web page using the default viewer.
 * 
 * <p>The location of the page is first resolved using the XML catalogs.
 * If this fails, its URL is the result of {@link App#toDocumentationURL
 * App.toDocumentationURL}{@code (location, app)}.
 */
public final class ShowDocumentationAction
extends AppAction
{
    private String location;
    private URL url;

    /**
     * Create ShowDocumentationAction.
     */
    public ShowDocumentationAction()
    {
        super();
    }

    /**
     * Sets the location of the file to be displayed.
     * 
     * @param location a filesystem pathname or a URI.
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Gets the location set by a previous call to
     * {@link #setLocation setLocation}{@code (location)}.
     *
     * @return the location or null.
     */
    public String getLocation()
    {
        return this.location;
    }

    public void doIt()
    {
        // The URL is resolved on the first doIt() and then cached. A later setLocation does not
        // change the page shown once url is set.
        if (this.url == null && this.location != null) {
            try {
                this.url = XMLCatalogs.resolveURI(this.location, null);
            } catch (MalformedURLException ex) {
            }

            if (this.url == null) {
                this.url = App.toDocumentationURL(this.location, app);
            }
        }

        // If neither lookup yields a URL, nothing is displayed.
        if (this.url != null)
            HelperApplications.invokeDefaultViewer(this.url, app.getFrameHost());
    }

    public void updateEnabled()
    {
    }
}
