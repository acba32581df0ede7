/*
 * Shows one image, loaded from the "link" URL in the launching intent, in a fullscreen view with
 * back and save buttons that hide themselves four seconds after they appear. The buttons'
 * visibility lives in controlsVisible, which is changed only by toggleControls and by onCreate;
 * the countdown timer and the image tap handler both go through toggleControls. Saving runs
 * through checkStoragePermission, which either calls saveImage at once or asks for write-storage
 * access with request code 1, and onRequestPermissionsResult then calls saveImage if access was
 * granted. While the image loads, or if loading fails, Picasso shows an icon centred on a black
 * 16:9 bitmap built by createPaddedBitmap.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * onCreate overwrites these with the intent extras, which come back null when an extra is
     * missing, so the empty defaults remain only when there is no intent.
     */
    private String title = "", message = "", link = "";
    private ImageView imageView;
    /**
     * Value of the "time" extra, or 0 when it is absent; saveImage uses it in the file name and
     * falls back to the current time when it is 0.
     */
    private long time;
    private CountDownTimer hideTimer;
    private boolean controlsVisible = true;
    private FloatingActionButton backFab, saveFab;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity loads, including the dialog strings, goes through the
        // context returned by LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one checkStoragePermission uses. An empty grantResults array, as happens
        // when the request is interrupted, counts as a denial.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                AppUtils.logMessage("ImageView", "permission denied");
                AppUtils.showToast(this, "PERMISSION DENIED");
            }
        }
    }

    /**
     * Hides both buttons whenever they are visible, whatever target is. When they are hidden,
     * target false shows them and returns true, while target true leaves them hidden. The result
     * is true only when the buttons were just shown, so a tap on visible buttons hides them and
     * does not restart the timer.
     */
    private boolean toggleControls(boolean target) {
        if (controlsVisible) {
            saveFab.setVisibility(View.GONE);
            backFab.setVisibility(View.GONE);
            controlsVisible = false;
        } else if (!target) {
            saveFab.setVisibility(View.VISIBLE);
            backFab.setVisibility(View.VISIBLE);
            controlsVisible = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.applyTheme(this, false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.ivaImage);
        backFab = findViewById(R.id.ivaBackFab);
        saveFab = findViewById(R.id.ivaSaveFab);
        backFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });
        // One-shot four-second timer: the interval equals the total, so onTick has no work to do,
        // and onFinish can only hide the buttons and never show them.
        hideTimer = new CountDownTimer(4000L, 4000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                toggleControls(true);
            }
        };
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleControls(false)) {
                    // Cancelling first and then starting restarts the full four seconds, so a
                    // countdown left over from before cannot hide the freshly shown buttons early.
                    hideTimer.cancel();
                    hideTimer.start();
                }
            }
        });
        // Start with the buttons shown and the flag in step with them, so the first timer run has
        // something to hide.
        controlsVisible = true;
        backFab.setVisibility(View.VISIBLE);
        saveFab.setVisibility(View.VISIBLE);
        hideTimer.cancel();
        hideTimer.start();
        Intent intent = getIntent();
        if (intent != null) {
            link = intent.getStringExtra("link");
            title = intent.getStringExtra("title");
            message = intent.getStringExtra("message");
            time = intent.getLongExtra("time", 0);
            // With a null or empty link, nothing is loaded.
            if (link != null && !link.isEmpty()) {
                // This paint is passed to createPaddedBitmap to draw both the placeholder icon and
                // the error icon.
                Paint bff = new Paint();
                bff.setColor(Color.WHITE);
                Picasso.get().load(link)
                        .error(new BitmapDrawable(getResources(), createPaddedBitmap(ImageViewActivity.this, R.drawable.ic_error_outline, bff)))
                        .placeholder(new BitmapDrawable(getResources(), createPaddedBitmap(ImageViewActivity.this, R.drawable.ic_file_download, bff)))
                        .tag(Integer.valueOf(10)).into(imageView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveImage() {
        if (imageView != null) {
            // The cast relies on the view holding a BitmapDrawable, which the placeholder and
            // error images set above are. The size check skips a bitmap with zero width or height.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                // File name example: time 12345 gives "narodmon_12345"; when time is 0 the current
                // Unix time in seconds is used instead.
                ShareHelper.saveBitmap(this, bitmap, "narodmon_" + (time != 0 ? (time + "") : (System.currentTimeMillis() / 1000L + "")), "");
            }
        }
    }

    private void checkStoragePermission() {
        // If access is already granted, the method skips straight to saveImage.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On Lollipop and later, an explanatory dialog comes first and only its OK button
            // makes the request; older versions request directly. Both paths use code 1, which
            // onRequestPermissionsResult matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ReqWriteStorageTitle);
                builder.setMessage(R.string.ReqWriteStorage);
                builder.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ImageViewActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Because the dialog is not cancelable, it can only be closed through one of its
                // two buttons.
                builder.setCancelable(false);
                // If show throws, the failure is only logged, so no permission request is made and
                // nothing is saved.
                try {
                    builder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("ImageView", "error show permission dialog");
                }
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else
            saveImage();
    }

    private Bitmap createPaddedBitmap(Context context, int resource, Paint ff) {
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resource);
        // The height is three times the icon width, and the width turns that into 16:9. A 48-px
        // icon gives a 256 x 144 bitmap. Integer division rounds down, so a 50-px icon gives 266 x
        // 150.
        int h = b.getWidth() * 3;
        int w = h * 16 / 9;
        // RGB_565 has no alpha channel, so after drawColor the whole background is opaque black,
        // including behind any transparent parts of the icon.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(b, (bitmap.getWidth() - b.getWidth()) / 2, (bitmap.getHeight() - b.getHeight()) / 2, ff);
        return bitmap;
    }
}
