package com.obdelio.xml.xpath;

/**
 * A node-set value whose nodes are all read when it is created; it may be kept after the
 * evaluation which produced it, for example as the value of a variable.
 */
public final class PermanentNodeSetVariant extends NodeSetVariant {
    public PermanentNodeSetVariant(NodeIterator iterator) throws EvalException {
        super(iterator);
        nodes();
    }

    @Override
    public PermanentNodeSetVariant makePermanent() {
        return this;
    }
}
