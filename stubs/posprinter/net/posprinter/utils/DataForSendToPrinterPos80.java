// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper
// and Printer: builds ESC/POS commands for an 80 mm receipt printer.
package net.posprinter.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class DataForSendToPrinterPos80 {
	/**
	 * GS ( k: a QR code of the text (GBK bytes): module size in dots, error correction level
	 * (48 to 51: L, M, Q, H), the data stored, then printed.
	 */
	public static byte[] printQRcode(int moduleSize, int errorLevel, String text) {
		byte[] data = text.getBytes(Charset.forName("GBK"));
		int length = data.length + 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize }, 0, 8);
		out.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) errorLevel }, 0, 8);
		out.write(new byte[] { 0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, 0x50, 0x30 }, 0, 8);
		out.write(data, 0, data.length);
		out.write(new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 }, 0, 8);
		return out.toByteArray();
	}
}
