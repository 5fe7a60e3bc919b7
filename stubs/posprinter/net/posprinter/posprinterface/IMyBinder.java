// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper,
// Printer and FormBase: the printer service's binder, which connects to a Bluetooth printer by
// its address and writes to it. PosprinterService holds the working stand-in.
package net.posprinter.posprinterface;

public interface IMyBinder {
	void connectBtPort(String address, UiExecute execute);

	void disconnectCurrentPort(UiExecute execute);

	void writeDataByYouself(UiExecute execute, ProcessData processData);
}
