package com.obdelio.xml.wxs.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DTDAccelerator;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.DTDConverter;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loads a DTD: converts it to a W3C XML Schema (DTDConverter) and compiles that, so that the
 * documents are validated and edited with the W3C XML Schema model. The schema's kind is DTD.
 * The URLs given to the WXSLoader methods are those of DTDs.
 */
public final class DTDLoader implements WXSLoader {
	/**
	 * A schema compiled from a DTD.
	 */
	public static final class DTDSchema extends WXSchema {
		public DTDSchema(Namespace targetNamespace) {
			super(targetNamespace);
		}

		public SchemaKind getSchemaKind() {
			return SchemaKind.DTD;
		}
	}

	private SchemaError[] errorList = SchemaErrors.NO_ERRORS;
	private SchemaError[] warningList = SchemaErrors.NO_ERRORS;

	private final String internalSubset;

	/**
	 * @param internalSubset the internal subset of the document, which the loaded DTD includes;
	 * may be null
	 */
	public DTDLoader(String internalSubset) {
		this.internalSubset = internalSubset;
	}

	/**
	 * Loads the DTD whose external subset is publicId (may be null) and systemId (may be null
	 * when there is an internal subset). Returns null when the converted schema has errors;
	 * getLoadErrors then tells which.
	 */
	public WXSchema loadSubDocumentType(String publicId, URL systemId)
		throws IOException
	{
		final DTDAccelerator accelerator = LoadDocument.getDTDAccelerator();
		DTDConverter converter = new DTDConverter();
		converter.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String p, String s)
				throws SAXException, IOException
			{
				EntityResolver resolver = XMLCatalogs.getEntityResolver();
				return (accelerator != null) ? accelerator.resolveEntity(p, s, resolver) :
					resolver.resolveEntity(p, s);
			}
		});

		Document doc;
		try {
			converter.parse("dtd", publicId,
					(systemId == null) ? null : systemId.toExternalForm(), internalSubset);

			InputSource source = new InputSource(new StringReader(converter.toXSD()));
			doc = new DocumentLoader().load(source, systemId);
		} catch (SAXParseException e) {
			throw new IOException(DocumentLoader.format(e));
		} catch (SAXException e) {
			throw new IOException(ThrowableUtil.reason(e));
		}

		WXSLoaderImpl loader = new WXSLoaderImpl();
		WXSchema schema = loader.loadSubDocumentType(doc);
		errorList = loader.getLoadErrors();
		warningList = loader.getLoadWarnings();
		if (schema == null)
			return null;

		DTDSchema dtdSchema = new DTDSchema(schema.targetNamespace);

		Iterator<ElementDeclaration> elements = schema.getElementDeclarations();
		while (elements.hasNext())
			dtdSchema.addElementDeclaration(elements.next());

		Iterator<AttributeDeclaration> attributes = schema.getAttributeDeclarations();
		while (attributes.hasNext())
			dtdSchema.addAttributeDeclaration(attributes.next());

		Iterator<Type> types = schema.getTypes();
		while (types.hasNext())
			dtdSchema.addType(types.next());

		Iterator<Notation> notations = schema.getNotations();
		while (notations.hasNext())
			dtdSchema.addNotation(notations.next());

		dtdSchema.setURLs((systemId == null) ? new URL[0] : new URL[] {systemId});
		return dtdSchema;
	}

	public WXSchema loadSubDocumentType(URL systemId)
		throws IOException
	{
		return loadSubDocumentType(null, systemId);
	}

	/**
	 * Loads the DTD of the first location; a DTD has no namespace.
	 */
	public WXSchema loadSubDocumentType(NamespaceURLPair[] schemaLocations)
		throws IOException
	{
		return loadSubDocumentType(null, schemaLocations[0].url);
	}

	public SchemaError[] getLoadErrors() {
		return errorList;
	}

	public SchemaError[] getLoadWarnings() {
		return warningList;
	}
}
