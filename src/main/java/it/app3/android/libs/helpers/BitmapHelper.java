/*
 * Loads an image file scaled and center-cropped to an exact width and height. It first reads only
 * the bounds to pick a power-of-two sample size, then decodes at that size. Next it scales so the
 * image covers the target while keeping its aspect ratio, and finally crops the centre. Returns
 * null when decoding fails.
 */
package it.app3.android.libs.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class BitmapHelper {

    private static final String TAG = "BitmapHelper";

    public static Bitmap resizeAndCropImage(String filePath, int width, int height) {
        Bitmap image;
        BitmapFactory.Options opt;

        Log.v(TAG, "resize and crop image to size " + width + "x" + height);

        // original size
        opt = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);

        Log.v(TAG, "original image size " + opt.outWidth + "x" + opt.outHeight);

        // serve un upsize?
        boolean upSize = (opt.outWidth < width || opt.outHeight < height);

        // trovo il sample size necessario per ridurre l'immagine già in fase di decodifica
        int sampleSize = 1;
        // Doubles the sample size while halving again would still leave both sides larger than the
        // target, so the decoded image is never smaller than needed. For 1000x800 to 100x100,
        // sizes 2 and 4 pass (500x400, 250x200), but 8 fails since 800/8 is not above 100, giving
        // 4.
        while (height < opt.outHeight / (sampleSize * 2) && width < opt.outWidth / (sampleSize * 2)) {
            sampleSize *= 2;
        }

        // recupero l'immagine con il sampleSize calcolato
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sampleSize;
        image = BitmapFactory.decodeFile(filePath, opt);

        if (image == null) {
            // caricamento dell'immagine fallito
            image = null;
        } else {
            Log.v(TAG, "decoded image size " + image.getWidth() + "x" + image.getHeight() + " (sample size " + sampleSize + ")");

            if (image.getWidth() != width || image.getHeight() != height) {
                // immagine decodificata con dimensioni diverse da quelle volute

                // riscalo l'immagine per ristabilire le proporzioni
                int newImgWidth = image.getWidth() * height / image.getHeight();
                // Each candidate fits one side exactly; keeping the one whose other side reaches
                // the target makes the image cover the whole area. Continuing with 250x200: width
                // 125 at height 100 is kept over 100x80.
                int newImgHeight = image.getHeight() * width / image.getWidth();
                if (newImgWidth >= width) {
                    newImgHeight = height;
                } else {
                    newImgWidth = width;
                }
                // Filtering is turned on only when the source was smaller than the target in some
                // dimension.
                image = Bitmap.createScaledBitmap(image, newImgWidth, newImgHeight, upSize);

                Log.v(TAG, "resized image size " + image.getWidth() + "x" + image.getHeight());

                // croppo l'immagine ridimensionata
                if (image.getWidth() != width || image.getHeight() != height) {
                    // Offsets centre the target window; continuing with 125x100 gives x 12 and y
                    // 0. Negative offsets are clamped to zero.
                    int centroX = image.getWidth() / 2 - width / 2;
                    int centroY = image.getHeight() / 2 - height / 2;
                    if (centroX < 0) {
                        centroX = 0;
                    }
                    if (centroY < 0) {
                        centroY = 0;
                    }
                    image = Bitmap.createBitmap(image, centroX, centroY, width, height);

                    Log.v(TAG, "cropped image size " + image.getWidth() + "x" + image.getHeight());
                }
            }
        }

        return image;
    }
}
