package com.selvilio.lce;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.apache.sanselan.common.IImageMetadata;

/**
 * This class defines convenience methods for loading possibly
 * downsampled bitmaps from URIs into memory. Bitmaps
 * exceeding the input dimensions are scaled down, preserving the image's
 * native aspect ratio.
 *
 * Bitmaps can also be EXIF rotated and, optionally, written back to the
 * file system with updated tags and a media scan trigger.
 */
public class BitmapLoader {

    /**
     * @param context Context
     * @param imageUri input bitmap uri
     * @param reqWidth expected width after bitmap is scaled
     * @param reqHeight expected height after bitmap is scaled
     * @return decoded bitmap, fitted within reqWidth x reqHeight if both are
     * positive, or null if the image could not be decoded.
     */
    public static Bitmap loadSampledBitmap(Context context, Uri imageUri,
                                           int reqWidth, int reqHeight) {

        // Calculate inSampleSize
        int inSampleSize = 1;

        // Sampling and the final fit happen only when both limits are positive. A zero or negative
        // limit decodes the image at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are read here and no pixels are allocated. decodeUri returns no
            // bitmap for this pass, so these bounds are not EXIF rotated.
            options.inJustDecodeBounds = true;
            decodeUri(imageUri, context, options);

            // Find the smallest sample size at which the bitmap fits
            int maxInSampleSize = 1;
            // This uses integer division. For a 4000x3000 image and a 1000x1000 limit, the loop
            // stops at 4 (1000x750). If the bounds pass read nothing, the sizes are not positive
            // and the loop ends at 1.
            while (either(options.outWidth / maxInSampleSize > reqWidth,
                          options.outHeight / maxInSampleSize > reqHeight)) {
                maxInSampleSize++;
            }

            // Step back by one so the decoded bitmap is not smaller than
            // requested; it is scaled down exactly afterwards
            if (maxInSampleSize > 1) {
                // In that example inSampleSize becomes 3, which requests about 1333x1000. The
                // scale step below then reduces it to fit.
                inSampleSize = maxInSampleSize - 1;
            } else {
                inSampleSize = maxInSampleSize;
            }
        }

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A fresh 32 KiB scratch buffer is allocated for the decoder on every call.
        options.inTempStorage = new byte[32 * 1024];
        Bitmap bitmap = decodeUri(imageUri, context, options);

        // Ensure that image fits within the width/height criteria
        if (bitmap != null && reqWidth > 0 && reqHeight > 0 &&
                (reqWidth < bitmap.getWidth() || reqHeight < bitmap.getHeight())) {
            // This runs after EXIF rotation, so the fit is checked against the rotated size.
            // scaleBitmap recycles the decoded bitmap when it makes a new one.
            Bitmap scaledBitmap = BitmapLoader.scaleBitmap(bitmap,
                                                           reqWidth, reqHeight);
            return scaledBitmap;
        }

