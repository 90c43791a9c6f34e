/*
 * Full-screen image screen with pinch zoom. The picture URL comes from the "url" extra, or from
 * the last saved URL when the extra is missing or empty. Universal Image Loader fetches the
 * picture with disk caching and a progress bar, and a PhotoViewAttacher adds zoom. A "click_url"
 * extra shows a round button that opens that link through IntentChooser.
 */
package com.beldario.appid1012.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid1012.R;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.IntentChooser;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.SubActivity;
import com.beldario.appid1012.views.BigCircleView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends SubActivity {

	final String LOG_TAG = "ImageActivity";
	ProgressBar progressBar;
	PhotoViewAttacher mAttacher;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.image, null, false);
		mDrawer.addView(view, 0);

		MyPreferencesManager manager = new MyPreferencesManager(this);

		ImageView imageView = (ImageView) findViewById(R.id.image_image);

		String picUrl = getIntent().getStringExtra("url");

		// A non-empty URL is saved, so reopening the screen without the extra shows the last
		// picture again.
		if(picUrl == null || picUrl.equals("")) {
			picUrl = manager.loadStringPreferences("image_activity_pic_url");
		} else {
			manager.saveStringPreferences("image_activity_pic_url", picUrl);
		}

		final String clickUrl;

		BigCircleView circleView = (BigCircleView) findViewById(R.id.image_circle);

		clickUrl = getIntent().getStringExtra("click_url");

		Log.d(LOG_TAG, "click url = "+clickUrl);

		// Without a click URL the open-in-browser button is removed from the layout.
		if(clickUrl == null || clickUrl.equals("")) {
			circleView.setVisibility(View.GONE);
		} else {

			final TitleColorStore titleColorStore = new TitleColorStore(this);

			int titleColor = titleColorStore.getTitleColor();

			circleView.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
			circleView.setPressedBackground(titleColor);
			circleView.setVisibility(View.VISIBLE);
			circleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "click");
					new IntentChooser(ImageActivity.this, "site", clickUrl, null);
				}
			});
		}

		progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);

		Log.d(LOG_TAG, "pic url= "+picUrl);

		// If no URL was passed or saved, nothing is loaded, but the zoom attacher is still set up
		// below.
		if (picUrl != null && !picUrl.equals("")) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// ImageLoader is a process-wide singleton and must be initialized before displayImage,
			// so this runs only the first time.
			if(!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			}
			// The loader callbacks call mAttacher, which is assigned further down; one that fires
			// at once (an image already in the memory cache) finds none yet and leaves the update
			// to the attacher's own below.
			imageLoader.displayImage(picUrl, imageView, new DisplayImageOptions.Builder().cacheOnDisk(true).build(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					progressBar.setVisibility(View.GONE);
					if (mAttacher != null) mAttacher.update();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
					if (mAttacher != null) mAttacher.update();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					progressBar.setVisibility(View.GONE);
					if (mAttacher != null) mAttacher.update();
				}
			});
		}

		// update recomputes the zoom matrix for the drawable currently in the view.
		mAttacher = new PhotoViewAttacher(imageView);
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mAttacher.update();
	}

	@Override
	public void setActionBarTitle() {
		final ActionBar actionBar = getSupportActionBar();

		if(actionBar != null) {
			// The title comes from the "title" extra when the activity has an action bar.
			actionBar.setTitle(getIntent().getStringExtra("title"));
		}
	}

	@Override
	public void setTag() {
		// Fills the TAG field declared by SubActivity.
		TAG = "ImageActivity";
	}
}
