/*
 * Describes image content that can report its size and paint itself at an offset. A role tells a
 * real view apart from placeholder and error images, and the description is optional.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Graphics;
import java.awt.Image;

public interface ImageContent
{
    public enum Role
    {
        PLACEHOLDER, VIEW, ERROR
    }

    Role getRole();

    Image getImageView();

    int getContentWidth();

    int getContentHeight();

    default
    void setImageDescription(String description)
    {
        // NOP
    }

    default
    String getImageDescription()
    {
        return null;
    }

    void paintContent(Graphics graphics, int x0, int y0);

    void dispose();
}
