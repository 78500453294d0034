/*
 * Loads a bitmap for a backend resource id into an ImageView by trying a process-wide in-memory
 * LRU map, then a file in the app cache directory, then a backend request whose reply arrives
 * through a listener. The constructor builds one name from client id, resource id and size, and
 * tags the view with it. start() applies a memory hit at once or runs the file and backend lookups
 * on an AsyncTask. Results go into the shared map, and backend replies are also written to disk.
 * The image is set only while the view's tag still equals this instance's name, so a reused view
 * shows its latest request.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.ResourceBinaryData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache {
	private static final String TAG = "ImageCache";
	private static final String FILE_PREFIX = "image_";
	/**
	 * Once a put makes the size 41, removeEldestEntry drops the least recently used entry.
	 */
	private static final int BITMAP_CACHE_CAPACITY = 40;

	private File cacheDir;
	private WeakReference<ImageView> imageViewRef;
	private int resourceId;
	private Message inputMessage;
	private int width;
	private int height;
	private String fileName;
	private Bitmap bitmap;
	private String format;

	/**
	 * The third argument true makes this map access-ordered, so the eldest entry is the least
	 * recently used. It is shared by all instances and guarded by synchronizing on the map itself.
	 */
	private final static HashMap<String, Bitmap> sBitmapCache = new LinkedHashMap<String, Bitmap>(20, 0.75f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > BITMAP_CACHE_CAPACITY;
		}
	};

	public ImageCache(int resourceId, String format, int width, int height, ImageView imageView) {
		this.resourceId = resourceId;
		// Any format other than jpg, ignoring case and including null, becomes png, yet the file
		// name below always ends in .png.
		this.format = format != null ? format.toLowerCase() : "png";
		if (!this.format.equals("jpg"))
			this.format = "png";
		
		// A zero resourceId leaves fileName, imageViewRef and cacheDir null, and start() detects
		// this through the null fileName.
		if (resourceId == 0) {
			return;
		}

		this.width = width;
		this.height = height;
		String clientId = Sarah.getInstance().getClientId();
		// Without a client id, the key uses demo_2 in demo mode or an empty string.
		if (clientId == null)
			clientId = Utils.data().isDemoMode() ? "demo_2" : "";
		// For client abc, resource 7 and size 64x48 this gives image_abc_7_64x48.png, which serves
		// as disk file name, memory key and view tag.
		this.fileName = String.format("%s%s_%d_%dx%d.png", FILE_PREFIX, clientId, resourceId, width, height);
		// A later ImageCache for the same view overwrites this tag, which makes applyBitmap ignore
		// this older request.
		imageView.setTag(fileName);
		imageViewRef = new WeakReference<ImageView>(imageView);
		cacheDir = imageView.getContext().getCacheDir();
	}

	/**
	 * A memory hit sets the view on the calling thread; otherwise doInBackground does the lookups
	 * and onPostExecute applies whatever bitmap they left in the field.
	 */
	public void start() {
		if (fileName == null) {
			SarahLog.d(TAG, "Cannot load image for invalid resourceId!");
			return;
		} else {
			bitmap = getFromCache();
			if (bitmap != null) {
				applyBitmap();
				return;
			} else {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {
						loadBitmap();
						return null;
					}

					// When loadBitmap fell through to a backend request, bitmap is still null here
					// and the listener applies the image later.
					protected void onPostExecute(Void result) {
						if (bitmap != null)
							applyBitmap();
					}

				}.execute();
			}
		}
	}
	
	/**
	 * The backend path only sends a request and returns, so only a file or asset result is cached
	 * here.
	 */
	private void loadBitmap() {

		bitmap = null;
		try {
			bitmap = loadFromFile();
			if (bitmap == null) {
				bitmap = loadFromAssets();
				if (bitmap == null) {
					loadFromBackend();
				}
			}
		} catch (Exception ex) {
			SarahLog.e(TAG, ex.getMessage() == null ? ex.toString() : ex.getMessage());
		}
		
		if (bitmap != null)
			addToCache();
	}

	private void applyBitmap() {
		// The weak reference lets the view be collected while a load is pending, and a cleared
		// reference skips the update.
		final ImageView imageView = imageViewRef.get();
		if (imageView != null && bitmap != null) {
			final Object tag = imageView.getTag();
			if (tag != null && tag instanceof String && tag.equals(fileName)) {
					imageView.setImageBitmap(bitmap);
					SarahLog.d(TAG, "Applied bitmap: " + fileName);
			}
		}
	}

	/**
	 * Returns null when the file is missing, because the failed open is caught and logged, and
	 * also when decoding fails or runs out of memory.
	 */
	private Bitmap loadFromFile() {
		File inputFile = new File(cacheDir, fileName);	
		FileInputStream stream;
		Bitmap resultBitmap = null;
		try {
			stream = new FileInputStream(inputFile);
			BitmapFactory.Options options = null;

			try {
				// Null options decode at full size, and files written by the listener already
				// match the requested dimensions.
				resultBitmap = BitmapFactory.decodeStream(stream, null, options);
				SarahLog.d(TAG, "Loaded from file: " + fileName);
			} catch (OutOfMemoryError ex) {
				System.gc();
				SarahLog.e(TAG,"OutOfMemoryError occurred while decoding file: " + inputFile.getName());
			}

			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			SarahLog.e(TAG, e.getMessage());
		}
		return resultBitmap;
	}

	/**
	 * Overwrites any file of the same name; failures are only printed.
	 */
	private void saveToFile(final byte[] data) {
		File outputFile = new File(cacheDir, fileName);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(outputFile);
			output.write(data);
			output.close();
			SarahLog.d(TAG, "Saved to file: " + fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Bitmap loadFromAssets() {
        return null;
	}

	private void loadFromBackend() {
		SarahLog.d(TAG, "Loading from backend: " + fileName);
		// The listener is registered before the request is sent, so a reply cannot arrive unheard.
		Sarah.getInstance().addListener(sarahListener);
		inputMessage = Sarah.getInstance().getImage(resourceId, width, height, format);
	}

	private Sarah.SarahListener sarahListener = new Sarah.SarahListener() {

		@Override
		public void messageArrived(Message message) {
			// Only an error correlated with this request ends the wait; other messages fall
			// through to the resource check.
			if (message.isCorrelated(inputMessage) && message.getType().equals("error")) {
				SarahLog.d(TAG, "Image loading error");
				Sarah.getInstance().removeListener(sarahListener);
				return;
			}
			if (message.getData() instanceof ResourceBinaryData) {
				ResourceBinaryData data = (ResourceBinaryData) message.getData();
				// Replies are matched by resource id alone, whatever size they were requested at.
				if (data.getResourceId() == resourceId) {
					byte[] bytes = data.getData();
					if (bytes != null) {
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// The first pass reads only the dimensions so that a power-of-two sample
						// size can be chosen; the second pass decodes the reduced bitmap.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
						options.inSampleSize = calculateInSampleSize(options, width, height);
						options.inJustDecodeBounds = false;

						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
						if (bitmap != null) {
							SarahLog.d(TAG, "Loaded form backend: " + fileName);

							boolean scaled = false;
							if (width > 0 && height > 0) {
								// Sampling stops at a power of two, so an exact resize still
								// follows whenever both targets are positive.
								if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
									SarahLog.d(TAG, String.format("Scaling bitmap %s from %dx%d to %dx%d", fileName, bitmap.getWidth(), bitmap.getHeight(), width, height));
									bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
									scaled = true;
								}
							}

							applyBitmap();

							// Unchanged bytes are stored as received; a sampled or resized bitmap
							// is re-encoded as PNG so that the file matches the size in its name.
							if (options.inSampleSize > 1 || scaled) {
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								bytes = os.toByteArray();
							}
							saveToFile(bytes);
							addToCache();
						}
					}

					// Reached even when the bytes are null or decoding fails, so the listener
					// never stays for a second reply to this resource.
					Sarah.getInstance().removeListener(sarahListener);
				}
			}
		}
	};

	/**
	 * For a 2000x1000 source and a 200x100 request, the halves are 1000 and 500; the sample size
	 * doubles to 2, 4 and 8, then stops because 500/8=62 is not above 100. It returns 8, which
	 * decodes to 250x125.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Both conditions must hold, so the loop stops as soon as either halved dimension
			// would fall to or below its request.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private void addToCache() {
		if (bitmap != null) {
			synchronized (sBitmapCache) {
				sBitmapCache.put(fileName, bitmap);		
			}
		}
	}
	
	/**
	 * A hit is moved to the most recently used end, so it is evicted last.
	 */
	private Bitmap getFromCache() {
		synchronized (sBitmapCache) {
			Bitmap bitmap = sBitmapCache.get(fileName);
			if (bitmap != null) {
				sBitmapCache.remove(fileName);
				sBitmapCache.put(fileName, bitmap);
				SarahLog.d(TAG, "Loaded from cache: " + fileName);
			}
			return bitmap;
		}
	}

	/**
	 * Clears only the in-memory map; files on disk stay.
	 */
	public static void reset() {
		synchronized (sBitmapCache) {
			SarahLog.d(TAG, "Resetting ImageCache");
			sBitmapCache.clear();
		}
	}

	/**
	 * Deletes cache files whose names start with image_ plus the id. A null or empty id therefore
	 * matches every image file, and abc also matches abcd.
	 */
	public static void purge(Context context, String clientId) {
		reset();

		clientId = clientId != null ? clientId : "";
		SarahLog.d(TAG, "Purging ImageCache for clientId: " + clientId);
		try {
			File dir = context.getCacheDir();

			if ((dir != null) && (dir.isDirectory() == true)) {
				String filename;
				String[] files = dir.list();
				int i = 0;

				for (i = 0; i < files.length; i++) {
					filename = files[i];
					if (filename.startsWith(FILE_PREFIX + clientId)) {
						SarahLog.d(TAG, "Deleting file: " + files[i] + "...");
						new File(dir, files[i]).delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
