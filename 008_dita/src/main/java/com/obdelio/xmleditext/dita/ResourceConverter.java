package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.ResourceHandler;

/**
 * The default resource handler of DITA preprocessing: it copies the resources (e.g. images)
 * referenced by the topics to a directory, converting the images whose format the output format
 * does not support to one it does.
 */
public final class ResourceConverter implements ResourceHandler
{
    private String resourcePath;
    private String[] allowedImageExtensions;

    public ResourceConverter()
    {
    }

    /**
     * Parameters are the path of the directory receiving the resources, relative to the output
     * directory when it is not absolute.
     */
    public void parseParameters(String parameters)
        throws IllegalArgumentException
    {
        String path = (parameters == null)? "" : parameters.trim();
        if (path.length() == 0) {
            throw new IllegalArgumentException(Msg.msg("RC.missingPath"));
        }
        resourcePath = path;
    }

    /**
     * Images having another extension are converted; null means any image is allowed as is.
     */
    public void setAllowedImageExtensions(String[] extensions)
    {
        allowedImageExtensions = extensions;
    }
}
