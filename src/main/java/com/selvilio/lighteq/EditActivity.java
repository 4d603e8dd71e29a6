/*
 * Shows a chosen image and lets the user set the strength of an image effect with a seek bar, then
 * save or share the result. onCreate reads a URI string from the intent extra "SelectedImageItem",
 * or finishes if there is none. It loads a screen-sized bitmap, applies the EXIF rotation and
 * hands the bitmap to LceProcessor, which renders into the GPUImageView. Seek bar changes set the
 * processor's intensity and toggle the show-original and save controls. Saving picks a target
 * path, optionally reads the original's metadata, and hands the work to the shared executor. The
 * work then runs in saveWithScale, which reports back by posting its callback to the Handler
 * created in onCreate.
 */
package com.selvilio.lighteq;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvilio.common.AppPreferences;
import com.selvilio.common.BackgroundExecutor;
import com.selvilio.lce.BitmapLoader;
import com.selvilio.lce.LceProcessor;
import com.selvilio.lce.NdkUtil;
import com.selvilio.metadata.Analytics;
import com.selvilio.metadata.FeedbackMailer;
import com.selvilio.metadata.Screen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;

public class EditActivity
    extends Activity {

  /**
   * Built in onCreate with the shared executor and the GPU view. It receives every input bitmap
   * and intensity change, and it does the final processing when a save runs.
   */
  protected LceProcessor processor;
  /**
   * Parsed from the intent string. It is the source for display loading, full-size saving,
   * metadata reading and the default save location.
   */
  protected Uri imageUri;

  ImageButton goHomeButton;
  ImageButton showOriginalButton;
  ImageButton saveButton;
  TextView originalPrompt;
  TextView seekbarValue;
  RelativeLayout seekbarLayout;
  RelativeLayout bottomBar;
  SeekBar lightSeek;
  GPUImageView gpuImageView;
  ImageView originalImageView;
  ProgressDialog savingDialog;
  ProgressBar loadingBar;
  /**
   * Created lazily by getHandler. Because ensureHandler runs in onCreate, the no-argument Handler
   * binds to the main thread's looper, so callbacks posted from executor threads run on the UI
   * thread.
   */
  protected Handler handler;

  /**
   * Holds the most recent show/hide translate animation of the seek bar. While it runs,
   * onProgressChanged leaves the processor's intensity unchanged.
   */
  protected Animation seekAnimation;
  protected Animation promptAnimation;

  ExecutorService executor;

  /**
   * Stays 0 until assigned; saveImage substitutes 2048 in that case. saveWithScale halves the
   * target size of images whose width or height exceeds it.
   */
  int maxTextureSize = 0;
  /**
   * Lower size bounds for the downsampled save path. At or below them, saveWithScale uses
   * processor.saveProcessed instead, and an out-of-memory error at that size ends the retries.
   */
  int minWidth       = 0;
  int minHeight      = 0;

  /**
   * Cleared at the start of each saveWithScale call and set when the bounds cannot be decoded,
   * saveProcessed returns false, or memory runs out at the smallest size.
   */
  boolean saveFailed = false;

  @Override
  protected void onCreate (Bundle savedInstanceState ) {

    // Window features must be requested before setContentView adds content, so this comes first.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_edit);
    // Creates the Handler now, on the main thread, so later posts from background saves land on
    // the UI thread.
    ensureHandler();

    loadingBar = findViewById(R.id.load_imageprocess);
    bottomBar=findViewById(R.id.edit_bottom_bar);
    seekbarLayout = findViewById(R.id.edit_seekbar_layout);
    goHomeButton = findViewById(R.id.edit_go_home);
    showOriginalButton = findViewById(R.id.edit_show_original);
    saveButton = findViewById(R.id.edit_save);
    originalPrompt = findViewById(R.id.original_prompt);
    seekbarValue = findViewById(R.id.edit_seekbar_value);
    lightSeek = findViewById(R.id.edit_light_seek);
    gpuImageView = findViewById(R.id.gpu_imageview);
    originalImageView = findViewById(R.id.edit_originalImageView);
    gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
    executor = BackgroundExecutor.getExecutor();

    processor = new LceProcessor( executor, gpuImageView );
    lightSeek.setProgress(0);

    goHomeButton.setOnClickListener( new GoHomeClickListener( this ) );

    showOriginalButton.setOnTouchListener( new ShowOriginalTouchListener( this ) );

    saveButton.setOnClickListener( new SaveClickListener( this ) );

    // Starts with the unprocessed image fully shown over the GPU view and the show-original button
    // disabled.
    showOriginalButton.setEnabled(false);
    originalImageView.setVisibility(View.VISIBLE);
    originalImageView.setAlpha(1);

    lightSeek.setOnSeekBarChangeListener( new LightSeekChangeListener( this ) );

    // This listener returns false, so the SeekBar still receives and handles every touch event
    // itself.
    lightSeek.setOnTouchListener( new SeekBarTouchListener() );

    Serializable filename=null;
    Intent gotIntent = getIntent();
    if (gotIntent != null) {
      filename = gotIntent.getSerializableExtra( "SelectedImageItem" );
    }
    // The instanceof test also rejects null, so any non-string extra leads to finish().
    if (filename!=null && filename instanceof String) {
      imageUri = Uri.parse( (String) filename );
      // Controls start disabled and the save button hidden while the first image is prepared.
      setControlsEnabled( false );
      showOriginalButton.setImageResource( R.drawable.show_original_on );
      saveButton.setVisibility( View.INVISIBLE );

      Point size = new Point();
      getWindowManager().getDefaultDisplay().getSize( size );
      // The screen's longer side in density-independent units; for example, 1920 pixels at density
      // 3.0 gives a requested bound of 640 for both dimensions.
      int maxDimension = (int) (Math.max( size.x, size.y) / getResources().getDisplayMetrics().density );
      Bitmap bitmap=BitmapLoader.loadSampledBitmap( EditActivity.this, imageUri, maxDimension, maxDimension );
      // EXIF rotation is applied to the pixels here. The bitmap stays unrotated if the EXIF data
      // cannot be read.
      bitmap=applyOrientation( bitmap, imageUri );
      originalImageView.setImageBitmap( bitmap );
      processor.setInputBitmap( bitmap );
      // The processor starts at intensity 50 even though the seek bar shows 0.
      processor.setIntensity( 50 );

      originalPrompt.setVisibility( View.INVISIBLE );
      loadingBar.setVisibility( View.INVISIBLE );
      // The value bubble above the seek bar is invisible until a touch fades it in.
      seekbarLayout.setAlpha( 0 );

      // Posting to the view's queue defers the rest of the loading until after onCreate returns
      // and the view has been through the UI thread's pending work.
      gpuImageView.post( new ImageLoadRunnable( EditActivity.this, imageUri, bitmap ) );
    }
    else {
      finish();
    }

  }

    /**
     * Reads the EXIF orientation of the URI and returns a copy rotated by 90, 180 or 270 degrees.
     * Other orientation values, including flips, leave the pixels unrotated. Every successful path
     * returns a mutable ARGB_8888 copy; on IOException the input bitmap is returned as is.
     */
    private Bitmap applyOrientation(Bitmap bitmap,Uri uri) {
        try {
            int rotation = 0;
            ExifInterface exif;
            // The stream constructor of ExifInterface exists only from API 24. Earlier versions
            // read from uri.getPath(), which works only when that path is a real file path.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                InputStream in = getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
                in.close();
            } else {
                exif = new ExifInterface(uri.getPath());
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

            if (rotation!=0) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Matrix mtx = new Matrix();
                mtx.preRotate(rotation);
                // The rotated copy swaps dimensions for quarter turns; a 400x300 bitmap rotated by
                // 90 becomes 300x400.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);

            }
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Null checks let this run before the views are looked up.
   */
  protected void setControlsEnabled( boolean boolState ) {
    if (null!=lightSeek)        lightSeek.setEnabled(boolState);
    if (null!=showOriginalButton)  showOriginalButton.setEnabled(boolState);
    if (null!=saveButton)       saveButton.setEnabled(boolState);
  }


  /**
   * Same animation with no completion callback.
   */
  protected void animateProgress(
          int fromProgress,
          int toProgress ) {
    animateProgress( fromProgress, toProgress, null, null );
  }

  /**
   * Animate the seek bar progress from the specified starting to ending values. The handler and
   * runnable are passed on to the animation listener.
   */
  protected void animateProgress(
      int fromProgress,
      int toProgress,
      Handler endHandler,
      Runnable endRunnable ) {
    // Animates over 300 ms at a linear rate. Each value goes to SeekAnimatorUpdateListener, and
    // the end handler and runnable go to SeekAnimatorListener.
    ValueAnimator valueAnimator = ValueAnimator.ofInt( fromProgress, toProgress );
    valueAnimator.setDuration( 300 );
    valueAnimator.setInterpolator(new LinearInterpolator());
    valueAnimator.addUpdateListener( new SeekAnimatorUpdateListener(EditActivity.this) );
    valueAnimator.addListener( new SeekAnimatorListener(EditActivity.this, endHandler, endRunnable) );
    // start the animation
    valueAnimator.start();
  }

  // Open main activity back
  protected void openMainActivity() {
    Intent intent = new Intent(EditActivity.this, MainActivity.class);
    // CLEAR_TOP brings an existing MainActivity in the task to the front and closes the activities
    // above it instead of stacking a new copy.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // Must follow startActivity directly to replace the default transition.
    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

  }

  // Show the original image. Hide the seek bar.
  protected void showOriginal() {
    //display the original without processing
    AlphaAnimation fadeAnimation = new AlphaAnimation( 0, 1 );
    fadeAnimation.setDuration( 300 );
    fadeAnimation.setFillAfter( true );
    fadeAnimation.setFillBefore( false );
    // Made visible first, because the fade only changes the drawn alpha; fillAfter keeps it fully
    // opaque afterwards.
    originalImageView.setVisibility(View.VISIBLE);
    originalImageView.startAnimation(fadeAnimation);
    showOriginalButton.setImageResource(R.drawable.show_original_on);

    //display prompt text
    promptAnimation = new AlphaAnimation(0,1);
    promptAnimation.setDuration(300);
    promptAnimation.setFillAfter(true);
    promptAnimation.setFillBefore(false);

    originalPrompt.setVisibility(View.VISIBLE);
    originalPrompt.startAnimation(promptAnimation);

    //hide the seek bar
    int barHeight=bottomBar.getHeight();
    float seekY=lightSeek.getY();

    // Slides the seek bar from its current Y offset down by the bottom bar's height. Because it is
    // stored in seekAnimation, progress changes during the slide do not reach the processor.
    seekAnimation=new TranslateAnimation( 0,0,seekY,barHeight );
    seekAnimation.setFillAfter(true);
    seekAnimation.setFillBefore(false);
    seekAnimation.setDuration(300);
    lightSeek.startAnimation(seekAnimation);
  }

  // Hide the original image. Show the seek bar.
  protected void hideOriginal() {
    //show the processed image
    AlphaAnimation fadeAnimation = new AlphaAnimation( 1, 0 );
    fadeAnimation.setDuration( 300 );
    fadeAnimation.setFillAfter( true );
    fadeAnimation.setFillBefore( false );
    // Stays VISIBLE; the fade to 0 with fillAfter is what hides it.
    originalImageView.setVisibility( View.VISIBLE );
    originalImageView.startAnimation( fadeAnimation );

    promptAnimation = new AlphaAnimation( 1, 0 );
    promptAnimation.setDuration( 300 );
    promptAnimation.setFillAfter( true );
    promptAnimation.setFillBefore( false );

    // hide prompt
    originalPrompt.startAnimation( promptAnimation );

    showOriginalButton.setImageResource( R.drawable.show_original_off );

    int barHeight = bottomBar.getHeight();

    seekAnimation = new TranslateAnimation( 0, 0, barHeight, 0 );
    seekAnimation.setFillAfter( true );
    // fillBefore keeps the bar at the lowered offset until the slide back up starts.
    seekAnimation.setFillBefore( true );
    seekAnimation.setDuration( 300 );
    lightSeek.startAnimation( seekAnimation );
  }

  @SuppressWarnings( "ResourceType" )
  protected void onProgressChanged( SeekBar seekBar, int progress, boolean boolFromUser ) {

    // The displayed number uses the default locale's digits.
    String stringText=String.format(Locale.getDefault(), "%d", progress);
    seekbarValue.setText(stringText);

    // At progress 0 the processed and original images look alike, so show-original is disabled,
    // its icon set to "on" and save hidden. Any nonzero value reverses all three.
    showOriginalButton.setEnabled( progress!=0 );
    saveButton.setVisibility( progress==0 ? View.INVISIBLE : View.VISIBLE );
    // seekAnimation is null before the first show/hide, so early changes always update the
    // intensity.
    if (null==seekAnimation||seekAnimation.hasEnded()) {
      processor.setIntensity(progress);
    }

    showOriginalButton.setImageResource(progress==0 ? R.drawable.show_original_on
                                                    : R.drawable.show_original_off);


  }

  /**
   * A press positions the value bubble over the finger and fades it in; moves only reposition it,
   * and release repositions it and fades it out.
   */
  protected void onTouchDown( float rawX, float rawY ) {

    moveSeekbarThumb( rawX, rawY );
    fadeInSeekbar();
  }

  protected void onTouchMove( float rawX, float rawY ) {

    moveSeekbarThumb( rawX, rawY );
  }

  protected void onTouchUp( float rawX, float rawY ) {

    moveSeekbarThumb( rawX, rawY );
    fadeOutSeekbar();
  }

  /**
   * Animates from the current value back to 50 over 300 ms; the animator listener drives the
   * progress.
   */
  protected void resetProgress() {
    animateProgress( lightSeek.getProgress(), 50 );
  }

  class SeekBarTouchListener
          implements View.OnTouchListener {
    /**
     * Time of the previous release; 0 only until the first release.
     */
    private long lastTouchTime = 0;
    private long thisTouchTime = 0;

    @Override
    public boolean onTouch( View view, MotionEvent motionEvent ) {
      float rawX = motionEvent.getRawX();
      float rawY = motionEvent.getRawY();
      switch( motionEvent.getAction() ) {
        case MotionEvent.ACTION_MOVE:
          onTouchMove( rawX, rawY );
          break;

        case MotionEvent.ACTION_DOWN:
          onTouchDown( rawX, rawY );
          break;

        // For example, releases at 1000 ms and 1150 ms differ by 150, which is under 200, so the
        // progress resets. Each release then becomes the new reference time.
        case MotionEvent.ACTION_UP:
          // a second release within 200 ms resets the progress
          if( 0 == lastTouchTime ) {
            lastTouchTime = System.currentTimeMillis();
          }
          else {
            thisTouchTime = System.currentTimeMillis();
            if ( thisTouchTime -lastTouchTime < 200 ){
              resetProgress();

            }
            lastTouchTime = thisTouchTime;
            thisTouchTime = 0;
          }
          onTouchUp( rawX, rawY );
          break;
      }

      // Returning false leaves the event unconsumed so the SeekBar keeps its normal dragging.
      return false;
    }
  }


  /**
   * Centres the value bubble on the touch X, clamped to the padded track. For example, with the
   * bar at screen x 100, padding 20 on each side, width 500 and a 60-wide bubble, touches at 50,
   * 300 and 700 give bubble X 90, 270 and 550.
   */
  protected void moveSeekbarThumb( float rawX, float rawY ) {
    int[] loc = new int[2];
    lightSeek.getLocationOnScreen( loc );
    int seekBarPadLeft = lightSeek.getPaddingLeft();
    int seekBarPadRight = lightSeek.getPaddingRight();
    if( rawX < loc[0] + seekBarPadLeft ) {
      seekbarLayout.setX( loc[0] + seekBarPadLeft - seekbarLayout.getWidth() / 2 );
    }
    else if( rawX > loc[0] + lightSeek.getWidth() - seekBarPadRight ) {
      seekbarLayout.setX( loc[0] + lightSeek.getWidth() - seekBarPadRight - seekbarLayout.getWidth() / 2 );
    }
    else {
      seekbarLayout.setX( rawX - seekbarLayout.getWidth() / 2 );
    }
  }

  /**
   * Maps progress 0..100 onto the padded track and moves the bubble there. For example, progress
   * 50 with the bar at x 100, padding 20 and width 500 gives 100 + 20 + 460 × 0.5 = 350.
   */
  protected void moveSeekbarToProgress( int progress ) {
    int[] loc = new int[2];
    lightSeek.getLocationOnScreen( loc );
    int x1 = loc[0];
    int y1 = 0;
    x1 += lightSeek.getPaddingLeft();
    x1 += ( lightSeek.getWidth() - lightSeek.getPaddingLeft() - lightSeek.getPaddingRight() ) * (progress / 100.0f);
    moveSeekbarThumb( x1, y1 );
  }

  /**
  * Fade in the seekbar layout.
  */
  protected void fadeInSeekbar() {
    if( null != seekbarLayout ) {
      Animation anim = new AlphaAnimation( 0, 1 );
      anim.setDuration( 300 );
      anim.setFillAfter( true );
      anim.setFillBefore( false );
      // onCreate set the view's alpha to 0, and an AlphaAnimation only scales the view's own
      // alpha, so it must be 1 for the fade-in to show.
      seekbarLayout.setAlpha( 1 );
      seekbarLayout.startAnimation( anim );
    }
  }

  /**
   * Fade out the seekbar layout.
   */
  protected void fadeOutSeekbar() {
    if( null != seekbarLayout ) {
      Animation anim = new AlphaAnimation( 1, 0 );
      anim.setDuration( 300 );
      anim.setFillAfter( true );
      anim.setFillBefore( false );
      // Leaves the view's alpha at 1; fillAfter is what keeps the bubble hidden after the fade.
      seekbarLayout.startAnimation( anim );
    }
  }

  protected void onSaveClicked() {
    // Maps the stored preference to a save mode. Replacing the original falls back to the menu
    // when canReplaceOriginal is false.
    AppPreferences.SaveOption saveOption = AppPreferences.getSaveOption( this );

    switch( saveOption ) {
      case SaveOptionReplaceOriginal: {
        // if not permissions for replace original, open the prompt with the other options
        if( canReplaceOriginal() ) {
          saveImage(SAVE_ORIGINAL);
        }
        else {
          showSaveMenu();
        }
        break;
      }

      case SaveOptionSaveToNewPhoto: {
        saveImage( SAVE_NEW );
        break;
      }

      case SaveOptionShareImage: {
        // SaveResultCallback shares the image once the background save has written it.
        saveImage( SHARE_TEMP );
        break;
      }

      case SaveOptionDisplayPrompt: {
        showSaveMenu();
        break;
      }
    }
  }

  protected void showSaveMenu() {
    // Anchored to the save button; SaveMenuItemClickListener handles the chosen entry.
    PopupMenu popupMenu = new PopupMenu( this, saveButton );
    popupMenu.getMenuInflater().inflate( R.menu.menu_save, popupMenu.getMenu() );
    popupMenu.setOnMenuItemClickListener( new SaveMenuItemClickListener(this) );

    // remove the replace original option if it isn't available
    if( !canReplaceOriginal() ) {
      popupMenu.getMenu().removeItem( R.id.save_original );
    }

    popupMenu.show();
  }

  // Share the processed image
  final void shareImage() {
    //create the send intent
    Intent shareIntent =
            new Intent(android.content.Intent.ACTION_SEND);

    //set the type
    shareIntent.setType("image/jpg");

    //add the message
    shareIntent.putExtra(Intent.EXTRA_TEXT,
            "Shared from LightEQ: https://play.google.com/store/apps/details?id=com.example.lighteq");
    shareIntent.setType("*/*");

    File imageDirectory = new File(getCacheDir(), "images");
    File imagePath = new File(imageDirectory, "image.jpg");
    // The authority, package name plus ".provider", must match a FileProvider declared for the
    // app, and the cache images folder must be among its shared paths.
    Uri contentUri=FileProvider.getUriForFile(EditActivity.this,
            getApplicationContext().getPackageName() + ".provider",
            imagePath);

    shareIntent.putExtra(Intent.EXTRA_STREAM,contentUri);



    //start the chooser for sharing
    startActivity(Intent.createChooser(shareIntent, "Share image using"));
  }

  /**
   * True only when the URI resolves to a file path, the extension is jpg or jpeg in any case, and
   * the file is writable. For example, "a.JPEG" passes the extension check and "a.png" does not.
   */
  protected boolean canReplaceOriginal() {
    boolean boolCanReplace = true;

    // use the original file if available
    String stringCurrentPath = FeedbackMailer.getPathFromUri( this, imageUri );
    if( null == stringCurrentPath ) {
      // no path
      boolCanReplace = false;
    }
    else {
      // check file format
      String stringExtension = FeedbackMailer.getFileExtension( stringCurrentPath );
      if( null == stringExtension || !( stringExtension.equalsIgnoreCase( "jpg" ) || stringExtension.equalsIgnoreCase( "jpeg" ) ) ) {
        // extension isn't supported
        boolCanReplace = false;
      }
      else {
        File file = new File( stringCurrentPath );
        if( !file.canWrite() ) {
          // no write access
          boolCanReplace = false;
        }
      }
    }
    return boolCanReplace;
  }

  protected void showSavingDialog() {
    // Built once and reused until dismissed. It cannot be cancelled, so it stays up until
    // dismissSavingDialog runs.
    if( null == savingDialog ) {
      savingDialog = new ProgressDialog( this );
      savingDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
      savingDialog.setMessage( getResources().getString( R.string.edit_saving_prompt ) );
      savingDialog.setIndeterminate( true );
      savingDialog.setCancelable( false );
    }

    savingDialog.show();
  }

  protected void dismissSavingDialog() {
    if( null != savingDialog ) {
      savingDialog.dismiss();
      // Cleared so the next save builds a fresh dialog.
      savingDialog = null;
    }
  }

  final static int SAVE_NEW = 1;
  final static int SAVE_ORIGINAL = 0;
  final static int SHARE_TEMP = 2;

  // Save the processed image
  protected void saveImage( int saveMode ) {
    // Sharing writes a temporary file without the progress dialog.
    if (SHARE_TEMP!=saveMode){
      showSavingDialog();
    }
    // Null when the URI has no file path; originalFile then stays null.
    String stringNewPath = FeedbackMailer.getPathFromUri( this, imageUri );
    File originalFile = null;
    if( null != stringNewPath ) {
      originalFile = new File( stringNewPath );
    }

    // get the path for saving the file. the save the file
    if( SAVE_ORIGINAL != saveMode || !originalFile.canWrite() ) {
      if (SHARE_TEMP==saveMode) {
        File imageDirectory = new File(getCacheDir(), "images");
        imageDirectory.mkdirs();
        // The same cache file is reused by every share, so each share overwrites the previous one.
        File imagePath = new File(imageDirectory + "/image.jpg");
        stringNewPath = imagePath.getAbsolutePath();
      }
      else {
        // find a good folder to save the file in
        File folder;
        if (null != originalFile) {
          folder = originalFile.getParentFile();
        } else {
          folder = null;
        }

        // Saves next to the original when its folder is writable, otherwise in the public Pictures
        // directory.
        boolean boolGoodFolder = folder != null && folder.canWrite();

        if (!boolGoodFolder) {
          // stick in the gallery directory
          folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        }

        // get the new file name
        String stringNewFileName;
        if (null == stringNewPath) {
          stringNewFileName = imageUri.getLastPathSegment();
        } else {
          File file = new File(stringNewPath);
          stringNewFileName = file.getName();
        }

        String stringName = stringNewFileName;
        // dotIndex > 0 keeps names that start with a dot, such as ".x", whole instead of stripping
        // them to nothing.
        int dotIndex = stringNewFileName.lastIndexOf('.');
        if (dotIndex > 0) {
          stringName = stringNewFileName.substring(0, dotIndex);
        }
        String stringExt = "jpg";
        int count = 2;
        // The extension is always jpg. For example, "IMG_1.png" becomes "IMG_1.jpg", and if that
        // exists, "IMG_1~2.jpg", then "IMG_1~3.jpg" and so on.
        stringNewPath = folder.getPath() + File.separator + stringName + "." + stringExt;

        // try not to override an existing file
        while (new File(stringNewPath).exists()) {
          stringNewPath = folder.getPath() + File.separator + stringName +
                  String.format("~%d.jpg", count++);
        }
      }
    }

    // prepare the callback for save completion
    Runnable saveDoneRunnable = new SaveResultCallback( EditActivity.this, saveMode, originalFile );

    // can't downsample unless maxTextureSize is set. Shouldn't happen, but if it does, just set to 2048.
    if( 0 == maxTextureSize ) {
      Log.e( EditActivity.class.getSimpleName(), "maxTextureSize==0.  Defaulting to 2048" );
      maxTextureSize = 2048;
    }

    // if preferences are set to preserve image metadata, load the metadata from the original
    final IImageMetadata iImageMetadata;
    // Metadata is read from the content stream before the background work starts. A read failure
    // continues the save without metadata, and try-with-resources closes the stream either way.
    if( AppPreferences.getPreserveMetadata( this ) ) {
      IImageMetadata metadata;
      try( InputStream inputStream = getContentResolver().openInputStream( imageUri ) ) {
        metadata = Sanselan.getMetadata( inputStream, imageUri.getLastPathSegment() );
      } catch( IOException | ImageReadException e ) {
        e.printStackTrace();
        metadata = null;
      }
      iImageMetadata = metadata;
    }
    else {
      iImageMetadata = null;
    }

    // now that the callback is prepared, start the save on the executor.
    executor.execute( new ImageMetadataRunnable(
                         EditActivity.this,
                         stringNewPath,
                         iImageMetadata,
                         saveDoneRunnable ) );
  }

  /**
   * Repeats the onCreate loading steps for the same URI and moves the seek bar back to 0.
   */
  final void reloadImage() {
    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize( size );
    int maxDimension = (int) (Math.max(size.x, size.y) / getResources().getDisplayMetrics().density);
    Bitmap bitmap=BitmapLoader.loadSampledBitmap(EditActivity.this,imageUri,maxDimension,maxDimension);
    bitmap=applyOrientation(bitmap,imageUri);
    originalImageView.setImageBitmap(bitmap);
    processor.setInputBitmap(bitmap);
    lightSeek.setProgress(0);

  }

  /**
   * Save the image, preserving metadata if provided.
   */
  void saveWithScale( String stringSaveAsPath,
                      IImageMetadata iImageMetadata,
                      int reductionFactor,
                      Runnable callback ) {

    InputStream inputStream=null;

    // reset saved failed flag
    saveFailed = false;

    // Determine the approximate size of the image to save.
    int sampledWidth = 0;
    int sampledHeight = 0;

    try {
      inputStream = getContentResolver().openInputStream( imageUri );

      // Decode bounds only to save memory.
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      // Only outWidth and outHeight are filled in; no pixel memory is allocated for this pass.
      bitmapOptions.inJustDecodeBounds = true;

      BitmapFactory.decodeStream( inputStream, null, bitmapOptions );
      inputStream.close();

      // Make sure the bounds were decoded
      if( bitmapOptions.outWidth <= 0 || bitmapOptions.outHeight <= 0 ) {
        saveFailed = true;
        if (null != callback) {
          // run the callback if provided
          Handler handler = getHandler();
          handler.post(callback);
        }
        return;
      }

      // Apply the reduction factor, account for half-width set up for GPU
      if( bitmapOptions.outWidth > maxTextureSize ||
              bitmapOptions.outHeight > maxTextureSize ) {
        sampledWidth = bitmapOptions.outWidth / 2 / reductionFactor;
        sampledHeight = bitmapOptions.outHeight / 2 / reductionFactor;
      }
      else {
        sampledWidth = bitmapOptions.outWidth / reductionFactor;
        sampledHeight = bitmapOptions.outHeight / reductionFactor;
      }
    } catch ( IOException e ) {
      Handler handler = getHandler();
      // An open or read error posts the callback wrapped in NullSafeRunnable and stops the save.
      handler.post(new NullSafeRunnable(EditActivity.this, callback));
      return;
    }

    // Scale the bitmap
    try {
      Bitmap bitmapToScale, bitmapToSave;
      bitmapToScale = null;
      bitmapToSave = null;

      // Requests a collection before the large bitmap allocations below.
      System.gc();

      if( sampledWidth > minWidth && sampledHeight > minHeight ) {
        // Load the image for processing
        bitmapToScale = BitmapLoader
            .loadSampledBitmap( EditActivity.this, imageUri, sampledWidth, sampledHeight );
        // The EXIF rotation is applied so the saved pixels face the same way as the displayed
        // image.
        bitmapToScale=applyOrientation(bitmapToScale, imageUri);

        // Scale the image in half.
        Bitmap bitmapScaledHalf = Bitmap.createScaledBitmap(
            bitmapToScale,
            bitmapToScale.getWidth() / 2,
            bitmapToScale.getHeight() / 2,
            true);

        // Process the scaled half-size bitmap
        bitmapToSave = NdkUtil.getLceBitmap( bitmapScaledHalf );

        // Free the scaled half-size bitmap
        bitmapScaledHalf.recycle();
        bitmapScaledHalf = null;

        // Call for GC again
        System.gc();

        // save the image
        this.processor.processAndSave( bitmapToScale,
                                       bitmapToSave,
                                       true,
                                       stringSaveAsPath,
                                       iImageMetadata,
                                       90,
                                       this,
                                       callback,
                                       getHandler() );
      }
      else {
        // load the original and apply the effects
        if( !this.processor.saveProcessed(
                stringSaveAsPath,
                iImageMetadata,
                90,
                this,
                callback,
                getHandler() ) ) {
          saveFailed = true;
        }
      }
    }

    catch ( OutOfMemoryError oom ) {
      // try again with a scaling factor applied
      Log.e( "Light EQ",
              String.format( "Out of memory exception attempting to save at downsampling factor %d",
                      reductionFactor ) );

      if( sampledWidth > minWidth && sampledHeight > minHeight ) {
        executor.execute(
            new ScaledMetadataRunnable(
                EditActivity.this,
                stringSaveAsPath,
                iImageMetadata,
                reductionFactor,
                callback ) );
      }
      else {
        saveFailed = true;
        if( null != callback ) {
          Handler handler = getHandler();
          handler.post( callback );
        }
      }
    }
  }

  protected void ensureHandler() {
    getHandler();
  }

  /**
   * Not synchronized; the Handler binds to whichever thread first calls this, which ensureHandler
   * makes the main thread.
   */
  public Handler getHandler() {
    if( null == handler ) {
      handler = new Handler();
    }
    return handler;
  }


  @Override
  protected void onResume() {
    super.onResume();

    // Track the screen view
    Analytics.sendScreenView(Screen.EDIT);
  }

  @Override
  public void onBackPressed() {
    // The default back handling finishes this activity, and then the main screen is started
    // explicitly through ActivityNavigator.
    super.onBackPressed();
    ActivityNavigator.startMain(this);
  }
}
