/*
 * Tests of ExifWriter.updateExifTags, which copies metadata Sanselan read from one JPEG into
 * another file's EXIF. Each test builds fixtures with Photos.jpeg, calls the method, then reads
 * the result back through Android's ExifInterface. Each one also checks the returned boolean and
 * whether the target or a leftover .tmp file changed.
 */
package com.selvilio.metadata;

import android.media.ExifInterface;

import com.selvilio.lighteq.Photos;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.ImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExifWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergesTagsResetsOrientationAndRemovesListedTags() throws Exception {
        // The source has Make TestMake and orientation 6 in Intel byte order. The target differs
        // only in its Make.
        IImageMetadata metadata = Sanselan.getMetadata(Photos.jpeg(folder.newFile("a.jpg"), 40, 30));
        File file = Photos.jpeg(folder.newFile("b.jpg"), 40, 30, TiffConstants.BYTE_ORDER_INTEL, "OldMake");

        // A null list removes nothing. The source's Make replaces the target's, and orientation is
        // written as 1, not the source's 6.
        assertTrue(ExifWriter.updateExifTags(metadata, file, null));
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Sanselan reads the Make field as EXIF_TAG_MAKE: the list names tags as read.
        assertTrue(ExifWriter.updateExifTags(metadata, file, Collections.singletonList(TiffConstants.EXIF_TAG_MAKE)));
        assertNull(new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MAKE));
        // No file.tmp may remain beside the target after the call.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void metadataOfAnotherFormatAddsNoTags() throws Exception {
        // Sanselan reads a PNG's text chunks as plain ImageMetadata.
        File file = Photos.jpeg(folder.newFile("b.jpg"), 40, 30);

        // Metadata that is not JPEG metadata still returns true, and the target keeps its own
        // Make.
        assertTrue(ExifWriter.updateExifTags(new ImageMetadata(), file, null));
        assertEquals("TestMake", new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void byteOrderMismatchLeavesTheFile() throws Exception {
        IImageMetadata metadata = Sanselan.getMetadata(Photos.jpeg(folder.newFile("a.jpg"), 40, 30));
        // The target has Motorola byte order, against the source's Intel.
        File file = Photos.jpeg(folder.newFile("b.jpg"), 40, 30, TiffConstants.BYTE_ORDER_MOTOROLA, "OldMake");
        byte[] before = Files.readAllBytes(file.toPath());

        // The mismatch returns false, and the byte comparison below shows the target is left
        // untouched.
        assertFalse(ExifWriter.updateExifTags(metadata, file, null));
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }
}
