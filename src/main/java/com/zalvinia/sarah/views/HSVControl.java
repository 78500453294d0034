/*
 * Binds three seek bars inside a picker layout: hue from 0 to 360, and saturation and brightness
 * from 0 to 100 each. Their progress is mirrored into a shared values array, and every callback is
 * forwarded to an optional outer listener. Hue and saturation changes recolor the growing circle
 * and the bar thumbs, and a hue change also rebuilds the saturation track as a white-to-pure-hue
 * gradient. Touching the hue or saturation bar shows the circle and releasing it starts its
 * growth, while the brightness bar never touches the circle.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;

public class HSVControl
{
	private SeekBar seekBarHUE;
	private SeekBar seekBarSat;
	private SeekBar seekBarBrightness;
	private GrowingCircleView gcv;
	/**
	 * Holds hue, saturation and brightness in that order, as last reported by the bars. getValues
	 * hands out this same array, so callers see later changes.
	 */
	private int values[] = new int[3];
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

	public HSVControl(Context context, View hue_sat_bri_picker, GrowingCircleView gcv){
		this.gcv = gcv;
		final View gradientSaturation = hue_sat_bri_picker.findViewById(R.id.gradientSaturation);
		seekBarHUE = hue_sat_bri_picker.findViewById(R.id.hue_picker).findViewById(R.id.seekBar);
		seekBarHUE.setMax(360);
		gcv.setViewToFollow(hue_sat_bri_picker.findViewById(R.id.hue_picker));
		seekBarHUE.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				values[0] = progress;
				changeGCVColor();
				int hue = progress;
				// Full saturation and value make the gradient end at the pure hue; for example,
				// 120 gives pure green.
				float[] hsv = new float[] {hue, 1, 1};
				int color = Color.HSVToColor(hsv);
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] {Color.WHITE, color});
				gradientSaturation.setBackground(gd);
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}


			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
				gcv.show();
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStartTrackingTouch(seekBar);
				}
			}


			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				gcv.startGrowing();
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStopTrackingTouch(seekBar);
				}
			}
		});
		seekBarSat = hue_sat_bri_picker.findViewById(R.id.saturation_picker).findViewById(R.id.seekBar);
		seekBarSat.setMax(100);
		seekBarSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				values[1] = progress;
				changeGCVColor();
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}


			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
				gcv.show();
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStartTrackingTouch(seekBar);
				}
			}


			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				gcv.startGrowing();
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStopTrackingTouch(seekBar);
				}
			}
		});
		seekBarBrightness = hue_sat_bri_picker.findViewById(R.id.brightness_picker).findViewById(R.id.seekBar);
		seekBarBrightness.setMax(100);
		seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				values[2] = progress;
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}
			}


			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStartTrackingTouch(seekBar);
				}
			}


			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				if(seekBarChangeListener != null) {
					seekBarChangeListener.onStopTrackingTouch(seekBar);
				}
			}
		});

		// These are set after the listeners are attached, so the changes from the default 0 run
		// the callbacks and fill values, the saturation gradient and the colors.
		seekBarHUE.setProgress(180);
		seekBarSat.setProgress(50);
		seekBarBrightness.setProgress(50);

		// Enabled only after the initial progress is set, because a disabled circle ignores the
		// show call made inside setColor.
		gcv.setEnabled(true);
	}

	private void changeGCVColor(){
		// Brightness plays no part here: hue alone gives the pure color, and then the saturation
		// ratio is applied through Utils.getSaturatedColor.
		int color = Color.HSVToColor(new float[] {seekBarHUE.getProgress(), 1, 1});
		// Saturation progress 0..100 is divided by 100, so the ratio reaches 1 at full scale.
		float ratio = ((float)seekBarSat.getProgress()/100f);
		int colorToShow = Utils.getSaturatedColor(color, ratio);
		gcv.setColor(colorToShow);

		// ADD mode adds the color to the thumb drawable's pixels to tint it.
		seekBarHUE.getThumb().setColorFilter(color, PorterDuff.Mode.ADD);
		seekBarSat.getThumb().setColorFilter(colorToShow, PorterDuff.Mode.ADD);
	}

	public void setValues(int h, int s, int b){
		values[0] = h;
		values[1] = s;
		values[2] = b;
		// Disabling the circle around these programmatic setProgress calls keeps setColor from
		// showing it when no one is dragging. A bar whose progress already equals the new value
		// fires no callback, which is why values is written directly first.
		gcv.setEnabled(false);
		seekBarHUE.setProgress(h);
		seekBarSat.setProgress(s);
		seekBarBrightness.setProgress(b);
		gcv.setEnabled(true);
	}

	public int[] getValues(){
		return values;
	}

	public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener){
		this.seekBarChangeListener = seekBarChangeListener;
	}
}
