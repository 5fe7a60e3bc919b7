// Stand-in for the handheld's infrared barcode scanner service (veltefen.api.ScannerInterface),
// written from its caller FormBase. A device is not rebuilt: the settings the app gives (output
// mode 1: each scan is sent as a broadcast; a beep when a scan fails) and resultScan, which puts
// the scanner's own back, have nothing to set here. A scan reaches the app as the broadcast
// FormBase listens for: action "android.intent.action.SCANRESULT", the code in the string extra
// "value".
package veltefen.api;

import android.content.Context;

public class ScannerInterface {
	public ScannerInterface(Context context) {
	}

	public void setOutputMode(int outputMode) {
	}

	public void enableFailurePlayBeep(boolean enable) {
	}

	public void resultScan() {
	}
}
