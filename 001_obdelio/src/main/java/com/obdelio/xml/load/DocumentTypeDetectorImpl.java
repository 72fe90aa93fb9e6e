/*
 * Chooses a grammar for a loaded document from the first source that yields one: a document type
 * declaration whose external id resolves or whose internal subset declares the root element, then
 * the root's XSI location attributes, then the first usable xml-model instruction placed before
 * the root. Every reference is resolved through the XML catalogs against the root's base URL. A
 * reference that cannot be resolved is skipped, so detection moves on instead of failing.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the schema of a document from, in this order: its document type declaration, its
 * xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes, its &lt;?xml-model?&gt;
 * processing instructions.
 */
public class DocumentTypeDetectorImpl implements DocumentTypeDetector
{
    private static final Name SCHEMA_LOCATION = Name.get(Namespace.XSI, "schemaLocation");
    private static final Name NO_NAMESPACE_SCHEMA_LOCATION =
        Name.get(Namespace.XSI, "noNamespaceSchemaLocation");
    private static final Pattern PSEUDO_ATTRIBUTE =
        Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public DocumentTypeDetectorImpl()
    {
    }

    public DocumentTypeSpec detectDocumentType(Element document, DTDSpec dtdSpec)
    {
        URL base = document.getBaseURL();

        // An internal subset which does not declare the root element declares entities, not a
        // grammar.
        boolean subsetGrammar = dtdSpec != null && dtdSpec.internalSubset != null &&
            dtdSpec.internalSubset.contains("<!ELEMENT " + dtdSpec.rootName + " ");
        // A declaration with no external id and no grammar subset falls through to the attributes.
        if (dtdSpec != null && (dtdSpec.systemId != null || dtdSpec.publicId != null ||
                                subsetGrammar)) {
            URL systemURL = null;
            // A catalog match on the public or system id wins; otherwise the system id is resolved
            // against base.
            String resolved = XMLCatalogs.resolveEntity(dtdSpec.publicId, dtdSpec.systemId);
            try {
                if (resolved != null) {
                    systemURL = new URL(resolved);
                } else if (dtdSpec.systemId != null) {
                    systemURL = XMLCatalogs.resolveURI(dtdSpec.systemId, base);
                }
            } catch (MalformedURLException ignored) {
            }
            // If resolution failed, a grammar in the internal subset still gives a spec with a
            // null URL.
            if (systemURL != null || subsetGrammar) {
                SubDocumentTypeSpec spec = new SubDocumentTypeSpec(dtdSpec.publicId, systemURL);
                spec.internalSubset = dtdSpec.internalSubset;
                return new DocumentTypeSpec(spec);
            }
        }

        ArrayList<NamespaceURLPair> pairs = new ArrayList<NamespaceURLPair>();
        String value = document.getAttribute(SCHEMA_LOCATION);
        if (value != null) {
            String[] tokens = value.trim().split("\\s+");
            // Example: "urn:a a.xsd urn:b b.xsd" gives two pairs; an odd trailing token is
            // ignored, and an unresolvable location drops only its own pair.
            for (int i = 0; i + 1 < tokens.length; i += 2) {
                URL url = resolve(tokens[i + 1], base);
                if (url != null) {
                    pairs.add(new NamespaceURLPair(Namespace.get(tokens[i]), url));
                }
            }
        }
        value = document.getAttribute(NO_NAMESPACE_SCHEMA_LOCATION);
        if (value != null) {
            URL url = resolve(value.trim(), base);
            if (url != null) {
                pairs.add(new NamespaceURLPair(Namespace.NONE, url));
            }
        }
        if (!pairs.isEmpty()) {
            return new DocumentTypeSpec(new SubDocumentTypeSpec(
                pairs.toArray(new NamespaceURLPair[pairs.size()])));
        }

        Document doc = document.getDocument();
        if (doc != null) {
            // Only nodes before the root are scanned, and the first instruction giving a spec
            // wins.
            for (Node node = doc.getFirstChild(); node != null && node != document;
                 node = node.getNextSibling()) {
                if (node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
                    "xml-model".equals(((ProcessingInstruction) node).getTarget())) {
                    SubDocumentTypeSpec spec = xmlModel(
                        ((ProcessingInstruction) node).getText(), document, base);
                    if (spec != null) {
                        return new DocumentTypeSpec(spec);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Parses the pseudo-attributes of &lt;?xml-model?&gt;. Schematron models are skipped: they
     * check a document but do not give its grammar.
     */
    private static SubDocumentTypeSpec xmlModel(String data, Element root, URL base)
    {
        String href = null, type = null, schemaTypeNS = null;
        Matcher matcher = PSEUDO_ATTRIBUTE.matcher(data);
        while (matcher.find()) {
            // The value comes from whichever quote style matched.
            String v = (matcher.group(2) != null) ? matcher.group(2) : matcher.group(3);
            switch (matcher.group(1)) {
            case "href":
                href = v;
                break;
            case "type":
                type = v;
                break;
            case "schematypens":
                schemaTypeNS = v;
                break;
            default:
                break;
            }
        }

        URL url = (href == null) ? null : resolve(href, base);
        if (url == null) {
            return null;
        }

        boolean compact = "application/relax-ng-compact-syntax".equals(type) ||
            href.endsWith(".rnc");
        // Without schematypens, the href's extension chooses; an instruction with another
        // namespace and type gives null, as Schematron does.
        if (compact || Namespace.RNG.uri.equals(schemaTypeNS) ||
            (schemaTypeNS == null && href.endsWith(".rng"))) {
            return new SubDocumentTypeSpec(url, compact, null);
        } else if (Namespace.XSD.uri.equals(schemaTypeNS) ||
                   (schemaTypeNS == null && href.endsWith(".xsd"))) {
            // The XML Schema is bound to the root element's namespace.
            return new SubDocumentTypeSpec(new NamespaceURLPair[] {
                    new NamespaceURLPair(root.getNamespace(), url)});
        } else if ("application/xml-dtd".equals(type) || href.endsWith(".dtd")) {
            return new SubDocumentTypeSpec(null, url);
        }
        return null;
    }

    private static URL resolve(String href, URL base)
    {
        try {
            return XMLCatalogs.resolveURI(href, base);
        } catch (MalformedURLException e) {
            // A malformed reference gives null, so callers skip it.
            return null;
        }
    }
}
