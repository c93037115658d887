/*
 * Orders FormField entries by label alone using case-sensitive String.compareTo, ignoring their
 * values.
 */
package com.evsaro.counting.util;

import java.util.Comparator;

public final class FormFieldComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		FormField e1 = (FormField)o1;
		FormField e2 = (FormField)o2;
		return e1.label.compareTo(e2.label);
	}
}
