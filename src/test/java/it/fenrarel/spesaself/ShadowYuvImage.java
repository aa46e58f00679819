package it.fenrarel.spesaself;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The host's part of YuvImage.compressToJpeg, which Robolectric leaves out: the Y plane of the
 * rectangle as a greyscale JPEG (the quality is the encoder's default).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		// The first width*height bytes of the YUV data are the Y plane, one byte per pixel; rect
		// row r starts at (top + r) * width + left, e.g. width 640, top 10, left 20, row 0 gives
		// 6420.
		byte[] y = real.getYuvData();
		int w = real.getWidth();
		BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
		for (int row = 0; row < rect.height(); row++) {
			int start = (rect.top + row) * w + rect.left;
			image.getRaster().setDataElements(0, row, rect.width(), 1, Arrays.copyOfRange(y, start, start + rect.width()));
		}
		try {
			// ImageIO.write returns false when no writer handles "jpg".
			return ImageIO.write(image, "jpg", stream);
		} catch (IOException e) {
			// A failed write reports false, as compressToJpeg does.
			return false;
		}
	}
}
