/*
 * Serves as the base dialog for device screens: it builds a borderless transparent dialog and can
 * draw a blurred, darkened screenshot of the activity behind its content. Subclasses tune it by
 * overriding isFullScreen, isBlurred and shouldCancelOnTouchOutside and implementing refreshView.
 * They also call setupSettingsButton to wire buttons for the device named by ARGUMENT_DEVICE_ID.
 * The settings button switches between the device dialog and the details view, records the new
 * dialog in DevicesManager and secondaryDialog, then dismisses this one.
 */
package com.zalvinia.sarah.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.activities.SarahActivity;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.Service;
import com.zalvinia.sarah.fragments.DetailsFragment;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.utils.BlurUtils;
import com.zalvinia.sarah.utils.DevicesManager;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SarahDialogFragment extends DialogFragment {

	public static final String ARGUMENT_DEVICE_ID = "device_id";

	/**
	 * Defaults to true; subclasses that override isBlurred, such as ProgressDialogFragment, ignore
	 * setBlurred.
	 */
	private boolean blurred = true;
	/**
	 * Holds the dialog opened from the settings button; it stays null until that button opens a
	 * dialog, and in portrait no dialog is stored.
	 */
	private SarahDialogFragment secondaryDialog;
	private Dialog dialog;

	public SarahDialogFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected boolean isFullScreen() {
		return true;
	}

	protected boolean isBlurred() {
		return blurred;
	}

	protected boolean shouldCancelOnTouchOutside() {
		return true;
	}

	public void setBlurred(boolean blurred) {
		this.blurred = blurred;
	}

	public SarahDialogFragment getSecondaryDialog() {
		return secondaryDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Back presses are ignored unless shouldCancelOnTouchOutside is true, so one flag governs
		// both ways of closing.
		dialog = new Dialog(getActivity(), getTheme()) {

			@Override
			public void onBackPressed() {
				if (shouldCancelOnTouchOutside()) {
					super.onBackPressed();
				}
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// isBlurred is read once here, when the dialog is built. The screenshot is taken in a
		// runnable posted to the activity's decor view, and blurring runs in BlurAsyncTask off the
		// UI thread.
		if (isBlurred()) {
			final View view = getActivity().getWindow().getDecorView();
			if (view != null) {
				view.post(new Runnable() {

					@Override
					public void run() {
						Bitmap map = BlurUtils.takeScreenShot(view);
						if (map != null) {
							(new BlurAsyncTask(SarahDialogFragment.this, map)).execute();
						}
					}
				});
			}
		}

		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// A tap that reaches the root view cancels the dialog; for a full-screen dialog, that root
		// covers the area outside the content.
		if (shouldCancelOnTouchOutside()) {

			view.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void onSingleClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
			});
		}
	}

	@Override
	public void onStart() {

		Dialog d = getDialog();
		if (d != null) {
			// Window attributes are changed before super.onStart shows the dialog: the background
			// is dimmed to 0.8, and the window is stretched to fill the screen when isFullScreen
			// is true.
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			lp.dimAmount = 0.8f;

			if (isFullScreen()) {
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = ViewGroup.LayoutParams.MATCH_PARENT;

				lp.width = width;
				lp.height = height;
			}
			d.getWindow().setAttributes(lp);
		}

		super.onStart();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		// Commits with allowed state loss, so showing after the activity has saved its state does
		// not throw.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Multiplies the blurred bitmap by the blackEleven color to darken it. The step is skipped if
	 * the fragment's view is gone by the time blurring finishes.
	 */
	private void setBlurredBackground(Bitmap bitmap) {

		final View view = getView();
		if (view != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.blackEleven), PorterDuff.Mode.MULTIPLY);
			view.setBackground(drawable);
		}
	}

	/**
	 * Is a static nested class, so it gets the fragment through its constructor rather than from
	 * an outer instance.
	 */
	public static class BlurAsyncTask extends AsyncTask<Void, Integer, Bitmap> {

		private SarahDialogFragment dialog;
		private Bitmap original;

		public BlurAsyncTask(SarahDialogFragment dialog, Bitmap original) {
			this.dialog = dialog;
			this.original = original;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap result = BlurUtils.blur(dialog.getContext(), original);
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread, and applies the bitmap only when blurring returned one.
			if (result != null && dialog != null) {
				dialog.setBlurredBackground(result);
			}
		}
	}

	/**
	 * The view must contain buttonSettings and buttonService, and also fuzzyStatePanel when the
	 * device is found.
	 */
	protected void setupSettingsButton(View view) {

		final int deviceId = getArguments().getInt(ARGUMENT_DEVICE_ID);
		final Device device = Utils.data().getDevice(deviceId);

		ImageButton buttonSettings = view.findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {

				// From the details dialog, settings opens the device dialog through
				// SarahFragment.showDeviceDialog, reusing the one DevicesManager remembered if
				// any.
				if (SarahDialogFragment.this instanceof DetailsDialogFragment) {

					DevicesManager manager = DevicesManager.getInstance();
					SarahDialogFragment deviceDialog = manager != null ? manager.getDeviceDialog() : null;
					deviceDialog = SarahFragment.showDeviceDialog(getFragmentManager(), (SarahActivity) getActivity(), device, deviceDialog);
					deviceDialog.setBlurred(SarahDialogFragment.this.isBlurred());

					if (manager != null) {
						manager.setDeviceDialog(deviceDialog);
					}
					secondaryDialog = deviceDialog;
				} else {

					DetailsFragment fragment = new DetailsFragment();

					Bundle args = new Bundle();
					args.putInt(ARGUMENT_DEVICE_ID, deviceId);
					fragment.setArguments(args);

					// In portrait, the details fragment is pushed onto the activity and
					// secondaryDialog is left unchanged. In landscape, it is wrapped in a
					// DetailsDialogFragment with the same blur setting.
					if (UI.isPortrait(getContext())) {
						((SarahActivity) getActivity()).pushFragment(fragment, true);
					} else {
						DetailsDialogFragment dialogFragment = new DetailsDialogFragment();
						dialogFragment.setFragment(fragment);
						dialogFragment.setArguments(args);
						dialogFragment.show(getFragmentManager(), DetailsDialogFragment.class.getName());
						dialogFragment.setBlurred(SarahDialogFragment.this.isBlurred());

						DevicesManager manager = DevicesManager.getInstance();
						if (manager != null) {
							manager.setDeviceDialog(dialogFragment);
						}
						secondaryDialog = dialogFragment;
					}
				}

				// Every branch dismisses this dialog after opening the next view.
				SarahDialogFragment.this.dismiss();
			}
		});

		if (this instanceof DetailsDialogFragment) {
			// The details dialog hides its settings button when the device has no remote control.
			if (!SarahFragment.hasRemoteControl(device)) {
				buttonSettings.setVisibility(View.GONE);
			}
		}

		final ImageButton buttonService = view.findViewById(R.id.buttonService);
		// Hidden by default, and shown only when a service visible in the app exists; a null
		// service list returns early with it hidden.
		buttonService.setVisibility(View.GONE);
		if (device != null) {
			View fuzzyStatePanel = view.findViewById(R.id.fuzzyStatePanel);
			fuzzyStatePanel.setVisibility(device.isStateFuzzy() ? View.VISIBLE : View.GONE);
			List<Integer> serviceIds = device.getServices();
			if(serviceIds==null) return;
			// Show the service button for the first service visible in the app
			for (Integer serviceId : serviceIds) {
				final Service service = Utils.data().getService(serviceId);
				if (service == null) continue;
				if (!service.isVisibleInApp()) continue;
				buttonService.setVisibility(View.VISIBLE);
				buttonService.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void onSingleClick(View v) {

						// Dismisses before asking the activity to open the service.
						SarahDialogFragment.this.dismiss();

						((SarahActivity) getActivity()).openService(service);
					}
				});
				break;
			}
		}
	}

	public void refreshView() {

	}

	protected Runnable refreshViewRunnable = new Runnable() {

		@Override
		public void run() {
			refreshView();
		}
	};
	private Handler refreshViewDelayedHandler;

	/**
	 * Debounces refreshes: each call cancels the pending run and reschedules 500 ms ahead. For
	 * example, calls at 0, 200 and 400 ms give one refreshView at 900 ms.
	 */
	protected void refreshViewDelayed() {

		if (refreshViewDelayedHandler == null) {
			refreshViewDelayedHandler = new Handler();
		} else {
			refreshViewDelayedHandler.removeCallbacks(refreshViewRunnable);
		}

		refreshViewDelayedHandler.postDelayed(refreshViewRunnable, 500);

	}

	protected void fixNumberPicker(NumberPicker picker) {

		// Invoke the picker's hidden changeValueByOne(boolean) via reflection
		try {
			// getDeclaredMethod looks only at the exact runtime class. For a NumberPicker subclass
			// it throws NoSuchMethodException, and the picker is left unchanged; all reflection
			// failures are ignored.
			Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(picker, true);
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		// Setting even an empty click listener makes the picker clickable.
		picker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
}
