package com.selvilio.metadata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selvilio.lighteq.R;

import support.LowRatingListener;
import support.RatingListener;

/**
 * Manages an app-rating prompt whose state lives in a preferences file named after the package.
 * That state is a disabled flag, the last seen version code, an access count and a savedOnce flag
 * that this class only reads. recordAccess counts uses and shows the dialog once the target is
 * reached and savedOnce is true. The button handler sends high ratings to the store and low ones
 * to a feedback dialog or listener; it also disables or postpones the prompt.
 */
public class RatingDialog implements DialogInterface.OnClickListener{

    static final String TAG = RatingDialog.class.getSimpleName();

    final Context context;
    SharedPreferences preferences;
    private AlertDialog dialog;

    private RatingBar ratingBar;
    private View dialogView;
    private TextView messageView;

    private String title = null;
    private String message = null;

    /**
     * Ratings below this value count as low; with the default of 4, 3.5 stars is low and 4 stars
     * goes to the store.
     */
    int threshold = 4;
    /**
     * When true, RatingChangeListener opens the store as soon as the stars reach the threshold,
     * and the Ok button no longer opens it.
     */
    boolean openStoreDirectly = false;

    private LowRatingListener lowRatingListener;
    RatingListener ratingListener;


    public RatingDialog(Context context) {
        this.context = context;
        // The file is named after the package and is separate from AppPreferences' store;
        // disablePrompt and resetForVersion open the same file.
        preferences = this.context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private void buildDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.stars, null);

        String title_f = title == null? "How would you like to rate us ?": title;
        String message_f = message == null ? "Tap the number of stars you would give us on a scale of 1-5.": message;

        messageView = dialogView.findViewById(R.id.text_content);
        messageView.setText(message_f);

        ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));

        this.dialog = builder.setTitle(title_f).setView(dialogView)
                .setNegativeButton("Not Now", this)
                .setPositiveButton("Ok", this)
                .setNeutralButton("Never", this).create();
    }

    public void checkVersion() {
        // If the package lookup fails, version_number stays 0 and cannot exceed the default of 1,
        // so nothing is reset.
        final int last_version = preferences.getInt("versionNumber", 1);
        int version_number = 0;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version_number = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // A newer version code clears the disabled flag, so a user who chose Never is asked again
        // after an update.
        if (version_number > last_version) {
            resetForVersion(version_number);
        }
    }

    private void disablePrompt() {
        SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        e.putBoolean("disabled", true);
        e.apply();
    }

    private void resetForVersion(int new_version_number) {
        SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        e.putBoolean("disabled", false);
        e.putInt("versionNumber", new_version_number);
        e.apply();
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity
     * handles it.
     */
    final void openStore() {

        final String app_package_name = context.getPackageName();

        try {
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name)));
        }
    }

    public void show() {

        // After Ok or Never has set disabled, show does nothing until checkVersion sees a newer
        // version.
        boolean disabled = preferences.getBoolean("disabled", false);

        if (!disabled) {
            buildDialog();
            this.dialog.show();
        }
    }

    public void recordAccess(int target_access_number){

        buildDialog();

        SharedPreferences.Editor e = preferences.edit();
        int number_of_access = preferences.getInt("numOfAccess", 0);

        boolean once_save = preferences.getBoolean("savedOnce", false);

        // The count is incremented and saved on every call, whether or not the dialog appears. For
        // example, with a target of 5, the fifth call shows the dialog if savedOnce is true.
        number_of_access++;
        e.putInt("numOfAccess", number_of_access);
        e.apply();

        if (number_of_access >= target_access_number && once_save) {
            show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(which == AlertDialog.BUTTON_POSITIVE){

            // Without a low-rating listener, a built-in dialog asks for feedback, and its Ok
            // button opens the email chooser.
            if(this.ratingBar.getRating() < threshold){
                if(lowRatingListener == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle("Can you tell us how we could improve ?")
                            .setMessage("Your feedback is very important. Help us make the best it can be.")
                            .setPositiveButton("Ok", new FeedbackClickListener(this))
                            .setNegativeButton("Not Now", null);
                    AlertDialog feedbackDialog = builder.create();
                    feedbackDialog.show();
                }
                else {
                    this.lowRatingListener.onLowRating((int) this.ratingBar.getRating());
                }
            }
            else {
                // When openStoreDirectly is true, the rating change listener has already opened
                // the store, so it is not opened a second time.
                if(!openStoreDirectly) {
                    this.openStore();
                }
            }

            // Pressing Ok disables the prompt whatever the rating was.
            this.disablePrompt();

            if(ratingListener != null){
                ratingListener.onRating((int) this.ratingBar.getRating());
            }
        }
        if(which == AlertDialog.BUTTON_NEUTRAL){
            this.disablePrompt();
        }
        // Not Now resets the access count, so recordAccess must reach the target again before the
        // next prompt.
        if(which == AlertDialog.BUTTON_NEGATIVE) {
            SharedPreferences.Editor e = preferences.edit();
            e.putInt("numOfAccess", 0);
            e.apply();
        }
        this.dialog.hide();
    }

    public RatingDialog setThreshold(int threshold){
        this.threshold = threshold;
        return this;
    }
}
