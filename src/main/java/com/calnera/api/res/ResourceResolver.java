/*
 * Treats the text as a URL and returns DeviceInfo.buildUrl's result for that level; the locale is
 * ignored.
 */
package com.calnera.api.res;

import android.content.Context;

import com.calnera.api.cache.StringResolver;

import java.util.Locale;

public class ResourceResolver implements StringResolver{

	@Override
	public String resolve(Context context,String text, int urlLevel, Locale locale) {
		return DeviceInfo.buildUrl(context, text, urlLevel);
	}

	
}
