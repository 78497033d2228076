package com.miralio.lntrafik.activities;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery images and the extras that hand them to ImagePagerActivity.
 */
public final class Constants {

	/** Gallery image URLs, by their index in the gallery. */
	public static final List<String> images = new ArrayList<String>();

	private Constants() {
	}

	public static final class Extra {
		public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
		public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
	}

	/** Registers the image url under index, replacing the one registered there before. */
	public static void addImage(String url, int index) {
		while (images.size() <= index) {
			images.add(null);
		}
		images.set(index, url);
	}
}
