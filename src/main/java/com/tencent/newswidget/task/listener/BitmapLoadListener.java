package com.tencent.newswidget.task.listener;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Receives the picture that a BitmapLoadTask has loaded, null when loading failed.
 */
public interface BitmapLoadListener
{
	Context getContext();

	void onBitmapLoaded(int position, int slot, Bitmap bitmap);
}
