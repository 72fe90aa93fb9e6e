/*
 * Turns a schema document, given as a file, URL or parsed tree, into a SchemaInfo after first
 * validating it against the schema-for-schemas. The file and URL forms parse with the loader from
 * createDocumentLoader and then delegate to the Document form. Warnings and errors of the latest
 * load are kept in two fields, reset on each load and read back with getWarnings and getErrors.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

final class InfoLoader {

	public InfoLoader() {
		super();
	}

	//--

	public SchemaInfo load(File docFile, Namespace targetNS,
						   LoadContext context)
		throws IOException, SAXException
	{
		return load(FileUtil.fileToURL(docFile), targetNS, context);
	}

	public SchemaInfo load(URL docURL, Namespace targetNS,
						   LoadContext context)
		throws IOException, SAXException
	{
		DocumentLoader docLoader = createDocumentLoader();

		Document doc = docLoader.load(docURL);

		return load(doc, targetNS, context);
	}

	public static DocumentLoader createDocumentLoader() {
		DocumentLoader docLoader = new DocumentLoader();

		// WXSLoaderImpl also parses schemas through this method, so both paths share this option
		// setting.
		docLoader.setOptions(3);

		return docLoader;
	}

	// Returns null if the document is not a valid schema.
	public SchemaInfo load(Document doc, Namespace targetNS,
						   LoadContext context)
	{
		URL docURL = doc.getSourceURL();
		// A document built in memory may have no source URL; the pop runs only when a push
		// happened, which keeps the context's stack balanced even if loading throws.
		if (docURL != null)
			context.pushSchemaBeingLoaded(docURL);

		try {
			return doLoad(doc, targetNS, context);
		} finally {
			if (docURL != null)
				context.popSchemaBeingLoaded();
		}
	}

	private SchemaInfo doLoad(Document doc, Namespace targetNS, LoadContext context) {
		warningList = SchemaErrors.NO_ERRORS;
		errorList = SchemaErrors.NO_ERRORS;

		WXSchemaForWXSchema schemaSchema = WXSchemaForWXSchema.getInstance();
		if (schemaSchema != null) {
			// Validate doc against the schema schema.
			ValidationError[] verrors = schemaSchema.validate(doc);
			// Any schema-for-schemas error stops loading before a SchemaInfo is built, and the
			// warning list stays empty.
			if (verrors.length > 0) {
				errorList = new SchemaError[ verrors.length ];
				for (int i = 0; i < verrors.length; ++i) {
					ValidationError verror = verrors[i];
					errorList[i] = new SchemaError(
						verror.element, verror.constraint, verror.message);
				}
				return null;
			}
		}

		SchemaErrors warnings = new SchemaErrors();
		SchemaErrors errors = new SchemaErrors();

		// Everything is fine: proceed with loading proper.

		SchemaInfo schemaInfo = new SchemaInfo(
			targetNS != null ? targetNS : Namespace.NONE);

		Element root = doc.getRootElement();
		// The names are compared by reference, so the root name must be the same Name object as
		// Info.XSD_SCHEMA.
		if (root.getName() == Info.XSD_SCHEMA)
			schemaInfo.init(root, schemaInfo, context, warnings, errors);
		else
			errors.append(new SchemaError(
							  root, null, Msg.msg("notASchemaElement")));

		// toArray sorts each list and returns the shared empty array when nothing was reported.
		warningList = warnings.toArray();
		errorList = errors.toArray();
		if (errorList.length > 0)
			return null;

		return schemaInfo;
	}

	public SchemaError[] getWarnings() {
		return warningList;
	}

	public SchemaError[] getErrors() {
		return errorList;
	}

	//-- PRIVATE

	private SchemaError[] warningList;
	private SchemaError[] errorList;
}
