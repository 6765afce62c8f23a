/*
 * Describes one resource request by format, URL, method, parameters and response callback, and
 * gives it value equality so equal requests can be matched. The constructor sorts the parameters
 * by name, so the order of the supplied list does not affect equals or hashCode; tag is left out
 * of both.
 */
package com.calnera.api.cache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.calnera.api.response.BaseResponse;

import org.apache.http.util.LangUtils;

public final class ResourceRequest {
	private static final Comparator NAME_ORDER = new NameValueComparator(NameValueComparator.ASCENDING);
	public final DataFormat type;
	public final String url;
	public final int method;
	public final List params;
	public Object tag;
	public final BaseResponse callback;


	public ResourceRequest(DataFormat type, String url, int method, List params, BaseResponse callback) {
		this.type = type;
		this.url = url;
		this.method = method;
		this.params = params;
		this.callback = callback;

		// Sorts the caller's list in place, ascending by name; every element must be a
		// NameValuePair or the comparator's cast fails, and the stable sort keeps duplicate names
		// in their original relative order.
		if (params != null) {
			Collections.sort(params, NAME_ORDER);
		}
	}

	@Override
	public int hashCode() {
		int hash = LangUtils.HASH_SEED;
		hash = LangUtils.hashCode(hash, this.type);
		hash = LangUtils.hashCode(hash, this.url);
		hash = LangUtils.hashCode(hash, this.method);
		hash = LangUtils.hashCode(hash, this.params);
		hash = LangUtils.hashCode(hash, this.callback);
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceRequest)) {
			return false;
		}
		ResourceRequest other = (ResourceRequest) o;
		// Compares the same five fields that hashCode mixes, keeping the two consistent;
		// LangUtils.equals treats two nulls as equal.
		return LangUtils.equals(type, other.type) && LangUtils.equals(url, other.url)
				&& method == other.method && LangUtils.equals(params, other.params)
				&& LangUtils.equals(callback, other.callback);
	}
}
