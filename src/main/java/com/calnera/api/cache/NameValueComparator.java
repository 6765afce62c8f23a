/*
 * Orders NameValuePair objects by name using String.compareTo, either ascending or with the result
 * negated for descending.
 */
package com.calnera.api.cache;

import java.util.Comparator;

import org.apache.http.NameValuePair;

class NameValueComparator implements Comparator {
	static final int ASCENDING = 1;
	static final int DESCENDING = -1;
	private int order = DESCENDING;

	NameValueComparator(int order) {
		super();
		this.order = order;
	}

	public int compareNames(NameValuePair o1, NameValuePair o2) {
		final String name1 = o1.getName();
		final String name2 = o2.getName();
		// Any order value other than DESCENDING sorts ascending; for names "a" and "b" the
		// difference is negative, so "a" comes first unless the result is negated.
		final int diff = name1.compareTo(name2);
		return this.order == DESCENDING ? -diff : diff;
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareNames((NameValuePair) object1, (NameValuePair) object2);
	}

}
