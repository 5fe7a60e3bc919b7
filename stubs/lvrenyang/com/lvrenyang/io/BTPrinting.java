// Stand-in for the lvrenyang Bluetooth printing SDK (com.lvrenyang.io), written from its callers
// in PrintHelper and Printer. A printer is a device and is not rebuilt: opening the port of a
// valid Bluetooth address always succeeds, and what Pos sends while it is open (its command
// bytes) is added to the file lvrenyang/<address>.bin in the app's files dir, so what was printed
// can be read back. Open and Close report through the IOCallBack, on the caller's thread.
package com.lvrenyang.io;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BTPrinting {
	IOCallBack callBack;
	/** The open printer's file, null while the port is closed. */
	File port;

	public void SetCallBack(IOCallBack callBack) {
		this.callBack = callBack;
	}

	public boolean Open(String address, Context context) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			callBack.OnOpenFailed();
			return false;
		}
		File dir = new File(context.getFilesDir(), "lvrenyang");
		dir.mkdirs();
		port = new File(dir, address + ".bin");
		callBack.OnOpen();
		return true;
	}

	public boolean IsOpened() {
		return port != null;
	}

	public void Close() {
		port = null;
		callBack.OnClose();
	}

	/** Bytes sent while the port is closed are lost, as on a printer that is not connected. */
	void Write(byte[] data) {
		if (port == null)
			return;
		try (FileOutputStream out = new FileOutputStream(port, true)) {
			out.write(data);
		} catch (IOException e) {
			port = null;
			callBack.OnClose();
		}
	}
}
