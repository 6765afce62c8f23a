package com.calnera.api.cache;

/**
 * Kind of data a resource request fetches.
 */
public enum DataFormat {
	xml, raw, image, unkown
}
