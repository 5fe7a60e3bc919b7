// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in FormBase
// (which binds this service), PrintHelper and Printer. A printer is a device and is not rebuilt:
// connecting to a valid Bluetooth address always succeeds, and what the app writes (its command
// bytes) is added to the file posprinter/<address>.bin in the app's files dir, so what was
// printed can be read back. Results reach the app through its UiExecute, on the caller's thread:
// a connect to an invalid address, and a write or disconnect with no printer connected, fail.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

public class PosprinterService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new PrinterBinder();
	}

	class PrinterBinder extends Binder implements IMyBinder {
		/** The connected printer's file, null while none is connected. */
		File port;

		@Override
		public void connectBtPort(String address, UiExecute execute) {
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				execute.onfailed();
				return;
			}
			File dir = new File(getFilesDir(), "posprinter");
			dir.mkdirs();
			port = new File(dir, address + ".bin");
			execute.onsucess();
		}

		@Override
		public void disconnectCurrentPort(UiExecute execute) {
			if (port == null) {
				execute.onfailed();
				return;
			}
			port = null;
			execute.onsucess();
		}

		@Override
		public void writeDataByYouself(UiExecute execute, ProcessData processData) {
			if (port == null) {
				execute.onfailed();
				return;
			}
			try (FileOutputStream out = new FileOutputStream(port, true)) {
				for (byte[] data : processData.processDataBeforeSend())
					out.write(data);
			} catch (IOException e) {
				execute.onfailed();
				return;
			}
			execute.onsucess();
		}
	}
}
