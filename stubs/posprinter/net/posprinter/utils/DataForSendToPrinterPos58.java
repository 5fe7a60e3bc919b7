// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper
// and Printer: builds ESC/POS commands for a 58 mm receipt printer.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class DataForSendToPrinterPos58 {
	/** ESC @: resets the printer. */
	public static byte[] initializePrinter() {
		return new byte[] { 0x1B, 0x40 };
	}

	/** LF: prints the buffer and feeds one line. */
	public static byte[] printAndFeedLine() {
		return new byte[] { 0x0A };
	}

	/** ESC a n: 0 left, 1 centre, 2 right. */
	public static byte[] selectAlignment(int n) {
		return new byte[] { 0x1B, 0x61, (byte) n };
	}

	/** GS ! n: width times in the high four bits, height times in the low four (17: double both). */
	public static byte[] selectCharacterSize(int n) {
		return new byte[] { 0x1D, 0x21, (byte) n };
	}

	/**
	 * GS v 0 m: the bitmap as a raster of dots, at most width dots wide (a wider one is scaled
	 * down); m: 0 normal, 1 double width, 2 double height, 3 both. A pixel is a dot when it is
	 * opaque and darker than mid grey.
	 */
	public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
			BitmapToByteData.AlignType alignType, int width) {
		if (bitmap.getWidth() > width)
			bitmap = Bitmap.createScaledBitmap(bitmap, width,
					Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		int rowBytes = (bitmap.getWidth() + 7) / 8;
		int height = bitmap.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1D, 0x76, 0x30, (byte) m, (byte) rowBytes, (byte) (rowBytes >> 8),
				(byte) height, (byte) (height >> 8) }, 0, 8);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < rowBytes * 8; x += 8) {
				int dots = 0;
				for (int bit = 0; bit < 8 && x + bit < bitmap.getWidth(); bit++) {
					int pixel = bitmap.getPixel(x + bit, y);
					int gray = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
					if (Color.alpha(pixel) >= 128 && gray < 128)
						dots |= 0x80 >> bit;
				}
				out.write(dots);
			}
		}
		return out.toByteArray();
	}
}
