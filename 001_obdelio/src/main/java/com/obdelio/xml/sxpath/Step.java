package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.Serializable;

/**
A step of a {@link Path}: an axis and a node test.
*/
public final class Step implements Serializable
{
	/**
	The axes. DESCENDANT_OR_SELF is the step which follows "//": it selects
	the descendants of the context node.
	*/
	public enum Axis {
		SELF,
		CHILD,
		DESCENDANT_OR_SELF,
		ATTRIBUTE
	}

	/**
	The node tests: node() (NODE), * (ALL), a name (NAME), prefix:* 
	(NAMESPACE), text(), comment(), processing-instruction().
	*/
	public enum Test {
		NODE,
		ALL,
		NAME,
		NAMESPACE,
		TEXT,
		COMMENT,
		PROCESSING_INSTRUCTION
	}

	private final Axis axis;
	private final Test test;
	private final Name testedName;
	private final Namespace testedNamespace;

	/**
	@param testedName the name, for the NAME test, else null
	@param testedNamespace the namespace, for the NAMESPACE test, else null
	*/
	public Step(Axis axis, Test test, Name testedName,
				Namespace testedNamespace)
	{
		this.axis = axis;
		this.test = test;
		this.testedName = testedName;
		this.testedNamespace = testedNamespace;
	}

	public Axis getAxis() {
		return axis;
	}

	public Test getTest() {
		return test;
	}

	public Name getTestedName() {
		return testedName;
	}

	public Namespace getTestedNamespace() {
		return testedNamespace;
	}

	/**
	Tests a node found on the axis of this step. The name tests (ALL,
	NAME, NAMESPACE) accept attributes on the attribute axis, elements on
	the other ones.
	*/
	public boolean test(XNode node)
	{
		XNode.Type type = node.type();

		switch (test) {
		case NODE:
			return (axis == Axis.ATTRIBUTE) ?
				(type == XNode.Type.ATTRIBUTE) : true;
		case TEXT:
			return type == XNode.Type.TEXT;
		case COMMENT:
			return type == XNode.Type.COMMENT;
		case PROCESSING_INSTRUCTION:
			return type == XNode.Type.PROCESSING_INSTRUCTION;
		default:
			break;
		}

		XNode.Type principal = (axis == Axis.ATTRIBUTE) ?
			XNode.Type.ATTRIBUTE : XNode.Type.ELEMENT;
		if (type != principal) {
			return false;
		}

		switch (test) {
		case NAME:
			return node.name() == testedName;
		case NAMESPACE:
			return node.name().namespace == testedNamespace;
		default:
			return true;
		}
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Step)) {
			return false;
		}
		Step step = (Step) other;
		return axis == step.axis && test == step.test &&
			testedName == step.testedName &&
			testedNamespace == step.testedNamespace;
	}

	@Override
	public int hashCode()
	{
		return axis.hashCode() ^ test.hashCode() ^
			System.identityHashCode(testedName) ^
			System.identityHashCode(testedNamespace);
	}

	/**
	Appends this step, without its separator, to buffer.
	*/
	public void toString(StringBuilder buffer,
						 NamespaceToPrefixes namespaceToPrefixes)
	{
		if (axis == Axis.ATTRIBUTE) {
			buffer.append('@');
		} else if (axis == Axis.SELF && test == Test.NODE) {
			buffer.append('.');
			return;
		}

		switch (test) {
		case NODE:
			buffer.append("node()");
			break;
		case ALL:
			buffer.append('*');
			break;
		case NAME:
			buffer.append(testedName.format(true, namespaceToPrefixes));
			break;
		case NAMESPACE:
			buffer.append(Name.get(testedNamespace, "*").format(
							  true, namespaceToPrefixes));
			break;
		case TEXT:
			buffer.append("text()");
			break;
		case COMMENT:
			buffer.append("comment()");
			break;
		case PROCESSING_INSTRUCTION:
			buffer.append("processing-instruction()");
			break;
		}
	}
}
