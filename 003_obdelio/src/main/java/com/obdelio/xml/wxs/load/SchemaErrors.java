/*
 * Collects SchemaError entries during a load and hands them back as a sorted array. Capacity
 * starts at 10 and doubles when full, so the 11th append copies the entries into a 20-slot array.
 */
package com.obdelio.xml.wxs.load;

import java.util.Arrays;
import java.util.Comparator;

public final class SchemaErrors {
	private SchemaError[] list;
	private int nitems;

	public SchemaErrors() {
		list = new SchemaError[10];
		nitems = 0;
	}

	/**
	 * These overloads report against the info's peer element and look up the message text by key
	 * through Msg.
	 */
	public void append(Info info, String constraint, String key) {
		append(new SchemaError(info.peerElement, constraint, Msg.msg(key)));
	}

	public void append(Info info, String constraint, String key, Object... args) {
		append(new SchemaError(info.peerElement, constraint, Msg.msg(key, args)));
	}

	public void append(SchemaError error) {
		if (nitems >= list.length) {
			SchemaError[] newList = new SchemaError[ 2 * list.length ];
			System.arraycopy(list, 0, newList, 0, nitems);
			list = newList;
		}

		list[nitems++] = error;
	}

	public SchemaError[] toArray() {
		SchemaError[] errors;

		if (nitems > 0) {
			errors = new SchemaError[ nitems ];
			System.arraycopy(list, 0, errors, 0, nitems);
			// Sorted by line, then column, then message text; entries without position data have
			// -1 and sort first.
			if (nitems > 1)
				Arrays.sort(errors, schemaErrorCompare);
		} else
			errors = NO_ERRORS;

		return errors;
	}

	//--

	public static final SchemaError[] NO_ERRORS = new SchemaError[0];

	private static class SchemaErrorCompare implements Comparator<SchemaError> {
		public int compare(SchemaError error1, SchemaError error2) {
			int v1;
			int v2;

			v1 = error1.getLineNumber();
			v2 = error2.getLineNumber();
			if (v1 != v2)
				return v1 - v2;

			v1 = error1.getColumnNumber();
			v2 = error2.getColumnNumber();
			if (v1 != v2)
				return v1 - v2;

			return error1.message.compareTo(error2.message);
		}
	}

	private static final SchemaErrorCompare schemaErrorCompare =
		new SchemaErrorCompare();
}
