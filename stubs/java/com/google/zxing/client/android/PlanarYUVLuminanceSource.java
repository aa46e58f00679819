// Stand-in for com.google.zxing.client.android.PlanarYUVLuminanceSource (from ZXing's Android app, not served):
// crops the Y plane through core's PlanarYUVLuminanceSource and adds the 90° counter-clockwise rotation.
package com.google.zxing.client.android;

import com.google.zxing.LuminanceSource;

public class PlanarYUVLuminanceSource extends LuminanceSource {
    private final com.google.zxing.PlanarYUVLuminanceSource crop;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
            int width, int height, boolean reverseHorizontal) {
        super(width, height);
        crop = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top,
                width, height, reverseHorizontal);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return crop.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return crop.getMatrix();
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }

    /** A new source, getHeight() wide and getWidth() high, whose top row is this source's right column. */
    @Override
    public LuminanceSource rotateCounterClockwise() {
        int w = getWidth();
        int h = getHeight();
        byte[] m = crop.getMatrix();
        byte[] out = new byte[w * h];
        for (int ry = 0; ry < w; ry++) {
            int sx = w - 1 - ry;
            for (int rx = 0; rx < h; rx++) {
                out[ry * h + rx] = m[rx * w + sx];
            }
        }
        return new PlanarYUVLuminanceSource(out, h, w, 0, 0, h, w, false);
    }
}
