/*
 * Checks how stored preferences read back when a key is missing or holds a bad value; Robolectric
 * starts each test with empty preferences.
 */
package com.selvilio.common;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missingOrUnknownSaveOptionReadsAsThePrompt() {
        assertEquals(AppPreferences.SaveOption.SaveOptionDisplayPrompt, AppPreferences.getSaveOption(context));

        // commit writes synchronously, so the read on the next line sees the value.
        AppPreferences.getEditor(context).putString("saveOption", "SAVE_SOMEWHERE").commit();
        // An unrecognised option name must read as the prompt and never fail.
        assertEquals(AppPreferences.SaveOption.SaveOptionDisplayPrompt, AppPreferences.getSaveOption(context));
    }

    @Test
    public void preserveMetadataDefaultsToTrue() {
        assertTrue(AppPreferences.getPreserveMetadata(context));
    }

    @Test
    public void emptyAlbumNameStoresTheDefault() {
        AppPreferences.setDefaultAlbumName(context, "Trips");
        // The empty name must not be stored; the default replaces it rather than the earlier name.
        AppPreferences.setDefaultAlbumName(context, "");
        assertEquals("Light EQ", AppPreferences.getPreferences(context).getString("defaultAlbumName", null));
    }
}
