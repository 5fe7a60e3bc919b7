/*
 * Searches for Bluetooth printers, connects to one, prints a test page and disconnects. The system
 * setting read into printType picks the back end. Type 1 uses PrintHelper.binder, type 3 uses the
 * label API in FormMain.mApi, and any other value uses the Pos/BTPrinting pair, whose blocking
 * calls run on the executor. Discovered devices arrive through a broadcast receiver and become
 * "name|address" buttons; tapping one connects and stores that string in Builder.PBX as the chosen
 * printer. OnOpened and OnClosed switch the buttons between connected and idle states, and
 * callbacks from worker threads reach them through runOnUiThread.
 */
package veltefen.winpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gengcon.www.jcapi.api.JCAPI;
import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.IOCallBack;
import com.lvrenyang.io.Pos;

import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.FormMain;
import veltefen.winui.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos80;

public class Printer extends FormBase implements View.OnClickListener, IOCallBack {

    /**
     * Used only as the log tag.
     */
    private static String TAG = "SearchBTActivity";
    static int dwWriteIndex = 1;

    private BroadcastReceiver broadcastReceiver = null;
    private IntentFilter intentFilter = null;
    /**
     * Runs the test-page download and the BTPrinting open, close and print tasks off the UI
     * thread; it is shut down in onDestroy.
     */
    ExecutorService es = Executors.newScheduledThreadPool(30);
    private ProgressBar pbStatus;
    private LinearLayout pldevices;
    Button btnSearch;
    Button btnDisconnect;
    Button btnPrint;

    /**
     * Lets anonymous listeners and the inner task classes reach this activity's views and its
     * runOnUiThread.
     */
    Printer mActivity;

