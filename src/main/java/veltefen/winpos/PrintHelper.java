/*
 * Prints database-driven receipts and labels to Bluetooth printers, keeping one helper per device
 * address in a static map. Create does one of two things. For an address with a YM: prefix it
 * forwards the job to the server. Otherwise it finds or builds a helper, whose constructor
 * connects by one of four paths picked by a system setting and then sends the pending job. Send
 * loads a cached SQL template for the table, runs it for the item, and hands the rows to the
 * chosen path's formatter. In each row the first column selects barcode, image, QR, large or plain
 * text, and the second column holds the content; after every copy the record's print counter is
 * raised in the database.
 */
package veltefen.winpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gengcon.www.jcapi.api.JCAPI;
import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.IOCallBack;
import com.lvrenyang.io.Pos;

import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.winui.FormBase;
import veltefen.winui.FormMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos80;

public class PrintHelper implements IOCallBack {

    BTPrinting mBt;
    ExecutorService es;
    Pos mPos;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when Connect0 opens the raw socket.
     */
    private static final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * One helper per printer address, so Create reuses the already opened link for later jobs
     * instead of reconnecting; Clear replaces the whole map.
     */
    static HashMap<String, PrintHelper> PRINTS = new HashMap<String, PrintHelper>();

    /**
     * Template SQL per table id. $USERID$ is already substituted when GetTemp caches it, while
     * $ID$ is filled on every Send.
     */
    public static HashMap<Integer, String> SQLS = new HashMap<Integer, String>();
    /**
     * Downloaded bitmaps keyed by image name, created on the first GetImage call and shared by all
     * helpers; Clear does not reset it.
     */
    static HashMap<String, Bitmap> IMAGES=null;
    private String deviceAddress = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice device = null;
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream outputStream = null;
    /**
     * Set only by Connect0 once the socket and its stream are open; the raw-socket send methods
     * check it before writing.
     */
    private boolean isConnection = false;

    /**
     * The job passed to the constructor, printed once by ConnectAndSend after connecting; later
     * jobs reach the helper through Create calling Send directly.
     */
    private int _tableId;
    private int _itemId;
    private int _cnt;

    final String[] items = {"复位打印机", "标准ASCII字体", "压缩ASCII字体", "字体不放大",
            "宽高加倍", "取消加粗模式", "选择加粗模式", "取消倒置打印", "选择倒置打印", "取消黑白反显", "选择黑白反显",
            "取消顺时针旋转90°", "选择顺时针旋转90°", "取消居中", "居中"};

    final byte[][] byteCommands = {{0x1b, 0x40},// 复位打印机
            {0x1b, 0x4d, 0x00}, // 标准ASCII字体
            {0x1b, 0x4d, 0x01},// 压缩ASCII字体
            {0x1d, 0x21, 0x00},// 字体不放大
            {0x1d, 0x21, 0x11},// 宽高加倍
            {0x1b, 0x45, 0x00},// 取消加粗模式
            {0x1b, 0x45, 0x01},// 选择加粗模式
            {0x1b, 0x7b, 0x00},// 取消倒置打印
            {0x1b, 0x7b, 0x01},// 选择倒置打印
            {0x1d, 0x42, 0x00},// 取消黑白反显
            {0x1d, 0x42, 0x01},// 选择黑白反显
            {0x1b, 0x56, 0x00},// 取消顺时针旋转90°
            {0x1b, 0x56, 0x01},// 选择顺时针旋转90°
            {0x1b, 0x61, 0x00},// 取消居中
            {0x1b, 0x61, 0x01},};// 居中
    /**
     * Chooses the connect and send path. 0 is a raw RFCOMM socket with hand-built ESC/POS, 1 the
     * static binder, 2 Pos over BTPrinting, and 3 the label API on FormMain.mApi. Any other value
     * makes Connect and Send do nothing.
     */
    int printType = 0;

    public PrintHelper(String macAddress, int tableId, int itemId, int cnt) {
        deviceAddress = macAddress;
        this._tableId = tableId;
        this._itemId = itemId;
        this._cnt = cnt;

        // Read before Connect because Connect dispatches on it; since connecting happens inside
        // the constructor, a new helper has already tried to print its job when Create gets it
        // back.
        printType = FormBase.FM.GetSysInt(3220);
        Connect();
    }

