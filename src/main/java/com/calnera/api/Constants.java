package com.calnera.api;

/**
 * Constants shared by the SDK classes.
 */
public interface Constants {

	/** File path separator used to build the stat file paths. */
	String SEPARATOR = java.io.File.separator;
}
