package com.obdelio.xml.wxs.load;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * What one schema load shares across its schema documents: the documents being loaded (nested by
 * include, import and redefine) and all those already met, each loaded once.
 */
final class LoadContext {
	private final ArrayList<URL> stack = new ArrayList<URL>();
	private final HashSet<String> loaded = new HashSet<String>();

	public LoadContext() {
		super();
	}

	public void pushSchemaBeingLoaded(URL url) {
		stack.add(url);
		loaded.add(url.toExternalForm());
	}

	public void popSchemaBeingLoaded() {
		stack.remove(stack.size() - 1);
	}

	/**
	 * Returns false if the schema document at url was already met; records it otherwise.
	 */
	public boolean startLoading(URL url) {
		return loaded.add(url.toExternalForm());
	}
}
