/*
 * Holds the settings of one image viewport for an element and turns them into a description of
 * where its image data comes from. Each setter stores its setting and calls discardImageContent,
 * so content built from earlier settings is dropped. setImageContentSource chooses the source in a
 * fixed order: an explicit URL, then a descendant element, then the element's own attribute or
 * text, read according to the resource type as a URL, as hex or base64 bytes, or as XML content.
 * When no resource type was set, resourceType() resolves it lazily, and the gzip choice is kept as
 * a bit in the inherited flags.
 */
package com.obdelio.xmledit.cssext;

import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ImageViewportGadget
    extends AbstractImageViewport
{
    /**
     * The element this viewport shows; setSourceElement accepts only a proper descendant of it.
     */
    protected Element element;
    protected boolean isInline;

    protected URL sourceURL;
    protected Element sourceElement;

    protected Name attributeName;

    protected ResourceType resourceType;

    protected ImageContent fallbackImageContent;

    /**
     * A bit in the inherited flags field; setGzip sets or clears only this bit and leaves the
     * others untouched.
     */
    protected static final int FLAG_GZIP = 0x4;

    public ImageViewportGadget(Style style, Element element, boolean isInline)
    {
        super(style);

        this.element = element;
        this.isInline = isInline;

        // UNSPECIFIED makes resourceType() infer the type from the element and the edited
        // attribute on first use.
        resourceType = ResourceType.UNSPECIFIED;
    }

    public Element getElement()
    {
        return element;
    }

    // ---

    public boolean isInline()
    {
        return isInline;
    }

    // ---

    public void setSourceURL(URL sourceURL)
    {
        this.sourceURL = sourceURL;
        discardImageContent();
    }

    public URL getSourceURL()
    {
        return sourceURL;
    }

    public void setSourceElement(Element sourceElement)
    {
        // A node equal to element, or outside its subtree, is rejected before any state changes.
        if (!sourceElement.isDescendantOf(element) ||
            sourceElement == element) {
            // sourceElement must be a proper descendant of 'element'.
            throw new IllegalArgumentException(
                "element " + sourceElement +
                " should be a descendant of element " + element);
        }

        this.sourceElement = sourceElement;
        discardImageContent();
    }

    public Element getSourceElement()
    {
        return sourceElement;
    }

    // ---

    public void setEditedAttribute(Name attributeName)
    {
        this.attributeName = attributeName;
        discardImageContent();
    }

    public Name getEditedAttribute()
    {
        return attributeName;
    }

    // ---

    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
        discardImageContent();
    }

    public ResourceType getResourceType()
    {
        return resourceType;
    }

    /**
     * Unlike getResourceType, this resolves UNSPECIFIED through ResourceType.get and stores the
     * result in the field. The type is therefore computed once, unless setResourceType stores
     * UNSPECIFIED again.
     */
    public ResourceType resourceType()
    {
        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = ResourceType.get(element, attributeName);
        }

        return resourceType;
    }

    // ---

    public void setGzip(boolean gzip)
    {
        if (gzip) {
            flags |= FLAG_GZIP;
        } else {
            flags &= ~FLAG_GZIP;
        }

        discardImageContent();
    }

    public boolean isGzip()
    {
        return ((flags & FLAG_GZIP) != 0);
    }

    // ---

    public void setFallbackImage(java.awt.Image fallbackImage)
    {
        // A null image clears the fallback; any other image is wrapped as placeholder content.
        if (fallbackImage == null) {
            fallbackImageContent = null;
        } else {
            fallbackImageContent = new ImageContentImpl(
                fallbackImage, ImageContent.Role.PLACEHOLDER);
        }

        discardImageContent();
    }

    public java.awt.Image getFallbackImage()
    {
        // Only ImageContentImpl exposes the wrapped image, so any other ImageContent in the field
        // yields null.
        if (fallbackImageContent != null &&
            fallbackImageContent instanceof ImageContentImpl) {

            ImageContentImpl ic = (ImageContentImpl)fallbackImageContent;
            return ic.image;
        } else {
            return null;
        }
    }

    // ---

    protected ImageContent fallbackImageContent()
    {
        return fallbackImageContent;
    }

    protected ImageContent createImageContent(
        double width, SizeType widthType, double height, SizeType heightType,
        boolean autoWidth, boolean autoHeight,
        ImageContent previousContent)
        throws Exception
    {
        // Always returns null.
        return null;
    }

    /**
     * Only fills in fields of source, and sourceURL wins over sourceElement, which wins over data
     * read from the element itself. A sourceElement with no content and no attributes leaves
     * source untouched instead of falling back to the element's data.
     */
    public void setImageContentSource(ImageContentSource source)
        throws Exception
    {
        if (sourceURL != null) {
            source.imageURL = sourceURL;
        } else if (sourceElement != null) {
            if (!isUselessElement(sourceElement)) {
                source.imageElement = sourceElement;
            }
        } else {
            ResourceType type = resourceType();

            switch (type) {
            case ANY_URI:
                {
                    URL url = null;

                    // With an edited attribute the location comes from that attribute; otherwise
                    // it comes from the element's text.
                    String s = attributeName != null ?
                        element.getAttribute(attributeName) : element.getText();
                    if (s != null) {
                        s = trimImageLocation(s);
                        // An empty location, or the literal ???, produces no URL. A malformed
                        // location is reported as a RuntimeException carrying the IV.notAnURL
                        // message.
                        if (s.length() > 0 && !"???".equals(s)) {
                            try {
                                url = URLUtil.createURL(
                                    element.getBaseURL(), s);
                            } catch (MalformedURLException x) {
                                throw new RuntimeException(
                                    Msg.msg("IV.notAnURL", s));
                            }
                        }
                    }

                    if (url != null) {
                        source.imageURL = url;
                        // imageLocation keeps the trimmed text as written, while imageURL is that
                        // text resolved against the element's base URL.
                        source.imageLocation = s;
                    }
                }
                break;

            case HEX_BINARY:
            case BASE64_BINARY:
                {
                    byte[] buffer = null;
                    int n = -1;

                    String s = attributeName != null ?
                        element.getAttribute(attributeName) : element.getText();
                    if (s != null) {
                        if (type == ResourceType.BASE64_BINARY) {
                            buffer = Base64.decode(s);
                        } else {
                            buffer = Base16.decode(s);
                        }

                        // Text that cannot be decoded is raised as an error rather than treated as
                        // an empty image.
                        if (buffer == null) {
                            throw new RuntimeException(
			        Msg.msg("IV.cannotDecodeBinary"));
                        }

                        // Compression is detected from the decoded bytes, not from the gzip flag.
                        // n records the compressed length before the bytes are replaced by their
                        // unzipped form.
                        if (FileUtil.isGzipped(buffer)) {
                            n = buffer.length;
                            try {
                                buffer = unzipBytes(buffer);
                            } catch (IOException x) {
                                throw new RuntimeException(Msg.msg(
                                    "IV.cannotUngzip", ThrowableUtil.reason(x)));
                            }
                        }
                    }

                    // A missing or empty result sets nothing, so source gets no image bytes.
                    if (buffer != null && buffer.length > 0) {
                        source.imageBytes = buffer;
                        // -1: not gzipped.
                        source.gzipImageByteCount = n;
                    }
                }
                break;

            case XML:
                if (attributeName != null) {
                    // Inconsistent: XML implies that element content,
                    // not attribute content, must be parsed.
                    throw new RuntimeException(Msg.msg("IV.inconsistentSpec"));
                }

                // The element itself becomes the image source unless it has no content and no
                // attributes.
                if (!isUselessElement(element)) {
                    source.imageElement = element;
                }
                break;

            default:
                // Reached when resourceType() yields UNSPECIFIED or any other type not handled
                // above.
                throw new RuntimeException(Msg.msg("IV.noDataType"));
            }
        }
    }

    /**
     * Returns true for an element having no content and no attributes.
     */
    protected static final boolean isUselessElement(Element element)
    {
        return element.hasNoContent() && element.getAttributeCount() == 0;
    }

    // ---

    protected static final byte[] unzipBytes(byte[] gzippedBytes)
        throws IOException
    {
        GZIPInputStream in = new GZIPInputStream(
            new ByteArrayInputStream(gzippedBytes));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole gzip stream into memory; a read failure reaches the caller as an
        // IOException.
        FileUtil.copyBytes(in, out);

        return out.toByteArray();
    }

    // Keeps the part before the first space and strips trailing ',' and ';'.
    protected static final String trimImageLocation(String s)
    {
        // For example, " img.png, other " trims to "img.png, other", is cut at the space to
        // "img.png,", and loses the trailing comma to give img.png. Only the space character
        // splits, and a value made only of commas and semicolons ends as an empty string.
        s = s.trim();

        int blank = s.indexOf(' ');
        if (blank >= 0) {
            s = s.substring(0, blank);
        }

        int i = s.length();

        while (i > 0) {
            switch (s.charAt(i - 1)) {
            case ',':
            case ';':
                s = s.substring(0, i - 1);
                --i;
                break;

            default:
                return s;
            }
        }

        return s;
    }
}
