// Stand-in for the Gengcon label printer SDK (com.gengcon.www.jcapi.api), written from its callers
// in FormMain, PrintHelper and Printer. A printer is a device and is not rebuilt: opening a valid
// Bluetooth address always connects, and while connected each call of a print job is added as a
// line (the call's name and its arguments, tab-separated) to the text file jcapi/<address>.txt
// in the app's files dir, so what was printed can be read back. Calls made with no printer
// connected are lost. Connect results reach the app through its CallBack, on the caller's thread.
package com.gengcon.www.jcapi.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class JCAPI {
	Context context;
	CallBack callBack;
	/** The connected printer's file, null while none is connected. */
	File port;

	JCAPI(Context context, CallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public static JCAPI getInstance(Context context, CallBack callBack) {
		return new JCAPI(context, callBack);
	}

	public void openPrinterByAddress(String address) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			callBack.onConnectFail();
			return;
		}
		File dir = new File(context.getFilesDir(), "jcapi");
		dir.mkdirs();
		port = new File(dir, address + ".txt");
		callBack.onConnectSuccess();
	}

	public void close() {
		port = null;
		callBack.disConnect();
	}

	/** A label width by height mm. */
	public void startJob(double width, double height, int density, int paperType, int printMode) {
		Write("startJob", width, height, density, paperType, printMode);
	}

	public void startPage() {
		Write("startPage");
	}

	public void drawText(String text, double x, double y, double width, double height, double fontSize,
			double letterSpacing, float lineSpacing, int fontStyle, int rotate, int alignment, boolean wrap,
			String fontFamily) {
		Write("drawText", text, x, y, width, height, fontSize, letterSpacing, lineSpacing, fontStyle, rotate,
				alignment, wrap, fontFamily);
	}

	public void drawBarCode(String text, int type, double x, double y, double width, double height,
			double fontSize, int rotate, int textPosition) {
		Write("drawBarCode", text, type, x, y, width, height, fontSize, rotate, textPosition);
	}

	public void drawQrCode(String text, double x, double y, double size, int rotate) {
		Write("drawQrCode", text, x, y, size, rotate);
	}

	public void endPage() {
		Write("endPage");
	}

	public void commitJob(int copies) {
		Write("commitJob", copies);
	}

	public void endJob() {
		Write("endJob");
	}

	void Write(String name, Object... args) {
		if (port == null)
			return;
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append('\t').append(arg);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(port, true), StandardCharsets.UTF_8)) {
			out.write(line.append('\n').toString());
		} catch (IOException e) {
			close();
		}
	}

	/** Told of the printer's connection, of errors it reports, and of its battery level. */
	public interface CallBack {
		void onConnectSuccess();

		void onConnectFail();

		void disConnect();

		void onAbnormalResponse(int code);

		void electricityChange(int level);
	}
}
