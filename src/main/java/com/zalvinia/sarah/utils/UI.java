/*
 * Static UI helpers: start image and video loads, resolve colors and drawables through
 * ContextCompat, decide portrait or landscape and derive layout sizes from it, and map climate
 * values to text colors. isPortrait drives getPhotoLayoutHeight and both column counts. The
 * value-based getColor picks a threshold and defers to the threshold-based getColor, whose result
 * getColorId turns into a color resource.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Resource;
import com.zalvinia.sarah.data.Threshold;

import java.util.List;

public class UI {
	public static final float MAX_CAMERA_ASPECT_RATIO_TABLET = 1.f/3.f;
	/**
	 * Divisors of screen width for photo height; the tablet value applies whenever the display is
	 * treated as landscape.
	 */
	public static final int PHOTO_ASPECT_RATIO_TABLET = 6;
	public static final int PHOTO_ASPECT_RATIO_PHONE = 2;

	public static void loadImage(int sarahResourceId, int withPixels, int heightPixels,
            ImageView target) {
		// No alternate URL is given; the load runs inside ImageCache once started.
		ImageCache imageCache = new ImageCache(sarahResourceId, null, withPixels, heightPixels, target);
		imageCache.start();
	}

	public static void loadImage(int sarahResourceId, String altUrl, int withPixels, int heightPixels,
			ImageView target) {
		ImageCache imageCache = new ImageCache(sarahResourceId, altUrl, withPixels, heightPixels, target);
		imageCache.start();
	}

	/**
	 * Shrinks the requested box to the resource's aspect ratio so the image fits inside it, e.g. a
	 * 400x300 image for a 200x200 box gives aspect 1.33 >= 1 and height 200/1.33 = 150, so
	 * 200x150.
	 */
	public static void loadImageKeepAspect(int sarahResourceId, int desiredWidth, int desiredHeight,
            ImageView target) {

		Resource resource = Utils.data().getResource(sarahResourceId);
		String altUrl = null;
		if (resource != null){
			int width = resource.getWidth();
			int height = resource.getHeight();
			// Zero heights fall back to aspect 1 instead of dividing by zero.
			float aspect = height > 0 ? (float) width / height : 1;
			float desiredAspect = desiredHeight > 0 ? (float) desiredWidth / desiredHeight : 1;

			if (aspect >= desiredAspect) { // image is wider than box
				desiredHeight = (int) (desiredWidth / aspect);
			} else { // image is taller than box
				desiredWidth = (int) (desiredHeight * aspect);
			}

			// The resource's file extension is passed in ImageCache's alternate URL position.
			altUrl = resource.getFileExtension();
		}

		// Without a resource record the requested box is used unchanged.
		ImageCache imageCache = new ImageCache(sarahResourceId, altUrl, desiredWidth, desiredHeight, target);
		imageCache.start();
	}

	public static void loadVideo(Context aContext, int mediaId, VideoCache.Callback callback) {
		VideoCache videoCache = new VideoCache(aContext, mediaId, callback);
		videoCache.start();
	}

	public static int getColor(Context c, int colorId){
		return ContextCompat.getColor(c, colorId);
	}

	public static Drawable getDrawable(Context c, int drawableId){
		return ContextCompat.getDrawable(c, drawableId);
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	public static boolean isPortrait(Context context) {
		// In auto mode a tablet counts as landscape and a phone as portrait; after that any mode
		// other than 1 counts as landscape.
		int displayMode = Settings.getInstance().getDisplayMode();

		// 0 = auto, 1 = portrait, 2 = landscape
		if (displayMode == 0) {
			if (isTablet(context))
				displayMode = 2;
			else
				displayMode = 1;
		}

		return displayMode == 1;
	}

	public static int getPhotoLayoutHeight(Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int width = metrics.widthPixels;

		int aspectRatio = isPortrait(context) ? PHOTO_ASPECT_RATIO_PHONE : PHOTO_ASPECT_RATIO_TABLET;

		// Integer division, e.g. a 1080 px wide screen gives 540 in portrait and 180 in landscape.
		return width / aspectRatio;
	}

	public static int getDashboardColumnCount(Context context){
		return isPortrait(context) ? 2 : 6;
	}

	public static int getScenesColumnCount(Context context){
		return isPortrait(context) ? 2 : 5;
	}

	/**
	 * Only levels 10 and 20 change the color; a null threshold or any other level yields BLUE.
	 */
	public static Constants.CLIMATE_TEXT_COLOR getColor(Threshold threshold){
		Constants.CLIMATE_TEXT_COLOR result = Constants.CLIMATE_TEXT_COLOR.BLUE;
		if (threshold != null) {
			switch (threshold.getThresholdLevel()){
				case 10: result = Constants.CLIMATE_TEXT_COLOR.ORANGE; break;
				case 20: result = Constants.CLIMATE_TEXT_COLOR.PINK; break;
			}
		}
		return result;
	}

	/**
	 * Thresholds are tested in order and the last one whose range holds the value wins; ranges are
	 * open below and closed above, and a null border leaves that side unbounded, e.g. value 25
	 * matches (20, 30] but value 20 does not.
	 */
	public static Constants.CLIMATE_TEXT_COLOR getColor(double value, List<Threshold> thresholds){
		Constants.CLIMATE_TEXT_COLOR result = Constants.CLIMATE_TEXT_COLOR.BLUE;
		if (thresholds != null) {
			try {
				double lower;
				double upper;
				for (Threshold thresh : thresholds) {
					if (thresh.getLowerBorder() != null) {
						lower = Double.parseDouble(thresh.getLowerBorder());
						if (thresh.getUpperBorder() != null) {
							upper = Double.parseDouble(thresh.getUpperBorder());
							if (value > lower && value <= upper) {
								result = getColor(thresh);
							}
						} else if (value > lower) {
							result = getColor(thresh);
						}
					} else if (thresh.getUpperBorder() != null) {
						upper = Double.parseDouble(thresh.getUpperBorder());
						if (value <= upper) {
							result = getColor(thresh);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static int getColorId(Constants.CLIMATE_TEXT_COLOR colorType){
		// Stays 0 for any constant not listed.
		int colorId = 0;
		switch (colorType){
			case BLUE: colorId = R.color.brightBlue; break;
			case GREY: colorId = R.color.warmGreyThree; break;
			case ORANGE: colorId = R.color.orange; break;
			case PINK: colorId = R.color.neonRed; break;
			case WHITE: colorId = R.color.whiteTwo; break;
		}

		return colorId;
	}
}