    static void Clear() {
        // Resets the per-address helpers and the cached template SQL. Open Bluetooth
        // connections in the old map are closed first.
        for (PrintHelper helper : PRINTS.values()) {
            if (helper.isConnection) {
                // Only raw-socket helpers set isConnection and only Connect2 sets mBt, so each
                // helper closes whichever link it opened.
                helper.Disconnect();
            }
            if (helper.mBt != null) {
                helper.mBt.Close();
            }
        }
        PRINTS = new HashMap<String, PrintHelper>();
        SQLS = new HashMap<Integer, String>();
    }

    void Connect() {
        ShowToast("开始连接");
        if (printType == 2) {
            Connect2();
        } else if (printType == 1) {
            Connect1();
        } else if (printType == 0) {
            Connect0();
        } else if (printType == 3) {
            Connect3();
        }
    }

    public static void Create(String macAddress) throws Exception {
        Create(macAddress, 0, 0, 1);
    }

    public static void Create(String macAddress, int tableId, int itemId)
            throws Exception {
        Create(macAddress, tableId, itemId, 1);
    }

    public static void Create(String macAddress, int tableId, int itemId,
                              int cnt) throws Exception {
        // An address prefixed "YM:" is not a device: the rest of it, for example "abc" from
        // "YM:abc", goes to the server's YMPrint call with the job, no helper is made, and the
        // print count is raised here.
        if (macAddress.startsWith("YM:")) {
            FormBase.DB.PostHttp("YMPrint", macAddress.substring(3), tableId,
                    itemId, cnt, FormBase.UserId, FormBase.CID, "");
            AddPrintTimes(tableId, itemId);
        } else {
            if (!PRINTS.containsKey(macAddress)) {
                PrintHelper helper = new PrintHelper(macAddress, tableId,
                        itemId, cnt);
                // A raw-socket helper is kept only if its socket opened, so a failed connection is
                // retried on the next Create; helpers of the other types are kept even when their
                // connection failed or is still pending.
                if (helper.printType != 0 || helper.isConnection) {
                    PRINTS.put(macAddress, helper);
                }
            } else {
                // Exceptions from the template lookup or query propagate to the caller here,
                // unlike the first job sent through ConnectAndSend.
                PRINTS.get(macAddress).Send(tableId, itemId, cnt);
            }
        }
    }

    public void ConnectAndSend() {
        try {
            // Runs from connect paths and callbacks, so errors from template lookup or the query
            // are only shown as a toast.
            Send(_tableId, _itemId, _cnt);
        } catch (Exception e) {
            ShowToast(e.getMessage());
        }
    }

    boolean xyConnect = false;

    public void Connect1() {
        // Asynchronous: the job is sent from onsucess, not when this call returns, and binder must
        // already be assigned.
        binder.connectBtPort(deviceAddress, new UiExecute() {
            @Override
            public void onsucess() {
                xyConnect = true;
                ShowToast("连接芯烨打印机成功！");
                ConnectAndSend();
            }

            @Override
            public void onfailed() {
                xyConnect = false;
            }
        });
    }

    public void Connect3() {
        // Like the other connect paths, this one opens the printer and then calls
        // ConnectAndSend.
        FormMain.mApi.openPrinterByAddress(deviceAddress);
        // The job is sent without checking whether the open succeeded; Send3 draws through the
        // same mApi.
        ConnectAndSend();
    }

    public void Connect2() {
        es = Executors.newScheduledThreadPool(30);
        mPos = new Pos();
        mBt = new BTPrinting();
        mPos.Set(mBt);
        // Registers this helper for BTPrinting's open and close callbacks, whose handlers below
        // are empty, so success is judged only by Open not throwing.
        mBt.SetCallBack(this);
        try {
            // Open runs on the calling thread, and the job is sent only if it returns without
            // throwing.
            mBt.Open(deviceAddress, Func.FormMain);
            ShowToast("连接芝柯打印机成功！");
            ConnectAndSend();
        } catch (Exception e) {
            ShowToast("连接芝柯打印机失败！");
        }
    }

