package com.selvilio.lce;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.sanselan.common.IImageMetadata;

import com.selvilio.metadata.ExifWriter;

/**
 * This class executes a bitmap JPEG save task.
 * The bitmap is saved to the specified file path with the given JPEG quality.
 *
 * If a file already exists at the specified location, the bitmap is first
 * written to a temporary file which then replaces the existing file.
 *
 * Media scanning is then initiated for the saved file. Finally, an optional
 * post-save runnable is triggered.
 */
final class BitmapSaveTask implements Runnable {

    // File destination for the processed bitmap
    final String filePath;

    // Output bitmap quality [50-100]% -> JPEG file compression quality
    final int quality;

    // Bitmap to save
    final Bitmap bitmap;

    // Whether to recycle the bitmap once it has been encoded
    final boolean recycleBitmap;

    // Metadata tags to be written with the resulting file
    final IImageMetadata metadata;

    // Context for the media scanner
    final Context context;

    // Handler used to post the completion runnable
    final Handler handler;

    // Runnable to execute after file is saved to disk
    final Runnable callback;

    /**
     * @param filePath destination of the saved file
     * @param quality 50-100 output JPEG quality (otherwise 75 is used)
     * @param bitmap to save to local storage
     * @param recycleBitmap Whether to recycle the bitmap once it has been saved
     * @param metadata to attach to the jpeg
     * @param context Context for the media scanner
     * @param handler for operating on the UI thread
     * @param callback to run after completion
     */
    BitmapSaveTask(String filePath, int quality, Bitmap bitmap,
                   boolean recycleBitmap, IImageMetadata metadata, Context context,
                   Handler handler, Runnable callback) {

        this.filePath = filePath;
        this.quality = quality;
        this.bitmap = bitmap;
        this.recycleBitmap = recycleBitmap;
        this.metadata = metadata;
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    /** Saves the bitmap and invokes the post-save runnable */
    @Override
    public void run() {

        File outputFile = new File(filePath);

        // Whether an existing file is being overwritten
        Boolean overwrite = outputFile.exists();

        // Direct file overwrites to a temporary file
        if (overwrite) {
            // The existing file stays intact until the new JPEG and its tags are fully written
            // under filePath + ".temp".
            outputFile = new File(filePath + ".temp");
        }

        try {
            // Ensure the parent directories exist
            outputFile.getParentFile().mkdirs();

            int compression = quality;

            // Out-of-range quality falls back to 75. For example, 40 or 120 become 75, while 50
            // and 100 are kept.
            if (compression < 50 || compression > 100) {
                compression = 75;
            }

            FileOutputStream outputStream = new FileOutputStream(outputFile);

            // Save the bitmap to the requested output location
            bitmap.compress(Bitmap.CompressFormat.JPEG, compression, outputStream);
            outputStream.close();

            // Recycle the bitmap immediately if requested
            if (recycleBitmap) {
                // The bitmap is recycled here, so a caller that asks for recycling must not use it
                // afterwards.
                bitmap.recycle();
            }

            // We want to write the metadata after we write the file, because
            // writing the image itself invalidates most of the metadata.
            if (metadata != null) {
                // Tags are written into the temporary file, so they are already in place before it
                // takes the final name.
                ExifWriter.updateExifTags(metadata, outputFile, null);
            }

            // Make @outputFile the correct final name
            if (overwrite) {
                // Delete any existing file at the destination
                outputFile = new File(filePath);
                // The original is removed so the temporary file can take its name.
                outputFile.delete();

                // Rename
                File tempOutputFile = new File(filePath + ".temp");
                // After the rename, the file at filePath is the one passed to the media scanner.
                tempOutputFile.renameTo(outputFile);
            }

            // Generate media scanner event for the image just saved
            MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);

            // Do any post-save processing in the UI-thread
            if (this.handler != null && this.callback != null) {
                // This is reached only when the output stream opened and closed. On an IOException,
                // neither the scan nor this callback runs.
                this.handler.post(this.callback);
            }

        } catch (IOException ex) {
            // The error is only logged, and the caller receives no completion signal.
            ex.printStackTrace();
        }
    }
}
