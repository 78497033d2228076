/*
 * Reads an array of image URLs and a start index from the intent extras, then shows one image per
 * ViewPager page. ViewPager asks the adapter to create pages and remove them. Each page inflates
 * its own layout, then hands its URL to the inherited imageLoader with the display options built
 * once in onCreate. A spinner on the page is visible while that image loads.
 */
package com.miralio.lntrafik.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miralio.lntrafik.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows the gallery images one per page: swipe to the next or previous one.
 * Opens at the tapped image.
 */
public class ImagePagerActivity extends AveActivity {

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);

		Bundle extras = getIntent().getExtras();
		// The order of this array is the page order.
		String[] imageUrls = extras.getStringArray(Constants.Extra.IMAGES);
		// With no position extra, the pager opens at the first image.
		int pagerPosition = extras.getInt(Constants.Extra.IMAGE_POSITION, 0);

		// The options are shared by all pages. An empty or failed URI shows no_image, and
		// resetting the view stops a reused view from showing its previous image. RGB_565 stores 2
		// bytes per pixel, where ARGB_8888 stores 4.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image)
				.showImageOnFail(R.drawable.no_image).resetViewBeforeLoading(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Set after setAdapter, so the position refers to the adapter's pages.
		pager.setCurrentItem(pagerPosition);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private final String[] imageUrls;

		ImagePagerAdapter(String[] imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Not attached here, because addView below adds the page to the container.
			View page = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			ImageView imageView = (ImageView) page.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) page.findViewById(R.id.loading);

			// The spinner is final so that the listener can hide it when loading fails or
			// completes.
			imageLoader.displayImage(imageUrls[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			// The page view itself is the key object, which isViewFromObject matches by identity.
			container.addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
