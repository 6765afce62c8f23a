/*
 * Creates empty files in the app cache directory for fetched data, each named
 * kind-millis-lastPathSegment, such as image-<millis>-b.png for a URL ending in /a/b.png.
 * prepareFile clears whatever is at the path, makes missing parents, then creates the file.
 */
package com.calnera.api.cache;

import android.content.Context;
import android.net.Uri;

import com.calnera.api.Constants;

import java.io.File;
import java.io.IOException;

class CacheFileUtil implements Constants {
	static File createCacheFile(Context ctx, DataFormat type, String url) throws IOException {
		File cacheDir = ctx.getCacheDir();
		String fileName = "";
		try {
			// A URL with no path segments yields null, which is written as "null" in the name; any
			// exception leaves the name empty.
			fileName = Uri.parse(url).getLastPathSegment();
		} catch (Exception e) {
		}
		File file = new File(cacheDir, type.name() + "-" + System.currentTimeMillis() + "-" + fileName);
		CacheFileUtil.prepareFile(file);
		return file;
	}

	static boolean prepareFile(File file) throws IOException {
		if (file.exists()) {
			CacheFileUtil.deleteRecursively(file);
		}
		File parentDir = file.getParentFile();
		if (parentDir != null && (!parentDir.exists())) {
			parentDir.mkdirs();
		}
		return file.createNewFile();
	}

	/**
	 * Delete file or recur if it is a directory, returns true if deleted
	 * successfully.
	 */
	static final boolean deleteRecursively(File file) {
		boolean done = true;
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					done &= CacheFileUtil.deleteRecursively(children[i]);
				}
			}
		}
		// The non-short-circuit & still attempts this delete when a child failed.
		return done & file.delete();
	}
}
