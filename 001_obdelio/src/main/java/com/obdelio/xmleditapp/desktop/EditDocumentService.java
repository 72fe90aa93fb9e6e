/*
 * Contract used to open or activate a document by URL; callers treat a null result as failure.
 */
package com.obdelio.xmleditapp.desktop;

import java.net.URL;

public interface EditDocumentService {
	public OpenedDocument editDocument(URL url, boolean confirm,
		/*hint*/boolean readOnly, Object masterParam);
}