        return bitmap;
    }

    /**
     * @param imageUri input bitmap uri
     * @param context Context
     * @param options image decode options
     * @return decoded & EXIF rotated bitmap or null if it could not be read.
     */
    protected static Bitmap decodeUri(Uri imageUri, Context context,
                                      BitmapFactory.Options options) {
        Bitmap bitmap = null;

        InputStream inputStream = null;
        // A null URI or context yields null. In the bounds pass this leaves the out sizes unset.
        if (imageUri == null || context == null) {
            return null;
        }

        try {
            // Get a stream from the input URI
            if (imageUri.getScheme().startsWith("http") ||
                    imageUri.getScheme().startsWith("https")) {
                // Web URIs are opened directly. Every other scheme goes through the content
                // resolver.
                inputStream = new URL(imageUri.toString()).openStream();
            } else {
                inputStream = context.getContentResolver().openInputStream(imageUri);
            }

            // Decode the image stream
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            // The matrix is applied only to a decoded bitmap. A bounds-only decode returns null
            // and skips it.
            if (bitmap != null) {
                // Create an EXIF rotation matrix from the image's meta data
                Matrix matrix = BitmapLoader.getExifMatrix(context, imageUri);

                // Rotate the bitmap if default EXIF orientation is not identity
                if (!matrix.isIdentity()) {
                    // filter=true smooths the result. For the 90 and 270 degree orientations,
                    // width and height swap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                                 bitmap.getHeight(), matrix, true);
                }
            }
        } catch (IOException ex) {
            // Read errors are only logged. The method then returns null unless a bitmap was
            // already decoded.
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * @param context Context
     * @param imageUri input bitmap uri
     * @return Matrix with rotation indicated by bitmap EXIF meta data.
     */
    protected static Matrix getExifMatrix(Context context, Uri imageUri) {
        // Find the actual path name of the input image (if possible)
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        String picturePath = null;
        // The file path is looked up through the DATA column. When no cursor or row comes back,
        // picturePath stays null and the file's EXIF is not read.
        Cursor cursor = context.getContentResolver().query(
                imageUri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    picturePath = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Get the EXIF rotation
        Matrix matrix = new Matrix();

        if (picturePath != null) {
            // Read the image's EXIF orientation from its file
            final int srcOrientation = getExifOrientation(new File(picturePath));

            // -1 means the file is missing or unreadable. Any other value returns below, and
            // NORMAL or an unlisted value gives the identity matrix. In those cases the MediaStore
            // column is never consulted.
            if (srcOrientation != -1) {
                // Generate a matrix that undoes the srcOrientation
                switch (srcOrientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        // post calls apply after the current transform, so the image is rotated by
                        // 90 first and then mirrored horizontally. Swapping the two calls changes
                        // the result.
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        // The order is the same as TRANSPOSE, but with a 270 degree rotation
                        // before the mirror.
                        matrix.postRotate(270);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }

                // Exit with the EXIF Matrix
                return matrix;
            }
        }

        // Perhaps we can get orientation info from somewhere else?
        cursor = context.getContentResolver().query(
                imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);

        // The fallback applies only when exactly one row matches. The column holds degrees, such
        // as 90 or 270.
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            int srcOrientation = cursor.getInt(0);
            // Zero or negative values leave the identity matrix.
            if (srcOrientation > 0) {
                matrix.postRotate(srcOrientation);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Returns identity if no orientation info is available anywhere
        return matrix;
    }

    /**
     * @param bitmap bitmap
     * @param imagePath save location
     * @param recycle whether to release the bitmap from memory after saving
     * @param metaData metadata tags for the JPEG file
     * @param quality output JPEG quality (suggested 75)
     * @param context Context
     * @param handler android.os.handler
     * @param completionRunnable action to execute following bitmap write & scan
     * @param executorService asynchronously run bitmap save in this queue
     */
    public static void saveBitmap(Bitmap bitmap, String imagePath,
                                  boolean recycle, IImageMetadata metaData,
                                  int quality, Context context, Handler handler,
                                  Runnable completionRunnable,
                                  ExecutorService executorService) {
        // There is nothing to save, but the completion runnable is still posted so a caller
        // waiting on it is notified.
        if (bitmap == null || bitmap.isRecycled()) {
            if (handler != null && completionRunnable != null) {
                handler.post(completionRunnable);
            }
            return;
        }

        // Run the save task on the executor, or in the current thread if none is given
        BitmapSaveTask runnable = new BitmapSaveTask(imagePath, quality, bitmap,
                recycle, metaData, context, handler, completionRunnable);
        // With an executor the save runs asynchronously, and this method returns before the file
        // exists. The bitmap must stay untouched until then.
        if (executorService != null) {
            executorService.execute(runnable);
        } else {
            new Thread(runnable).run();
        }

    }

    /**
     * @param file EXIF compatible image file
     * @return EXIF orientation indicator or -1
     */
    protected static int getExifOrientation(final File file) {
        int result = -1;
        if (file != null && file.exists()) {
            try {
                // Read the orientation metatag of the image from the file
                ExifInterface exifInterface =
                        new ExifInterface(file.getAbsolutePath());
                // A missing tag reads as ORIENTATION_NORMAL, so -1 comes only from a missing file
                // or a read error.
                result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                       ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @param first conditional bool
     * @param second conditional bool
     * @return true if either conditional is true, else false.
     */
    protected static boolean either(boolean first, boolean second) {
        return first || second;
    }

    /**
     * @param bitmap input bitmap source (or null)
     * @param reqWidth requested new bitmap width
     * @param reqHeight requested new bitmap height
     * @return bitmap scaled to fit within reqWidth x reqHeight, preserving
     * its aspect ratio
     */
    protected static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap != null && !bitmap.isRecycled()) {

            int currentWidth = bitmap.getWidth();
            int currentHeight = bitmap.getHeight();

            // A bitmap already at the exact requested size is returned unchanged.
            if (currentWidth != reqWidth || currentHeight != reqHeight) {

                int[] dims = computeScaledSize(bitmap, reqWidth, reqHeight);

                if (dims.length == 2) {

                    Bitmap newBitmap = Bitmap.createScaledBitmap(
                            bitmap, dims[0], dims[1], true);

                    // createScaledBitmap can return the same bitmap. The source is recycled only
                    // when a new one was made, so callers must use the returned bitmap and drop
                    // the one they passed in.
                    if (bitmap != newBitmap) {
                        bitmap.recycle();
                        bitmap = newBitmap;
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * @param bitmap input bitmap source (non-null)
     * @param targetWidth requested new bitmap width
     * @param targetHeight requested new bitmap height
     * @return new array containing a scaled width and scaled height which
     * fits within the target width and height
     */
    protected static int[] computeScaledSize(Bitmap bitmap, int targetWidth,
                                             int targetHeight) {
        int[] widthHeight;
        // Zero targets skip the ratio math, which would otherwise divide by zero. The targets are
        // returned unchanged.
        if (bitmap == null || bitmap.isRecycled() ||
                targetWidth == 0 || targetHeight == 0) {
            widthHeight = new int[]{targetWidth, targetHeight};
        } else {
            float srcWidth = bitmap.getWidth();
            float srcHeight = bitmap.getHeight();

            // This compares the shrink ratio of each side. For 4000x3000 into 1000x1000, 4 < 3 is
            // false, so width limits and height = 1000/4000*3000 = 750, giving {1000, 750}.
            // 3000x4000 gives {750, 1000}.
            if (srcWidth / targetWidth < srcHeight / targetHeight) {
                // Height is the limiting side, scale to the target height
                srcWidth = (targetHeight / srcHeight) * srcWidth;
                srcHeight = targetHeight;
            } else {
                // Width is the limiting side, scale to the target width
                srcHeight = (targetWidth / srcWidth) * srcHeight;
                srcWidth = targetWidth;
            }

            // Sizes are rounded to the nearest pixel, so a side may be off from the exact ratio by
            // up to half a pixel.
            widthHeight = new int[]{Math.round(srcWidth), Math.round(srcHeight)};
        }
        return widthHeight;
    }
}
