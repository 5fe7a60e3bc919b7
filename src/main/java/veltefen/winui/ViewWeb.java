/*
 * Shows a URL passed as an argument in a full-size WebView with JavaScript, DOM storage, database
 * storage and app cache enabled. Links load inside the view, except for a fixed set of external
 * schemes, which are handed to an ACTION_VIEW intent. HTML file inputs open a system image
 * chooser. The page's callback is kept in uploadMessage or mUploadMessage and completed in
 * onActivityResult, which matches the request code. An options menu offers refresh, close, copying
 * the URL, opening it elsewhere and sharing, and some of these items are hidden when
 * OrdMain.NoScreen is set.
 */
package veltefen.winui;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import veltefen.common.Func;
import veltefen.winorder.OrdMain;

public class ViewWeb extends FormBase
{
	WebView webView;
	String Url = "";
	String TITLE = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OrdMain.SetNoScreen(this);
		Load();
	}

	/**
	 * Load can run again on refresh: any earlier WebView is destroyed and a new one is added to
	 * plMain. Url, TITLE and the ShowBack flag are read from the activity arguments each time.
	 */
	void Load()
	{
		setContentView(R.layout.viewer);
		Url = GetArg("Url");
		TITLE = GetArg("TITLE");
		SetTitle(TITLE, R.drawable.back);
		// The back icon is hidden unless ShowBack converts to true.
		if(!Func.ConvertFlg(GetArg("ShowBack")))
			ShowIcon(false);
		
		LinearLayout lay = (LinearLayout) findViewById(R.id.plMain);
		if (webView != null)
			webView.destroy();
		webView = new WebView(this);
		ViewGroup.LayoutParams ps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(ps);
		lay.addView(webView);

		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("utf-8");
		// 启用支持javascript
		setting.setJavaScriptEnabled(true);
		// 开启 DOM storage API 功能
		setting.setDomStorageEnabled(true);
		// 允许访问文件
		setting.setAllowFileAccess(true);
		// 启用应用缓存
		setting.setAppCacheEnabled(true);
		// 设置应用缓存路径
		String dir = this.getApplication().getCacheDir().getAbsolutePath();
		setting.setAppCachePath(dir);
		// 开启 database storage API 功能
		setting.setDatabaseEnabled(true);
		// 打开文件选择器
		webView.setWebChromeClient(new MyWebChromeClient());
		// 背景
		webView.setBackgroundColor(Color.rgb(96, 96, 96));
		// 在本页内打开链接
		webView.setWebViewClient(new MyWebViewClient());
		// 显示网页
		webView.loadData("", "text/html", null);
		webView.loadUrl(Url);
	}
	
	// 处理网页和客户端的交互
	class JsObject {
	    @JavascriptInterface
	    public void funAndroid(String i) {
	        Toast.makeText(getApplicationContext(), "通过JS调用本地方法funAndroid " + i, Toast.LENGTH_SHORT).show();
	    }
	}
	
	// java客户端交互
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 前端调用本地方法
			webView.addJavascriptInterface(new JsObject(), "lee");
		}
		
		/**
		 * Returns true for every non-null URL, so the WebView never loads the link on its own.
		 * Listed schemes go to another app and everything else is loaded into this view with
		 * wv.loadUrl. A null URL returns false. If starting the external intent throws, the link
		 * is dropped.
		 */
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
		    boolean success = true;
		    if (url == null) {
		    	success = false;
		    } else {
		    	try {
		            if (url.startsWith("weixin:") ||
		                url.startsWith("alipays:") ||
		                url.startsWith("mailto:") ||
		                url.startsWith("tel:") ||
		                url.startsWith("sms:") ||
		                url.startsWith("dianping:")) {
		            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            	startActivity(intent);
		            	return success;
		            }
		        }catch (Exception e) {
		            return success;
		        }
		        wv.loadUrl(url);
		    }
		    return success;
		}
	}

	// html5 file input
	public ValueCallback<Uri[]> uploadMessage;
	/**
	 * These request codes separate the two chooser paths in onActivityResult: 100 for the Uri[]
	 * callback and 2 for the single-Uri callback.
	 */
	public static final int REQUEST_SELECT_FILE = 100;
	private final static int FILECHOOSER_RESULTCODE = 2;
	private ValueCallback<Uri> mUploadMessage;
	String mFileName;
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// A still-pending callback is first completed with null, so the earlier page request
			// is finished before the new one replaces it.
			if (uploadMessage != null)
				uploadMessage.onReceiveValue(null);
			uploadMessage = filePathCallback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_SELECT_FILE);
			// Returning true tells the WebView that the chooser is handled here and
			// filePathCallback will be answered later.
			return true;
		}

		/**
		 * The three openFileChooser variants differ only in their parameters and chooser title.
		 * Each one stores a single-Uri callback and uses FILECHOOSER_RESULTCODE.
		 */
		protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
			mUploadMessage = uploadMsg; 
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE); 
		}

		protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			if (null == mUploadMessage) return;
			// A cancelled pick or a missing intent gives null, which is still delivered so the
			// page is not left waiting. The callback is then cleared.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		else if (requestCode == REQUEST_SELECT_FILE)
		{
			if (null == uploadMessage) return;
			// parseResult turns the result code and intent into the Uri array; it is null when the
			// pick was cancelled.
			uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			uploadMessage = null;
		}
		else
		{
			Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
		}
	}

	
	// 系统菜单
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater mi = getMenuInflater();		
		mi.inflate(R.menu.viewer_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// btLocal is always hidden. Copy, open-in-browser and share are also hidden when
		// OrdMain.NoScreen is set.
		menu.findItem(R.id.btLocal).setVisible(false);

		if(OrdMain.NoScreen) {
			menu.findItem(R.id.btCopy).setVisible(false);
			menu.findItem(R.id.btWeb).setVisible(false);
			menu.findItem(R.id.btShare).setVisible(false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				Close();
				break;
			case R.id.btRefresh:
				// 清空缓存
				webView.clearCache(true);
				Load();
				break;
			case R.id.btClose:
				Close();
				break;
			case R.id.btCopy:
	        	ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
	        	cm.setText(Url);
	        	ShowToast("复制成功");
				break;
			case R.id.btWeb: {
				Uri uri = Uri.parse(Url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				}
				break;
			case R.id.btShare:
				// Shares the URL with the title and the MEMO argument as its text.
				CallWxUrl(Url, "亿博士链接分享", TITLE + "\r\n" + GetArg("MEMO"), null);
			default: 
		}
 
		// Every menu choice still reaches the base handler.
		return super.onOptionsItemSelected(item);
	}
}
