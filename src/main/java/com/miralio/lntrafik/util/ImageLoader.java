package com.miralio.lntrafik.util;

import android.content.Context;

import java.io.File;

/**
 * Image loader of the list adapters. The adapters only create it; it keeps the context and the
 * cache folder it would load into.
 */
public class ImageLoader {

	private Context context;
	private File cacheDir;

	public ImageLoader(Context context) {
		this.context = context;
		cacheDir = context.getCacheDir();
	}
}
