/*
 * Robolectric tests of two static FeedbackMailer helpers, getFileExtension and getPathFromUri.
 * They cover ordinary input and the empty and null edge cases.
 */
package com.selvilio.metadata;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FeedbackMailerTest {

    @Test
    public void fileExtensionIsWhatFollowsTheLastInnerDot() {
        assertEquals("jpg", FeedbackMailer.getFileExtension("photo.jpg"));
        // A trailing dot or no dot gives an empty extension, while an empty or null name gives
        // null, so callers must tell the two apart.
        assertEquals("", FeedbackMailer.getFileExtension("name."));
        assertEquals("", FeedbackMailer.getFileExtension("name"));
        assertNull(FeedbackMailer.getFileExtension(""));
        assertNull(FeedbackMailer.getFileExtension(null));
    }

    @Test
    public void pathFromUriOnlyForFilesAndPlainPaths() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/photos/a.jpg", FeedbackMailer.getPathFromUri(context, Uri.parse("file:///photos/a.jpg")));
        // A string with no scheme counts as a plain path. Any other scheme, such as https, gives
        // null, as does a null URI.
        assertEquals("/photos/a.jpg", FeedbackMailer.getPathFromUri(context, Uri.parse("/photos/a.jpg")));
        assertNull(FeedbackMailer.getPathFromUri(context, Uri.parse("https://example.com/a.jpg")));
        assertNull(FeedbackMailer.getPathFromUri(context, null));
    }
}
