/*
 * Displays a picture named by a URI extra in a pan-and-zoom view and returns either a retake
 * request or a crop of it. getCorrectlyOrientedImage reads the image bounds and asks
 * getOrientation for the rotation, which comes from EXIF through a file path resolved by
 * getRealPathFromURI, or else from the media store column. It then decodes with a power-of-two
 * sample size under the texture limit and rotates the result upright. cropImage cuts from that
 * bitmap field, mapping the view's position and scale back to bitmap pixels. storeImage writes the
 * crop as PNG into the cache directory, and only the file name goes back in the result.
 */
package com.zalvinia.sarah.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropPhotoActivity extends SarahActivity {
    public static final int REQUEST_CODE = 3424;
    public static final String IMAGE_URI = "imageUri";
    public static final String FROM_CAMERA = "fromCamera";
    /**
     * Despite the name, the OK result carries under this key the cache file name returned by
     * storeImage, or null if writing failed.
     */
    public static final String IMAGE_BITMAP = "imageBitmap";
    private static final String TAG = "CropPhotoActivity";
    /**
     * Its current scale and image position are read by cropImage, so the crop matches what the
     * user has framed.
     */
    private GestureImageView imageView;
    private boolean fromCamera;
    /**
     * The upright, possibly downsampled image shown in imageView; crop coordinates are in its
     * pixels.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_photo_activity);

        String uriString = getIntent().getStringExtra(IMAGE_URI);
        // Without a URI the activity closes with no result set, so the caller sees
        // RESULT_CANCELED.
        if (uriString == null) {
            finish();
            return;
        }
        // Defaults to true when the extra is missing; the value is only echoed back in both
        // results.
        fromCamera = getIntent().getBooleanExtra(FROM_CAMERA, true);

        imageView = findViewById(R.id.imageView);
        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        try {
            Uri uri = Uri.parse(uriString);
            // GestureImageView ignores the EXIF orientation, so the bitmap is rotated manually
            bitmap = getCorrectlyOrientedImage(uri);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final View btnRetake = findViewById(R.id.btnRetake);
        btnRetake.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent data = new Intent();
                data.putExtra(FROM_CAMERA, fromCamera);
                // RESULT_FIRST_USER marks a retake, distinct from RESULT_OK and the cancel
                // default, and nothing is saved.
                setResult(RESULT_FIRST_USER, data);
                finish();
            }
        });
        final View btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent data = new Intent();
                // storeImage crops and writes synchronously inside the click, before the result is
                // set.
                data.putExtra(IMAGE_BITMAP, storeImage());
                data.putExtra(FROM_CAMERA, fromCamera);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * DocumentsContract exists from API 19, so older devices go straight to a DATA column query on
     * the URI.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (Build.VERSION.SDK_INT >= 19) {
            return getPathForV19AndUp(context, contentUri);
        } else {
            return getPathForPreV19(context, contentUri);
        }
    }

    /**
     * Reads the DATA column of the first row the URI returns; res stays null when there is no row.
     */
    public static String  getPathForPreV19(Context context, Uri contentUri) {
        String  res = null;

        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    @TargetApi(19)
    public static String getPathForV19AndUp(Context context, Uri contentUri) {
        if (!DocumentsContract.isDocumentUri(context, contentUri)) {
            System.out.println("is not document uri " + contentUri);
            return getPathForPreV19(context, contentUri);
        }
        // A document id has the form type:id, e.g. image:42, and the part after the colon, 42, is
        // looked up as the row _ID in the external images table.
        String wholeID = DocumentsContract.getDocumentId(contentUri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        // Returned as an empty string when no row matches, where getPathForPreV19 returns null.
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    public int getOrientation(Uri photoUri) {
        // The result is in degrees (0, 90, 180 or 270 from EXIF, or the media store value) or -1
        // when nothing could be read.
        int orientation = -1;
        try {
            // ExifInterface is given a file path here, so the URI is resolved first; any failure
            // along the way lands in the catch with orientation still -1.
            ExifInterface e = new ExifInterface(getRealPathFromURI(this, photoUri));
            orientation = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            System.out.println("exif rotation " + orientation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The EXIF read defaults to ORIENTATION_NORMAL and a failed read leaves -1, so the media
        // store column is queried when the EXIF tag is 0 or could not be read.
        if (orientation > 0) {
            orientation = exifToDegrees(orientation);

        } else {
            System.out.println("trying rotation from content resolver");
            // A file URI or a provider without the column gives no cursor or no value: -1 then.
            orientation = -1;
            try {
                Cursor cursor = getContentResolver().query(photoUri,
                        new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
                // Only a single matching row is used; zero or several rows keep -1.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    orientation = cursor.getInt(0);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return orientation;
    }

    /**
     * Any other code, including normal and the mirrored ones, maps to 0, which means no rotation.
     */
    private static int exifToDegrees(int exifOrientation) {
        int degrees = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { degrees = 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { degrees = 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { degrees = 270; }
        return degrees;
    }

    public Bitmap getCorrectlyOrientedImage(Uri photoUri) throws IOException {
        InputStream is = getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; the stream is consumed, so it is closed and reopened for the real decode.
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int orientation = getOrientation(photoUri);
        int ow = dbo.outWidth;
        int oh = dbo.outHeight;

        System.out.println("original width " + ow + "  height " + oh + "  orientation " + orientation);
        if (orientation == 90 || orientation == 270) {
            ow = dbo.outHeight;
            oh = dbo.outWidth;
        }

        int max = Utils.getMaxTextureSize();
        is = getContentResolver().openInputStream(photoUri);
        Bitmap srcBitmap;
        // Only an image with a side above the limit is sampled; otherwise it is decoded at full
        // size.
        if (ow > max || oh > max) {
            float widthRatio = ((float) ow) / ((float) max);
            float heightRatio = ((float) oh) / ((float) max);
            float maxRatio = Math.max(widthRatio, heightRatio);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder only uses powers of two, so the smallest one not below the ratio is
            // taken, e.g. a 5000 px side with a 2048 limit gives ratio 2.44 and sample size 4.
            int sampleSize = 1;
            while (sampleSize < maxRatio) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            // inSampleSize divides each side, e.g. sample size 4 turns 5000x3000 into 1250x750.
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            System.out.println("Rotating ");
            // Creates a new rotated bitmap with filtering on, so the rotation is smoothed.
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        }
        return srcBitmap;
    }

    /**
     * Returns only the temp file's name within getCacheDir, not its full path, or null when
     * creating, cropping or writing throws.
     */
    private String storeImage() {
        File cacheDir = this.getCacheDir();
        String filename = null;
        try {
            File file= File.createTempFile("crop", "bitmap", cacheDir);

            Bitmap bitmap = cropImage();

            FileOutputStream fos = new FileOutputStream(file);

            // PNG is lossless, so the quality value 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            filename = file.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    private Bitmap cropImage() {
        /*
         * The crop has the width of the view and half of that as its height.
         * The crop position is derived from the image position and scale of the GestureImageView.
         */
        float paddingY = (imageView.getHeight() - imageView.getWidth()/2f)/2; // vertical padding around the crop area
        // Scale is view pixels per bitmap pixel, so view distances are divided by it to get bitmap
        // pixels.
        float scale = imageView.getScale();

        // Half the image width minus getImageX/scale gives the start column, e.g. width 2160,
        // imageX 540 and scale 0.5 give 1080 - 1080 = 0; py also adds paddingY/scale to move down
        // to the crop band.
        int px = (int) (imageView.getImageWidth()/2f - imageView.getImageX()/scale);
        int py = (int) (imageView.getImageHeight()/2f - imageView.getImageY()/scale + paddingY/scale);

        // Clamping keeps the start point inside the bitmap, as createBitmap requires.
        if (px < 0) px = 0;
        else if ( px >= bitmap.getWidth()) px = bitmap.getWidth()-1;

        if (py < 0) py = 0;
        else if (py >= bitmap.getHeight()) py = bitmap.getHeight()-1;

        // crop the size of the view, regardless of the original image size
        int sx = (int) (imageView.getWidth() / imageView.getScale());
        // E.g. a 1080 px wide view at scale 0.5 gives a 2160x1080 crop in bitmap pixels.
        int sy = sx/2;

        // reduce the width and height to what's available within the image bounds
        if (px + sx > bitmap.getWidth()) {
            sx = bitmap.getWidth()-px;
        }
        if (py + sy > bitmap.getHeight()) {
            sy = bitmap.getHeight()-py;
        }

        SarahLog.d(TAG, String.format("CROPPING: (%d,%d) %dx%d", px, py, sx, sy));
        return Bitmap.createBitmap(bitmap, px, py, sx, sy);
    }
}
