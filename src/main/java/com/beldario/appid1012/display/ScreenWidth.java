/*
 * Reports the width in pixels of the default display of the Activity it was built with.
 */
package com.beldario.appid1012.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class ScreenWidth {

	Context context;
	
	public ScreenWidth(Context context) {
		this.context = context;
	}
	
	public int getScreenWidth() {
		int screenWidth;
		
		// The cast needs an Activity context; any other Context throws ClassCastException here.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		
		// From Honeycomb on, the width comes from getSize filling a Point, and older versions use
		// the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		} else {    
			//noinspection deprecation
			screenWidth = display.getWidth();  // deprecated
		}
		
		return screenWidth;
	}
}
