// Stand-in for the handheld's infrared barcode scanner service (veltefen.api.ScannerInterface),
// written from its caller FormBase. A device is not rebuilt: this keeps the settings the app
// gives (output mode 1: each scan is sent as a broadcast; a beep when a scan fails) until
// resultScan puts the scanner's own back. A scan reaches the app as the broadcast FormBase
// listens for: action "android.intent.action.SCANRESULT", the code in the string extra "value".
package veltefen.api;

import android.content.Context;

public class ScannerInterface {
	public int OutputMode;
	public boolean FailurePlayBeep;

	public ScannerInterface(Context context) {
	}

	public void setOutputMode(int outputMode) {
		OutputMode = outputMode;
	}

	public void enableFailurePlayBeep(boolean enable) {
		FailurePlayBeep = enable;
	}

	/** The scanner's own settings again: output mode 0, no beep. */
	public void resultScan() {
		OutputMode = 0;
		FailurePlayBeep = false;
	}
}
