/*
 * Shows one image file full screen with its description underneath, with pinch zoom. The caller
 * passes the file path and the description as intent extras. The image loads asynchronously
 * through ImageLoader, which drives a progress bar and refreshes the zoom attacher once the bitmap
 * is in place.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullscreenImageActivity extends Activity {
    /**
     * Keys for the intent extras: the description text and the local file path.
     */
    public static final String FULLSCREEN_IMAGE_DESCRIPTION_EXTRA = "FULLSCREEN_IMAGE_DESCRIPTION";
    public static final String FULLSCREEN_IMAGE_EXTRA = "FULLSCREEN_IMAGE";
    private ImageView imageView;
    private TextView imageDesc;
    private ProgressBar progress;
    private PhotoViewAttacher attacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built-in icons are shown for an empty or failed load. The image is cached in memory and
        // on disk and rotated by its EXIF data. RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(android.R.drawable.ic_menu_report_image)
                .showImageOnFail(android.R.drawable.stat_notify_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(Settings.MyR.layout.fullscreen_image);
        imageView = (ImageView) findViewById(Settings.MyR.id.imgFullscreen);
        imageDesc = (TextView) findViewById(Settings.MyR.id.lblFullscreenImageDescription);
        progress = (ProgressBar) findViewById(Settings.MyR.id.progress);

        Intent i = getIntent();
        String path = i.getStringExtra(FULLSCREEN_IMAGE_EXTRA);
        String description = i.getStringExtra(FULLSCREEN_IMAGE_DESCRIPTION_EXTRA);

        // A missing description is shown as empty text.
        imageDesc.setText(description == null ? "" : description);

        // The attacher is created before loading starts, and update is called when loading
        // completes so the zoom bounds fit the new drawable.
        attacher = new PhotoViewAttacher(imageView);
        ImageLoader.getInstance().displayImage("file://" + path,
                imageView,
                options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progress.setProgress(0);
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The view shows the failure icon from the options while the progress bar
                        // is hidden.
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progress.setVisibility(View.GONE);
                        attacher.update();
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Converts bytes read into a percentage: 512 of 2048 gives 25.
                        progress.setProgress(Math.round(100.0f * current / total));
                    }
                });
    }
}