    public boolean Connect0() {
        // A helper already connected returns true without reconnecting or resending.
        if (!isConnection) {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                bluetoothSocket = device
                        .createRfcommSocketToServiceRecord(uuid);
                // connect() blocks until the link is up or throws. On any failure the half-open
                // socket is closed and false is returned, which keeps Create from storing the
                // helper.
                bluetoothSocket.connect();
                outputStream = bluetoothSocket.getOutputStream();
                isConnection = true;
                if (bluetoothAdapter.isDiscovering()) {
                    System.out.println("关闭适配器！");
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception e) {
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                }
                ShowToast("连接蓝牙打印机失败！");
                return false;
            }
            ShowToast("连接蓝牙打印机成功！");
            // The constructor's job is printed only on a fresh connection, before Connect0
            // returns.
            ConnectAndSend();
        }
        return true;
    }

    void ShowToast(String msg) {
        Func.UI.ShowToast(msg);
    }

    public void Disconnect() {
        System.out.println("断开蓝牙设备连接");
        try {
            bluetoothSocket.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static int GetTempId(int tableid) throws Exception {
        return Func.ConvertInt(FormBase.DB.ExecuteScalar("GetTempAppDef", tableid,
                FormBase.UserId));
    }

    public static boolean GetTemp(int tableid) throws Exception {
        // Cached per table id until Clear, so a template changed in the database is picked up only
        // after Clear.
        if (SQLS.containsKey(tableid)) {
            return true;
        }
        int tempid = GetTempId(tableid);

        // A table with no template (id 0 or below) yields false, and Send then prints nothing and
        // returns false.
        if (tempid <= 0)
            return false;
        String sql = FormBase.DB
                .ExecuteScalarStr("select psql from systempapp where id=:1",
                        tempid).replace("$USERID$", FormBase.UserId + "");
        SQLS.put(tableid, sql);
        return true;
    }

    public boolean Send(int tableid, int itemid, int cnt) throws Exception {
        boolean flg = false;
        if (!GetTemp(tableid)) {
            return false;
        }

        String sql = SQLS.get(tableid);
        // Every formatter reads only the first table, ds.opt(0); in each row column 0 is the type
        // tag and column 1 the content.
        DataSet ds = FormBase.DB.ExecuteDataSetStr(sql.replace("$ID$", itemid
                + ""));
        flg = true;
        // Once a copy fails, flg stays false and the && skips Send(ds), so no further copies
        // print, but AddPrintTimes still runs on every pass; with cnt 3 and a failing first copy,
        // PrintTimes still rises by 3.
        for (int i = 0; i < cnt; i++) {
            if (flg && Send(ds)) {
                flg = true;
            } else {
                flg = false;
            }

            AddPrintTimes(tableid, itemid);
        }
        return flg;
    }

    public static void AddPrintTimes(int tableid, int id) {
        // Id 0, as passed by Create(macAddress), means there is no record, so nothing is updated.
        if (id <= 0)
            return;
        try {
            Table T = FormBase.FM.Tables
                    .get(tableid == 707 ? 129 : tableid);

            List<String> sqls = new ArrayList<String>();
            sqls.add("v_id := :1;");
            // Without a PRINTTIMES column the block only assigns v_id and changes no data.
            if (T.ContainsName("PRINTTIMES")) {

                sqls.add(Func
                        .Format("update {0} set PrintTimes=nvl(PrintTimes,0)+1 where ID=v_id;",
                                T.RealTable));
            }
            // The id is bound once as :1 into v_id, which the joined update lines then use, all
            // inside one anonymous DECLARE/BEGIN/END block.
            FormBase.DB
                    .ExecuteNonQueryStr(Func
                            .Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
                                    "v_id number(10);", Func.JoinX(sqls)), id);

        } catch (Exception ex) {
            // Failures are shown but not rethrown, so the counter never makes a print report as
            // failed.
            Func.UI.ShowToast(ex);
        }
    }

    public boolean Send(DataSet ds) throws Exception {
        boolean z = true;
        try {
            ShowToast("开始打印");
            // False comes back only when a formatter throws; most formatters catch their own I/O
            // errors and toast, so true does not prove the printer got the data.
            if (printType == 2) {
                Send2(ds);
            } else if (printType == 1) {
                Send1(ds);
            } else if (printType == 0) {
                Send0(ds);
            } else if (printType == 3) {
                Send3(ds);
            }
        } catch (Exception e) {
            ShowToast(e.getMessage());
            z = false;
        }
        return z;
    }


    public void Send2(DataSet ds) {
        // Until Connect2 has run, mPos is null and nothing is printed.
        if (mPos == null)
            return;
        mPos.POS_FeedLine();
        for (DataRow dr : ds.opt(0)) {
            // BAR rows print a barcode; BIG rows print centered and then restore left alignment so
            // later rows are not centered; any other tag, IMG and QR included, prints as plain
            // text.
            if (dr.opt(0).startsWith("BAR")) {
                mPos.POS_S_SetBarcode(dr.opt(1), 0, 73, 2, 60, 1, 0);
                continue;
            } else if (dr.opt(0).startsWith("BIG")) {
                mPos.POS_S_Align(1);
                mPos.POS_S_TextOut(dr.opt(1) + "\r\n", 0, 1, 1, 0, 0);
                mPos.POS_S_Align(0);
                continue;
            } else {
                mPos.POS_S_TextOut(dr.opt(1) + "\r\n", 0, 0, 0, 0, 0);
            }
        }

        mPos.POS_FeedLine();
        mPos.POS_FeedLine();
    }

    public void Send3(DataSet ds) {
        JCAPI mApi = FormMain.mApi;
        int i = 0;
        for (DataRow dr : ds.opt(0)) {
            // The first row is used only for the job parameters and is never drawn, whatever its
            // tag.
            if (i == 0) {
                // 第一行为打印作业参数
                mApi.startJob(dr.optInt(2), dr.optInt(3), dr.optInt(4), dr.optInt(5), dr.optInt(6));
                // 开始打印一页
                mApi.startPage();
            } else if (dr.opt(0).startsWith("BAR")) {
                // 绘制条码
                mApi.drawBarCode(dr.opt(1),
                        20, dr.optInt(2), dr.optInt(3), dr.optInt(4), dr.optInt(5), dr.optInt(6), 0, 0);
            } else if (dr.opt(0).startsWith("QR")) {
                //绘制二维码
                mApi.drawQrCode(dr.opt(1),
                        dr.optInt(2), dr.optInt(3), dr.optInt(4), dr.optInt(6));
            } else {
                // Columns 2 to 6 are read as integers and passed straight to the API for each
                // drawn element.
                mApi.drawText(dr.opt(1),//绘制文本,
                        dr.optInt(2), dr.optInt(3), dr.optInt(4), dr.optInt(5), dr.optInt(6), 0.0, 1.0f, 0, 0, 0, true, "");
            }
            i++;
        }
        // 结束打印一页
        mApi.endPage();

        // 提交打印作业
        mApi.commitJob(1);
        // Each call is one complete job, so a second copy from Send starts a new job from the
        // first row again.
        mApi.endJob();

    }

    public void Send1(DataSet ds) throws Exception {

        // xyConnect is set only by Connect1's success callback; before that, or after a failure,
        // the job is dropped with a toast and Send still returns true.
        if (xyConnect) {
            // The write is asynchronous and both result callbacks are empty, so failures after
            // this point are not reported.
            binder.writeDataByYouself(new UiExecute() {
                                          @Override
                                          public void onsucess() {

                                          }

                                          @Override
                                          public void onfailed() {

                                          }
                                      },
                    new ProcessData() {
                        @Override
                        public List<byte[]> processDataBeforeSend() {
                            List<byte[]> list = new ArrayList<>();


                            // Every row begins with initializePrinter, so size and alignment set
                            // for one row never carry into the next.
                            list.add(DataForSendToPrinterPos58.initializePrinter());
                            list.add(DataForSendToPrinterPos58.printAndFeedLine());
                            try {
                                for (DataRow dr : ds.opt(0)) {
                                    // 生成条码图片并打印
                                    if (dr.opt(0).startsWith("BAR")) {
                                        // The barcode image is rendered by the server's
                                        // GetBar.aspx from the row content.
                                        String path = FormBase.DB.POSTURL
                                                + "/GetBar.aspx?Code=" + dr.opt(1);
                                        URL url = new URL(path);
                                        InputStream inputStream = url.openStream();
                                        Bitmap bitmap = BitmapFactory
                                                .decodeStream(inputStream);
                                        inputStream.close();
                                        // Digits after the tag become the first argument of
                                        // printRasterBmp, for example "BAR1" gives 1; the same 384
                                        // is passed for both BAR and IMG rows.
                                        int m = Func.ConvertInt(dr.opt(0).replace("BAR", ""));

                                        list.add(DataForSendToPrinterPos58.initializePrinter());

                                        list.add(DataForSendToPrinterPos58.printRasterBmp(
                                                m, bitmap, BitmapToByteData.BmpType.Threshold, BitmapToByteData.AlignType.Left, 384));
                                        list.add(DataForSendToPrinterPos58.printAndFeedLine());

                                        continue;
                                    } else if (dr.opt(0).startsWith("IMG")) {

                                        // Images come from the shared IMAGES cache, so each name
                                        // is downloaded only once.
                                        Bitmap bitmap = GetImage(dr.opt(1));

                                        int m = Func.ConvertInt(dr.opt(0).replace("IMG", ""));

                                        list.add(DataForSendToPrinterPos58.initializePrinter());
                                        list.add(DataForSendToPrinterPos58.selectAlignment(1));
                                        list.add(DataForSendToPrinterPos58.printRasterBmp(
                                                m, bitmap, BitmapToByteData.BmpType.Threshold, BitmapToByteData.AlignType.Left, 384));
                                        list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                        continue;
                                    } else if (dr.opt(0).startsWith("QR")) {

                                        int m = Func.ConvertInt(dr.opt(0).replace("QR", ""));

                                        list.add(DataForSendToPrinterPos58.initializePrinter());
                                        list.add(DataForSendToPrinterPos58.selectAlignment(1));
                                        // The QR command is built with DataForSendToPrinterPos80,
                                        // while the other rows use Pos58; the tag's suffix digits
                                        // become its first argument.
                                        list.add(DataForSendToPrinterPos80.printQRcode(m, 48, dr.opt(1)));
                                        list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                        continue;
                                    } else if (dr.opt(0).startsWith("BIG")) {

                                        list.add(DataForSendToPrinterPos58.initializePrinter());
                                        // 17 is 0x11, the same value byteCommands sends for its
                                        // double width and height entry.
                                        list.add(DataForSendToPrinterPos58.selectCharacterSize(17));
                                        list.add(DataForSendToPrinterPos58.selectAlignment(1));
                                        list.add(strTobytes(dr.opt(1)));
                                        list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                        continue;
                                    } else if (dr.opt(0).equals("CNT")) {
                                        list.add(DataForSendToPrinterPos58.initializePrinter());
                                        list.add(DataForSendToPrinterPos58.selectAlignment(1));
                                        list.add(strTobytes(dr.opt(1)));
                                        list.add(DataForSendToPrinterPos58.printAndFeedLine());

                                        continue;
                                    }

                                    // Rows with no recognised tag print left-aligned, encoded as
                                    // GBK.
                                    list.add(DataForSendToPrinterPos58.initializePrinter());
                                    list.add(DataForSendToPrinterPos58.selectAlignment(0));
                                    list.add(strTobytes(dr.opt(1)));
                                    list.add(DataForSendToPrinterPos58.printAndFeedLine());

                                }

                                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                list.add(DataForSendToPrinterPos58.printAndFeedLine());

                            } catch (Exception ex) {

                                ShowToast(ex.getMessage());
                                // Any failure empties the list, so no part of a half-built job is
                                // printed.
                                list.clear();
                            }
                            return list;
                        }
                    }
            );

        } else {
            ShowToast("芯烨打印机没有连接，请重试");
        }


    }

    public void Send0(DataSet ds) throws IOException {
        // Writes go straight to the socket stream. Each Send(String) flushes, while Send(int)
        // writes its command bytes unflushed ahead of the next text.
        Send("\r\n");
        for (DataRow dr : ds.opt(0)) {
            if (dr.opt(0).startsWith("BAR")) {
                // The suffix selects the ESC * mode in draw2PxPoint: 0 and 1 give 8-dot bands, 2
                // gives mode 0x20 and any other value 0x21.
                int m = Func.ConvertInt(dr.opt(0).replace("BAR", ""));
                Send0Bar(dr.opt(1), m);
                continue;
            } else if (dr.opt(0).startsWith("BIG")) {
                // Indexes 4 and 14 of byteCommands set double size and centering; 3 and 13
                // afterwards undo both so later rows print normally.
                Send(4);
                Send(14);
                Send(dr.opt(1) + "\r\n");
                Send(3);
                Send(13);
                continue;
            } else if (dr.opt(0).startsWith("IMG")) {

                int m = Func.ConvertInt(dr.opt(0).replace("IMG", ""));

                Send0Img(dr.opt(1), m);

                continue;
            } else if (dr.opt(0).startsWith("QR")) {
                // QR rows take no suffix, because the module size and error level are fixed in
                // Send0QR.
                Send0QR(dr.opt(1));
                continue;
            } else if (dr.opt(0).startsWith("CNT")) {
                // CNT only centers the text, without enlarging it.
                Send(14);
                Send(dr.opt(1) + "\r\n");
                Send(13);
                continue;
            }

            Send(dr.opt(1) + "\r\n");
        }

        Send("\r\n\r\n");
    }

    public Bitmap GetImage(String img) throws Exception {

        // Created lazily on first use; cached entries are never removed.
        if (IMAGES == null) {
            IMAGES = new HashMap<String, Bitmap>();
        }

        if (!IMAGES.containsKey(img)) {
            // The temp folder is created if missing, and mkdir creates only the last directory
            // level.
            File file = new File(Func.Temp());
            if (!file.exists()) {
                file.mkdir();
            }


            // The image is fetched from the server's Server folder under the user's company name,
            // and the local path DownloadFile returns is decoded into the cache.
            String filePath = Func.DownloadFile(FormBase.DB.POSTURL + "/Server/" + FormBase.User.Company +
                    "/" + img, img, true);

            IMAGES.put(img, BitmapFactory
                    .decodeFile(filePath));
        }

        return IMAGES.get(img);
    }

    public void Send0Img(String img, int m) {
        // The image, barcode and QR sends check isConnection first and report failures only by
        // toast.
        if (isConnection) {
            try {
                Bitmap bitmap = GetImage(img);

                outputStream.write(draw2PxPoint(bitmap, m));
                outputStream.flush();
            } catch (Exception e) {
                ShowToast("发送失败！");
            }
        } else {
            ShowToast("设备未连接，请重新连接！");
        }
    }


    public void Send0Bar(String sendData, int m) {
        if (isConnection) {
            try {
                String path = FormBase.DB.POSTURL
                        + "/GetBar.aspx?Code=" + sendData;
                URL url = new URL(path);
                InputStream inputStream = url.openStream();
                Bitmap bitmap = BitmapFactory
                        .decodeStream(inputStream);
                inputStream.close();
                // The whole bit-image from draw2PxPoint goes out in one write and is then flushed.
                outputStream.write(draw2PxPoint(bitmap, m));
                outputStream.flush();
            } catch (Exception e) {
                ShowToast("发送失败！");
            }
        } else {
            ShowToast("设备未连接，请重新连接！");
        }
    }

    /**
     * 图片二值化
     *
     * @param x   横向位置
     * @param y   纵向位置
     * @param bit 位图
     */
    public byte px2Byte(int x, int y, Bitmap bit) {
        // Threshold: gray below 128 becomes a black dot (1), while 128 and above stays white (0).
        final int grayByte = 128;
        boolean b = false;
        if (x < bit.getWidth() && y < bit.getHeight()) {
            int pixel = bit.getPixel(x, y);
            // The alpha byte is masked out, so transparency is ignored; red 200, green 100 and
            // blue 50 give gray 124, which prints black.
            int red = (pixel & 0x00ff0000) >> 16; // 取高两位
            int green = (pixel & 0x0000ff00) >> 8; // 取中两位
            int blue = pixel & 0x000000ff; // 取低两位
            int gray = RGB2Gray(red, green, blue);
            b = gray < grayByte;
        }
        return (byte) (b ? 1 : 0);
    }

    private int RGB2Gray(int r, int g, int b) {
        // The weights sum to 1, so the result stays within 0 to 255; the cast truncates the
        // fraction.
        int gray = (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式
        return gray;
    }

    /**
     * Builds ESC/POS bit-image data for the raw Bluetooth path, one band per 24 image rows, each
     * band ending with a line feed. The size covers 24-dot bands, including the per-band headers.
     */
    public byte[] draw2PxPoint(Bitmap bmp, int type) {
        // Example: width 384, height 50 and type 2 give 3 bands and size 3 + 3 × (384 × 3 + 18) =
        // 3513. The bands fill 3 + 3 × (5 + 1152 + 1) = 3477 of those bytes, and the remaining
        // bytes stay zero.
        int size = 3 + (int) Math.ceil(bmp.getHeight() / 24f) * (bmp.getWidth() * 3 + 18);
        byte[] data = new byte[size];
        int k = 0;

        // ESC 3 0 sets the line spacing to zero, so consecutive bands are not separated by the
        // default line gap.
        data[k++] = 0x1B;
        data[k++] = 0x33;
        data[k++] = 0x00;

        byte mode = 0;
        int ms = 1;
        // type picks the mode byte and the bytes per column: 0 and 1 give 8-dot modes with one
        // byte per column, while 2 (0x20) and any other value (0x21) give 24-dot modes with three.
        if (type == 0) {
            mode = 0x00;
            ms = 1;
        } else if (type == 1) {
            mode = 0x01;
            ms = 1;
        } else if (type == 2) {
            mode = 0x20;
            ms = 3;
        } else {
            mode = 0x21;
            ms = 3;
        }

        // Float division rounds the band count up: a height of 50 gives 3 bands. Rows past the
        // bottom read as white because px2Byte checks bounds. An 8-dot band (modes 0 and 1) is
        // printed at a third of the vertical density, so it samples every third of its 24 rows.
        for (int j = 0; j < bmp.getHeight() / 24f; j++) {

            data[k++] = 0x1B;
            data[k++] = 0x2A;// ESC *
            data[k++] = mode;
            // The width is split into low and high bytes; for example, 384 gives nL 128 and nH 1.
            data[k++] = (byte) (bmp.getWidth() % 256); // nL
            data[k++] = (byte) (bmp.getWidth() / 256); // nH
            for (int i = 0; i < bmp.getWidth(); i++) {

                for (int m = 0; m < ms; m++) {
                    for (int n = 0; n < 8; n++) {//一位是8点阵 用int型等效

                        // In 24-dot modes, byte m of a column covers rows m*8 to m*8+7 of the
                        // band. The next line doubles data[k] and adds the bit, a left shift, so
                        // dots 1,0,0,0,0,0,0,1 end as 0x81.
                        byte b = px2Byte(i, j * 24 + (ms == 1 ? n * 3 : m * 8 + n), bmp);
                        //将若干条垂直方向的8点阵带，按从左到右的顺序，
                        //高位在上，作一字节的转化，从而完成图像的打印。

                        data[k] += data[k] + b;

                    }

                    // k advances once per 8 dots, so each column contributes ms bytes.
                    k++;
                }

            }
            // The line feed prints the band and moves on to the next one.
            data[k++] = 10;// 换行
        }

        return data;
    }


    public void Send0QR(String sendData) {
        if (isConnection) {
            try {
                // length counts GBK bytes rather than characters, because those bytes are what the
                // printer stores.
                byte[] data = sendData.getBytes("gbk");
                int length = data.length;


                int moduleSize = 8;

                // Command bytes go through this writer, which maps each char below 256 to one
                // byte. The GBK data is written to the stream directly after a flush.
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, "ISO-8859-1");


                writer.write((char) 27);
                writer.write((char) 64);
                writer.flush();

                //Save Data：a:1D 28 6B pL pH cn fn m d1…dk
                //Select the error correction level：b:1D 28 6B 03 00 31 45 n
                //Setting the module size:c:1D 28 6B 03 00 31 43 n
                //Print:d:1D 28 6B 03 00 31 51 m

                //Save Data:a
                writer.write((char) 29);
                writer.write("(k");
                // pL counts cn, fn and m as well as the data, so three data bytes such as "ABC"
                // give 6.
                writer.write((char) (length + 3));//pL 注意：k的数量，包括了 cn fn m d1 ..dk。
                writer.write((char) 0);//PH，这里高位为零
                writer.write((char) 49);//cn 指定二维码图表类型
                writer.write((char) 80);//fn固定为：80
                writer.write((char) 48);//m
                // This flush is required because the writer buffers; without it the header would
                // reach the stream after the data written directly below.
                writer.flush();
                outputStream.write(data);//数据


                //Select the error correction level:b
                writer.write((char) 29);
                writer.write("(k");
                writer.write((char) 3);//pL
                writer.write((char) 0);//PH，这里高位为零
                writer.write((char) 49);//cn 指定二维码图表类型
                writer.write((char) 69);//fn
                writer.write((char) 48);//n 纠错等级

                //Setting the module size:c
                writer.write((char) 29);
                writer.write("(k");
                writer.write((char) 3);//pL
                writer.write((char) 0);//PH，这里高位为零
                writer.write((char) 49);//cn 指定二维码图表类型
                writer.write((char) 67);//fn
                writer.write((char) moduleSize);//n 设置二维码图表大小

                //Print:d
                writer.write((char) 29);
                writer.write("(k");
                writer.write((char) 3);//pL
                writer.write((char) 0);//PH，这里高位为零
                writer.write((char) 49);//cn 指定二维码图表类型
                writer.write((char) 81);//fn
                writer.write((char) 48);//m

                // The error-level, size and print commands sit in the writer's buffer until this
                // flush, so they always follow the data.
                writer.flush();

            } catch (Exception e) {
                ShowToast("发送失败！");
            }
        } else {
            ShowToast("设备未连接，请重新连接！");
        }
    }

    /**
     * Returns the text's GBK bytes, since the UTF-8 round trip leaves well-formed text unchanged;
     * the result is null only if an encoding is unavailable.
     */
    public static byte[] strTobytes(String str) {
        byte[] data = null;
        try {
            byte[] b = str.getBytes("utf-8");
            data = new String(b, "utf-8").getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }


    public void Send(int which) {
        try {
            // which indexes byteCommands; there is no isConnection check, and the bytes are not
            // flushed here.
            outputStream.write(byteCommands[which]);
        } catch (IOException e) {
            ShowToast("设置指令失败！");
        }
    }

    public void Send(String sendData) {
        if (isConnection) {
            try {
                // Encodes as GBK, the same encoding strTobytes uses for the binder path.
                byte[] data = sendData.getBytes("gbk");
                outputStream.write(data, 0, data.length);
                outputStream.flush();

            } catch (Exception e) {
                ShowToast("发送失败！");
            }
        } else {
            ShowToast("设备未连接，请重新连接！");
        }
    }

    /**
     * BTPrinting calls these after SetCallBack in Connect2; they do nothing, so no connection
     * state is tracked from them.
     */
    @Override
    public void OnOpen() {

    }

    @Override
    public void OnOpenFailed() {

    }

    @Override
    public void OnClose() {

    }

    /**
     * Opens a BTPrinting link on whatever thread runs it and reports the outcome only by toast.
     */
    public class TaskOpen implements Runnable {
        BTPrinting bt = null;
        String address = null;

        public TaskOpen(BTPrinting bt, String address) {
            this.bt = bt;
            this.address = address;
        }

        @Override
        public void run() {
            try {
                bt.Open(address, Func.FormMain);
                ShowToast("连接蓝牙成功！");
            } catch (Exception e) {
                ShowToast("连接蓝牙失败！");
            }
        }
    }

    /**
     * Connect1 and Send1 call through this static binder, so it must be set before a helper with
     * printType 1 is created.
     */
    public static IMyBinder binder;

}
