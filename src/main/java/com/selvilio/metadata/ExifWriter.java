package com.selvilio.metadata;

import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifWriter {

    /**
     * Merges the EXIF fields of metadata into file, writing to "<path>.tmp" and then replacing the
     * original. Tags in tags are removed, and orientation is reset to normal. Returns false on a
     * read or write error, or when the byte orders differ; in those cases the file is not
     * rewritten. Also returns false when the original cannot be replaced, and if it was already
     * removed the image stays at "<path>.tmp".
     */
    public static boolean updateExifTags(IImageMetadata metadata, File file, List<TagInfo> tags) {

        BufferedOutputStream outputStream = null;
        File tempFile = null;
        boolean success = false;

        String currentName = file.getAbsolutePath();
        String newName = currentName + ".tmp";

        try {
            tempFile = new File(newName);

            TiffOutputSet metadataSet = createOutputSet(metadata, TiffConstants.BYTE_ORDER_INTEL);
            // The file keeps its own header byte order. The metadata's order is used only when the
            // file has no EXIF.
            TiffOutputSet fileSet = readOutputSet(file, metadataSet.byteOrder);

            // Field values are encoded per byte order, so a mismatch skips the merge entirely.
            if (metadataSet.byteOrder == fileSet.byteOrder) {
                // Makes sure the EXIF subdirectory exists before fields are copied into it.
                fileSet.getOrCreateExifDirectory();

                // add metadata tags
                List<TiffOutputDirectory> directories = metadataSet.getDirectories();
                for (int i = 0; i < directories.size(); i++) {
                    TiffOutputDirectory directory = directories.get(i);

                    // find or create directory in file metadata
                    TiffOutputDirectory outputDirectory = findOrCreateDirectory(fileSet, directory);

                    if (outputDirectory != null) {
                        List<TiffOutputField> fields = directory.getFields();

                        // add tags to local metadata
                        for (int j = 0; j < fields.size(); j++) {

                            TiffOutputField outputField = fields.get(j);

                            // remove requested tag
                            if (tags != null && tags.contains(outputField.tagInfo)) {
                                // The tag is also stripped from the file's existing fields, not
                                // just left uncopied.
                                outputDirectory.removeField(outputField.tagInfo);

                                // reset orientation tag to normal
                            } else if (outputField.tagInfo.tag == TiffTagConstants.TIFF_TAG_ORIENTATION.tag) {
                                outputDirectory.removeField(outputField.tagInfo);
                                outputDirectory.add(TiffOutputField.create(TiffConstants.EXIF_TAG_ORIENTATION,
                                        fileSet.byteOrder, Integer.valueOf(ExifInterface.ORIENTATION_NORMAL)));

                                // otherwise add metadata tag to local metadata
                            } else {
                                // Removing first keeps each tag unique in the directory, and the
                                // incoming value replaces the file's.
                                outputDirectory.removeField(outputField.tagInfo);
                                outputDirectory.add(outputField);
                            }
                        }
                    }
                }

                // Writing to the temp file first means the original is not truncated if the
                // rewrite throws.
                outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                new ExifRewriter().updateExifMetadataLossless(file, outputStream, fileSet);

                // Closed before the rename so buffered bytes are flushed. Set to null so the
                // finally block does not close it again.
                outputStream.close();
                outputStream = null;

                // The rename happens only after the original is gone, because renameTo may not
                // replace an existing file.
                success = file.delete() && tempFile.renameTo(file);
            }

        } catch (ImageReadException e) {

            e.printStackTrace();
            success = false;

        } catch (ImageWriteException e) {

            e.printStackTrace();
            success = false;

        } catch (IOException e) {

            e.printStackTrace();
            success = false;

        } finally {

            if (outputStream != null) {

                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Removes the temp file left behind after an exception or a failed rename, unless the
            // original is gone and the temp file holds the only copy of the image.
            if (tempFile != null && tempFile.exists() && file.exists())
                tempFile.delete();
        }

        return success;
    }

    /* ------------------------------------------------------------------------------------------ */
    /* private methods */
    /* ------------------------------------------------------------------------------------------ */

    private static TiffOutputSet readOutputSet(File file, int byteOrder) throws IOException, ImageReadException, ImageWriteException {
        return createOutputSet(Sanselan.getMetadata(file), byteOrder);
    }

    /**
     * Metadata other than JPEG's, such as a PNG's text, counts as none. byteOrder applies only when
     * a new, empty set is created.
     */
    private static TiffOutputSet createOutputSet(IImageMetadata metadata, int byteOrder) throws ImageWriteException {

        TiffOutputSet outputSet = null;

        JpegImageMetadata jpegMetadata = metadata instanceof JpegImageMetadata ? (JpegImageMetadata) metadata : null;
        TiffImageMetadata exif = null;

        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();

            if (exif != null)
                outputSet = exif.getOutputSet();
        }

        if (null == outputSet)
            outputSet = new TiffOutputSet(exif != null ? exif.contents.header.byteOrder : byteOrder);

        return outputSet;
    }

    private static TiffOutputDirectory findOrCreateDirectory(TiffOutputSet outputSet, TiffOutputDirectory directory) {

        // Directories are matched by type only.
        TiffOutputDirectory outputDirectory = outputSet.findDirectory(directory.type);

        if (outputDirectory == null) {
            outputDirectory = new TiffOutputDirectory(directory.type);
            try {
                outputSet.addDirectory(outputDirectory);
            } catch (ImageWriteException e) {
                // A directory that cannot be added yields null, and its fields are skipped.
                outputDirectory = null;
            }
        }

        return outputDirectory;
    }
}
