// Stand-in for ZBar's Java binding net.sourceforge.zbar.Image (native ZBar is not served for a JVM):
// a width x height frame in a fourcc format; convert("Y800") keeps the luminance plane.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Converts to another format. Only conversions to greyscale (Y800/GREY) are supported: the source
     * formats here (Y800, GREY, NV21, NV12, YV12, I420) all start with the full-size Y plane, so the
     * first width*height bytes are the luminance.
     */
    public Image convert(String toFormat) {
        if (!isGrey(toFormat)) {
            throw new UnsupportedOperationException("conversion to " + toFormat + " not supported");
        }
        if (!isGrey(format) && !"NV21".equals(format) && !"NV12".equals(format)
                && !"YV12".equals(format) && !"I420".equals(format)) {
            throw new UnsupportedOperationException("conversion from " + format + " not supported");
        }
        int size = width * height;
        if (data == null || data.length < size) {
            throw new IllegalStateException("image data missing or shorter than " + size + " bytes");
        }
        Image grey = new Image(width, height, toFormat);
        byte[] y = new byte[size];
        System.arraycopy(data, 0, y, 0, size);
        grey.setData(y);
        return grey;
    }

    static boolean isGrey(String fourcc) {
        return "Y800".equals(fourcc) || "GREY".equals(fourcc);
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    String format() {
        return format;
    }

    byte[] data() {
        return data;
    }
}
