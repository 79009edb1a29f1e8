package pl.dalmevia.mobile.neokartka.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * An image loading listener whose onLoadingFinished() runs once the load ends in any way:
 * completed, failed or cancelled.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		onLoadingFinished();
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		onLoadingFinished();
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		onLoadingFinished();
	}

	public void onLoadingFinished() {
	}
}
