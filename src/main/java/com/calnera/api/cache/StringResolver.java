/*
 * Resolves a string for a key, an int factor and a locale, given an Android context.
 */
package com.calnera.api.cache;

import android.content.Context;

import java.util.Locale;

public interface StringResolver {
    public String resolve(Context context, String key, int factor, Locale lang);
}
