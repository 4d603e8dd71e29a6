/*
 * Builds and launches a feedback email whose body lists the app, device, OS version, language and
 * app version. It also provides helpers that resolve a Uri to a file path and extract a file's
 * extension. sendFeedbackEmail collects the details in order and buildFeedbackBody turns them into
 * text.
 */
package com.selvilio.metadata;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;

import com.selvilio.lighteq.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FeedbackMailer {

    public static String getPathFromUri(Context context, Uri uri) {

        String path = null;
        if (uri != null) {

            String scheme = uri.getScheme();
            // A Uri without a scheme is treated as a plain file path.
            if (scheme == null)
                path = uri.getPath();

            else if (ContentResolver.SCHEME_FILE.equals(scheme))
                path = uri.getPath();

            else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

                // For content Uris the path comes from the media store's DATA column; it stays
                // null if the query returns no row or lacks that column.
                Cursor cursor = context.getContentResolver().query(uri, new String[]{ Images.ImageColumns.DATA }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(Images.ImageColumns.DATA);

                    if (columnIndex > -1)
                        path = cursor.getString(columnIndex);
                }
                if (cursor != null)
                    cursor.close();
            }
        }
        return path;
    }

    public static String getFileExtension(String filename) {

        if (filename != null && filename.length() > 0) {

            // Searching from length - 2 skips a trailing dot: "photo.jpg" gives i = 5 and returns
            // "jpg", while "photo." finds no dot and returns "".
            int i = filename.lastIndexOf(".", filename.length() - 2);
            if (-1 == i)
                return "";
            return filename.substring(i + 1, filename.length());
        }
        return null;
    }


    public static void sendFeedbackEmail(Context context) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Light EQ for Android Feedback");

        // LinkedHashMap keeps insertion order, so the body lists the fields in the order they are
        // put here.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("App", context.getString(R.string.app_name));
        data.put("Device", Build.MODEL);
        data.put("Android Version", Build.VERSION.RELEASE);
        data.put("Language", Locale.getDefault().getDisplayLanguage());

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // If the package lookup fails, the Version line is left out of the body.
            data.put("Version", packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException ex) {
        }

        // An empty Message line comes last, so the body ends with a place for the user's text.
        data.put("Message", "");

        String extraText = buildFeedbackBody(data);

        intent.putExtra(Intent.EXTRA_TEXT, extraText);

        context.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    private static String buildFeedbackBody(Map<String, String> data) {

        String extraText = "";
        for (String key : data.keySet()) {
            extraText += key + ": " + data.get(key) + "\n";
        }
        return extraText;
    }
}
