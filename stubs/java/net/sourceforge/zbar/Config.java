// Stand-in for ZBar's Java binding net.sourceforge.zbar.Config (native ZBar is not served for a JVM):
// the configuration constants ZBarBarcodeScannerWorker passes to ImageScanner.setConfig, with ZBar's numeric values.
package net.sourceforge.zbar;

public class Config {
    /** Enables (1) or disables (0) a symbology; symbol 0 means every symbology. */
    public static final int ENABLE = 0;
    /** Distance between vertical scan lines (columns); 0 turns column scanning off. */
    public static final int X_DENSITY = 0x100;
    /** Distance between horizontal scan lines (rows); 0 turns row scanning off. */
    public static final int Y_DENSITY = 0x101;
}
