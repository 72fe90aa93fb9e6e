package com.obdelio.xml.doc;

/**
 * Marks the nodes that an inclusion mechanism (XInclude, simple inclusion, ...) has copied into a
 * document. The inclusion of a node is stored in its {@link Constants#INCLUSION_PROPERTY}
 * property; consecutive siblings sharing the same Inclusion object come from the same inclusion.
 */
public interface Inclusion {
}
