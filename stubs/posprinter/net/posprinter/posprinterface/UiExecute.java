// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper
// and Printer: told whether a connect, disconnect or write succeeded.
package net.posprinter.posprinterface;

public interface UiExecute {
	void onsucess();

	void onfailed();
}
