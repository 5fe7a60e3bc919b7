// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper
// and Printer: how a bitmap becomes dots (Threshold: a pixel darker than mid grey is a dot) and
// where it stands on the paper (Left: at the left edge).
package net.posprinter.utils;

public class BitmapToByteData {
	public enum BmpType {
		Threshold
	}

	public enum AlignType {
		Left
	}
}
