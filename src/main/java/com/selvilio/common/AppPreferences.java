/*
 * Stores the save behavior, the metadata-preservation flag and the default album name in one
 * private preferences file. Every getter and setter goes through getPreferences, so with a null
 * context the setters do nothing and the getters return their defaults. The save option is stored
 * as a string token, and two switches map it in each direction; they must stay in step.
 */
package com.selvilio.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public static enum SaveOption{
        SaveOptionReplaceOriginal,
        SaveOptionSaveToNewPhoto,
        SaveOptionShareImage,
        SaveOptionDisplayPrompt
    }

    public static void setSaveOption(Context context, SaveOption saveOption)
    {
        SharedPreferences.Editor editor = getEditor(context);

        if (editor != null)
        {
            // These four tokens are the ones getSaveOption switches on; if a token is renamed here
            // but not there, stored values fall back to the prompt.
            String option = "DISPLAY_PROMPT";

            switch(saveOption){
                case SaveOptionReplaceOriginal:
                    option = "REPLACE_ORIGINAL";
                    break;
                case SaveOptionSaveToNewPhoto:
                    option = "SAVE_TO_NEW_PHOTO";
                    break;
                case SaveOptionShareImage:
                    option = "SHARE_IMAGE";
                    break;
                case SaveOptionDisplayPrompt:
                    option = "DISPLAY_PROMPT";
                    break;
            }

            editor.putString("saveOption", option);
            // commit writes synchronously, so the value is saved when the method returns.
            editor.commit();
        }
    }

    public static SaveOption getSaveOption(Context context)
    {
        SharedPreferences prefs = getPreferences(context);

        if (prefs == null)
            return SaveOption.SaveOptionDisplayPrompt;

        String option = prefs.getString("saveOption", "DISPLAY_PROMPT");

        switch (option)
        {
            case "REPLACE_ORIGINAL":
                return SaveOption.SaveOptionReplaceOriginal;
            case "SAVE_TO_NEW_PHOTO":
                return SaveOption.SaveOptionSaveToNewPhoto;
            case "SHARE_IMAGE":
                return SaveOption.SaveOptionShareImage;
            case "DISPLAY_PROMPT":
                return SaveOption.SaveOptionDisplayPrompt;
        }

        // Any stored token not matched above falls back to the prompt option.
        return SaveOption.SaveOptionDisplayPrompt;
    }

    public static void setPreserveMetadata(Context context, boolean preserveMetadata)
    {
        SharedPreferences.Editor editor = getEditor(context);

        if (editor != null)
        {
            editor.putBoolean("preserveMetadata", preserveMetadata);
            editor.commit();
        }
    }

    public static boolean getPreserveMetadata(Context context)
    {
        SharedPreferences prefs = getPreferences(context);

        // Metadata is preserved by default, both when there is no context and when the key was
        // never set.
        if (prefs == null)
            return true;

        return prefs.getBoolean("preserveMetadata", true);
    }

    public static String getDefaultAlbumName(Context context)
    {
        final String default_album_name = "Light EQ";

        SharedPreferences prefs = getPreferences(context);

        if (prefs != null){
            String albumName = prefs.getString("defaultAlbumName", default_album_name);

            return albumName;
        }

        return default_album_name;
    }

    public static void setDefaultAlbumName(Context context, String albumName)
    {
        final String default_album_name = "Light EQ";

        // A null or empty name is replaced by the default name, so the stored album name is never
        // empty. The recursive call happens at most once, because the default name is not empty.
        if (albumName == null || albumName.length() == 0) {
            setDefaultAlbumName(context, default_album_name);
            return;
        }

        SharedPreferences.Editor editor = getEditor(context);

        if (editor != null)
        {
            editor.putString("defaultAlbumName", albumName);
            editor.commit();
        }
    }

    public static SharedPreferences getPreferences(Context context)
    {
        if (context == null)
            return null;

        // One fixed file name in MODE_PRIVATE, so every accessor here reads and writes the same
        // store.
        return context.getSharedPreferences("LightEQPreferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context)
    {
        SharedPreferences prefs = getPreferences(context);

        if (prefs == null)
            return null;

        return prefs.edit();
    }
}
