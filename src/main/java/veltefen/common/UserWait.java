/*
 * Runs a UserWaitRunAync's execute on a background thread while an optional spinner dialog is
 * shown. It then reports the outcome through the handler: success() when execute returns true,
 * otherwise the stored error message followed by failure(). Constructing the object starts the
 * work at once. Dismissing or cancelling the dialog interrupts the worker, stop() forces a failure
 * result, and only the first result after each start is acted on.
 */
package veltefen.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import veltefen.winui.FormBase;
import veltefen.winui.UIBase;

public class UserWait {

	private String dialogTitle = "加载提示"; //对话框标题
	
	private String dialogMessage = "正在加载，请稍候……"; //对话框内容
	
	private ProgressDialog prDialog = null; //进度对话框
	
	private boolean isShowDialog = true; //是否显示进度对话框
	
	private Context context; //显示该对话框的上下文
	private Thread thread;
	/**
	 * Set by the first 0 or 1 message after each start, so a second result is ignored, for example
	 * when stop() is followed by the worker finishing.
	 */
	private volatile boolean resultHandled = false;
	
	private UserWaitRunAync runAync;
	
	public UserWait(UIBase ui, UserWaitRunAync runAync){
        this(ui,true,runAync);
	}
	
	public UserWait(UIBase ui,boolean ibShowDialog, UserWaitRunAync runAync){
		this.isShowDialog = ibShowDialog;
		this.context = ui.getContext();
		this.runAync = runAync;
		// The UI is handed to runAync before start, so execute and the callbacks can use it.
		this.runAync.UIBase = ui;
		
		initProgressDialog(); //初始化对话框
		start();
	}
	
	/**
	 * 初始化对话框
	 */
	private void initProgressDialog(){
		prDialog = new ProgressDialog(context);
		prDialog.setTitle(dialogTitle);
		prDialog.setMessage(dialogMessage);
		prDialog.setCanceledOnTouchOutside(false);
		prDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Both listeners interrupt whichever worker thread was started last; interrupting only
		// sets its flag unless execute reacts to it.
		prDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				thread.interrupt();
			}
		});
		prDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				thread.interrupt();
			}
		});
	}
	
	/**
	 * 启动线程
	 */
	public void start(){
		if(prDialog == null){
			initProgressDialog();
		}
		if(isShowDialog && getIsShowDialog()){
			prDialog.show();
		}
		resultHandled = false;
		thread = new Thread(){
			@Override
			public void run() {
				boolean isPass = false;
				try {
					// An exception is stored as error info and reported the same way as a false
					// result.
					isPass = runAync.execute();
				}
				catch (Exception e) {
					runAync.setErrorInfo(Func.GetErrMsg(e));
				}
				
				if(isPass){
					handler.sendEmptyMessage(0);
				}else{
					handler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 停止线程及关闭对话框
	 */
	public void stop(){
		// Dismissing fires the listener that interrupts the worker, and message 1 runs the failure
		// path unless a result was already handled.
		prDialog.dismiss();
		handler.sendEmptyMessage(1);
	}
	
	public boolean getIsShowDialog() {
		return isShowDialog;
	}

	/**
	 * Only affects whether the dialog is shown on the next start.
	 */
	public ProgressDialog setIsShowDialog(boolean isShowDialog) {
		this.isShowDialog = isShowDialog;
		return getProgressDialog();
	}

	public ProgressDialog getProgressDialog() {
		return prDialog;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context _c) {
		this.context = _c;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setDialogTitle(String _s) {
		dialogTitle = _s;
		if (prDialog != null) prDialog.setTitle(_s);
	}
	
	public void setDialogMessage(String _s) {
		dialogMessage = _s;
		if (prDialog != null) prDialog.setMessage(_s);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 || msg.what == 1) {
				if (resultHandled) return;
				resultHandled = true;
			}
			//关闭对话框
			if(prDialog != null && prDialog.isShowing()){
				prDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				try {
					runAync.success();
				} catch (Exception e) {
					// Warnings cast context to FormBase, so the UI's context must be a FormBase
					// for errors to be shown.
					FormBase ui = (FormBase)context;
					ui.ShowWarning(e);
				}
				break;
			case 1:
				if (!Func.IsNull(runAync.getErrorInfo())) {
					FormBase ui = (FormBase)context;
					String err = runAync.getErrorInfo();
					// Errors starting with "WHILE" are not shown, but failure() still runs.
					if (!err.startsWith("WHILE"))
					    ui.ShowWarning(err);
				}
				try {
					runAync.failure();
				} catch (Exception e) {
					FormBase ui = (FormBase)context;
					ui.ShowWarning(e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public Thread getThread() {
		return thread;
	}

}
