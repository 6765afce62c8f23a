/*
 * Declares a package-private class with no state and only a no-argument constructor.
 */
package com.calnera.api.cache;

class EmptyMarker {
	EmptyMarker() {
		super();
	}
}
