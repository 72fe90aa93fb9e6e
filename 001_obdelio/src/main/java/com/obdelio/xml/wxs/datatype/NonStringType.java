package com.obdelio.xml.wxs.datatype;

/**
 * Base of the data types that are not derived from xs:string: their white space is always
 * collapsed.
 */
@SuppressWarnings("serial")
abstract public class NonStringType extends DataType {
	protected NonStringType() {
		facets = WHITE_SPACE;
		whiteSpace = WhiteSpace.COLLAPSE;
	}
}
