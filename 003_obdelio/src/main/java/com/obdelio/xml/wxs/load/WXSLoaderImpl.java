/*
 * Builds validating WXSchema objects from XML Schema documents, and provides a command-line tool
 * that loads one schema, optionally serializes it and validates documents against it. A file or
 * URL is parsed into a Document. loadSubDocumentType(Document) then passes it to InfoLoader for
 * checking and a SchemaInfo, and hands that to a LoadState, which the private load method fills in
 * ordered passes. Several namespace/URL pairs are combined by building an in-memory schema that
 * imports each one and copying its components into a MultiWXSchema. The errors and warnings of the
 * latest Document load are kept in two fields, read with getLoadErrors and getLoadWarnings.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.MultiWXSchema;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class WXSLoaderImpl implements WXSLoader {
	public WXSLoaderImpl() {
		super();
	}

	//--

	public WXSchema loadSubDocumentType(File schemaFile)
		throws IOException
	{
		return loadSubDocumentType( FileUtil.fileToURL(schemaFile) );
	}

	public WXSchema loadSubDocumentType(URL schemaURL)
		throws IOException
	{
		DocumentLoader docLoader = InfoLoader.createDocumentLoader();

		Document doc;

		// Parse failures are rethrown as IOException: a SAXParseException is formatted by
		// DocumentLoader.format, and other SAX errors keep only the text from
		// ThrowableUtil.reason.
		try {
			doc = docLoader.load(schemaURL);
		} catch (SAXParseException e) {
			throw new IOException(DocumentLoader.format(e));
		} catch (SAXException e) {
			throw new IOException(
				ThrowableUtil.reason(e));
		}

		WXSchema wxsSchema = loadSubDocumentType(doc);

		// Records the URL the caller gave whenever the load succeeded.
		if (wxsSchema != null)
			wxsSchema.setURLs( new URL[] {schemaURL} );
		return wxsSchema;
	}

	public MultiWXSchema loadSubDocumentType(NamespaceURLPair[] schemaLocations)
		throws IOException
	{
		// The synthetic document has no source URL, so InfoLoader pushes nothing onto the context
		// for it. Its root carries a placeholder target namespace and gets one import element per
		// location.
		Document doc = new Document();

		Element root = new Element(Info.XSD_SCHEMA);
		root.putAttribute(Info._TARGET_NAMESPACE, "not:a:target:namespace");
		doc.appendChild(root);

		ArrayList namespaceList = new ArrayList();
		URL[] urls = new URL[ schemaLocations.length ];

		for (int i = 0; i < schemaLocations.length; ++i) {
			NamespaceURLPair loc = schemaLocations[i];

			// namespaceList keeps each namespace once, in first-seen order, while urls keeps one
			// entry per pair, duplicates included; e.g. pairs (A,u1),(B,u2),(A,u3) give namespaces
			// [A,B] and three URLs.
			if (!namespaceList.contains(loc.namespace))
				namespaceList.add(loc.namespace);

			Element imprt = new Element(Info.XSD_IMPORT);
			// An import for the no-namespace case gets no namespace attribute, only a schema
			// location.
			if (loc.namespace != Namespace.NONE)
				imprt.putAttribute(Info._NAMESPACE, loc.namespace.uri);
			imprt.putAttribute(Info._SCHEMA_LOCATION,
							   loc.url.toExternalForm());
			root.appendChild(imprt);

			urls[i] = loc.url;
		}

		// Null means the load reported errors, which getLoadErrors then returns.
		WXSchema wxsSchema = loadSubDocumentType(doc);
		if (wxsSchema == null)
			return null;

		Namespace[] namespaces = new Namespace[ namespaceList.size() ];
		namespaceList.toArray(namespaces);

		MultiWXSchema multiWXSchema = new MultiWXSchema(namespaces);

		Iterator iter;

		// Element declarations, attribute declarations, types and notations of the combined schema
		// are all copied, then its declared prefixes; the URLs set are the caller's locations,
		// since the synthetic document has none.
		iter = wxsSchema.getElementDeclarations();
		while (iter.hasNext())
			multiWXSchema.addElementDeclaration( (ElementDeclaration)
												 iter.next() );

		iter = wxsSchema.getAttributeDeclarations();
		while (iter.hasNext())
			multiWXSchema.addAttributeDeclaration( (AttributeDeclaration)
												   iter.next() );

		iter = wxsSchema.getTypes();
		while (iter.hasNext())
			multiWXSchema.addType( (Type) iter.next() );

		iter = wxsSchema.getNotations();
		while (iter.hasNext())
			multiWXSchema.addNotation( (Notation) iter.next() );

		multiWXSchema.setDeclaredPrefixes(wxsSchema.getSchemaDeclaredPrefixes());
		multiWXSchema.setURLs(urls);

		return multiWXSchema;
	}

	public WXSchema loadSubDocumentType(Document doc) {
		// Reset first, so that no path can expose the results of an earlier load.
		errorList = SchemaErrors.NO_ERRORS;
		warningList = SchemaErrors.NO_ERRORS;

		LoadContext context = new LoadContext();

		InfoLoader infoLoader = new InfoLoader();
		// A null target namespace makes InfoLoader use Namespace.NONE.
		SchemaInfo schemaInfo = infoLoader.load(doc, null, context);
		// On failure InfoLoader's own lists are used as they stand: errors from schema-for-schemas
		// validation or from SchemaInfo.init.
		if (schemaInfo == null) {
			warningList = infoLoader.getWarnings();
			errorList = infoLoader.getErrors();
			return null;
		}

		LoadState loadState = new LoadState(schemaInfo);

		// InfoLoader's warnings are copied into the LoadState so they are sorted together with the
		// warnings raised by the later passes.
		SchemaError[] warnings = infoLoader.getWarnings();
		for (int i = 0; i < warnings.length; ++i)
			loadState.warnings.append(warnings[i]);

		load(loadState);

		WXSchema wxsSchema = loadState.schema;

		warningList = loadState.warnings.toArray();
		errorList = loadState.errors.toArray();
		// Any error raised by the passes discards the schema even though it was built.
		if (errorList.length > 0)
			return null;

		URL loc = doc.getSourceURL();
		if (loc != null)
			wxsSchema.setURLs( new URL[] {loc} );

		return wxsSchema;
	}

	public SchemaError[] getLoadErrors() {
		return errorList;
	}

	public SchemaError[] getLoadWarnings() {
		return warningList;
	}

	//-- PRIVATE

	private SchemaError[] errorList;
	private SchemaError[] warningList;

	/**
	 * Runs the passes in a fixed order: notations, then getType for every type before any complex
	 * type gets its second step, then global attributes and global elements. Elements get a second
	 * step after all of them were requested, complex types get a third step, global and local
	 * alike, and keyref targets are checked last.
	 */
	private void load(LoadState loadState) {
		SchemaInfo schemaInfo = loadState.schemaInfo;
		WXSchema wxsSchema = loadState.schema;

		wxsSchema.setDeclaredPrefixes(schemaInfo.declaredPrefixes);

		// A schema contains zero or more notations (notationInfo).
		for (NotationInfo ni : schemaInfo.notationInfo.values()) {
			Notation notation = ni.toNotation(loadState);
			if (notation != null)
				wxsSchema.addNotation(notation);
		}

		// A schema contains zero or more simple and complex types (typeInfo).
		for (TypeInfo ti : schemaInfo.typeInfo.values()) {
			// The constraint name passed to getType differs for simple and complex type infos.
			if (ti instanceof SimpleTypeInfo)
				loadState.getType(ti.name, ti, "st-props-correct.1");
			else
				loadState.getType(ti.name, ti, "ct-props-correct.1");
		}
		for (TypeInfo ti : schemaInfo.typeInfo.values()) {
			if (ti instanceof ComplexTypeInfo) {
				ComplexType type = (ComplexType) loadState.getType(
					ti.name, ti, "ct-props-correct.1");
				// Null results and ComplexType.ANY are skipped; a false result from the second
				// step records the type as a bad component under ct-props-correct.1.
				if (type != null && type != ComplexType.ANY) {
					if (!((ComplexTypeInfo) ti).toComplexType2(type, loadState)) {
						loadState.addBadComponent(NamedComponent.Type.TYPE,
												  ti.name, "invalidComponent", ti,
												  "ct-props-correct.1");
					}
				}
			}
		}

		// A schema contains zero or more global attributes (attributeInfo).
		for (AttributeInfo ai : schemaInfo.attributeInfo.values())
			loadState.getAttributeDeclaration(ai.name, ai, "a-props-correct.1");

		// A schema contains zero or more global elements (elementInfo).
		for (ElementInfo ei : schemaInfo.elementInfo.values())
			loadState.getElementDeclaration(ei.name, ei, "e-props-correct.1");
		for (ElementInfo ei : schemaInfo.elementInfo.values()) {
			ElementDeclaration ed =
				loadState.getElementDeclaration(ei.name, ei, "e-props-correct.1");

			if (ed != null)
				ei.toElementDeclaration2(ed, loadState);
		}

		for (TypeInfo ti : schemaInfo.typeInfo.values()) {
			if (ti instanceof ComplexTypeInfo) {
				ComplexType type = (ComplexType) loadState.getType(
					ti.name, ti, "ct-props-correct.1");
				if (type != null && type != ComplexType.ANY)
					((ComplexTypeInfo) ti).toComplexType3(type, loadState);
			}
		}

		// Pairs of (ComplexTypeInfo, ComplexType).
		ArrayList localComplexTypes = loadState.localComplexTypes;
		// localComplexTypes is a flat list of alternating info and type, so i steps by 2; e.g.
		// size 4 holds two pairs, at indexes 0-1 and 2-3.
		for (int n = localComplexTypes.size(), i = 0; i < n; i += 2)
			((ComplexTypeInfo) localComplexTypes.get(i))
				.toComplexType3((ComplexType) localComplexTypes.get(i + 1),
								loadState);

		// Check references of keyref-s.
		for (IdentityConstraintInfo ic : loadState.identityConstraints.values())
			if (ic instanceof KeyrefInfo) {
				// A keyref must name a key or unique constraint with the same number of fields;
				// badKeyref1 reports a missing target or one of another kind, and badKeyref2 a
				// field count mismatch, both under c-props-correct.2.
				Name refer = ((KeyrefInfo) ic).refer;

				IdentityConstraintInfo ic2 =
					loadState.identityConstraints.get(refer);
				if (ic2 == null ||
					!(ic2 instanceof KeyInfo || ic2 instanceof UniqueInfo))
					loadState.errors.append(ic, "c-props-correct.2", "badKeyref1");
				else if (ic2.fields.length != ic.fields.length)
					loadState.errors.append(ic, "c-props-correct.2", "badKeyref2");
			}
	}

	//--

	public static void main(String[] args) {
		File outFile = null;
		File serFile = null;

		boolean badUsage = false;

		// Options -out and -ser each take the next argument; the first non-option argument is the
		// schema and the rest are documents. An unknown dash argument or an option without its
		// value ends parsing as bad usage.
		int ai = 0;
		while (ai < args.length) {
			String arg = args[ai];

			if ("-out".equals(arg)) {
				if (ai + 1 >= args.length) {
					badUsage = true;
					break;
				}

				outFile = new File(args[++ai]);
			} else if ("-ser".equals(arg)) {
				if (ai + 1 >= args.length) {
					badUsage = true;
					break;
				}

				serFile = new File(args[++ai]);
			} else {
				if (arg.startsWith("-"))
					badUsage = true;

				break;
			}

			++ai;
		}

		// ai equals args.length here when the options used up every argument, so no schema was
		// named.
		if (!badUsage && ai == args.length)
			badUsage = true;

		if (badUsage) {
			System.err.println(
				"usage: java com.obdelio.xml.wxs.load.WXSLoaderImpl " +
				"?-out report_file? ?-ser serialize_schema? schema doc*");
			System.exit(1);
		}

		// Exit codes: 1 for bad usage or an uncreatable report file, 2 when the schema did not
		// load, 3 when serialization failed, 4 when a document failed to parse, 5 when a document
		// had validation errors; the last failing document sets the status.
		File schemaFile = new File( args[ai++] );

		OutputStream reportOut = null;
		if (outFile == null)
			reportOut = System.out;
		else {
			try {
				reportOut = new FileOutputStream(outFile);
			} catch (IOException e) {
				System.err.println("cannot create '" + outFile + "': " +
								   e.getMessage());
				System.exit(1);
			}
		}
		PrintWriter reportWriter = new PrintWriter(reportOut);

		WXSchema wxsSchema = null;
		WXSLoaderImpl loader = new WXSLoaderImpl();

		try {
			wxsSchema = loader.loadSubDocumentType(schemaFile);
			// Errors and warnings are reported even when the schema loads, so a good schema still
			// prints its warnings.
			reportSchemaErrors(loader, reportWriter);
		} catch (IOException e) {
			System.err.println("cannot load schema '" + schemaFile + "': " +
							   e.getMessage());
		}
		// wxsSchema stays null both when loading returned null and when an IOException was thrown.
		if (wxsSchema == null) {
			reportWriter.flush();
			// The report writer is closed only when it wraps a file; System.out is just flushed.
			if (outFile != null)
				reportWriter.close();
			System.exit(2);
		}

		if (serFile != null) {
			try {
				// Writes the whole schema object graph with Java serialization through a 64 KiB
				// buffer.
				ObjectOutputStream oos = new ObjectOutputStream(
					new BufferedOutputStream(
						new FileOutputStream(serFile), 65536));
				try {
					oos.writeObject(wxsSchema);
					oos.flush();
				} finally {
					oos.close();
				}
			} catch (Exception e) {
				System.err.println("cannot serialize schema '" + schemaFile +
								   "' to '" + serFile + "': " +
								   e.getClass().getName() + ": " + e.getMessage());
				reportWriter.flush();
				if (outFile != null)
					reportWriter.close();
				System.exit(3);
			}
		}

		int status = 0;

		if (ai < args.length) {
			// With more than one document, each report is headed by the document path and a dashed
			// rule.
			boolean multiple = (args.length - ai) > 1;

			DocumentLoader docLoader = new DocumentLoader();
			// Documents are parsed with a different option setting from the one used for schemas.
			docLoader.setOptions(2);

			for (; ai < args.length; ++ai) {
				File docFile = new File( args[ai] );

				if (multiple) {
					reportWriter.println(docFile);
					reportWriter.println("------------------------------------------");
				}

				Document doc = null;
				try {
					doc = docLoader.load(docFile);
				} catch (Exception e) {
					System.err.println("cannot load '" + docFile + "': " +
									   e.getMessage());
					status = 4;
				}

				if (doc != null) {
					ValidationError[] errors = wxsSchema.validate(doc);

					if (errors.length > 0) {
						for (int i = 0; i < errors.length; ++i)
							reportValidationError( errors[i], reportWriter );
						status = 5;
					}
				}
			}
		}

		reportWriter.flush();
		if (outFile != null)
			reportWriter.close();

		System.exit(status);
	}

	/**
	 * Errors print before warnings, each group in the order SchemaErrors sorted them.
	 */
	private static void reportSchemaErrors(WXSLoaderImpl loader,
									   PrintWriter writer) {
		SchemaError[] errors = loader.getLoadErrors();
		for (int i = 0; i < errors.length; ++i)
			reportSchemaError(errors[i], 'E', writer);

		errors = loader.getLoadWarnings();
		for (int i = 0; i < errors.length; ++i)
			reportSchemaError(errors[i], 'W', writer);
	}

	private static void reportSchemaError(SchemaError error, char type,
										  PrintWriter writer) {
		// Each line reads location:severity:line:column: message, with an optional [constraint],
		// e.g. "<location>:E:12:5: text [c-props-correct.2]". A missing position prints as -1, and
		// a missing location prints as null.
		writer.print( error.getLocation() );
		writer.print(':');
		writer.print(type);
		writer.print(':');
		writer.print( error.getLineNumber() );
		writer.print(':');
		writer.print( error.getColumnNumber() );
		writer.print(": ");
		writer.print( error.message );

		if (error.constraint != null) {
			writer.print(" [");
			writer.print(error.constraint);
			writer.print(']');
		}
		writer.println();
	}

	private static void reportValidationError(ValidationError error,
											  PrintWriter writer) {
		// Uses the same line format as reportSchemaError, except that a missing URL or position
		// prints as an empty field and the severity is always E.
		String docURL;
		String lineNumber;
		String columnNumber;

		Element element = error.element;
		URL loc = element.getSourceURL();
		if (loc == null)
			docURL = "";
		else
			docURL = loc.toString();

		int[] lineColumn = (int[]) element.getProperty(
			Constants.LINE_COLUMN_PROPERTY);

		if (lineColumn == null) {
			lineNumber = "";
			columnNumber = "";
		} else {
			lineNumber = Integer.toString( lineColumn[0] );
			columnNumber = Integer.toString( lineColumn[1] );
		}

		writer.print(docURL);
		writer.print(':');
		writer.print('E');	// severity
		writer.print(':');
		writer.print(lineNumber);
		writer.print(':');
		writer.print(columnNumber);
		writer.print(": ");
		writer.print( error.message );

		if (error.constraint != null) {
			writer.print(" [");
			writer.print(error.constraint);
			writer.print(']');
		}
		writer.println();
	}
}
