// Stand-in for ZBar's Java binding net.sourceforge.zbar.Image (native ZBar is not served for a JVM):
// a width x height frame; convert("Y800") keeps the luminance plane.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Converts an NV21 frame to Y800: its first width*height bytes are the luminance.
     */
    public Image convert(String toFormat) {
        // Both format arguments are ignored here, whereas ZBar converts by them.
        Image grey = new Image(width, height, toFormat);
        byte[] y = new byte[width * height];
        System.arraycopy(data, 0, y, 0, y.length);
        grey.setData(y);
        return grey;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    byte[] data() {
        return data;
    }
}
