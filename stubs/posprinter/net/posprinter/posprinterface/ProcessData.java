// Stand-in for the Xprinter printer SDK (net.posprinter), written from its callers in PrintHelper
// and Printer: hands over the printer commands (byte blocks, in order) when a write is sent.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
	List<byte[]> processDataBeforeSend();
}
