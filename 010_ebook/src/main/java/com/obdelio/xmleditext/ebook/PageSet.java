/*
 * Document set whose members are the pages an ebook refers to. update loads only the ebook through
 * AppProcessor, without transforming its pages, then walks the loaded DOM and turns each
 * ebook-namespace href into a URL without its fragment. Both the set and the array view are
 * replaced on success; before any successful update both are empty. The specification URL is the
 * ebook's source URL, taken at construction.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PageSet extends DocumentSetBase {
    PageSet(Document ebook) {
        this.ebook = ebook;
        this.ebookURL = ebook.getSourceURL();
        this.memberURLSet = new HashSet<URL>();
        // Empty until update succeeds.
        this.memberURLs = URLUtil.EMPTY_LIST;
    }

    @Override
    public URL getSpecificationURL() {
        return ebookURL;
    }

    @Override
    public Set<URL> getMemberURLSet() {
        return memberURLSet;
    }

    @Override
    public URL[] getMemberURLs() {
        return memberURLs;
    }

    @Override
    public boolean update(Console console) {
        boolean ok = false;

        ConsoleHelper2 helper = new ConsoleHelper2(console);
        helper.setVerbosity(Console.MessageType.INFO);
        CommandEnv env = DocumentView.getCommandEnv(ebook, true);
        // Wraps the view's command environment so processor messages go through the helper to the
        // given console at INFO verbosity.
        env = new ConsoleCommandEnv(env, helper);
        AppProcessor processor = new AppProcessor(env);
        processor.setProfile(ProcessEbook.getProfile(ebook));

        // Load just the ebook. Do not transform its pages.

        org.w3c.dom.Document xml = null;
        try {
            xml = processor.loadEbook(ebookURL);
        } catch (Exception e) {
            String msg = ThrowableUtil.reason(e);
            console.showMessage(msg, Console.MessageType.ERROR);
        }
        if (xml != null) {
            // A new set is built rather than the old one cleared, so a set already returned by
            // getMemberURLSet is not changed.
            memberURLSet = new HashSet<URL>();
            addMemberURLs(xml.getDocumentElement(), memberURLSet);
            memberURLs = memberURLSet.toArray(URLUtil.EMPTY_LIST);
            ok = true;
        }

        return ok;
    }

    private static void addMemberURLs(Element element, Set<URL> memberURLSet) {
        // An element outside the ebook namespace ends the descent: its descendants are not
        // searched either.
        if (!ObjectUtil.equals("http://www.obdelio.com/schema/ebook",
                               element.getNamespaceURI())) {
            return;
        }

        String href = DOMUtil.getNonEmptyAttribute(element, null, "href");
        if (href != null) {
            URL ref = null;

            // Resolution order: XML catalog first, then href as an absolute URL, then href
            // relative to the element's base URL; malformed results just move on to the next
            // attempt.
            String uri = XMLCatalogs.resolveURI(href);
            if (uri != null) {
                try {
                    ref = URLUtil.createURL(uri);
                } catch (MalformedURLException mue) {}
            }

            if (ref == null) {
                try {
                    ref = URLUtil.createURL(href);
                } catch (MalformedURLException mue) {}

                if (ref == null) {
                    try {
                        ref = URLUtil.createURL(DOMUtil.getBaseURL(element), href);
                    } catch (MalformedURLException mue) {}
                }
            }

            if (ref != null) {
                // Dropping the fragment makes "ch1.xml#s2" and "ch1.xml" one member.
                if (ref.getRef() != null) {
                    ref = URLUtil.setRawFragment(ref, null);
                }

                memberURLSet.add(ref);
            }
        }

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                addMemberURLs((Element) child, memberURLSet);
            }
        }
    }

    private final Document ebook;
    private final URL ebookURL;
    private Set<URL> memberURLSet;
    private URL[] memberURLs;
}
