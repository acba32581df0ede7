package com.velberex.narodmon;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/** Picasso-преобразование: обрезает изображение до формата 16:9 по центру по вертикали. */
class Crop16x9Transformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int targetWidth = source.getWidth();
        // Height follows width: 1920 wide gives 1080 tall.
        int targetHeight = targetWidth * 9 / 16;
        int srcX = 0;
        int srcY = (source.getHeight() - targetHeight) / 2;
        // Центрированная обрезка: сохраняем центр изображения, обрезаем поровну сверху и снизу.
        if (srcY + targetHeight > source.getHeight()) {
            // An image already shorter than 16:9 is returned whole, not 16:9.
            srcY = 0;
            targetHeight = source.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(source, srcX, srcY, targetWidth, targetHeight);
        // Picasso expects the source recycled when a new bitmap is returned; createBitmap may
        // return the source itself.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so it must change whenever the crop changes.
        return "169()";
    }
}