    /**
     * mPos writes through mBt once they are linked in onCreate; the pair is used only when
     * printType is neither 1 nor 3.
     */
    Pos mPos = new Pos();
    BTPrinting mBt = new BTPrinting();
    int printType = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.printer);
        super.SetTitle("设置蓝牙打印机", R.drawable.back);
        mActivity = this;
        pbStatus = (ProgressBar) findViewById(R.id.pbStatus);
        pldevices = (LinearLayout) findViewById(R.id.pldevices);
        btnSearch = (Button) findViewById(R.id.btSearch);
        btnDisconnect = (Button) findViewById(R.id.btDisconnect);
        btnPrint = (Button) findViewById(R.id.btPrint);

        btnSearch.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);
        btnPrint.setOnClickListener(this);

        // Until a connection opens, only search is usable; OnOpened and OnClosed switch these
        // states from then on.
        btnSearch.setEnabled(true);
        btnDisconnect.setEnabled(false);
        btnPrint.setEnabled(false);

        mPos.Set(mBt);
        // Registers this activity so BTPrinting reports open, failed open and close through
        // OnOpen, OnOpenFailed and OnClose.
        mBt.SetCallBack(this);

        initBroadcast();
        // Read after setup; 1 and 3 have their own branches in Test, Connect and Disconnect, and
        // any other value goes to the Pos path.
        printType = FM.GetSysInt(3220);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninitBroadcast();
        // performClick goes through onClick into Disconnect; for the Pos path that submits
        // TaskClose, and shutdown does not cancel a task already queued, so the close still runs.
        btnDisconnect.performClick();
        es.shutdown();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btSearch: {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A null adapter means the device has no Bluetooth, so the screen just closes.
                    if (null == bluetoothAdapter) {
                        finish();
                    } else {
                        if (!bluetoothAdapter.isEnabled()) {
                            // If the enable request cannot be started, the screen closes, because
                            // discovery cannot run with the adapter off.
                            if (!bluetoothAdapter.enable()) {
                                finish();
                                break;
                            } else {
                                // Spins on the UI thread until the adapter reports enabled, since
                                // startDiscovery would fail while it is still turning on.
                                while (!bluetoothAdapter.isEnabled()) {
                                }
                                Log.v(TAG, "Enable BluetoothAdapter");
                            }
                        }
                        // Stops any running scan and clears old result buttons before starting
                        // again; the receiver still skips duplicates within one scan.
                        bluetoothAdapter.cancelDiscovery();
                        pldevices.removeAllViews();
                        bluetoothAdapter.startDiscovery();
                    }
                }
                break;
                case R.id.btDisconnect:
                    Disconnect();
                    break;
                case R.id.btPrint:
                    // Disabled so it cannot be pressed again during a job; the type 1 callbacks,
                    // the type 3 branch and TaskPrint each re-enable it.
                    btnPrint.setEnabled(false);
                    Test();
                    break;
            }
        }catch (Exception ex){ShowWarning(ex);}
    }

    void Test() throws  Exception{
        if(printType==1)
        {
            List<byte[]> list = new ArrayList<>();
            final String path =  FormBase.DB.POSTURL + "/GetBar.aspx?Code=K123456789012345";
            // The download runs on the executor, and get() blocks until it finishes, because
            // Android does not allow network access on the main thread.
            Bitmap bm = es.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    InputStream  inputStream = new URL(path).openStream();
                    Bitmap b = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return b;
                }
            }).get();
            // initializePrinter starts each section, so settings such as alignment 1 for the QR
            // code do not carry over into the next section.
            list.add(DataForSendToPrinterPos58.initializePrinter());
            list.add(DataForSendToPrinterPos58.printRasterBmp(2 ,bm, BitmapToByteData.BmpType.Threshold, BitmapToByteData.AlignType.Left, 384));
            list.add(DataForSendToPrinterPos58.printAndFeedLine());
            list.add(DataForSendToPrinterPos58.initializePrinter());
            list.add(DataForSendToPrinterPos58.selectAlignment(1));
            list.add(DataForSendToPrinterPos80.printQRcode(3, 48, "www.vendor.example"));
            list.add(DataForSendToPrinterPos58.printAndFeedLine());
            list.add(DataForSendToPrinterPos58.initializePrinter());
            list.add(PrintHelper.strTobytes("1234567890abcdefghijklmnopqrstuvwxyz!@#$%^&*()"));
            list.add(DataForSendToPrinterPos58.printAndFeedLine());
            list.add(DataForSendToPrinterPos58.printAndFeedLine());

            // processDataBeforeSend hands over the list, which is sent in the order built; success
            // and failure both re-enable the print button.
            PrintHelper.binder.writeDataByYouself(new UiExecute() {
                @Override
                    public void onsucess() {

                        btnPrint.setEnabled(true);
                    }

                @Override
                public void onfailed() {
                        btnPrint.setEnabled(true);
                    }
            }, new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    return list;
                }
            });
        }else if(printType==3)
        {
            JCAPI mApi =  FormMain.mApi;
            // The label API expects this order of calls: start job, start page, draw, end page,
            // commit, end job.
            mApi.startJob(50.0,30.0,0,2,3);
            mApi.startPage();
            mApi.drawText("示例商号",2.0,10.0,40.0,10.0,2.5,0.0,1.0F,0,0,0,true,"");
            mApi.drawBarCode("K1901010001000001", 21, 2.0, 2.0, 46.0, 20.0, 2.5,0,0);

            mApi.endPage();
            mApi.commitJob(1);
            mApi.endJob();
            // The button is re-enabled right after the job ends, since this branch has no
            // completion callback.
            btnPrint.setEnabled(true);

        }else
            es.submit(new TaskPrint(mPos));
    }
    void Disconnect()
    {
        if(printType==1)
        {
            // Disconnects asynchronously; only a successful disconnect returns the screen to the
            // idle state.
            PrintHelper.binder.disconnectCurrentPort(new UiExecute() {
                @Override
                public void onsucess() {
                    OnClosed();
                    ShowToast("断开成功！");
                }

                @Override
                public void onfailed() {
                    ShowToast("断开失败！");
                }
            });
        }
        if(printType==3) {
            FormMain.mApi.close();
            OnClosed();
        } else
            es.submit(new TaskClose(mBt));
    }
    void Connect(String address)
    {
        // Types 1 and 3 switch to the connected state in the success callback or straight away;
        // the Pos path opens on the executor and reports through OnOpen or OnOpenFailed.
        if(printType==1)
        {
            PrintHelper.binder.connectBtPort(address, new UiExecute() {
                @Override
                public void onsucess() {
                    OnOpened();
                    ShowToast("连接芯烨打印机成功！");
                }
                @Override
                public void onfailed() {
                    ShowToast("连接芯烨打印机失败！");
                }
            });
        }else if(printType==3) {
            FormMain.mApi.openPrinterByAddress(address);
            OnOpened();
        }else
            es.submit(new TaskOpen(mBt, address, mActivity));
    }

    private void initBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (null != device) {
                        String address = device.getAddress();
                        String name = device.getName();
                        // A device with no name, or whose name equals its address, is shown as
                        // "BT" followed by "|" and its address.
                        if (null == name) {
                            name = "BT";
                        } else if (name.equals(address)) {
                            name = "BT";
                        }
                        final Button button = new Button(context);
                        // The same "name|address" string is both the button text used to spot
                        // duplicates and the value saved as the chosen printer.
                        final String parmvalue = name + "|" + address;
                        button.setText(parmvalue);

                        // Discovery can report the same device more than once, so a button with
                        // matching text ends handling early.
                        for (int i = 0; i < pldevices.getChildCount(); i++) {
                            Button btn = (Button) pldevices.getChildAt(i);
                            if (btn.getText().equals(button.getText())) {
                                return;
                            }
                        }
                        button.setGravity(Gravity.CENTER | Gravity.LEFT);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(mActivity, "连接中...", Toast.LENGTH_SHORT).show();
                                // Every control is locked while the connection is pending;
                                // OnOpened or OnClosed later sets the right state.
                                btnSearch.setEnabled(false);
                                pldevices.setEnabled(false);
                                for (int i = 0; i < pldevices.getChildCount(); i++) {
                                    Button btn = (Button) pldevices.getChildAt(i);
                                    btn.setEnabled(false);
                                }
                                btnDisconnect.setEnabled(false);
                                btnPrint.setEnabled(false);
                                Connect(address);
                                // The selection is saved as soon as the button is tapped, whether
                                // or not the connection succeeds.
                                Builder.PBX.SetPrinter(parmvalue);
                            }
                        });
                        // Alpha 100 out of 255 makes device buttons semi-transparent.
                        button.getBackground().setAlpha(100);
                        pldevices.addView(button);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    pbStatus.setIndeterminate(true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    pbStatus.setIndeterminate(false);
                }
            }
        };

        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered in onCreate and unregistered in onDestroy through uninitBroadcast.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void uninitBroadcast() {
        if (null != broadcastReceiver) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void OnOpen() {
        // BTPrinting calls this off the UI thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                OnOpened();
                Toast.makeText(mActivity, "连接成功",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void OnOpenFailed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                OnClosed();
                Toast.makeText(mActivity, "连接失败",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Connected state: only disconnect and print are usable, and the device list is locked.
     */
    void OnOpened()
    {
        btnDisconnect.setEnabled(true);
        btnPrint.setEnabled(true);
        btnSearch.setEnabled(false);
        pldevices.setEnabled(false);
        for (int i = 0; i < pldevices.getChildCount(); i++) {
            Button btn = (Button) pldevices.getChildAt(i);
            btn.setEnabled(false);
        }
    }
    /**
     * Idle state, the reverse of OnOpened: search and the device buttons are usable again.
     */
    void OnClosed()
    {
        btnDisconnect.setEnabled(false);
        btnPrint.setEnabled(false);
        btnSearch.setEnabled(true);
        pldevices.setEnabled(true);
        for (int i = 0; i < pldevices.getChildCount(); i++) {
            Button btn = (Button) pldevices.getChildAt(i);
            btn.setEnabled(true);
        }
    }

    @Override
    public void OnClose() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                OnClosed();
            }
        });
    }

    /**
     * Wraps the blocking BTPrinting close so the executor can run it; the result arrives through
     * OnClose.
     */
    public class TaskClose implements Runnable {
        BTPrinting bt = null;

        public TaskClose(BTPrinting bt) {
            this.bt = bt;
        }

        @Override
        public void run() {
            bt.Close();
        }

    }

    public class TaskOpen implements Runnable {
        BTPrinting bt = null;
        String address = null;
        Context context = null;

        public TaskOpen(BTPrinting bt, String address, Context context) {
            this.bt = bt;
            this.address = address;
            this.context = context;
        }

        @Override
        public void run() {
            // Blocks until the connection succeeds or fails; the result arrives through OnOpen or
            // OnOpenFailed.
            bt.Open(this.address, this.context);
        }
    }

    public class TaskPrint implements Runnable {
        Pos pos = null;

        public TaskPrint(Pos pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            // POS标准命令打印
            pos.POS_S_SetBarcode("K170327000002", 0, 73, 2,
                    60, 0, 2);
            pos.POS_FeedLine();
            pos.POS_S_TextOut("中文" + "\r\n", 0, 1, 1, 0, 0x00);
            pos.POS_FeedLine();
            // Print is re-enabled only if the port is still open, so a connection lost during the
            // job leaves it disabled.
            final boolean opened = true == pos.GetIO().IsOpened();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.btnPrint.setEnabled(opened);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Clears PrintHelper before leaving, the same call PrintSet makes before opening template
        // editing.
        PrintHelper.Clear();
        finish();
    }
}
