package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class DataURLUtil
{
    private DataURLUtil() {}

    ///////////////////////////////////////////////////////////////////////////
    // toDataURL
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @throws IOException if the content type cannot be determined (see
     * {@link #toDataForm(URL,String,boolean,int)}).
     *
     * @see #toDataForm(URL,String,boolean,int)
     */
    public static URL toDataURL(URL url)
        throws IOException, MalformedURLException
    {
        MIMETypes mimeTypes = MIMETypes.getInstance();
        String contentType = mimeTypes.getMIMETypeForExtension(url.getPath());

        return URLUtil.newURL(toDataForm(url, contentType, true, -1));
    }

    /**
     *
     * @param url a legal URL.
     * @param mimeType if non-null, the MIME type. Otherwise, the MIME type is
     * obtained from the "Content-Type" header during the connection.
     * @param secureConnectionOnly passed to URLUtil.checkHttpConnection.
     * @param timeout if non-negative, socket and read timeout in milli-seconds.
     * @return the contents of url as a base64-encoded data: URL string.
     */
    public static String toDataForm(URL url,
                                    String mimeType,
                                    boolean secureConnectionOnly, int timeout)
        throws IOException
    {
        URLConnection connection = URLUtil.openConnectionNoCache(url);

        if (timeout >= 0) {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }

        connection = URLUtil.checkHttpConnection(connection, 
                                                 secureConnectionOnly);

        if (mimeType == null) {
            mimeType = connection.getContentType();

            if (mimeType == null || (mimeType = mimeType.toLowerCase()).indexOf(
                                         "unknown") >= 0) {
                throw new IOException("unknown content type");
            } 
        } 

        byte[] bytes;

        InputStream input = connection.getInputStream();
        try {
            bytes = FileUtil.loadBytes(input);
        } finally {
            input.close();
        }

        StringBuilder data = new StringBuilder();
        data.append("data:");
        data.append(mimeType.replaceAll("\\s+", ""));
        data.append(";base64,");
        data.append(Base64.encode(bytes, 0));
        return data.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // getContentType
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the content type encoded in a data: URL.
     * getContentType("data:,") returns "text/plain;charset=US-ASCII".
     */
    public static String getContentType(URL url)
    {
        return getContentType(url.toExternalForm());
    }

    /**
     * Returns the content type encoded in a data: URL.
     * getContentType("data:,") returns "text/plain;charset=US-ASCII".
     */
    public static String getContentType(String dataURL)
    {
        String contentType = null;

        if (dataURL != null && dataURL.startsWith("data:")) {
            int comma = dataURL.indexOf(',', 5);
            if (comma >= 5) {
                contentType = dataURL.substring(5, comma).trim();
        
                String suffix = ";base64";

                if (contentType.endsWith(suffix)) {
                    contentType = contentType.substring(
                        0, contentType.length()-suffix.length()).trim();
                }

                if (contentType.length() == 0) { 
                    contentType = "text/plain;charset=US-ASCII";
                } else if (contentType.startsWith(";")) {
                    contentType = "text/plain" + contentType;
                }
            }
        }

        return contentType;
    }

    ///////////////////////////////////////////////////////////////////////////
    // getMIMEType
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the MIME type encoded in a data: URL.
     * getMIMEType("data:,") returns "text/plain".
     */
    public static String getMIMEType(URL url)
    {
        return getMIMEType(url.toExternalForm());
    }

    /**
     * Returns the MIME type encoded in a data: URL.
     * getMIMEType("data:,") returns "text/plain".
     */
    public static String getMIMEType(String dataURL)
    {
        String mimeType = null;

        if (dataURL != null && dataURL.startsWith("data:")) {
            int size = dataURL.indexOf(';', 5);
            int comma = dataURL.indexOf(',', 5);
            if (size < 0 || (comma >= 0 && comma < size)) {
                size = comma;
            }

            if (size >= 5) {
                mimeType = dataURL.substring(5, size).trim();
                if (mimeType.length() == 0) {
                    mimeType = "text/plain";
                }
            } 
        }

        return mimeType;
    }

    ///////////////////////////////////////////////////////////////////////////
    // getExtension
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Extends
     * {@link com.obdelio.util.URLUtil#getExtension(java.net.URL) URLUtil}.getExtension()
     * to also handle data URLs.
     */
    public static String getExtension(URL url, String defaultStr)
    {
        String extension = null;

        if (URLUtil.isDataURL(url)) {
            extension = getExtension(url.toExternalForm());
        } else {
            extension = URLUtil.getExtension(url);
        }

        if (extension == null || extension.length() == 0) {
            extension = defaultStr;
        }

        return extension;
    }

    /**
     * Returns the standard extension associated with the MIME type encoded in
     * a data: URL.
     */
    public static String getExtension(String dataURL)
    {
        String[] extensions = null;

        String mimeType = getMIMEType(dataURL);
        if (mimeType != null) {
            MIMETypes mimeTypes = MIMETypes.getInstance();
            extensions = mimeTypes.getExtensionsForMIMEType(mimeType);

            if (extensions != null && extensions.length > 0) {
                return extensions[0];
            }
        }

        return null;
    }
}
