// Stand-in for ZBar's Java binding net.sourceforge.zbar.Symbol (native ZBar is not served for a JVM):
// one decoded code (type, text, quality) with ZBar's numeric symbology constants.
package net.sourceforge.zbar;

/**
 * Unlike ZBar's Symbol, type, data and quality are plain fields, not native reads.
 */
public class Symbol {
    public static final int NONE = 0;
    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;
    public static final int CODE39 = 39;
    public static final int PDF417 = 57;
    public static final int QRCODE = 64;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;
    private int quality;

    Symbol(int type, String data, int quality) {
        this.type = type;
        this.data = data;
        this.quality = quality;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /** Number of scan passes that decoded this symbol (higher is more reliable). */
    public int getQuality() {
        return quality;
    }

    void addQuality() {
        quality++;
    }
}
