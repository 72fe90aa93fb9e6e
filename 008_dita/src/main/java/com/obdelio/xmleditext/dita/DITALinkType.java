package com.obdelio.xmleditext.dita;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xmleditapp.linktype.LinkParser;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.RefList;
import com.obdelio.xmleditapp.linktype.StringList;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The links of DITA documents. The anchors are the ids of the topics, "topicId", and the ids of
 * the elements within a topic, "topicId/elementId" (see {@link DITAHelp#getUniqueId}). The links
 * are the href and conref attributes: "path#topicId/elementId", where "." stands for the topic
 * containing the link; and the keyref and conkeyref attributes, "key" or "key/elementId", through
 * the key space of the document set of the document (see {@link DITAHelp#resolveKey}).
 */
public final class DITALinkType implements LinkType, LinkParser, Constants
{
    private static final Name CONREF_NAME = Name.get(Namespace.NONE, "conref");

    public DITALinkType()
    {
    }

    public String getName()
    {
        return com.obdelio.xmleditapp.linktype.Constants.DEFAULT_LINK_TYPE_NAME;
    }

    public boolean hasGlobalRefs()
    {
        return true;
    }

    public boolean needsElementType()
    {
        return false;
    }

    public LinkParser getLinkParser()
    {
        return this;
    }

    public int parseLink(Element elem, ElementType type, Structure struct,
                         RefList refs, StringList ids, StringList errors)
    {
        int flags = 0;

        if (ids != null) {
            String id = DITAHelp.getUniqueId(elem, null);
            if (id != null) {
                ids.add(id.trim());
                flags |= com.obdelio.xmleditapp.linktype.Constants.ANCHOR;
            }
        }

        if (refs != null) {
            // A keyref whose key has a target wins over href, a conkeyref over conref.
            String keyHref = resolveKeyref(elem, KEYREF_NAME);
            String conkeyHref = resolveKeyref(elem, CONKEYREF_NAME);
            flags |= parseRef(elem, (keyHref != null)? keyHref : elem.getAttribute(HREF_NAME),
                              refs, errors);
            flags |= parseRef(elem,
                              (conkeyHref != null)? conkeyHref : elem.getAttribute(CONREF_NAME),
                              refs, errors);
        }

        return flags;
    }

    /**
     * Returns the target of the key named by attribute attrName ("key" or "key/id", see
     * {@link DITAHelp#resolveKeyRef}); null if the attribute is absent or invalid, or the key has
     * no target in the key space of elem.
     */
    private static String resolveKeyref(Element elem, Name attrName)
    {
        String keyref = elem.getAttribute(attrName);
        if (keyref == null) {
            return null;
        }
        try {
            String href = DITAHelp.resolveKeyRef(keyref, new SingleNodeIterator(elem));
            return "-".equals(href)? null : href;
        } catch (RuntimeException e) {
            // Invalid keyref or unknown key.
            return null;
        }
    }

    private static int parseRef(Element elem, String href, RefList refs, StringList errors)
    {
        if (href == null || (href = href.trim()).length() == 0) {
            return 0;
        }

        int hash = href.indexOf('#');
        String path = (hash < 0)? href : href.substring(0, hash);
        String fragment = (hash < 0)? null : URIComponent.decode(href.substring(hash + 1));

        URL url = null;
        if (path.length() > 0) {
            try {
                url = URLUtil.createURL(elem.getBaseURL(), path);
            } catch (MalformedURLException e) {
                if (errors != null) {
                    errors.add(Msg.msg("DLT.invalidHref", href));
                    return com.obdelio.xmleditapp.linktype.Constants.ERROR;
                }
                return 0;
            }
        }

        if (fragment != null && (fragment.equals(".") || fragment.startsWith("./"))) {
            String[] topicId = new String[1];
            DITAHelp.lookupTopic(elem, topicId);
            if (topicId[0] != null) {
                fragment = topicId[0] + fragment.substring(1);
            }
        }

        refs.add(url, fragment);
        return com.obdelio.xmleditapp.linktype.Constants.LINK;
    }
}
