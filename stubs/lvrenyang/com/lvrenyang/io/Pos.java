// Stand-in for the lvrenyang Bluetooth printing SDK (com.lvrenyang.io), written from its callers
// in PrintHelper and Printer: builds ESC/POS commands and sends them through its BTPrinting port.
package com.lvrenyang.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Pos {
	BTPrinting io;

	public void Set(BTPrinting io) {
		this.io = io;
	}

	public BTPrinting GetIO() {
		return io;
	}

	/** LF: prints the buffer and feeds one line. */
	public void POS_FeedLine() {
		io.Write(new byte[] { 0x0A });
	}

	/** ESC a n: 0 left, 1 centre, 2 right. */
	public void POS_S_Align(int align) {
		io.Write(new byte[] { 0x1B, 0x61, (byte) align });
	}

	/**
	 * The text (GBK bytes) from x dots on, widthTimes and heightTimes larger (0: normal, 1:
	 * double), ESC $ for the position, GS ! for the size and ESC M for the font type. fontStyle
	 * is taken and not sent: the app only sends 0 (plain).
	 */
	public void POS_S_TextOut(String text, int x, int widthTimes, int heightTimes, int fontType, int fontStyle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1B, 0x24, (byte) x, (byte) (x >> 8) }, 0, 4);
		out.write(new byte[] { 0x1D, 0x21, (byte) ((widthTimes << 4) | heightTimes) }, 0, 3);
		out.write(new byte[] { 0x1B, 0x4D, (byte) fontType }, 0, 3);
		byte[] data = text.getBytes(Charset.forName("GBK"));
		out.write(data, 0, data.length);
		io.Write(out.toByteArray());
	}

	/**
	 * A barcode of the given ESC/POS type (73: CODE128) from x dots on: GS w bar width, GS h
	 * height in dots, GS f font and GS H position (0 none, 1 above, 2 below) of its printed
	 * text, then GS k with the code.
	 */
	public void POS_S_SetBarcode(String code, int x, int type, int unitWidth, int height, int textFont, int textPosition) {
		byte[] data = code.getBytes(Charset.forName("GBK"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1B, 0x24, (byte) x, (byte) (x >> 8) }, 0, 4);
		out.write(new byte[] { 0x1D, 0x77, (byte) unitWidth, 0x1D, 0x68, (byte) height }, 0, 6);
		out.write(new byte[] { 0x1D, 0x66, (byte) textFont, 0x1D, 0x48, (byte) textPosition }, 0, 6);
		out.write(new byte[] { 0x1D, 0x6B, (byte) type, (byte) data.length }, 0, 4);
		out.write(data, 0, data.length);
		io.Write(out.toByteArray());
	}
}
