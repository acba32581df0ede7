/*
 * Android helpers that hand content to other apps or the system. A bitmap can be written as PNG to
 * cache/images and shared through a FileProvider URI, saved to the media store, or stamped with a
 * text watermark. A device summary goes out through a chooser, and arbitrary text goes to the
 * clipboard. Failures are reported as toasts, and every method reads string resources, so each
 * needs a live Context.
 */
package com.velberex.narodmon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

final class ShareHelper {
    /**
     * A null context or bitmap returns silently, without a toast. The stream is closed before the
     * URI is built so the receiver reads a complete file, and getUriForFile only accepts files
     * under paths configured for that provider authority.
     */
    static void shareBitmap(Context context, Bitmap bitmap, String subject, String message) {
        if (context != null && bitmap != null) {
            try {
                File dir = new File(context.getCacheDir(), "images");
                dir.mkdirs();
                if (dir.exists()) {
                    // Names have one-second resolution and a 12-hour hour field, so two shares in
                    // the same second, or twelve hours apart at the same clock time, write the
                    // same file and the later one overwrites it.
                    String fileName = AppUtils.formatDate(new Date(), "yyyy_MM_dd_hh_mm_ss") + ".png";
                    FileOutputStream stream = new FileOutputStream(dir + "/" + fileName);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                    Uri uri = FileProvider.getUriForFile(context, "com.velberex.narodmon.fileprovider", new File(dir, fileName));
                    if (uri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        // Without this grant the receiving app could not open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(uri, context.getContentResolver().getType(uri));
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
                        shareIntent.putExtra("android.intent.extra.TEXT", message);
                        context.startActivity(Intent.createChooser(shareIntent, ""));
                        return;
                    }
                    AppUtils.showToast(context, context.getResources().getString(R.string.shErrorShare));
                    return;
                }
                AppUtils.showToast(context, context.getResources().getString(R.string.shErrorShare));
            } catch (IOException e) {
                AppUtils.logMessage("ShareHelper", "IOException in ShareBitmap");
                AppUtils.showToast(context, context.getResources().getString(R.string.shErrorShare));
            }
        }
    }

    /**
     * insertImage returns null when the media store rejects the image, and that case is reported
     * as a failed save.
     */
    static void saveBitmap(Context context, Bitmap bitmap, String title, String description) {
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, description);
        if (url == null || url.isEmpty()) {
            AppUtils.logMessage("ShareHelper", "error then save image");
            AppUtils.showToast(context, context.getResources().getString(R.string.shErrorSave));
            return;
        }
        AppUtils.showToast(context, context.getResources().getString(R.string.shSuccessSave));
    }

    static Bitmap addWatermark(Context context, Bitmap original) {
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0.0f, 0.0f, null);
        TextPaint paint = new TextPaint();
        paint.setColor(Color.GRAY);
        paint.setAlpha(128);
        paint.setAntiAlias(true);
        float height = original.getHeight();
        RectF bounds = new RectF();
        // The box covers the right quarter of the width and the bottom 1/25 of the height: for
        // 1000x800, left 750, right 1000, top 768, bottom 800. fitTextSize sizes the text to that
        // box, and the baseline is placed at top, so the glyphs sit just above that line.
        bounds.left = original.getWidth() - (original.getWidth() / 4);
        bounds.right = original.getWidth();
        bounds.bottom = height;
        bounds.top = bounds.bottom - (bounds.bottom / 25.0f);
        String watermark = context.getResources().getString(R.string.waterMarkText2);
        AppUtils.fitTextSize(paint, bounds, watermark);
        canvas.drawText(watermark, bounds.left, bounds.top, paint);
        return result;
    }

    static void shareDevice(Context context, DeviceItem device, int sensorCount) {
        // A count of 0 shares nothing. mine equal to 1 selects the own-device message and any
        // other value the public one, both formatted with name, count and login.
        if (sensorCount != 0) {
            String message;
            if (device.mine == 1) {
                message = context.getResources().getString(R.string.mpShareTextMy, new Object[]{device.name, sensorCount, AppUtils.getLogin(context)});
            } else {
                message = context.getResources().getString(R.string.mpShareTextPublic, new Object[]{device.name, sensorCount, AppUtils.getLogin(context)});
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", message);
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.btnShare)));
        }
    }

    static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getResources().getString(R.string.shareCodeTitle), text));
        }
    }
}
