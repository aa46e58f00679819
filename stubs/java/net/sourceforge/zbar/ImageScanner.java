// Stand-in for ZBar's Java binding net.sourceforge.zbar.ImageScanner (native ZBar is not served for a JVM):
// scans a Y800 Image by handing the decoding on to ZXing core, honouring ENABLE and the scan densities.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    /** ZBar symbol types and the ZXing formats they correspond to. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<Integer, BarcodeFormat>();
    static {
        FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
        FORMATS.put(Symbol.UPCE, BarcodeFormat.UPC_E);
        FORMATS.put(Symbol.UPCA, BarcodeFormat.UPC_A);
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.CODE39, BarcodeFormat.CODE_39);
        FORMATS.put(Symbol.PDF417, BarcodeFormat.PDF_417);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    private final Set<Integer> enabled = new LinkedHashSet<Integer>(FORMATS.keySet());
    private int xDensity = 1;
    private int yDensity = 1;
    private List<Symbol> results = Collections.emptyList();

    public ImageScanner() {
    }

    /** symbol 0 applies ENABLE to every symbology; the densities are scanner-wide. Other configs are ignored. */
    public void setConfig(int symbol, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        } else if (config == Config.ENABLE) {
            if (symbol == Symbol.NONE) {
                enabled.clear();
                if (value != 0) {
                    enabled.addAll(FORMATS.keySet());
                }
            } else if (FORMATS.containsKey(symbol)) {
                if (value != 0) {
                    enabled.add(symbol);
                } else {
                    enabled.remove(symbol);
                }
            }
        }
    }

    /**
     * Scans a Y800 image. Rows are scanned when Y_DENSITY > 0, columns (the image turned a quarter) when
     * X_DENSITY > 0. Returns the number of symbols found.
     */
    public int scanImage(Image image) {
        results = Collections.emptyList();
        int w = image.width();
        int h = image.height();
        byte[] y = image.data();
        if (enabled.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
        for (Integer sym : enabled) {
            possible.add(FORMATS.get(sym));
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        Map<String, Symbol> found = new LinkedHashMap<String, Symbol>();
        // Only the density's sign counts here, and each pass finds at most one symbol. ZBar spaces
        // scan lines by the density and reports every symbol found.
        if (yDensity > 0) {
            decodePass(new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false), hints, found);
        }
        if (xDensity > 0) {
            decodePass(new PlanarYUVLuminanceSource(rotate(y, w, h), h, w, 0, 0, h, w, false), hints, found);
        }
        results = Collections.unmodifiableList(new ArrayList<Symbol>(found.values()));
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }

    private static void decodePass(LuminanceSource source, Map<DecodeHintType, Object> hints,
            Map<String, Symbol> found) {
        MultiFormatReader reader = new MultiFormatReader();
        Result r;
        try {
            r = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return;
        }
        int type = toSymbolType(r.getBarcodeFormat());
        if (type == Symbol.NONE) {
            return;
        }
        String key = type + ":" + r.getText();
        Symbol s = found.get(key);
        if (s == null) {
            found.put(key, new Symbol(type, r.getText(), 1));
        } else {
            // Quality here counts passes, so it is 1 or 2.
            s.addQuality();
        }
    }

    private static int toSymbolType(BarcodeFormat format) {
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet()) {
            if (e.getValue() == format) {
                return e.getKey();
            }
        }
        return Symbol.NONE;
    }

    /** Turns a w x h greyscale plane a quarter counter-clockwise (result is h wide, w high): its rows are the columns. */
    private static byte[] rotate(byte[] y, int w, int h) {
        byte[] out = new byte[w * h];
        for (int ry = 0; ry < w; ry++) {
            int sx = w - 1 - ry;
            for (int rx = 0; rx < h; rx++) {
                out[ry * h + rx] = y[rx * w + sx];
            }
        }
        return out;
    }
}
