// Stand-in for the lvrenyang Bluetooth printing SDK (com.lvrenyang.io), written from its callers
// in PrintHelper and Printer: told when the printer's port opens, fails to open, or closes.
package com.lvrenyang.io;

public interface IOCallBack {
	void OnOpen();

	void OnOpenFailed();

	void OnClose();
}
