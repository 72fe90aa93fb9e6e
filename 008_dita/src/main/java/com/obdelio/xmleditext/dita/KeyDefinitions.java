/*
 * Looks up DITA key definitions, one by key or all of them, as seen from a context node.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.xml.doc.Node;

public interface KeyDefinitions {

    KeyDefinition getKeyDefinition(String key, Node context);

    KeyDefinition[] getKeyDefinitions(Node context);
}
