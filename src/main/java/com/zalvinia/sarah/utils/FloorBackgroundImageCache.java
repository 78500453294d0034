/*
 * Caches a backend floor background image in the app cache directory as a PNG, along with
 * 256-pixel tile files and a small "_mini" thumbnail. The constructor builds the file name from
 * the client id and resource id. On an AsyncTask it then checks for the main file, its readable
 * bounds, every correctly sized tile and the mini file. If all of these exist it reports the path
 * and size to the Listener; otherwise it asks the backend for the image. The reply reaches
 * sarahListener, which writes the bytes, slices them, makes the mini and then notifies the
 * Listener. The width and height fields are set by getBounds and read by the tile code and the
 * callbacks, so getBounds must run before those.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.ResourceBinaryData;
import com.zalvinia.sarah.data.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FloorBackgroundImageCache {

    private static final String TAG = "FloorImageCache";
    /**
     * Used both to build cache file names and to select files in purge, so the two must stay in
     * step.
     */
    private static final String FILE_PREFIX = "floor_";

    /**
     * fileDownloaded is called from doInBackground in both the cache-hit and the download path, so
     * it runs on a worker thread, not the main thread.
     */
    public interface Listener {
        public void fileDownloaded(String filename, int width, int height, View sender, int resourceId);
        public Context getContext();

    }

    private File cacheDir;

    /**
     * Stay at -1 until getBounds reads a positive size from a file.
     */
    int width = -1;
    int height = -1;

    /**
     * Held weakly, so a callback is skipped once the listener or view has been collected.
     */
    private WeakReference<Listener> listener;
    private WeakReference<View> viewContainer;
    private String fileName;
    private Context context;
    /**
     * The request sent by downloadFile; an error reply is recognised only when it is correlated
     * with this message.
     */
    private Message inputMessage;
    private int resourceId;

    /**
     * Registered only by downloadFile. It removes itself after a correlated error or after
     * handling binary data for this resourceId; messages of any other kind or resource id leave it
     * registered.
     */
    private Sarah.SarahListener sarahListener = new Sarah.SarahListener() {
        @Override
        public void messageArrived (final Message message) {
            SarahLog.d(TAG, "got message");
            // error
            if(message.isCorrelated(inputMessage) && message.getType().equals("error")) {
                SarahLog.d(TAG, "Image loading error");
                Sarah.getInstance().removeListener(this);
                return;
            }
            if (!(message.getData() instanceof ResourceBinaryData)) {
                return;
            }

            ResourceBinaryData bd = (ResourceBinaryData) message.getData();
            if (bd.getResourceId() != resourceId) {
                return;
            }

            // A null or empty payload still unregisters the listener but saves nothing, so the
            // Listener gets no callback.
            final byte[] data = bd.getData();
            if (data != null && data.length > 0) {
                // Writing, slicing and thumbnail creation all run off the thread that delivered
                // the message.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        saveToFile(data, fileName);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                };

                task.execute();
            }

            Sarah.getInstance().removeListener(this);
        }
    };

    public FloorBackgroundImageCache(Context ctx, final int resourceId, final int requestW, final int requestH, final String fileType, final View sender, final Listener listener) {

        this.resourceId = resourceId;
        context = ctx;
        // With resourceId 0 or no listener nothing is checked or requested, and fileName stays
        // null.
        if (resourceId == 0 || listener == null) {
            return;
        }

        this.listener = new WeakReference<>(listener);
        viewContainer = new WeakReference<>(sender);

        String clientId = Sarah.getInstance().getClientId();

        if (clientId == null) {
            if (Utils.data().isDemoMode()) {
                clientId = "demo_2";
            } else {
                clientId = "";
            }
        }
        // For clientId "abc" and resourceId 42 this gives "floor_abc_42.png"; its tiles are
        // "floor_abc_42.png_c0r0" and so on, and its thumbnail is "floor_abc_42.png_mini".
        fileName = String.format("%s%s_%d.png", FILE_PREFIX, clientId, resourceId);

        // Cache files live under the listener's context, while saveMini uses the context passed as
        // ctx for the dp conversion.
        cacheDir = listener.getContext().getCacheDir();

        if (fileName == null) {
            SarahLog.d(TAG, "Cannot load image for invalid resourceId!");
            return;
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                File f = cachedFile();

                SarahLog.d(TAG, "XXX A");

                // The checks are ordered: getBounds must succeed before hasAllItems, because
                // hasAllItems computes the tile grid from the width and height getBounds sets. Any
                // failed check downloads and rewrites the whole set.
                if (f == null) {
                    SarahLog.d(TAG, "XXX B");
                    downloadFile(requestW, requestH, fileType);
                } else if (!getBounds(f)) {
                    SarahLog.d(TAG, "XXX C");
                    downloadFile(requestW, requestH, fileType);
                } else if (!hasAllItems(f) || !hasMini(f)) {
                    SarahLog.d(TAG, "XXX D");
                    downloadFile(requestW, requestH, fileType);
                } else {
                    SarahLog.d(TAG, "XXX E");
                    Listener s = FloorBackgroundImageCache.this.listener.get();
                    if (s != null) {
                        s.fileDownloaded(f.getAbsolutePath(), width, height, viewContainer.get(), resourceId);
                    }
                }
                return null;
            }
        };

        task.execute();
    }

    private boolean hasMini(File f) {
        File ff = new File(cacheDir, f.getName().concat("_mini"));
        return existingFile(ff) != null;
    }

    private File cachedFile() {
        File inputFile = new File(cacheDir, fileName);
        return existingFile(inputFile);
    }

    @Nullable
    private File existingFile(File inputFile) {
        // A zero-length file counts as absent, so an interrupted write is treated like a missing
        // one.
        return inputFile.exists() && inputFile.length() > 0 ? inputFile : null;
    }

    /**
     * Writes the full image, then slices it and makes the thumbnail. slice calls getBounds, which
     * sets the width and height passed to the callback. An IOException during the write skips
     * slicing and the callback.
     */
    private void saveToFile(byte[] data, String fileName) {

        File outputFile = new File(cacheDir, fileName);

        try {

            FileOutputStream output = new FileOutputStream(outputFile);

            output.write(data);

            output.close();

            SarahLog.d(TAG, "Saved to file: " + fileName);

            slice(outputFile);
            saveMini(outputFile);

            // The listener is notified only if the main file now exists with nonzero length.
            File f = cachedFile();
            if (f != null) {
                Listener s = listener.get();
                if (s != null) {
                    s.fileDownloaded(f.getAbsolutePath(), width, height, viewContainer.get(), resourceId);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any existing file of that name; write errors are only printed.
     */
    private void saveSlice(byte[] data, String fileName) {

        File outputFile = new File(cacheDir, fileName);

        try {

            FileOutputStream output = new FileOutputStream(outputFile);

            output.write(data);

            output.close();

            SarahLog.d(TAG, "Saved slice to file: " + outputFile.getAbsolutePath());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * inJustDecodeBounds reads only the image header without allocating pixels. On failure the
     * width and height fields keep their previous values.
     */
    private boolean getBounds(File file) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

        if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
            width = bitmapOptions.outWidth;
            height = bitmapOptions.outHeight;
            return true;
        }
        return false;
    }

    /**
     * An unreadable or undecodable file counts as a mismatch.
     */
    private boolean compareBounds(File file, int w, int h) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

        if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
            return w == bitmapOptions.outWidth && h == bitmapOptions.outHeight;
        }
        return false;
    }

    private void saveMini(File file)
    {
        try {
            // The thumbnail is bounded by a 100 dp square, e.g. 200 px on a display with density
            // 2.0.
            int h = (int) Utils.dpToFloatPx(context, 100);
            int w = h;

            Bitmap bmp = Utils.decodeSampledBitmapFromFile(file, w, h);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);

            saveSlice(os.toByteArray(), file.getName().concat("_mini"));
        } catch (Exception e)
        {
            // Any failure leaves the "_mini" file missing, so hasMini fails and the next
            // construction downloads again.
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the same grid as slice and requires every tile to exist with its expected size,
     * so tiles left from an image of other dimensions fail the check.
     */
    private boolean hasAllItems(File file) {

        int s = 256;
        int kw = width / s;
        int kh = height / s;


        // Ceiling division: a height of 512 gives exactly 2 rows, while 513 gives 3, the last 1 px
        // tall.
        if (kw * s < width) {
            kw++;
        }
        if (kh * s < height) {
            kh++;
        }


        for (int i = 0; i < kw; i++) {
            for (int j = 0; j < kh; j++) {
                int c = i;
                int r = j;
                int xOffset = c * s;
                int yOffset = r * s;
                // Tile width is min(256, width - xOffset); for width 600 the last column
                // starts at 512 and is 88 px wide.
                int xEnd = xOffset + Math.min(s, width - xOffset);
                int yEnd = yOffset + Math.min(s, height - yOffset);

                try {
                    SarahLog.d(TAG, "checking slice " + c + "  " + r);
                    File outputFile = new File(cacheDir, getPieceFileName(file.getName(), c, r));
                    SarahLog.d(TAG, "checking slice " + outputFile.getAbsolutePath());
                    File ff = existingFile(outputFile);

                    if (ff == null) {
                        SarahLog.d(TAG, "checking slice not exists");
                        return false;
                    }
                    if (!compareBounds(ff, xEnd - xOffset, yEnd - yOffset)) {
                        SarahLog.d(TAG, "checking slice wrong bounds");
                        return false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }


        return true;
    }

    // cuts the image into tiles of 256 px and stores each one as a separate file
    private void slice(File file) {
        // If the bounds cannot be read, width is -1 and the grid has zero columns, so no tiles are
        // written.
        getBounds(file);

        int s = 256;
        int kw = width / s;
        int kh = height / s;


        if (kw * s < width) {
            kw++;
        }
        if (kh * s < height) {
            kh++;
        }
        BitmapRegionDecoder decoder = null;

        try {
            // If the decoder cannot be created, no tiles are written and the next hasAllItems
            // check fails.
            decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (decoder != null) {
            for (int i = 0; i < kw; i++) {
                for (int j = 0; j < kh; j++) {
                    int c = i;
                    int r = j;
                    int xOffset = c * s;
                    int yOffset = r * s;
                    int xEnd = xOffset + Math.min(s, width - xOffset);
                    int yEnd = yOffset + Math.min(s, height - yOffset);

                    try {
                        // The Rect's right and bottom edges are exclusive, so each tile is exactly
                        // xEnd - xOffset by yEnd - yOffset pixels. A failure on one tile is logged
                        // and the remaining tiles are still attempted.
                        Bitmap b = decoder.decodeRegion(new Rect(xOffset, yOffset, xEnd, yEnd), null);

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.PNG, 100, os);
                        saveSlice(os.toByteArray(), getPieceFileName(file.getName(), c, r));
                        SarahLog.d(TAG, "slicing " + c + "  " + r);

                    } catch (Exception e) {
                        SarahLog.d(TAG, "getBitmap " + xOffset + "  " + yOffset + "  " + xEnd + "   " + yEnd);
                        SarahLog.d(TAG, "getBitmap_ " + width + "  " + height + "  " + (xEnd - xOffset) + "   " + (yEnd - yOffset));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * For "floor_abc_42.png" with c=2 and r=1 this returns "floor_abc_42.png_c2r1"; it is public
     * so tile readers can find the same names.
     */
    public static String getPieceFileName(String originalFileName, int c, int r) {
        return originalFileName + "_c" + c + "r" + r;
    }

    private void downloadFile(int requestW, int requestH, final String fileType) {
        SarahLog.d(TAG, "Loading from backend: " + fileName);
        // The listener is added before the request goes out.
        Sarah.getInstance().addListener(sarahListener);
        inputMessage = Sarah.getInstance().getImage(resourceId, requestW, requestH, fileType);
    }

    /**
     * Deletes every cache file whose name starts with "floor_" plus the client id. A null id
     * becomes "", which matches every floor file, and because the match is by prefix, id "a" also
     * matches files of id "ab". A failed delete is ignored, and an exception stops the loop.
     */
    public static void purge(Context context, String clientId) {
        /* delete the cached floor images of the client */
        if (clientId == null) {
            clientId = "";
        }
        SarahLog.d(TAG, "Purging FloorBackgroundImageCache for clientId: " + clientId);
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                String[] children = cacheDir.list();
                for (int i = 0; i < children.length; i++) {
                    String filename = children[i];
                    if (filename.startsWith(FILE_PREFIX + clientId)) {
                        SarahLog.d(TAG, "Deleting file: " + children[i] + "...");
                        new File(cacheDir, children[i]).delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
